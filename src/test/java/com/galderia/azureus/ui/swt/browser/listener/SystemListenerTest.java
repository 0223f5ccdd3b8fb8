package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class SystemListenerTest {
	@Test
	void pageTextGoesToTheClipboardAndBackIntoTheSearchField() throws Exception {
		open();
		eval("send('system','copy',{text:'Матрица'})");
		Clipboard c = new Clipboard(Display.getDefault());
		assertTrue(until(() -> "Матрица".equals(c.getContents(TextTransfer.getInstance())), 5000));
		c.dispose();
		eval("E('q').value='ab'; send('system','paste',{start:1,end:1})");
		assertTrue(until(() -> "aМатрицаb".equals(eval("return E('q').value")), 5000), String.valueOf(eval("return E('q').value")));
	}
}
