/*
 * Holds one film or series search entry, built either from constructor arguments or from a flat
 * map whose keys match those that toMap and toJSONMap write. Torrents for the entry are loaded on
 * the first getTorrents call through ZonaSearchProvider. getBestTorrent, getSeriesChain and
 * getBestTorrentForEpisode filter those torrents and rank them with a RatingCalculator over one
 * shared static list of rating aspects. getPlayerUrl builds on getBestTorrent, which builds on
 * getTorrents, and each caches its result on the instance under a lock on the cache object.
 * Displayed quality merges video and audio quality through calculateQuality.
 */
package ru.normevel.search.zona;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.normevel.core.utils.ExceptionHelper;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.ObjectConverter;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.search.SearchResult;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.image.IImage;
import ru.normevel.search.rating.DiskFreeSizeRatingCalculator;
import ru.normevel.search.rating.IRatingAspectCalculator;
import ru.normevel.search.rating.OneTorrentSelectorByQuality;
import ru.normevel.search.rating.RatingCalculator;
import ru.normevel.search.rating.SeedRatingCalculator;
import ru.quasatec.i18n.LocaleProvider;
import ru.quasatec.search.quality.AudioQualityConverter;
import ru.quasatec.search.quality.QualityConverterManager;
import ru.quasatec.search.quality.QualityRate;
import ru.quasatec.search.quality.VideoQualityConverter;
import ru.quasatec.variables.ActualTime;

public class ZonaEntitySearchResult extends SearchResult {
	/**
	 * Key into nameMap and descriptionMap; the first constructor passes the values under this key
	 * to the superclass as the name and description.
	 */
	public static final String DEFAULT_LANG = "ru";
	/**
	 * Becomes true only after a player URL was taken from a best torrent. It stays false when no
	 * best torrent is found, so getPlayerUrl tries again on the next call.
	 */
	private Boolean playerUrlInitialized = new Boolean(false);

	/**
	 * Caps video quality by the audio rate. HIGH video with non-HIGH audio falls to MEDIUM's
	 * minimum id. MEDIUM video with audio below MEDIUM falls to LOW's minimum id. Any other pair
	 * returns the video quality unchanged. Example: video rated HIGH with audio rated MEDIUM
	 * returns VideoQualityConverter.MEDIUM.getMinId().
	 */
	public static Integer calculateQuality(Integer videoQuality, Integer audioQuality) {
		// Null or unknown audio gives no basis for a downgrade, so the video quality passes
		// through.
		if((audioQuality != null) && (audioQuality != AudioQualityConverter.UNKNOWN_QUALITY.getId())) {
			VideoQualityConverter videoConv = QualityConverterManager.getVideoQualityConverter();
			AudioQualityConverter audioConv = QualityConverterManager.getAudioQualityConverter();

			final QualityRate videoRate = videoConv.getQualityRate(videoQuality);
			final QualityRate audioRate = audioConv.getQualityRate(audioQuality);

			if(videoRate == VideoQualityConverter.HIGH) {
				if(audioRate == AudioQualityConverter.HIGH) {
					return videoQuality;
				}
				return VideoQualityConverter.MEDIUM.getMinId();
			} else if(videoRate == VideoQualityConverter.MEDIUM) {
				if((audioRate == AudioQualityConverter.HIGH) || (audioRate == AudioQualityConverter.MEDIUM)) {
					return videoQuality;
				}
				return VideoQualityConverter.LOW.getMinId();
			}
			// Video rated neither HIGH nor MEDIUM is returned as is, whatever the audio.
			return videoQuality;
		}
		return videoQuality;
	}

	//TODO CONTRACT необходимо поддержаъ чтение/запись данного поля
	private String playerUrl;

	@Override
	public String getSearchType() {
		// The serial flag alone picks the search type.
		return serial ? "episode" : "movie";
	}

	@Override
	public String getSize() {
		// The entity reports an empty size; no size is kept on this class.
		return "";
	}

	public static final Charset UTF8 = Charset.forName("utf8");
	private String id;
	private String strid;
	private String originalName;

	private String genreIds;
	private Integer year;
	private Integer videoQuality;
	private Integer type3d;
	private Integer audioQuality;
	private String country;
	/**
	 * List of rating strings, filled from an array stored under "rating".
	 */
	private List<String> rating;
	/**
	 * Taken from "ratingZona", or from the "rating" value when that value is not an array.
	 */
	private String ratingZona;
	private List<Map<String, Object>> actors;
	private List<Map<String, Object>> directors;
	/**
	 * Episode names separated by ";". A non-empty value marks the entry as serial in the map
	 * constructor, and getSeriesChain splits it.
	 */
	private String episodes;
	private String episodes_linked;
	/**
	 * Episode name to chosen torrent, in episode order. getSeriesChain fills it once and also
	 * locks on it.
	 */
	private Map<String, ZonaTorrentSearchResult> seriesChain = new LinkedHashMap<String, ZonaTorrentSearchResult>();

