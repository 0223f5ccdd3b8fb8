package ru.normevel.search.image;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * An image copied once into the cache folder (named by id); its URL is the local copy, or the remote
 * URL while there is no folder or the copy fails.
 */
public class CachedImage implements IImage {
	private final String url;
	private final File file;
	private final IEmptyImageFactory emptyImageFactory;

	public CachedImage(String id, String url, File folder, IEmptyImageFactory emptyImageFactory) {
		this.url = url;
		this.file = folder == null ? null : new File(folder, id.replaceAll("[^\\w.-]", "_") + ".jpg");
		this.emptyImageFactory = emptyImageFactory;
	}

	@Override
	public synchronized String getImageUrl() {
		if (file == null) {
			return url;
		}
		if (!file.isFile()) {
			try (InputStream in = new URL(url).openStream()) {
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				return emptyImageFactory != null ? emptyImageFactory.createImage().getImageUrl() : url;
			}
		}
		return file.toURI().toString();
	}
}
