// Stand-in for the host's SWT UI framework: slides a popup shell in to its end bounds (from the
// side the direction names), placed clear of the other popups; then empties and notifies waitList.
package org.lanlelin.azureus2.ui.swt.shells;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ShellSlider {
	private static final int STEPS = 20;
	private final Shell shell;
	private final int direction;
	private final Rectangle end;
	private final List<Shell> others;

	public ShellSlider(Shell shell, int direction, Rectangle endBounds, List<Shell> otherShells) {
		this.shell = shell;
		this.direction = direction;
		this.end = new Rectangle(endBounds.x, endBounds.y, endBounds.width, endBounds.height);
		this.others = otherShells;
	}

	public void run(List<Object> waitList) {
		try {
			Display display = shell.getDisplay();
			display.syncExec(() -> {
				for (int pass = 0; pass <= others.size(); pass++) {
					for (Shell o : others) {
						if (!o.isDisposed() && o.isVisible() && o.getBounds().intersects(end)) {
							end.y = o.getBounds().y - end.height - 10;
						}
					}
				}
			});
			int dx = direction == SWT.LEFT ? end.width : direction == SWT.RIGHT ? -end.width : 0;
			int dy = direction == SWT.UP ? end.height : direction == SWT.DOWN ? -end.height : 0;
			for (int i = STEPS; i >= 0 && !shell.isDisposed(); i--) {
				final int step = i;
				display.syncExec(() -> {
					if (!shell.isDisposed()) {
						shell.setBounds(end.x + dx * step / STEPS, end.y + dy * step / STEPS, end.width, end.height);
						if (!shell.isVisible()) {
							shell.setVisible(true);
						}
					}
				});
				Thread.sleep(15);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			synchronized (waitList) {
				waitList.clear();
				waitList.notifyAll();
			}
		}
	}
}
