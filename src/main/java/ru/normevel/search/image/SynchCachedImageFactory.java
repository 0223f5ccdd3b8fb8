package ru.normevel.search.image;

import java.io.File;

import ru.normevel.core.utils.StringHelper;

/**
 * Фабрика для создания синхронных кэширующих картинок.
 */
public class SynchCachedImageFactory implements IImageFactory {

	private static SynchCachedImageFactory instance = null;

	private static final Object lock = new Object();

	private static File imageFolder;

	/**
	 * Возвращает единственный экземпляр класс.</br> Позволяет организовать
	 * параллельный контролируемый доступ к инстансу фабрики.
	 */
	public static SynchCachedImageFactory getInstance() {
		// The second null check inside the lock stops two threads that both passed the first check
		// from each creating an instance.
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					instance = new SynchCachedImageFactory();
				}
			}
		}
		return instance;
	}

	/**
	 * Устанавливает папку, которая будет использоваться для хранения
	 * кэширующихся объектов
	 */
	public static void setImageFolder(File imageFolder) {
		// The folder must not be null, since it is dereferenced right away; it is created with any
		// missing parents.
		SynchCachedImageFactory.imageFolder = imageFolder;
		if (!SynchCachedImageFactory.imageFolder.exists()) {
			SynchCachedImageFactory.imageFolder.mkdirs();
		}
	}

	@Override
	public IImage createImage(String id, String url) {
		return createImage(id, url, EmptyImageFactory.INSTANCE);
	}

	@Override
	public IImage createImage(String id, String url, IEmptyImageFactory emptyImageFactory) {
		if (StringHelper.isEmpty(url)) {
			return emptyImageFactory.createImage();
		} else {
			// Before setImageFolder is called, the folder passed here is null.
			return new CachedImage(id, url, imageFolder, null);
		}
	}

}
