package ru.normevel.search.zona.searchsource;

import java.io.IOException;

import ru.normevel.core.utils.IDataReceiver;

/** Installs and starts the local search database (a Solr plug-in) on a local port. */
public interface ISolrPluginLoader {
	/** Progress of a load. */
	class LoadInfo {
		public enum Stage {
			DOWNLOAD, UNPACK, START, DONE
		}

		private final Stage stage;
		private final String fileName;
		private final double percent;
		private final long rate;
		private final long secondsLeft;

		public LoadInfo(Stage stage, String fileName, double percent, long rate, long secondsLeft) {
			this.stage = stage;
			this.fileName = fileName;
			this.percent = percent;
			this.rate = rate;
			this.secondsLeft = secondsLeft;
		}

		public Stage getStage() {
			return stage;
		}

		public String getFileName() {
			return fileName;
		}

		public double getPercent() {
			return percent;
		}

		/** Bytes per second. */
		public long getRate() {
			return rate;
		}

		/** -1 while unknown. */
		public long getSecondsLeft() {
			return secondsLeft;
		}
	}

	boolean isInstalled();

	/** The port of the running database, or -1. */
	int getPort();

	/** Installs if needed, starts, and returns the port. */
	int load(IDataReceiver<LoadInfo> progress) throws IOException;

	void cancel();
}
