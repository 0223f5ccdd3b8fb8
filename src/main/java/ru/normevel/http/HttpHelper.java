/*
 * Runs commons-httpclient methods on a freshly built client for each call, with the given timeout,
 * proxy, cookies and user agent. executeMethod follows 301 and 302 itself, carrying merged cookies
 * from hop to hop, returns a PostResult only for status 200 and throws otherwise. getResponse
 * reads the body, unzipping gzip, and chooses the charset: a meta content-type tag in the page
 * wins over the Content-Type header, which wins over the default. The remaining helpers build
 * multipart parts and pull attribute values out of tag text.
 */
package ru.normevel.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.util.EncodingUtil;

import ru.normevel.core.tools.FileHelper;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.http.multipart.ExtFilePart;
import ru.normevel.http.multipart.ExtStringPart;

public class HttpHelper {
  private static final String DELIM = "/";
  public static final Charset UTF8 = Charset.forName("UTF8");
  /**
   * Method parameter key whose value must be an IValueProvider returning a String; getHttpClient
   * asks it for a user agent only when the method sets none.
   */
  public static final String USER_AGENT_URL_PROVIDER = "http.useragent.url.provider";
  /**
   * Hop counter stored in each redirect method's params; the first request has none and counts as
   * 0.
   */
  private static final String REDIRECT_HOPS = "http.redirect.hops";
  private static final int MAX_REDIRECT_HOPS = 100;
  /**
   * Group 1 is the whole text, so getTagAttribute with this pattern searches the entire string.
   */
  private static final Pattern ALL = Pattern.compile("(.*)");
  /**
   * Group 1 is the inside of a meta tag naming http-equiv content-type, with an optional quote
   * before the name. The greedy .* stops at the last '>' on that line.
   */
  private static final Pattern CONTENT_TYPE = Pattern.compile("<meta (.*http-equiv=.?content-type.*)>", Pattern.CASE_INSENSITIVE);
  private final static String PREFIX = "([^=\\s;]*?)=";
  /**
   * Each pattern yields the attribute name in group 1 and its value in group 2, for double-quoted,
   * single-quoted and unquoted values. Example: "text/html; charset=utf-8" gives charset and utf-8
   * through the third pattern.
   */
  private static final Pattern[] ATTRS = new Pattern[]
          {
                  Pattern.compile(PREFIX + "\"([^\"]*)\""), Pattern.compile(PREFIX + "'([^']*)'"),
                  Pattern.compile(PREFIX + "([^'\"\\s]+)")};

  /**
   * String parts come first in list order and the file part goes last; a null list gives an array
   * holding only the file part.
   */
  public static Part[] getParts(FilePart fp, List<NameValuePair> nvp)
  {
    Part[] result = new Part[1 + (nvp != null ? nvp.size() : 0)];
    if (nvp != null)
    {
      for (int i = 0; i < nvp.size(); i++)
      {
        NameValuePair pair = nvp.get(i);
        result[i] = new ExtStringPart(pair.getName(), pair.getValue(), null);
      }
    }
    result[result.length - 1] = fp;
    return result;
  }

  public static FilePart getFilePart(String paramName, File file, String fileName) throws FileNotFoundException
  {
    return new ExtFilePart(paramName, file, fileName);
  }

  /**
   * The shorter overloads pass null cookies, proxy and redirector and a 30000 ms timeout.
   */
  public static PostResult executeMethod(HttpMethod method) throws IOException
  {
    return executeMethod(method, null, null);
  }

  public static PostResult executeMethod(HttpMethod method, Cookie[] cookies, ProxyHost proxyHost) throws IOException
  {
    return executeMethod(method, cookies, proxyHost, null);
  }

  public static PostResult executeMethod(HttpMethod method, Cookie[] cookies, ProxyHost proxyHost, IRedirector redirector) throws IOException
  {
    return executeMethod(method, cookies, proxyHost, redirector, 30000);
  }

  /**
   * Re-encodes only path segments that decoding leaves unchanged, so segments that are already
   * percent-encoded are not encoded twice. Example with UTF-8: "a b" becomes "a+b", while "a%20b"
   * stays as it is. The query string is kept as it is.
   */
  public static String fixUrlEncode(String url, String encoding) throws UnsupportedEncodingException, MalformedURLException {
    URL url1 = new URL(url);
    String[] parts = url1.getPath().split(DELIM, -1);
    for (int i = 0; i < parts.length; i++) {
      String dec = URLDecoder.decode(parts[i], encoding);
      if (parts[i].equals(dec)) {
        parts[i] = URLEncoder.encode(parts[i], encoding);
      }
    }
    return new URL(url1.getProtocol(), url1.getHost(), url1.getPort(), StringHelper.concat(Arrays.asList(parts), DELIM)
        + (url1.getQuery() != null ? "?" + url1.getQuery() : "")).toExternalForm();
  }