	private Map<String, String> nameMap;
	protected Map<String, String> descriptionMap;
	private String languages;
	/**
	 * The last PREFERRED_LANGUAGES value seen by getBestTorrent; null until a context carries that
	 * key.
	 */
	private String preferredLangs = null;
	private List<Map<String, Object>> relations = null;

	/**
	 * Creation time in milliseconds, used by getTime. Only the argument constructor sets it; the
	 * map constructor leaves it at 0.
	 */
	private long time = 0;

	private Long runtime;
	protected Date releaseDateHq;
	protected Date releaseDateInt;
	protected Date releaseDateRus;

	/**
	 * Computed once by calcFuture in the argument constructor. The map constructor does not set
	 * it, so it stays false there.
	 */
	private boolean future;

	private IImage imageBig;
	protected Integer serialEndYear;
	protected boolean serialEnded;

	/**
	 * isAvailable holds while this is at most 7; the default 0 counts as available.
	 */
	private int indexed;

	private boolean serial;

	@SuppressWarnings("serial")
	public ZonaEntitySearchResult(String imageUrl,
			Map<String, String> nameMap,
			Map<String, String> descriptionMap,
			String id,
			String strid,
			String originalName,
			String genreIds,
			Integer year,
			String country,
			List<String> rating,
			List<Map<String, Object>> actors,
			List<Map<String, Object>> directors,
			boolean playable,
			boolean trailer,
			boolean serial,
			Integer videoQuality,
			Integer audioQuality,
			Integer type3d,
			String episodes,
			String episodes_linked,
			String languages, String ratingZona, Long runtime,
			Date releaseDateHq,
			Date releaseDateInt,
			Date releaseDateRus,
			int torrentsCount,
			Integer serialEndYear,
			boolean serialEnded) {
		// nameMap and descriptionMap must be non-null here, since get is called on both before any
		// field is set.
		super(
				imageUrl,
				nameMap.get(DEFAULT_LANG),
				descriptionMap.get(DEFAULT_LANG),
				trailer,
				playable);

		this.id = id;
		this.strid = strid;
		this.originalName = originalName;

		this.genreIds = genreIds;
		this.year = year;
		this.country = country;
		this.rating = rating;
		this.actors = actors;
		this.directors = directors;

		this.videoQuality = videoQuality;
		this.audioQuality = audioQuality;
		this.type3d = type3d;

		this.serial = serial;
		this.episodes = episodes;
		this.episodes_linked = episodes_linked;
		this.nameMap = nameMap;
		this.descriptionMap = descriptionMap;
		this.languages = languages;
		this.ratingZona = ratingZona;
		this.runtime = runtime;
		this.time = System.currentTimeMillis();
		this.releaseDateHq = releaseDateHq;
		this.releaseDateInt = releaseDateInt;
		this.releaseDateRus = releaseDateRus;

		// Derived from the Russian and international release dates, falling back to the year when
		// neither date is known.
		this.future = calcFuture(releaseDateRus, releaseDateInt, year);
		this.serialEndYear = serialEndYear;
		this.serialEnded = serialEnded;

		// An entity with no torrents is marked empty.
		this.setEmpty(torrentsCount == 0);
	}

