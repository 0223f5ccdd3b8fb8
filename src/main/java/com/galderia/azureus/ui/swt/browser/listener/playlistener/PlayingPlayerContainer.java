package com.galderia.azureus.ui.swt.browser.listener.playlistener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.player.advanced.AdvancedPlayer;

/** The MP3 players that are playing (or paused), by track id. */
public class PlayingPlayerContainer {
	private final Map<String, AdvancedPlayer> players = new LinkedHashMap<String, AdvancedPlayer>();

	public synchronized void add(String id, AdvancedPlayer player) {
		players.put(id, player);
	}

	public synchronized AdvancedPlayer getById(String id) {
		return players.get(id);
	}

	public synchronized boolean isEmpty() {
		return players.isEmpty();
	}

	/** True if player was still registered under id (it had not been stopped). */
	public synchronized boolean remove(String id, AdvancedPlayer player) {
		return players.remove(id, player);
	}

	/** Players are taken out before they stop, so their end does not start the next track. */
	public void stopAndRemoveAllPlayers() {
		List<AdvancedPlayer> list;
		synchronized (this) {
			list = new ArrayList<AdvancedPlayer>(players.values());
			players.clear();
		}
		for (AdvancedPlayer p : list) {
			p.close();
		}
	}
}
