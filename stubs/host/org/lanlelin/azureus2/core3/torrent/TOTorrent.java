// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.torrent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import org.lanlelin.azureus2.core3.util.BDecoder;

/** A torrent decoded from its bencoded form: name, info hash, files and the other properties. */
public class TOTorrent {
	private final Map<String, Object> map;
	private final byte[] hash;
	private final TOTorrentFile[] files;

	@SuppressWarnings("unchecked")
	public TOTorrent(byte[] data) throws TOTorrentException {
		try {
			BDecoder d = new BDecoder(data);
			map = d.decodeMap();
			Map<String, Object> info = (Map<String, Object>) map.get("info");
			hash = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, d.infoStart, d.infoEnd));
			List<Map<String, Object>> list = (List<Map<String, Object>>) info.get("files");
			if (list == null) {
				files = new TOTorrentFile[] {new TOTorrentFile(0, text(info.get("name")), (Long) info.get("length"))};
			} else {
				files = new TOTorrentFile[list.size()];
				for (int i = 0; i < files.length; i++) {
					StringBuilder path = new StringBuilder();
					for (Object part : (List<Object>) list.get(i).get("path")) {
						path.append(path.length() == 0 ? "" : "/").append(text(part));
					}
					files[i] = new TOTorrentFile(i, path.toString(), (Long) list.get(i).get("length"));
				}
			}
		} catch (Exception e) {
			throw new TOTorrentException("bad torrent: " + e.getMessage(), e);
		}
	}

	private static String text(Object bytes) {
		return new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	@SuppressWarnings("unchecked")
	public byte[] getName() {
		return (byte[]) ((Map<String, Object>) map.get("info")).get("name");
	}

	public String getUTF8Name() {
		return text(getName());
	}

	public byte[] getHash() {
		return hash.clone();
	}

	/** The info hash as 40 upper-case hex digits. */
	public String getHashHex() {
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public boolean isSimpleTorrent() {
		return files.length == 1 && !((Map<?, ?>) map.get("info")).containsKey("files");
	}

	public TOTorrentFile[] getFiles() {
		return files.clone();
	}

	public long getSize() {
		long n = 0;
		for (TOTorrentFile f : files) {
			n += f.getLength();
		}
		return n;
	}

	public Object getAdditionalProperty(String name) {
		return map.get(name);
	}

	/** A list property ("url-list", ...); a single string is given as a one-element list. */
	public List getAdditionalListProperty(String name) {
		Object v = map.get(name);
		return v instanceof List ? (List) v : v == null ? null : Collections.singletonList(v);
	}
}
