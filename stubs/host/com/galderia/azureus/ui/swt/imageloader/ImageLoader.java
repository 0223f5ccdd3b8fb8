// Stand-in for the host's SWT UI framework: images by key from images/<key>.png on the class path,
// or a plain 16x16 placeholder when there is none.
package com.galderia.azureus.ui.swt.imageloader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.lanlelin.azureus2.ui.swt.Utils;

public class ImageLoader {
	private static final ImageLoader INSTANCE = new ImageLoader();
	private final Map<String, Image> images = new HashMap<String, Image>();

	public static ImageLoader getInstance() {
		return INSTANCE;
	}

	public synchronized Image getImage(String key) {
		Image image = images.get(key);
		if (image == null || image.isDisposed()) {
			try (InputStream in = ImageLoader.class.getResourceAsStream("/images/" + key + ".png")) {
				if (in != null) {
					image = new Image(Utils.getDisplay(), in);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (image == null) {
				image = new Image(Utils.getDisplay(), 16, 16);
				GC gc = new GC(image);
				gc.setBackground(Utils.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
				gc.fillRectangle(0, 0, 16, 16);
				gc.dispose();
			}
			images.put(key, image);
		}
		return image;
	}

	public synchronized void releaseImage(String key) {
		Image image = images.remove(key);
		if (image != null && !image.isDisposed()) {
			image.dispose();
		}
	}
}
