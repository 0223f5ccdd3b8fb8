package ru.normevel.search.zona.searchsource;

import java.io.IOException;
import java.util.List;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.Utils;

/**
 * Hands every ISearchSource call to the current source: the remote index until the local search
 * database plug-in is loaded and registered, then LocalSearchSource on its port.
 */
public class SearchSourceRouter implements ISearchSource {
	private static final SearchSourceRouter INSTANCE = new SearchSourceRouter();

	private volatile ISearchSource source = new RemoteSearchSource();
	private volatile ISolrPluginLoader loader;
	private volatile ISearchSourceCallback callback;
	private volatile IDataReceiver<ISolrPluginLoader.LoadInfo> progress;

	public static SearchSourceRouter getInstance() {
		return INSTANCE;
	}

	ISearchSource getSource() {
		return source;
	}

	public void setSolrPluginLoader(ISolrPluginLoader loader) {
		this.loader = loader;
	}

	/**
	 * With the local database installed it is started in the background; otherwise, when the remote
	 * index does not answer, the callback offers to load it.
	 */
	public void setSearchSourceCallback(ISearchSourceCallback callback, IDataReceiver<ISolrPluginLoader.LoadInfo> progress) {
		this.callback = callback;
		this.progress = progress;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ISolrPluginLoader l = loader;
				if (l != null && l.isInstalled()) {
					startLoad();
				} else if (!remoteAnswers()) {
					callback.showConfirmRecoveryDialog();
				}
			}
		}, "search-source-check").start();
	}

	private boolean remoteAnswers() {
		try {
			FileDownload.downloadUrl(String.format(source.getSearchEntityUrl(), "id:0", 0, 0), Utils.UTF_8_CHARSET);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Loads (blocking) the local database and switches to it; a failed or cancelled load keeps the source. */
	public void startLoad() {
		ISolrPluginLoader l = loader;
		if (l == null) {
			return;
		}
		try {
			int port = l.load(new IDataReceiver<ISolrPluginLoader.LoadInfo>() {
				@Override
				public void onReceive(ISolrPluginLoader.LoadInfo info) {
					if (progress != null) {
						progress.onReceive(info);
					}
				}
			});
			registerLocalSource(port);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void registerLocalSource(int port) {
		source = new LocalSearchSource(port);
		if (callback != null) {
			callback.onLocalSourceRegistered();
		}
	}

	/** Abandons a load or stops the running local database; searches go to the remote index again. */
	public void cancelLoad() {
		ISolrPluginLoader l = loader;
		if (l != null) {
			l.cancel();
		}
		source = new RemoteSearchSource();
	}

	@Override
	public String getSearchEntityUrl() {
		return source.getSearchEntityUrl();
	}

	@Override
	public String getSearchEntityForChanges() {
		return source.getSearchEntityForChanges();
	}

	@Override
	public String getMovieOfTheDayUrl() {
		return source.getMovieOfTheDayUrl();
	}

	@Override
	public String getMovieNotificationUrl() {
		return source.getMovieNotificationUrl();
	}

	@Override
	public String getSearchTorrentListUrl(String kpId) {
		return source.getSearchTorrentListUrl(kpId);
	}

	@Override
	public String getSearchTorrentUrl() {
		return source.getSearchTorrentUrl();
	}

	@Override
	public String getSearchTorrentUrl(String id, String hash) {
		return source.getSearchTorrentUrl(id, hash);
	}

	@Override
	public String getSearchTorrentUrl(List<String> ids) {
		return source.getSearchTorrentUrl(ids);
	}

	@Override
	public String getInfoHost() {
		return source.getInfoHost();
	}

	@Override
	public String getGenres() throws IOException {
		return source.getGenres();
	}

	@Override
	public String getCountries() throws IOException {
		return source.getCountries();
	}

	@Override
	public String makeActorPhotoUrl(long actorId) {
		return source.makeActorPhotoUrl(actorId);
	}

	@Override
	public String makePreviewUrl(int fileNo, boolean midPreview) {
		return source.makePreviewUrl(fileNo, midPreview);
	}

	@Override
	public String makeBigImgUrl(int fileNo) {
		return source.makeBigImgUrl(fileNo);
	}
}
