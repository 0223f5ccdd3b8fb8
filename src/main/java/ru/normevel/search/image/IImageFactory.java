/*
 * Builds an image from an id and URL, optionally with a placeholder factory.
 */
package ru.normevel.search.image;

public interface IImageFactory {
	IImage createImage(String id, String url);

	IImage createImage(String id, String url, IEmptyImageFactory emptyImageFactory);
}
