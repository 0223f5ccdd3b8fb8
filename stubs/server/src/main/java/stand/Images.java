// Stand-in for the image hosts (img0..img9.<ZONA_RU>, st.kinopoisk.ru): any /images/...jpg is a
// blank grey placeholder JPEG, as wide as the size in its folder name (film_160, iphone360_..).
package stand;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class Images implements HttpHandler {
	private static final Pattern WIDTH = Pattern.compile("(\\d{2,4})");
	private final Map<Integer, byte[]> cache = new ConcurrentHashMap<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!path.startsWith("/images/") || !path.endsWith(".jpg")) {
			Http.notFound(ex);
			return;
		}
		Matcher m = WIDTH.matcher(path.replaceAll("\\d+\\.jpg$", "").replaceAll("/\\d+(?=/)", ""));
		// Width is capped at 1000 and every placeholder is 1.5 times as tall as wide, whatever the
		// real picture's shape.
		int w = m.find() ? Math.min(Integer.parseInt(m.group(1)), 1000) : path.contains("big") ? 600 : 120;
		Http.send(ex, 200, "image/jpeg", cache.computeIfAbsent(w, Images::blank));
	}

	private static byte[] blank(int w) {
		BufferedImage img = new BufferedImage(w, w * 3 / 2, BufferedImage.TYPE_INT_RGB);
		var g = img.createGraphics();
		g.setColor(new java.awt.Color(0xCCCCCC));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
