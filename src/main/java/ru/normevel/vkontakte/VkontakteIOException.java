/*
 * Marks a failed VK request as an IOException, passing the message on unchanged.
 */
package ru.normevel.vkontakte;

import java.io.IOException;

/** A failed VK request. */
public class VkontakteIOException extends IOException {
	private static final long serialVersionUID = 1L;

	public VkontakteIOException(String message) {
		super(message);
	}
}