  public static PostResult executeMethod(HttpMethod method, Cookie[] cookies, ProxyHost proxyHost, IRedirector redirector, int timeout) throws IOException {
    try
    {
      // These settings go on the method's params before the client is built, and getHttpClient
      // reads the same params for the user agent.
      method.getParams().setBooleanParameter(HttpMethodParams.SINGLE_COOKIE_HEADER, true);
      method.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
      HttpClient http = getHttpClient(timeout, proxyHost, method.getParams());
      if (cookies != null)
      {
        // Each call builds a new client, so cookies reach a redirected request only through this
        // array.
        http.getState().addCookies(cookies);
      }

      final int status = http.executeMethod(method);
      // 301 and 302 are followed by hand, recursively, unless the redirector is a StopRedirector,
      // at most MAX_REDIRECT_HOPS times in a row. A Location that is not an absolute URL is
      // resolved against the URL of the current request. If the redirector returns null or the
      // hops run out, the 3xx status reaches the check below and is thrown.
      if (status == 302 || status == 301) // redirect
      {
        if (redirector == null || !(redirector instanceof StopRedirector))
        {
          String location = method.getResponseHeader("LOCATION").getValue();
          // Spaces in the Location value become '+' before the URL is parsed.
          location = location.replace(' ', '+');
          try
          {
            // The parse serves only as a test for an absolute URL.
            new URL(location);
          } catch (MalformedURLException e)
          {
            location = new URL(new URL(method.getURI().toString()), location).toExternalForm();
          }
          // Without a redirector, the new GET keeps the follow-redirects flag of the current
          // method.
          HttpMethod redirectMethod = redirector != null ? redirector.redirect(location) : getGetMethod(location, method.getFollowRedirects());
          int hops = method.getParams().getIntParameter(REDIRECT_HOPS, 0);
          if (redirectMethod != null && hops < MAX_REDIRECT_HOPS)
          {
            redirectMethod.getParams().setIntParameter(REDIRECT_HOPS, hops + 1);
            // The current connection is released before the next hop. Cookies from the client
            // state are merged over the ones passed in, so the next hop sees cookies set by this
            // response.
            method.releaseConnection();
            Cookie[] mergedCookies = mergeCookies(cookies, http.getState().getCookies());
            return executeMethod(redirectMethod, mergedCookies, proxyHost, redirector, timeout);
          }
        }
      }
      // The result is built before the status check, so the exception for a non-200 status carries
      // the status, method and cookies.
      PostResult postResult = new PostResult(status, method, http.getState().getCookies());
      if (status != 200)
      {
        throw new InternetUploadException(postResult);
      }
      return postResult;
    } catch (Exception e)
    {
      // Failures other than InternetUploadException are printed with the request details. Anything
      // that is not an IOException is wrapped in one, so callers see only IOException.
      if (!(e instanceof InternetUploadException))
      {
        System.out.println("executeMethod error: " + e.toString());
        System.out.println("url=" + method.getURI() + " cookies=" + (cookies != null ? Arrays.asList(cookies) : null) + " proxyHost=" + proxyHost + " redirector=" + redirector);
      }
      if (e instanceof IOException)
      {
        throw ((IOException) e);
      } else
      {
        throw new IOException(e);
      }
    }
  }

  public static HttpMethod getGetMethod(String url, boolean followRedirects) {
    GetMethod result = new GetMethodWithFullUri(url);
    result.setFollowRedirects(followRedirects);
    return result;
  }

  /**
   * Cookies are keyed by name alone, and later arrays win. Example: a cookie "sid" in the second
   * array replaces "sid" from the first, whatever its domain or path. Null arrays are skipped.
   */
  private static Cookie[] mergeCookies(Cookie[]... cookies) {
    Map<String, Cookie> temp = new HashMap<String, Cookie>();
    for (Cookie[] cooks : cookies) {
      mergeCookies(temp, cooks);
    }
    final Collection<Cookie> values = temp.values();
    return values.toArray(new Cookie[values.size()]);
  }

  private static void mergeCookies(Map<String, Cookie> temp, Cookie[] cooks) {
    if (cooks == null) {
      return;
    }
    for (Cookie cookie : cooks) {
      temp.put(cookie.getName(), cookie);
    }
  }

  /**
   * Each client gets its own connection manager, so nothing is shared between calls.
   */
  public static HttpClient getHttpClient(int timeOut, ProxyHost proxyHost, HttpMethodParams params)
  {
    HttpClientParams clientParams = new HttpClientParams();
    String ua = (String) params.getParameter(HttpMethodParams.USER_AGENT);
    if (StringHelper.isEmpty(ua)) {
      // Used only when the method sets no user agent; if both are empty, no user agent is set on
      // the client.
      final IValueProvider uaUrl = (IValueProvider)params.getParameter(USER_AGENT_URL_PROVIDER);
      if (uaUrl != null) {
        ua = (String)uaUrl.getValue();
      }
    }
    if (!StringHelper.isEmpty(ua)) {
      clientParams.setParameter(HttpMethodParams.USER_AGENT, ua);
    }
    // The same value, in milliseconds, limits the wait for a connection from the manager, the
    // connect and each socket read.
    clientParams.setConnectionManagerTimeout(timeOut);
    // The boundary is "--" followed by 30 to 40 random characters, made anew for each client.
    clientParams.setParameter(HttpMethodParams.MULTIPART_BOUNDARY, "--" + EncodingUtil.getAsciiString(generateMultipartBoundary()));

    clientParams.setContentCharset("UTF-8");
    SimpleHttpConnectionManager conMan = new SimpleHttpConnectionManager(true);
    HttpConnectionManagerParams managerParams = conMan.getParams();
    managerParams.setConnectionTimeout(timeOut);
    managerParams.setSoTimeout(timeOut);
    HttpClient client = new HttpClient(clientParams, conMan);
    // A null proxy leaves the client connecting directly.
    client.getHostConfiguration().setProxyHost(proxyHost);
    if (proxyHost instanceof AuthProxyHost)
    {
      final AuthProxyHost authProxyHost = (AuthProxyHost) proxyHost;
      // Credentials of an AuthProxyHost apply to any host, port and realm.
      Credentials proxyCreds = new UsernamePasswordCredentials(authProxyHost.getUsername(), authProxyHost.getPassword());
      client.getState().setProxyCredentials(AuthScope.ANY, proxyCreds);
    }
    return client;
  }