	/**
	 * Rebuilds an entity from a stored map. Missing numeric qualities default to the converters'
	 * unknown ids, and missing dates default to null.
	 */
	public ZonaEntitySearchResult(Map m) {
		super(m);
		id = ru.normevel.core.utils.Utils.getString(m, MAP_ITEM_ID);
		year = ru.normevel.core.utils.Utils.getInt(m, FIELD_YEAR);
		type3d = ru.normevel.core.utils.Utils.getInt(m, FIELD_TYPE3D, null);
		videoQuality = ru.normevel.core.utils.Utils.getInt(m, FIELD_QUALITY, VideoQualityConverter.UNKNOWN_QUALITY.getId());
		audioQuality = ru.normevel.core.utils.Utils.getInt(m, FIELD_AUDIO_QUALITY, AudioQualityConverter.UNKNOWN_QUALITY.getId());
		episodes = ru.normevel.core.utils.Utils.getString(m, FIELD_EPISODES);
		// A non-empty episodes string makes the entry serial even when the serial flag is false.
		serial = !StringHelper.isEmpty(episodes) || ru.normevel.core.utils.Utils.getBool(m, FIELD_SERIAL);
		episodes_linked = ru.normevel.core.utils.Utils.getString(m, FIELD_EPISODES_LINKED, null);
		genreIds = ru.normevel.core.utils.Utils.getString(m, FIELD_GENRES);
		releaseDateHq = ru.normevel.core.utils.Utils.getDate(m, FIELD_RELEASE_DATE_HQ, FIELD_RELEASE_DATE_FORMAT, null);
		releaseDateInt = ru.normevel.core.utils.Utils.getDate(m, FIELD_RELEASE_DATE_INT, FIELD_RELEASE_DATE_FORMAT, null);
		releaseDateRus = ru.normevel.core.utils.Utils.getDate(m, FIELD_RELEASE_DATE_RUS, FIELD_RELEASE_DATE_FORMAT, null);
		ratingZona = ru.normevel.core.utils.Utils.getString(m, MAP_ITEM_RATING_ZONA, "");
		// "rating" holds either an array, which fills the rating list, or a single value, which
		// overrides ratingZona.
		Object rating = m.get("rating");
		if(rating != null) {
			if (rating instanceof Object[]) {
				final Object[] array = (Object[]) rating;
				if(array != null) {
					this.rating = new ArrayList<String>();
					for (Object entry : array) {
						this.rating.add(entry.toString());
					}
				}
			} else {
				ratingZona = rating.toString();
			}
		}
		this.serialEndYear = ru.normevel.core.utils.Utils.getInt(m, FIELD_SERIAL_END_YEAR);
		this.serialEnded = ru.normevel.core.utils.Utils.getBool(m, FIELD_SERIAL_ENDED);

		// A stored player URL is kept only when a hash is also present.
		if(!StringHelper.isEmpty(ru.normevel.core.utils.Utils.getString(m, MAP_ITEM_HASH))) {
			playerUrl = ru.normevel.core.utils.Utils.getString(m, MAP_ITEM_PLAYER_URL);
		}

		// Both maps are stored as JSON strings, and a missing key parses as "{}". A parse failure
		// goes to ExceptionHelper and leaves the field null, which getName and getDescription
		// handle.
		try {
			nameMap  = (Map<String, String>) JSON.parse(ru.normevel.core.utils.Utils.getString(m, MAP_ITEM_NAME_MAP, "{}"));
		} catch (Throwable th) {
			ExceptionHelper.handleThrowable(th);
		}
		try {
			descriptionMap = (Map<String, String>) JSON.parse(ru.normevel.core.utils.Utils.getString(m, MAP_ITEM_DESCRIPTION_MAP, "{}"));
		} catch (Throwable th) {
			ExceptionHelper.handleThrowable(th);
		}
		languages = ru.normevel.core.utils.Utils.getString(m, MAP_ITEM_LANGUAGES);
		runtime = ru.normevel.core.utils.Utils.getLong(m, FIELD_RUNTIME, null);
		country = ru.normevel.core.utils.Utils.getString(m, MAP_ITEM_COUNTRY);
		originalName = ru.normevel.core.utils.Utils.getString(m, MAP_ITEM_ORIGINAL_NAME);

		// Casts each array element to a map so transformCollection can build the actors and
		// directors lists.
		ObjectConverter converter = new ObjectConverter() {
			@Override
			public Map<String, Object> convert(Object map) {
				try {
					return (Map<String, Object>) map;
				} catch (Throwable th) {
					ExceptionHelper.handleThrowable(th);
				}
				return null;
			}
		};
		// Actors and directors must be stored as Object[]. Any other type makes this cast throw
		// ClassCastException.
		actors = ru.normevel.core.utils.Utils.transformCollection((Object[]) m.get(MAP_ITEM_ACTORS), converter);
		directors = ru.normevel.core.utils.Utils.transformCollection((Object[]) m.get(MAP_ITEM_DIRECTORS), converter);
	}

