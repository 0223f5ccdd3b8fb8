/*
 * Syncs the variables through the sync server as well as the profile file: load asks the server
 * and falls back to the file when the call fails, and save writes the file and then the server.
 * Both go through call, which builds the request URL from the config's host, username and guid.
 */
package ru.quasatec.sync.manager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.Utils;

/**
 * Syncs the variables of the signed-in user with the sync server (/user/sync/get and set, answered
 * as {"data":..., "error":"code"}); the profile file keeps a copy for when the server can't be
 * reached.
 */
public class SyncManager extends SyncManagerFileBased {
	private static final SyncManager INSTANCE = new SyncManager();

	private SyncManager() {
	}

	public static SyncManager getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> load(ISyncManagerConfig c) throws IOException {
		Object data;
		try {
			// An error answer also falls back to the file, since call turns it into an
			// IOException.
			data = call(c, "get", "");
		} catch (IOException e) {
			e.printStackTrace();
			return super.load(c);
		}
		// Data that is not a map, such as null for a user with nothing stored, gives an empty
		// store.
		return data instanceof Map ? new LinkedHashMap<String, Object>((Map<String, Object>) data) : new LinkedHashMap<String, Object>();
	}

	@Override
	protected void save(ISyncManagerConfig c, Map<String, Object> store) throws IOException {
		// The file is written first, so a failed server set still leaves the local copy; the
		// IOException then reaches sync, which logs it.
		super.save(c, store);
		call(c, "set", "&data=" + URLEncoder.encode(JSON.toString(store), "UTF-8"));
	}

	private Object call(ISyncManagerConfig c, String op, String params) throws IOException {
		String resp = FileDownload.downloadUrl(c.getSyncHost() + "/user/sync/" + op + "?username=" + URLEncoder.encode(c.getUsername(), "UTF-8")
				+ "&guid=" + URLEncoder.encode(String.valueOf(c.getGuid()), "UTF-8") + params, Utils.UTF_8_CHARSET);
		Map<?, ?> m = (Map<?, ?>) JSON.parse(resp);
		// A reply that does not parse to a map, or that carries an error field, becomes an
		// IOException naming the operation.
		if (m == null || m.get("error") != null) {
			throw new IOException("sync " + op + ": " + (m == null ? resp : m.get("error")));
		}
		return m.get("data");
	}
}
