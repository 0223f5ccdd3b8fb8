/*
 * Handles browser messages for the "resource" listener and keeps a cached promo leaderboard. On
 * "getLanguage" it prepares the page in a fixed sequence: interface texts from the "zhtml" plugin,
 * keep-alive, update flag, skin and player geometry. Other operations compute filters, video
 * quality rates or the ad cache and push them back through BrowserFunctionInvoker. The leaderboard
 * lives in static state (PROMO_LEADERS_MAP, promoLastUpdated). getLeadersMap refreshes it on
 * demand, and PROMO_SCORE_UPDATER also refreshes it about once an hour, so both share that state
 * through the synchronized method.
 */
package com.galderia.azureus.ui.swt.browser.listener;

import com.galderia.azureus.core.impl.AzureusCoreImpl;
import com.galderia.azureus.core.messenger.browser.BrowserMessage;
import com.galderia.azureus.core.messenger.browser.listeners.AbstractBrowserMessageListener;
import com.galderia.azureus.ui.html.zona.ZonaBrowser;
import com.galderia.azureus.ui.swt.browser.listener.pagelistener.PageListener;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.plugins.PluginInterface;
import org.lanlelin.azureus2.ui.systray.SkinController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.ExceptionHelper;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.zona.DataProviderFactory;
import ru.normevel.search.zona.type.EntityType;
import ru.normevel.search.zona.type.IDataProvider;
import ru.normevel.security.CipherHelper;
import ru.quasatec.advert.Admulti;
import ru.quasatec.i18n.MessageText;
import ru.quasatec.platform.PlatformManagerFactory;
import ru.quasatec.search.quality.QualityConverterManager;
import ru.quasatec.services.VkontakteLoginProvider;
import ru.quasatec.utils.BrowserFunctionInvoker;
import ru.quasatec.variables.Variable;

