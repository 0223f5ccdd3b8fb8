package org.lanlelin.azureus2.ui.systray;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.lanlelin.azureus2.core3.config.COConfigurationManager;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.utils.StringHelper;
import ru.quasatec.utils.BrowserFunctionInvoker;

/**
 * Switches the page's skin. A skin whose css is in place (html/skins/<name>/skin.css, copied by its
 * zskin plug-in) goes to the page at once; otherwise it is remembered as REQUESTED and its plug-in
 * applies it when it loads.
 */
public class SkinController {
	public static final Set<String> REQUESTED = Collections.synchronizedSet(new HashSet<String>());

	public static void setSkin(String name) {
		if (StringHelper.isEmpty(name)) {
			return;
		}
		REQUESTED.add(name);
		if (new File(FileUtil.getUserFile("html"), "skins/" + name + "/skin.css").isFile()) {
			BrowserFunctionInvoker.setSkin(name);
		} else {
			COConfigurationManager.setParameter("skin", name);
		}
	}
}
