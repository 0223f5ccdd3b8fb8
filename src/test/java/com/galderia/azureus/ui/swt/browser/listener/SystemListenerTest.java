package com.galderia.azureus.ui.swt.browser.listener;

import static com.galderia.azureus.ui.html.zona.ZonaWindow.*;
import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class SystemListenerTest {
	/** The search field's context menu: Copy always, Paste only with text in the clipboard. */
	@Test
	void contextMenuCopiesTheSelectionAndPastesItBack() throws Exception {
		open();
		Clipboard c = new Clipboard(Display.getDefault());
		c.setContents(new Object[] { " " }, new Transfer[] { TextTransfer.getInstance() });
		c.clearContents();
		String menu = "E('q').focus(); E('q').value='xМатрицаy'; E('q').setSelectionRange(1,8);"
				+ "E('q').dispatchEvent(new MouseEvent('contextmenu',{bubbles:true,cancelable:true,clientX:5,clientY:5}))";
		String buttons = "return E('ovl').style.display=='block' ? E('ovl').querySelectorAll('button').length : 0";
		eval("ovl()");
		eval(menu);
		assertTrue(until(() -> ((Number) eval(buttons)).intValue() == 2, 5000)); // Copy, close
		eval("E('ovl').querySelector('button').click()");
		assertTrue(until(() -> "Матрица".equals(c.getContents(TextTransfer.getInstance())), 5000));
		eval("E('q').value='ab'; E('q').setSelectionRange(1,1); E('q').dispatchEvent(new MouseEvent('contextmenu',{bubbles:true,cancelable:true}))");
		assertTrue(until(() -> ((Number) eval(buttons)).intValue() == 3, 5000)); // Copy, Paste, close
		eval("E('ovl').querySelectorAll('button')[1].click()");
		assertTrue(until(() -> "aМатрицаb".equals(eval("return E('q').value")), 5000), String.valueOf(eval("return E('q').value")));
		c.dispose();
	}
}
