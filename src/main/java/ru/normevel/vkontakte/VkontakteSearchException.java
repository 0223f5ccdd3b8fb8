package ru.normevel.vkontakte;

/** An error answer of the VK API (its error_msg). */
public class VkontakteSearchException extends VkontakteIOException {
	private static final long serialVersionUID = 1L;

	public VkontakteSearchException(String message) {
		super(message);
	}
}