	public boolean isSerial() {
		return serial;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Parses strid as a long and converts it with longToStrid. Returns null when the conversion
	 * yields null.
	 */
	public String getStrid() {
		Long x = ru.normevel.core.utils.Utils.toLong(strid, null, false);
		return x == null ? null : ru.normevel.core.utils.Utils.longToStrid(x.longValue());
	}

	public Integer getYear() {
		return year;
	}

	/**
	 * Merges video and audio quality through calculateQuality instead of returning the raw video
	 * value.
	 */
	public Integer getQuality() {
		return calculateQuality(videoQuality, audioQuality);
	}

	public Integer getVideoQuality() {
		return videoQuality;
	}

	public Integer getAudioQuality() {
		return audioQuality;
	}

	public String getEpisodes() {
		return episodes;
	}

	public String getEpisodesLinked() {
		// Locks on this so readers see the value written by updateEpisodesLinked.
		synchronized (this) {
			return episodes_linked;
		}
	}

	/**
	 * Fetches a fresh value from the provider. On ZonaSearchException it prints the trace and
	 * returns the previous value.
	 */
	public String updateEpisodesLinked() {
		synchronized (this) {
			try {
				episodes_linked = ZonaSearchProvider.updateEpisodesLinked(this.id);
			} catch (ZonaSearchException e) {
				e.printStackTrace();
			}
			return episodes_linked;
		}
	}

	public String getName(String locale) {
		return nameMap != null ? nameMap.get(locale) : null;
	}

	public String getDescription(String locale) {
		return descriptionMap != null ? descriptionMap.get(locale) : null;
	}

	@Override
	public Map<String, String> getNameMap() {
		return this.nameMap;
	}

	@Override
	public boolean isEntity() {
		return true;
	}

	public String getLanguages() {
		return languages;
	}

	/**
	 * Age of the instance in milliseconds since construction.
	 */
	public long getTime() {
		return System.currentTimeMillis() - time;
	}

	public Long getRuntime() {
		return runtime;
	}

	public String getOriginalName() {
		return originalName;
	}

	public String getRatingZona() {
		// Never returns null, so callers can put the result straight into string maps.
		return ratingZona == null ? "" : ratingZona;
	}

	public void setRelations(List<Map<String, Object>> relations) {
		this.relations = relations;
	}

	public List<Map<String, Object>> getRelations() {
		return relations;
	}

	@Override
	public Map<String, String> toMap() {
		// Flat string form. A null or non-positive year becomes an empty string, and "rating" here
		// carries ratingZona rather than the list.
		final Map<String, String> map = super.toMap();
		map.put(FIELD_YEAR, getYear() != null && getYear() > 0 ? String.valueOf(getYear()) : "");
		map.put(FIELD_QUALITY, String.valueOf(videoQuality));
		map.put(FIELD_AUDIO_QUALITY, String.valueOf(audioQuality));
		map.put(FIELD_TYPE3D, String.valueOf(type3d));
		map.put(FIELD_SERIAL, String.valueOf(serial));
		map.put(FIELD_GENRES, String.valueOf(genreIds));
		map.put(MAP_ITEM_RATING, getRatingZona());
		map.put(MAP_ITEM_NAME_MAP, JSON.toString(nameMap));
		// format turns a null date into an empty string.
		map.put(FIELD_RELEASE_DATE_HQ, format(releaseDateHq));
		map.put(FIELD_FUTURE, String.valueOf(future));
		if(isSerial()) {
			if(serialEndYear != null && serialEndYear > 0) {
				map.put(FIELD_SERIAL_END_YEAR, String.valueOf(serialEndYear));
			} else {
				// A serial with no positive end year shows "..." in place of the end year.
				map.put(FIELD_SERIAL_END_YEAR, "...");
			}
		}
		map.put(MAP_ITEM_AVAILABLE, String.valueOf(isAvailable()));
		return map;
	}

	/**
	 * Formats through the shared FIELD_RELEASE_DATE_FORMAT while holding its lock. Returns an
	 * empty string for null.
	 */
	private static String format(Date date) {
		String result = "";
		if(date != null) {
			// TODO PERFORMANCE переделать!
			synchronized (FIELD_RELEASE_DATE_FORMAT) {
				//SimpleDateFormat.format не является потокобезопасным
				result = FIELD_RELEASE_DATE_FORMAT.format(date);
			}
		}
		return result;
	}

	@Override
	public Map toJSONMap() {
		final Map map = super.toJSONMap();
		map.put(MAP_ITEM_NAME_MAP, JSON.toString(nameMap));
		map.put(MAP_ITEM_LANGUAGES, languages);
		map.put(FIELD_EPISODES, episodes);
		map.put(FIELD_EPISODES_LINKED, episodes_linked);
		map.put(FIELD_RUNTIME, runtime);
		map.put(MAP_ITEM_COUNTRY, country);
		if(releaseDateInt != null) {
			map.put(FIELD_RELEASE_DATE_INT, format(releaseDateInt));
		}
		if(releaseDateHq != null) {
			map.put(FIELD_RELEASE_DATE_HQ, format(releaseDateHq));
		}
		if(releaseDateRus != null) {
			map.put(FIELD_RELEASE_DATE_RUS, format(releaseDateRus));
		}
		if(serialEndYear != null) {
			map.put(FIELD_SERIAL_END_YEAR, String.valueOf(serialEndYear));
		}
		// serialEnded is written as a boolean, not a string.
		map.put(FIELD_SERIAL_ENDED, serialEnded);
		map.put(MAP_ITEM_ACTORS, actors);
		map.put(MAP_ITEM_DIRECTORS, directors);
		map.put(MAP_ITEM_DESCRIPTION_MAP, JSON.toString(descriptionMap));
		map.put(FIELD_RATING, rating);
		map.put(MAP_ITEM_RATING_ZONA, ratingZona);

		map.put(MAP_ITEM_ORIGINAL_NAME, originalName);
		return map;
	}

	@Override
	public String getPlayerUrl(final Map<String, String> context) throws IOException, ZonaSearchException {
		if(playerUrl == null) {
			if(!playerUrlInitialized) {
				synchronized (playerUrlInitialized) {
					if(playerUrl == null) {
						if(!playerUrlInitialized) {
							ZonaTorrentSearchResult res = getBestTorrent(true, context);
							if (res != null) {
								playerUrl = res.getPlayerUrl(context);
								playerUrlInitialized = true;
							}
						}
					}
				}
			}
		}
		return playerUrl;
	}

	/**
	 * Kept as a named field so getSeriesChain can score a single pick against one episode.
	 */
	protected static final EpisodesRatingCalculator EPISODES_CALCULATOR = new EpisodesRatingCalculator();

	/**
	 * Rating aspects shared by every instance and passed to each RatingCalculator in the order
	 * added below.
	 */
	private static final LinkedList<IRatingAspectCalculator<ZonaTorrentSearchResult>> calculators =
			new LinkedList<IRatingAspectCalculator<ZonaTorrentSearchResult>>();

	static {
		calculators.add(new PrivateTorrentRatingCalculator());
		calculators.add(new DiskFreeSizeRatingCalculator());
		calculators.add(new ThreeDRatingCalculator());
		calculators.add(new TrailerRatingCalculator());
		calculators.add(new LanguageRatingCalculator());
		calculators.add(EPISODES_CALCULATOR);
		calculators.add(new LoadFailRatingCalculator());
		calculators.add(new SeedRatingCalculator());
		calculators.add(new VideoResolutionRatingCalculator());
		calculators.add(new TorrentFilesRatingCalculator());
	}

	//индексы: 0 - playable, 1 - каждую серию ищем с возможным 0
	private ZonaTorrentSearchResult[] bestTorrent = new ZonaTorrentSearchResult[2];

	/**
	 * Slot 0, used when winOnly is true, ranks only playable torrents; slot 1 ranks all of them.
	 * If any torrent has a positive video quality, those with 0 or less are dropped. Example:
	 * qualities 0, 3 and 5 leave 3 and 5; all 0 leave every torrent. A null pick is not cached and
	 * is recomputed on the next call.
	 */
	public ZonaTorrentSearchResult getBestTorrent(boolean winOnly, final Map<String, ?> context) throws ZonaSearchException {
		final String lang = (String) context.get("PREFERRED_LANGUAGES");
		// A change of PREFERRED_LANGUAGES drops both cached picks, because language is part of the
		// rating. A context without that key keeps the cached picks. The context itself must not
		// be null. The reset waits for a pick being computed, so that pick is not kept afterwards.
		synchronized (bestTorrent) {
			if(lang != null && !lang.equals(preferredLangs)) {
				bestTorrent[0] = null;
				bestTorrent[1] = null;
				preferredLangs = lang;
			}
		}
		if(bestTorrent[winOnly ? 0 : 1] == null) {
			synchronized (bestTorrent) {
				if(bestTorrent[winOnly ? 0 : 1] == null) {
					List<ZonaTorrentSearchResult> candidates = new ArrayList<ZonaTorrentSearchResult>();
					boolean detectVideo = false;
					// First pass: check whether any torrent has a known video quality at all.
					for(ZonaTorrentSearchResult res : getTorrents()) {
						Integer vq = res.getVideoQuality();
						if(vq > 0) {
							detectVideo = true;
							break;
						}
					}
					for(ZonaTorrentSearchResult res : getTorrents()) {
						if(!winOnly || res.isPlayable()) {
							Integer vq = res.getVideoQuality();
							if(vq > 0 || !detectVideo) {
								candidates.add(res);
							}
						}
					}
					// Ranks the candidates with the shared aspects, and
					// OneTorrentSelectorByQuality picks a single result.
					RatingCalculator<ZonaTorrentSearchResult> calculator = new RatingCalculator<ZonaTorrentSearchResult>(candidates, calculators, new OneTorrentSelectorByQuality<ZonaTorrentSearchResult>());
					bestTorrent[winOnly ? 0 : 1] = calculator.find(context);
				}
			}
		}
		return bestTorrent[winOnly ? 0 : 1];
	}

	/**
	 * For each episode name, ranks the playable torrents with the episode set in the context. A
	 * torrent is kept only when EPISODES_CALCULATOR scores it above zero. Empty episodes give an
	 * empty map. If no episode matches, the chain stays empty and is rebuilt on the next call.
	 */
	public Map<String, ZonaTorrentSearchResult> getSeriesChain(Map<String, ?> context) throws ZonaSearchException {
		if(seriesChain.isEmpty() && !StringHelper.isEmpty(episodes)) {
			synchronized (seriesChain) {
				if(seriesChain.isEmpty()) {
					// расчитываем цепочку заново
					String[] splitted = episodes.split(";");
					List<String> episodeList = Arrays.asList(splitted);
					// Copies the context so the caller's map is untouched. The same copy is
					// reused, and each loop step overwrites "episodes".
					Map<String, Object> episodeContext = new HashMap<String, Object>(context);

					List<ZonaTorrentSearchResult> candidates = new ArrayList<ZonaTorrentSearchResult>();
					for(ZonaTorrentSearchResult res : getTorrents()) {
						if(res.isPlayable()) {
							candidates.add(res);
						}
					}
					for(String episodeName : episodeList) {
						episodeContext.put("episodes", episodeName);
						RatingCalculator<ZonaTorrentSearchResult> calculator = new RatingCalculator<ZonaTorrentSearchResult>(candidates, calculators, new OneTorrentSelectorByQuality<ZonaTorrentSearchResult>());
						ZonaTorrentSearchResult best = calculator.find(episodeContext);
						// A positive episode score confirms the pick holds this episode; otherwise
						// the episode is left out of the chain.
						if(best != null && (EPISODES_CALCULATOR.calculate(best, episodeContext) > 0)) {
							seriesChain.put(episodeName, best);
						}
					}
				}
			}
		}
		// The caller gets a copy, so the cached chain cannot be altered from outside. Entries keep
		// the order of the ";"-separated episodes string. The copy waits for a chain being built.
		synchronized (seriesChain) {
			return new LinkedHashMap<String, ZonaTorrentSearchResult>(seriesChain);
		}
	}

	/**
	 * Not cached: each call ranks the playable torrents against the given context. A
	 * ZonaSearchException is printed and yields null.
	 */
	public ZonaTorrentSearchResult getBestTorrentForEpisode(final Map<String, ?> context) {
		try {
			List<ZonaTorrentSearchResult> candidates = new ArrayList<ZonaTorrentSearchResult>();
			for(ZonaTorrentSearchResult res : getTorrents()) {
				if(res.isPlayable()) {
					candidates.add(res);
				}
			}
			RatingCalculator<ZonaTorrentSearchResult> calculator = new RatingCalculator<ZonaTorrentSearchResult>(candidates, calculators, new OneTorrentSelectorByQuality<ZonaTorrentSearchResult>());
			return calculator.find(context);
		} catch (ZonaSearchException e) {
			e.printStackTrace();
			return null;
		}
	}

	private List<ZonaTorrentSearchResult> torrents;

	/**
	 * Loads the torrents once through the provider, locking on this, the same lock the
	 * episodes_linked methods use. If createTorrents returns null, the load repeats on the next
	 * call.
	 */
	public List<ZonaTorrentSearchResult> getTorrents() throws ZonaSearchException {
		if(torrents == null) {
			synchronized (this) {
				if(torrents == null) {
					final Object[] torrentsData = ZonaSearchProvider.loadTorrentsData(this.getId());
					setTorrents(ZonaSearchProvider.createTorrents(this, torrentsData));
				}
			}
		}
		return torrents;
	}

	/*package*/ void setTorrents(List<ZonaTorrentSearchResult> torrents) {
		// A non-null list set before the first getTorrents call stops the provider load.
		this.torrents = torrents;
	}

	/**
	 * Builds the data for the movie page. A "previewMap" value of "true" skips the best torrent
	 * and the torrent items, so those lookups are avoided.
	 */
	public Map<String, Object> getMapForMoviePage(final Map<String, ?> context) throws ZonaSearchException {
		String s = (String) context.get("previewMap");
		boolean preview = false;
		if(s != null) {
			preview = Boolean.valueOf(s);
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("itemId", id);
		if(genreIds != null) {
			map.put(FIELD_GENRE, genreIds);
		}
		map.put(FIELD_STRING_ID, getStrid());
		map.put("caption", getName());
		if(originalName != null) {
			map.put("original", originalName);
		}
		Integer year = getYear();
		map.put("year", year != null && year > 0 ? String.valueOf(year) : "");
		if(country != null) {
			map.put("country", country);
		}
		if(rating != null) {
			map.put("rating", rating);
		}
		if(actors != null) {
			map.put("actors", actors);
		}
		if(directors != null) {
			map.put("director", directors);
		}
		map.put("runtime", runtime == null ? "" : String.valueOf(runtime));
		String d = getDesc();
		if(d != null) {
			map.put("description", d);
		}

		if(!preview) {
			ZonaTorrentSearchResult best = getBestTorrent(true, context);
			// TODO реализовать ленивое получение файлов лучного торрента
			Map<String, Object> playable = null;

			if(best != null) {
				playable = best.getMapForMoviePage();
			}

			if(playable != null) {
				// The shown quality of the torrent to play merges that torrent's own video and
				// audio quality.
				final Integer quality = ZonaEntitySearchResult.calculateQuality(best.getVideoQuality(), best.getAudioQuality());
				playable.put("quality", quality);
			}
			map.put("torrentToPlay", playable);
		}

		map.put("preview",
				ZonaEntitySearchResultParser.makePreviewUrl(getId(), true));

		map.put("status", makeStatus());

		map.put("quality", String.valueOf(getQuality()));

		if(!StringHelper.isEmpty(getEpisodes())) {
			map.put("episodes", getEpisodes());
		}

		// Movies get localized release dates. Serials get the end year, or "..." while there is
		// none.
		if(!isSerial()) {
			if(releaseDateHq != null) {
				map.put("dvd", JSON.toString(LocaleProvider.getD_MMMM_YYYY(releaseDateHq)));
			}
			if(releaseDateInt != null) {
				map.put(FIELD_RELEASE_DATE_INT, JSON.toString(LocaleProvider.getD_MMMM_YYYY(releaseDateInt)));
			}
			if(releaseDateRus != null) {
				map.put(FIELD_RELEASE_DATE_RUS, JSON.toString(LocaleProvider.getD_MMMM_YYYY(releaseDateRus)));
			}
		} else {
			if(serialEndYear != null && serialEndYear > 0) {
				map.put(FIELD_SERIAL_END_YEAR, String.valueOf(serialEndYear));
			} else {
				map.put(FIELD_SERIAL_END_YEAR, "...");
			}
		}
		map.put(MAP_ITEM_AVAILABLE, String.valueOf(isAvailable()));

		if(!preview) {
			List<Map<String, Object>> items = new LinkedList<Map<String, Object>>();
			for(ZonaTorrentSearchResult torrent : getTorrents()) {
				items.add(torrent.getMapForMoviePage());
			}
			map.put("items", items);
		}

		return map;
	}

	/**
	 * Read-only view over the rating list; null when there are no ratings.
	 */
	public List<String> getRatingList() {
		return rating == null ? null : Collections.unmodifiableList(rating);
	}

	public String getGenreIds() {
		return genreIds;
	}

	public String getCountry() {
		return country;
	}

	public List<Map<String, Object>> getDirectors() {
		return directors;
	}

	public List<Map<String, Object>> getActors() {
		return actors;
	}

	@Override
	public Map<String, String> getXMLParams() {
		final Map<String, String> map = super.getXMLParams();
		map.put("type", "entity");
		// Uses the raw strid, not the converted value from getStrid.
		map.put("entity", strid);
		return map;
	}

	/**
	 * Keys for the stored map read by the map constructor and written by toMap and toJSONMap.
	 */
	private static final String MAP_ITEM_ID = "itemId";
	private static final String MAP_ITEM_NAME_MAP = "nameMap";
	private static final String MAP_ITEM_DESCRIPTION_MAP = "descriptionMap";
	private static final String MAP_ITEM_HASH = "hash";
	private static final String MAP_ITEM_RATING = "rating";
	private static final String MAP_ITEM_RATING_ZONA = "ratingZona";
	private static final String MAP_ITEM_PLAYER_URL = "playerUrl";
	private static final String MAP_ITEM_LANGUAGES = "languages";
	private static final String MAP_ITEM_COUNTRY = "country";
	private static final String MAP_ITEM_ACTORS = "actors";
	private static final String MAP_ITEM_DIRECTORS = "directors";
	private static final String MAP_ITEM_ORIGINAL_NAME = "originalName";
	private static final String MAP_ITEM_LAST_WATCHED = "lastWatched";
	private static final String MAP_ITEM_AVAILABLE = "available";

	public static final String FIELD_ID = "id";
	public static final String FIELD_STRING_ID = "strid";
	public static final String FIELD_NAME = "name_%s";
	public static final String FIELD_YEAR = "year";
	public static final String FIELD_GENRE = "genre";
	public static final String FIELD_GENRES = "genres";
	public static final String FIELD_AUDIO_QUALITY = "audio_quality";
	public static final String FIELD_QUALITY = "quality";
	public static final String FIELD_TYPE3D = "type3d";
	public static final String FIELD_EPISODES = "episodes";
	public static final String FIELD_EPISODES_LINKED = "episodes_linked";
	public static final String FIELD_SERIAL = "serial";
	public static final String FIELD_RATING = "rating";
	public static final String FIELD_LANGUAGES_IMDB = "languages_imdb";
	public static final String FIELD_RUNTIME = "runtime";
	public static final String FIELD_RELEASE_DATE = "release_date";
	public static final String FIELD_RELEASE_DATE_HQ = "release_date_hq";
	public static final String FIELD_RELEASE_DATE_INT = "release_date_int";
	public static final String FIELD_RELEASE_DATE_RUS = "release_date_rus";
	public static final String FIELD_FUTURE = "future";
	public static final String FIELD_DVD = "dvd";
	public static final String FIELD_TOR_COUNT = "tor_count";
	public static final String FIELD_SERIAL_END_YEAR = "serial_end_year";
	public static final String FIELD_SERIAL_ENDED = "serial_ended";
	public static final String FIELD_INDEXED = "indexed";
	/**
	 * The 'Z' is a literal character, so dates are written in the formatter's default time zone.
	 * format locks on this instance.
	 */
	public static final SimpleDateFormat FIELD_RELEASE_DATE_FORMAT = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * Copies only video and audio quality, the trailer flag and episodes_linked from the source.
	 */
	public void copyFields(ZonaEntitySearchResult source) {
		videoQuality = source.videoQuality;
		audioQuality = source.audioQuality;
		trailer = source.trailer;
		episodes_linked = source.episodes_linked;
	}

	/**
	 * When either release date is known, the entry is future only if every known date lies after
	 * ActualTime's value. Example: a Russian date ahead and an international date already past
	 * gives false. With no dates, a year counts as future until 01:00 on January 1 of that year.
	 * With no year, the result is false.
	 */
	public static boolean calcFuture(Date releaseDateRus, Date releaseDateInt, final Integer year) {
		boolean result;
		if(releaseDateRus != null || releaseDateInt != null) {
			final long currentArchivalDate = ActualTime.getInstance().getValue();
			boolean future = true;
			future = calcFuture(releaseDateRus, currentArchivalDate, future);
			future = calcFuture(releaseDateInt, currentArchivalDate, future);
			result = future;
		} else {
			if(year != null) {
				final long currentTime = ActualTime.getInstance().getValue();
				final Calendar yearCalendar = GregorianCalendar.getInstance();
				// Month 0 is January. Milliseconds are not cleared, so they keep the value from
				// getInstance.
				yearCalendar.set(year, 0, 1, 1, 0, 0);
				final long yearTime = yearCalendar.getTimeInMillis();
				result = (currentTime < yearTime);
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * "big" creates the image once and caches it, "small" returns the base image URL, and any
	 * other size gives null.
	 */
	public String getImageUrl(String size) {
		String res = null;
		if("big".equals(size)) {
			if(imageBig == null) {
				imageBig = factory.createImage("b" + getId(), ZonaEntitySearchResultParser.makeBigImgUrl(getId()), getEmptyImageFactory());
			}
			res = imageBig.getImageUrl();
		} else if("small".equals(size)) {
			res = getImageUrl();
		}
		return res;
	}

	/**
	 * ANDs one date's check into the running result, and skips null dates so they cannot make it
	 * false.
	 */
	private static boolean calcFuture(Date releaseDate, final long currentArchivalDate, boolean future) {
		if(releaseDate != null) {
			future = future && (currentArchivalDate < releaseDate.getTime());
		}
		return future;
	}

	public void setIndexed(int indexed) {
		this.indexed = indexed;
	}

	public boolean isAvailable() {
		// Available while the indexed value is 7 or lower, negatives included.
		return indexed <= 7;
	}

}
