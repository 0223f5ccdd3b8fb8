// Stand-in for the SWT Mozilla delegate that SWT 3.132 no longer has (the Browser here is
// WebKitGTK): gives the profile folder, under the user directory.
package org.eclipse.swt.browser;

import org.lanlelin.azureus2.core3.util.FileUtil;

class MozillaDelegate {
	MozillaDelegate(Browser browser) {
	}

	static String getProfilePath() {
		return FileUtil.getUserFile("profile").getAbsolutePath();
	}
}
