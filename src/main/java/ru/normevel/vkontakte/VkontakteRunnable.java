package ru.normevel.vkontakte;

import java.io.IOException;

/** Work that needs a VK session; run again after a new sign-in when the session was refused. */
public interface VkontakteRunnable {
	void run() throws IOException;
}
