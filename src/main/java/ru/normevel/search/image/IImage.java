/*
 * An image that callers know only by its URL.
 */
package ru.normevel.search.image;

public interface IImage {
	String getImageUrl();
}