  /**
   * The 62 ASCII letters and digits the boundary is drawn from.
   */
  private static byte[] MULTIPART_CHARS = EncodingUtil.getAsciiBytes("1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");

  private static byte[] generateMultipartBoundary()
  {
    Random rand = new Random();
    byte[] bytes = new byte[rand.nextInt(11) + 30]; // a random size from 30 to 40
    for (int i = 0; i < bytes.length; i++)
    {
      bytes[i] = MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)];
    }
    return bytes;
  }

  /**
   * The body is buffered in memory in full. A charset in the Content-Type header replaces the
   * default, and one that cannot be parsed is logged and ignored. Only the exact value "gzip"
   * triggers unzipping, and the meta tag check in the byte overload can override the charset
   * again.
   */
  public static String getResponse(HttpMethod method, Charset defaultCharset) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    Header contentTypeHeader = method.getResponseHeader("Content-Type");
    Charset charset = defaultCharset;
    if (contentTypeHeader != null) {
      try {
        Charset extractCharset = extractCharset(contentTypeHeader.getValue());
        if (extractCharset != null) {
          charset = extractCharset;
        }
      } catch (Exception e) {
        System.err.println("extractCharset ERROR: " + contentTypeHeader.getValue() + " " + e);
      }
    }
    InputStream responseBodyAsStream = method.getResponseBodyAsStream();
    Header header = method.getResponseHeader("Content-Encoding");
    if (header != null && "gzip".equals(header.getValue())) {
      responseBodyAsStream = new GZIPInputStream(method.getResponseBodyAsStream());
    }
    FileHelper.copyInputStream(responseBodyAsStream, baos, 4096);
    return getResponse(baos.toByteArray(), charset);
  }

  /**
   * The bytes are decoded once to find a meta content-type tag, then decoded again if that tag
   * names a charset. Example: bytes read as UTF-8 whose meta says charset=windows-1251 are decoded
   * again with windows-1251.
   */
  public static String getResponse(byte[] bytes, Charset charset) {
    String result = new String(bytes, charset);
    String content = getTagAttribute(result, CONTENT_TYPE, "content");
    try {
      Charset extractCharset = extractCharset(content);
      if (extractCharset != null) {
        result = new String(bytes, extractCharset);
      }
    } catch (IllegalArgumentException e) {
      // a charset name the JVM does not know: the given charset stays
    }
    return result;
  }

  /**
   * Returns null for empty content or when no charset attribute is present. Charset.forName throws
   * IllegalArgumentException for a name it does not know, and callers catch that.
   */
  private static final Charset extractCharset(String content) {
    if (!StringHelper.isEmpty(content)) {
      String charset = getTagAttribute(content, ALL, "charset");
      if (!StringHelper.isEmpty(charset)) {
        return Charset.forName(charset);
      }
    }
    return null;
  }

  public static String getGroup(String text, Pattern pattern, int group) {
    return getGroup(pattern.matcher(text), group);
  }

  /**
   * Returns only the next match from the matcher's current position; find advances it, so repeated
   * calls on one matcher walk through successive matches.
   */
  public static String getGroup(Matcher matcher, int group) {
    if (matcher.find()) {
      return matcher.group(group);
    }
    return null;
  }

  /**
   * Group 1 of the pattern marks the region searched for the attribute; no match gives null.
   */
  public static String getTagAttribute(String tagInner, Pattern pattern, String attr) {
    Matcher m = pattern.matcher(tagInner);
    if (m.find()) {
      return getTagAttributeInternal(m.group(1), attr);
    }
    return null;
  }

  /**
   * Names are compared ignoring case. Patterns are tried in ATTRS order, so a double-quoted match
   * wins even when a single-quoted or unquoted one appears earlier in the text.
   */
  public static String getTagAttributeInternal(String tagInner, String attr) {
    for (Pattern pattern : ATTRS) {
      Matcher m = pattern.matcher(tagInner);
      while (m.find()) {
        if (attr.equalsIgnoreCase(m.group(1))) {
          return m.group(2);
        }
      }
    }
    return null;
  }

}