public class ResourceListener
extends AbstractBrowserMessageListener
{
  private static final Logger LOGGER = LoggerFactory.getLogger("ru.quasatec.ResourceListener");

  private static final String LISTENER_ID = "resource";
  
  public static final String SIZE_KEY = "size";
  public static final String ID_KEY = "id";

  public static final String ID_PROMO_HINT = "promo.hint.last";
  
  /**
   * Grouping integer formatter for the default locale, used by format; for example 1234567 becomes
   * "1,234,567" in an English locale.
   */
  private static final NumberFormat formatter = NumberFormat.getIntegerInstance();

  private static final Charset UTF8 = Charset.forName("UTF8");
  
  /**
   * Stored under "promo.type" after a promo hint has been shown.
   */
  private static final String CURRENT_PROMO_TYPE = "iPhone"; 

  /**
   * Constant false, so the promo-hint block in handleMessage does not run.
   */
  private static final boolean PROMO_ACTIVE = false;
  
  /**
   * Cached leaderboard, null until the first successful getLeadersMap; wrapped as a synchronized
   * map because the browser side and the updater thread both read it.
   */
  @SuppressWarnings("unchecked")
  private static Map<String, Object> PROMO_LEADERS_MAP = null;
  
  /**
   * Returns the cache if it was refreshed less than 5 seconds ago. Otherwise it downloads JSON
   * from GET_LEADERS_URL, passing the encrypted JSON {"host": GUID} as "param", marks the current
   * user's entry and adds the VK name. It then pushes the score to the browser and redraws the
   * promo page. Being synchronized, a second concurrent caller waits and then gets the fresh
   * cache.
   */
  public synchronized static Map<String, Object> getLeadersMap()
    throws IOException
  {
      // A call 3 s after a refresh returns the cached map without any network access. The first
      // call always downloads because promoLastUpdated starts at 0.
      if(System.currentTimeMillis() - promoLastUpdated < 5000)
        return PROMO_LEADERS_MAP;
      
      PROMO_LEADERS_MAP = Collections.synchronizedMap((Map<String, Object>)JSON.parse(FileDownload.downloadUrl(Variable.GET_LEADERS_URL.getValue()+"?"+"param="+CipherHelper.encrypt(JSON.toString(Collections.singletonMap("host", 
              PlatformManagerFactory.getPlatformManager().getGUID()))), Charset.forName("UTF-8"))));
      
      // The response must hold "top" as an array of maps; any other shape fails the casts with a
      // ClassCastException.
      Object[] top = (Object[]) PROMO_LEADERS_MAP.get("top");
      for (int i = 0, c = top.length; i < c; i++) {
        Map<String, Object> node = (Map<String, Object>) top[i];
        if(Utils.getBool(node, "current"))
        {
          node.put("name", MessageText.getString("promo.name.you"));
          
          Number newPlace = (Number) node.get("place");
          if(newPlace != null)
          {
            // The previous place is kept in configuration. With stored 5 and new 3, placeDiff is
            // 2, giving "up". With stored 3 and new 5 it is -2, giving "down". Equal places add no
            // "placeChange" key.
            Long place = COConfigurationManager.getLongParameter("promo.place");
            if(place != null)
            {
              long placeDiff = place - newPlace.longValue();
              if(placeDiff < 0)
                node.put("placeChange", "down");
              else if(placeDiff > 0)
                node.put("placeChange", "up");
            }
            
            // The new place is saved so the next refresh compares against it.
            COConfigurationManager.setParameter("promo.place", newPlace.longValue());
          }
        }
      }
      
      if(VkontakteLoginProvider.isAuthorized())
      {
        // Builds "first last". The trim removes the leading space when only a last name exists.
        String name = "";
        String first = (String) VkontakteLoginProvider.PARAMS.getValue().get("first_name");
        if(!StringHelper.isEmpty(first))
          name += first;
      
        String last = (String) VkontakteLoginProvider.PARAMS.getValue().get("last_name");
        if(!StringHelper.isEmpty(last))
          name += " "+last;
      
        name = name.trim();
      
        PROMO_LEADERS_MAP.put("vkLogin", name);
      }
      
      Number currentScore = (Number) PROMO_LEADERS_MAP.get("currentScore");
      if(currentScore != null)
        BrowserFunctionInvoker.setTopIphoneScore(currentScore.longValue());
      
      // An open promo page is re-rendered with the whole map as JSON.
      if(PageListener.isPromoPageShowing())
        BrowserFunctionInvoker.openIphonePage(JSON.toString(PROMO_LEADERS_MAP), PageListener.getPageKey());
      
      // The timestamp is set only after every step succeeds, so an exception earlier leaves it
      // unchanged and the next call downloads again.
      promoLastUpdated = System.currentTimeMillis();
      return PROMO_LEADERS_MAP;
  }
    
  private static long promoLastUpdated = 0;
  
  private static final long HOUR = 60*60*1000;
  /**
   * Loops until canceled, polling each second until an hour has passed since the last refresh. An
   * IOException leads to a 3 s wait and a retry. Any other exception from getLeadersMap is not
   * caught here and ends run(). The thread is created here but not started.
   */
  public static final CancelableThread PROMO_SCORE_UPDATER = new CancelableThread(new Runnable() {
    private static final int MAX_TRIES = 3;
    private int tries = 0;

    public void run() 
    {
      while(!PROMO_SCORE_UPDATER.isCanceled())
      {
        if(System.currentTimeMillis() - promoLastUpdated < HOUR)
        {
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          
          continue;
        }
        
        try{
          getLeadersMap();
          tries = 0;
        }
        catch(IOException e)
        {
          try {
            Thread.sleep(3000);
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
          
          tries++;
          // Reached on the fourth consecutive failure. Stamping promoLastUpdated postpones the
          // next attempt by an hour without filling the cache.
          if(tries > MAX_TRIES )
          {
            promoLastUpdated = System.currentTimeMillis();
            tries = 0;
          }
          
          e.printStackTrace();
        }
      }
    }
  }, "PromoScoreUpdater");
  
  public ResourceListener() 
  {
    super(LISTENER_ID);
  }
  
  /**
   * Dispatches on the operation id; ids not listed here are ignored.
   */
  public void handleMessage(BrowserMessage msg) {
    
    String operationId = msg.getOperationId();
    if("getLanguage".equals(operationId))
    {
      try{
        // Only the instance is obtained; the returned value is not used.
        Admulti.getInstance();
        AzureusCoreImpl azureusCore = AzureusCoreImpl.getSingleton();
        // Missing the "zhtml" plugin only logs an error, and the remaining setup still runs.
        PluginInterface pi = azureusCore.getPluginManager().getPluginInterfaceByID("zhtml");
        if(pi != null)
        {
          Map<String, String> messages = (Map<String, String>) pi.getIPC().invoke("getMessages", new Object[]{});
          BrowserFunctionInvoker.setLanguage(messages);
        }
        else
        {
          System.err.println("ERROR: zhtml not found");
        }
        
        ReportListener.startKeepAlive();
        BrowserFunctionInvoker.systemHasUpdate(null);
        SkinController.setSkin(COConfigurationManager.getStringParameter("skin"));

        // Player position and size come from the message, with the ZonaBrowser mini-player
        // constants used for any missing key.
        final Map data = msg.getDecodedMap();
        ZonaBrowser.getInstance().initPlayer(Utils.getInt(data, "playerX", ZonaBrowser.MINI_PLAYER_X),
            Utils.getInt(data, "playerY", ZonaBrowser.MINI_PLAYER_Y),
            Utils.getInt(data, "playerWidth", ZonaBrowser.MINI_PLAYER_WIDTH),
            Utils.getInt(data, "playerHeight", ZonaBrowser.MINI_PLAYER_HEIGHT));

        final long last = COConfigurationManager.getLongParameter(ID_PROMO_HINT);
        final String promoType = COConfigurationManager.getStringParameter("promo.type");
        if(PROMO_ACTIVE)
        {
          String html = null;
          try {
            // Any failure of the remote download falls back to the copy bundled with the plugin.
            html = FileDownload.downloadUrl(Variable.ZONA_URL.getValue()+"/iphone.html", UTF8);
          } catch(Exception ignored) {
            URL url = getResource(pi, "/ru/quasatec/html/iphone.html");
            if(url != null) {
              html = FileDownload.downloadUrl(url.toExternalForm(), UTF8);
            }
          }

          if(!StringHelper.isEmpty(html))
          {
            // Whitespace between tags is removed first, then other runs shrink to one space, so
            // "<a>\n  <b> x\n y" becomes "<a><b> x y".
            html = html.replaceAll(">\\s+<", "><");
            html = html.replaceAll("\\s+", " ");
            BrowserFunctionInvoker.openPromoHint(html);
            COConfigurationManager.setParameter(ID_PROMO_HINT, System.currentTimeMillis());
            COConfigurationManager.setParameter("promo.type", CURRENT_PROMO_TYPE);
          }
        }
      }catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    else if("getFilters".equals(operationId))
      getFilters();
    else if("getVideoQualityRate".equals(operationId))
      BrowserFunctionInvoker.setVideoQualityRate(QualityConverterManager.getVideoQualityConverter().makeQualityRateListForJavaScript());
    else if("getAdmultiCache".equals(operationId))
      Admulti.getInstance().getAdmultiCache();
  }
  
  /**
   * Tries the plugin class loader first, then the plugin's own class. Returns null if pi is null
   * or neither finds the path.
   */
  private static URL getResource(PluginInterface pi, String path) {
    URL url = null;
    if(pi != null) {
      url = pi.getPluginClassLoader().getResource(path);
      if(url == null) {
        url = pi.getPlugin().getClass().getResource(path);
      }
    }
    
    return url;
  }
  
  @SuppressWarnings("unchecked")
  public static void getFilters() {
    Map<String,Object> result = new HashMap<String,Object>();
    for(EntityType t : EntityType.values()) {
      try{
        IDataProvider provider = DataProviderFactory.getInstance().getDataProvider(t);
        result.put(t.getId(), provider.getFilterSuite().getFilterValues());
      } catch (Throwable e) {
        ExceptionHelper.handleThrowable(e);
      }
    }

    BrowserFunctionInvoker.setFilters(result);
  }
  
  public static String format(int i) {
    return formatter.format(i);
  }
  
  /**
   * Example: sizes 10 and 3 with non-zero ids give count2.compareTo(count1) < 0, so the size-10
   * genre sorts first. Both maps must hold Integer "id" and "size" values, since unboxing a null
   * id throws.
   */
  private static class GenreComparator implements Comparator<Map<String, Integer>> {
    public int compare(Map<String, Integer> m1, Map<String, Integer> m2) {
      Integer id1 = m1.get(ResourceListener.ID_KEY);
      Integer id2 = m2.get(ResourceListener.ID_KEY);
     
      // Keep id 0 first, otherwise sort by size descending
      if(id1 == 0) {
        return -1;
      } else if(id2 == 0) {
        return 1;
      } else {
        Integer count1 = m1.get(ResourceListener.SIZE_KEY);
        Integer count2 = m2.get(ResourceListener.SIZE_KEY);
        return count2.compareTo(count1);
      }
    }
  }
}
