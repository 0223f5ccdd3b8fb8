package ru.quasatec.utils;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.lanlelin.azureus2.core3.util.FileUtil;

import ru.normevel.core.tools.FileHelper;

/**
 * Keeps snapshots of the program's state for problem reports, one kind per maker, in a folder of
 * its own. When the report form opens the maker takes a snapshot into its current folder and
 * moves to a fresh one, so the report gets the state from before the form; cancelling goes back.
 */
public abstract class BaseSnapshotMaker {
	public static final BaseSnapshotMaker[] SNAPSHOTERS = { new WindowSnapshotMaker() };

	private final String name;
	private File snapshotDir, previousDir;

	protected BaseSnapshotMaker(String name) {
		this.name = name;
	}

	protected File getBaseDir() {
		return FileUtil.getUserFile("snapshots/" + name);
	}

	public synchronized File getSnapshotDir() {
		if (snapshotDir == null) {
			snapshotDir = newDir();
		}
		return snapshotDir;
	}

	private File newDir() {
		File dir = new File(getBaseDir(), String.valueOf(System.nanoTime()));
		dir.mkdirs();
		return dir;
	}

	/** Snapshots into the current folder, then moves to a fresh one. */
	public synchronized void changeSnapshotDir() {
		try {
			makeSnapshot(new File(getSnapshotDir(), System.currentTimeMillis() + "." + getExtension()));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		previousDir = snapshotDir;
		snapshotDir = newDir();
	}

	/** Returns to the folder used before changeSnapshotDir, dropping the fresh one. */
	public synchronized void changeSnapshotDirBack() {
		if (previousDir != null) {
			FileHelper.delete(snapshotDir);
			snapshotDir = previousDir;
			previousDir = null;
		}
	}

	public String getDefaultFileName() {
		return name;
	}

	public abstract String getExtension();

	protected abstract void makeSnapshot(File file) throws Exception;

	/** A PNG picture of the program's windows. */
	static class WindowSnapshotMaker extends BaseSnapshotMaker {
		WindowSnapshotMaker() {
			super("screenshot");
		}

		public String getExtension() {
			return "png";
		}

		protected void makeSnapshot(final File file) {
			final Display display = Display.getDefault();
			display.syncExec(new Runnable() {
				public void run() {
					Shell[] shells = display.getShells();
					Rectangle r = shells.length > 0 ? shells[0].getBounds() : display.getBounds();
					Image image = new Image(display, r.width, r.height);
					GC gc = new GC(display);
					try {
						gc.copyArea(image, r.x, r.y);
						ImageLoader loader = new ImageLoader();
						loader.data = new ImageData[] { image.getImageData() };
						loader.save(file.getAbsolutePath(), SWT.IMAGE_PNG);
					} finally {
						gc.dispose();
						image.dispose();
					}
				}
			});
		}
	}
}
