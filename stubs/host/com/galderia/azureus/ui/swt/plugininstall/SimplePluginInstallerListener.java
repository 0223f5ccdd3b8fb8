// Stand-in for the host's SWT UI framework: progress of a plug-in install.
package com.galderia.azureus.ui.swt.plugininstall;

public interface SimplePluginInstallerListener {
	void failed(Throwable e);

	void progress(int percent);

	void amount(long soFar, long total, double percent);

	void finished();
}
