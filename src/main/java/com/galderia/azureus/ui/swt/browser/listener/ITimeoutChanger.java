package com.galderia.azureus.ui.swt.browser.listener;

/** Gives the timeout (ms) for the next try from the one of the last try. */
public interface ITimeoutChanger {
	int change(int lastTimeout);
}
