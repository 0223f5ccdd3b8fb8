// Stand-in for the host's SWT UI framework: the main window's shell (in SWT's package, so that it
// may subclass Shell).
package org.eclipse.swt.widgets;

public class MainShell extends Shell {
	public MainShell(Display display) {
		super(display);
	}
}
