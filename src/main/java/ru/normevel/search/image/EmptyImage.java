package ru.normevel.search.image;

import ru.normevel.core.utils.ValueHolder;

/** The "no cover" placeholder; its URL is set by the UI once the page's web server is known. */
public class EmptyImage implements IImage {
	private static final EmptyImage INSTANCE = new EmptyImage();
	private ValueHolder<String> url = new ValueHolder<String>("");

	public static EmptyImage getInstance() {
		return INSTANCE;
	}

	public void setNoCoverImgUrl(ValueHolder<String> url) {
		this.url = url;
	}

	@Override
	public String getImageUrl() {
		return url.getValue();
	}
}
