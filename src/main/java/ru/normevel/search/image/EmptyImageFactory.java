/*
 * Hands out the shared EmptyImage object through a single reusable factory instance.
 */
package ru.normevel.search.image;

public class EmptyImageFactory implements IEmptyImageFactory {
	public static final EmptyImageFactory INSTANCE = new EmptyImageFactory();

	@Override
	public IImage createImage() {
		return EmptyImage.getInstance();
	}
}
