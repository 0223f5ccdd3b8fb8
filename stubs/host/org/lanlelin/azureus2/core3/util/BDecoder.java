// Stand-in for the host BitTorrent-client framework.
package org.lanlelin.azureus2.core3.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Reads bencoded data: strings as byte[], integers as Long, lists and maps (keys as UTF-8 text).
 * Remembers where the top-level "info" dictionary lies, for the info hash.
 */
public class BDecoder {
	private final byte[] data;
	private int pos;
	/**
	 * These public bounds of the top-level info dictionary exist only in this stub, for
	 * TOTorrent's hash; the host decoder exposes no such fields.
	 */
	public int infoStart = -1, infoEnd = -1;

	public BDecoder(byte[] data) {
		this.data = data;
	}

	public static Map<String, Object> decode(byte[] data) throws IOException {
		return new BDecoder(data).decodeMap();
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> decodeMap() throws IOException {
		Object o = next(0);
		if (!(o instanceof Map)) {
			throw new IOException("not a bencoded dictionary");
		}
		return (Map<String, Object>) o;
	}

	private Object next(int depth) throws IOException {
		try {
			byte c = data[pos];
			if (c == 'i') {
				int e = indexOf('e');
				long v = Long.parseLong(new String(data, pos + 1, e - pos - 1, StandardCharsets.US_ASCII));
				pos = e + 1;
				return v;
			}
			if (c == 'l' || c == 'd') {
				pos++;
				List<Object> list = new ArrayList<>();
				Map<String, Object> map = new LinkedHashMap<>();
				while (data[pos] != 'e') {
					if (c == 'l') {
						list.add(next(depth + 1));
					} else {
						String key = new String((byte[]) next(depth + 1), StandardCharsets.UTF_8);
						int start = pos;
						map.put(key, next(depth + 1));
						if (depth == 0 && key.equals("info")) {
							infoStart = start;
							infoEnd = pos;
						}
					}
				}
				pos++;
				return c == 'l' ? list : map;
			}
			int colon = indexOf(':');
			int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
			pos = colon + 1 + len;
			return Arrays.copyOfRange(data, colon + 1, pos);
		} catch (RuntimeException e) {
			throw new IOException("bad bencoding at " + pos, e);
		}
	}

	private int indexOf(char c) throws IOException {
		for (int i = pos; i < data.length; i++) {
			if (data[i] == c) {
				return i;
			}
		}
		throw new IOException("bad bencoding at " + pos);
	}
}
