package ru.normevel.episode;

import java.util.ArrayList;
import java.util.List;

/** The outcome of EpisodeInfo.analyzeFileEpisodeInfo: every candidate, the one chosen or an error. */
public class EpisodeInfoAnalyze {
	private final List<EpisodeInfo> infos = new ArrayList<EpisodeInfo>();
	private EpisodeInfo info;
	private String error;

	/** Adds the candidates not held yet. */
	public void addInfos(List<EpisodeInfo> list) {
		for (EpisodeInfo i : list) {
			if (!infos.contains(i)) {
				infos.add(i);
			}
		}
	}

	public List<EpisodeInfo> getInfos() {
		return infos;
	}

	public EpisodeInfo getInfo() {
		return info;
	}

	public void setInfo(EpisodeInfo info) {
		this.info = info;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	@Override
	public String toString() {
		return info != null ? info.toString() : error + " " + infos;
	}
}
