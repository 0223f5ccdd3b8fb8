package ru.normevel.torrentino;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;
import ru.normevel.torrents.TorrentsSearchResult;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

/** A torrent known to the torrentino service, which tells of it by info-hash. */
public class TorrentinoSearchResult extends TorrentsSearchResult {
	public static final IValueProvider<String> HOST = ComplexVariable.create("http://torrentino.", Variable.ZONA_RU);

	/** From {hash, name, description, image, size, seeds, peers, torrent}. */
	public TorrentinoSearchResult(Map<?, ?> m) {
		super(Utils.getString(m, "image", null), Utils.getString(m, "name"), Utils.getString(m, "description", null), Utils.getString(m, "hash"),
				Utils.getString(m, "torrent", null), Utils.getInt(m, "seeds"), Utils.getInt(m, "peers"), Utils.getLong(m, "size", null), null, null,
				false, true);
	}

	/** The torrent of hash, or null when the service does not know it. */
	public static TorrentinoSearchResult getTorrentInfo(String hash) throws IOException {
		try {
			Map<?, ?> m = (Map<?, ?>) JSON.parse(FileDownload.downloadUrl(HOST.getValue() + "/api/info/" + hash + ".json", Utils.UTF_8_CHARSET));
			return m == null ? null : new TorrentinoSearchResult(m);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
