/*
 * A source of placeholder images, passed as IImageFactory's third createImage argument.
 */
package ru.normevel.search.image;

public interface IEmptyImageFactory {
	IImage createImage();
}
