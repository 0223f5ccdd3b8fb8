/*
 * Thrown by call when there is no access token to send.
 */
package ru.normevel.vkontakte;

/** VK sign-in failed. */
public class VkontakteLoginException extends VkontakteIOException {
	private static final long serialVersionUID = 1L;

	public VkontakteLoginException(String message) {
		super(message);
	}
}
