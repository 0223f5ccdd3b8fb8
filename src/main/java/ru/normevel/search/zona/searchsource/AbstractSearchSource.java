/*
 * Builds Solr query URLs against a configurable host, and loads genre and country lists ranked by
 * how many movies reference each entry. URL templates are providers built over the HOST holder,
 * which the constructor fills, so each subclass picks the host; the movie-of-the-day and
 * notification templates use a separate search host. The genre and country JSON strings are loaded
 * together once and kept in fields. loadCountries merges former country ids into their current
 * country, drops empty and superseded entries and sorts by size, largest first.
 * getCountriesAndGenresForMobi counts genres and countries over movies that have a mobile link and
 * passes those counts through the same loaders.
 */
package ru.normevel.search.zona.searchsource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.HexString;
import ru.normevel.core.utils.IValueProvider;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.SolrUtils;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.search.zona.ZonaSearchProvider;
import ru.quasatec.variables.ComplexVariable;
import ru.quasatec.variables.Variable;

public abstract class AbstractSearchSource implements ISearchSource {
    private final static Logger LOGGER = LoggerFactory.getLogger(LocalSearchSource.class);

    /**
     * Field initializers run before the constructor body, so the templates below are created while
     * this holder is still empty and the constructor sets its value afterwards.
     */
    protected final ValueHolder<IValueProvider<String>> HOST = new ValueHolder<>();
    protected final IValueProvider<String> SEARCH_ENTITY_URL_FOR_CHANGES = ComplexVariable.create(HOST, "/solr/movie/select/?q=%s&version=2.2&wt=json");
    protected final IValueProvider<String> SEARCH_ENTITY_URL = ComplexVariable.create(HOST, "/solr/movie/select/?q=(%s)&version=2.2&start=%s&rows=%s&wt=json");
    /**
     * The doubled %% keeps the URL-encoded colon through String.format, and 2147483647 rows asks
     * Solr for every match; the two %s slots take the query and the comma-joined field list.
     */
    protected final IValueProvider<String> SEARCH_TORRENT_URL = ComplexVariable.create(HOST, "/solr/torrent/select/?q=(%s)AND(indexed%%3A[1+TO+7])&fl=%s&version=2.2&start=0&rows=2147483647&wt=json");

    protected final IValueProvider<String> GET_MOVIE_OF_THE_DAY = ComplexVariable.create(Variable.SEARCH_HOST, "/movie/%s.json");
    protected final IValueProvider<String> MOVIE_NOTIFICATION_URL = ComplexVariable.create(Variable.SEARCH_HOST, "/movie/notification?id=%s&guid=%s");

    private static final String PREV_IDS = "prev_ids";
    private static final String IDS = "ids";
    private static final String COUNTRY_ID = "country_id";
    private static final String GENRE_ID = "genreId";
    public static final String ID = "id";
    public static final String NAME = "name";
    private static final String ORD = "ord";
    private static final String SIZE = "size";
    /**
     * Forty hex characters is the length of a hex-encoded SHA-1 digest; hashes of any other length
     * are left out of the query.
     */
    private static final int HASH_LENGTH = 40;

    private String genres;
    private String countries;

    /**
     * Only the first 40 countries, taken after sorting by size, go into the cached countries
     * string.
     */
    private static final int COUNTRY_LIMIT = 40;
    protected final IValueProvider<String> GENRE_LIST_URL = ComplexVariable.create(HOST, "/solr/genre2/select/?q=*:*&version=2.2&wt=json&fl=id,name,ord,adult,fictional,custom&start=0&rows=2147483647");
    protected final IValueProvider<String> COUNTRY_LIST_URL = ComplexVariable.create(HOST, "/solr/country/select/?q=*:*&version=2.2&wt=json&fl=id,prev_ids,name&start=0&rows=2147483647");

    protected final IValueProvider<String> GENRE_SIZE_URL = ComplexVariable.create(HOST, "/solr/movie/terms?terms.fl=genreId&terms.sort=count&wt=json&terms.limit=2147483647");
    protected final IValueProvider<String> COUNTRY_SIZE_URL = ComplexVariable.create(HOST, "/solr/movie/terms?terms.fl=country_id&terms.sort=count&wt=json&terms.limit=2147483647");

    protected final IValueProvider<String> MOBI_GENRE_AND_COUNTRY_URL = ComplexVariable.create(HOST, "/solr/movie/select/?q=mobi_link_id:[1%20TO%202147483647]&version=2.2&start=0&rows=2147483647&indent=off&wt=json&fl=country_id,genreId");

    /**
     * Sorts by the "size" entry, largest first, because o2 is compared to o1; sizes 5 and 12 come
     * out as 12 then 5.
     */
    private static Comparator<Map<String, Object>> COMPARATOR = new Comparator<Map<String, Object>>() {

        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            return Utils.getLong(o2, SIZE).compareTo(Utils.getLong(o1, SIZE));
        }
    };

    public AbstractSearchSource(IValueProvider<String> host) {
        HOST.setValue(host);
    }

    @Override
    public String getSearchEntityUrl() {
        return this.SEARCH_ENTITY_URL.getValue();
    }

    @Override
    public String getSearchEntityForChanges() {
        return this.SEARCH_ENTITY_URL_FOR_CHANGES.getValue();
    }

    @Override
    public String getMovieOfTheDayUrl() {
        return this.GET_MOVIE_OF_THE_DAY.getValue();
    }

    @Override
    public String getMovieNotificationUrl() {
        return this.MOVIE_NOTIFICATION_URL.getValue();
    }

    @Override
    public String getSearchTorrentListUrl(String kpId) {
        // Fills the query slot with a kinopoisk_id match and the field slot with the torrent field
        // names joined by commas.
        return String.format(this.SEARCH_TORRENT_URL.getValue(),
                "kinopoisk_id:" + kpId,
                Utils.collectionToString(ZonaSearchProvider.FIELDS_FOR_TORRRENT, ","));
    }

    @Override
    public String getSearchTorrentUrl() {
        // Returns the raw template with its format slots still unfilled.
        return this.SEARCH_TORRENT_URL.getValue();
    }

    @Override
    public String getSearchTorrentUrl(String id, String hash) {
        return getSearchTorrentUrl(id, hash, SEARCH_TORRENT_URL.getValue());
    }

    @Override
    public String getSearchTorrentUrl(List<String> ids) {
        return getSearchTorrentUrl(ids, SEARCH_TORRENT_URL.getValue());
    }

    @Override
    public String getInfoHost() {
        return Variable.INFO_HOST.getValue();
    }

    /**
     * Builds a query that matches a numeric id, a hash, or both joined by OR; for example id
     * "t123" with a valid hash gives "(id:123)OR(hash:<hash>)". When neither part is usable, the
     * query slot is left empty.
     */
    static String getSearchTorrentUrl(String id, String hash, String urlPattern) {
        StringBuilder sb = new StringBuilder();
        if (!StringHelper.isEmpty(id)) {
            // A leading "t" is dropped so that "t123" and "123" select the same record.
            if (id.startsWith("t")) {
                id = id.substring(1);
            }
            try {
                // The parse serves only as a check: text that is not an int, including digits
                // beyond int range, throws, and the id part is silently left out.
                Integer.parseInt(id);
                sb.append("(").append("id:").append(id).append(")");
            } catch (Exception e) {
            }
        }
        if (!StringHelper.isEmpty(hash) && hash.length() == HASH_LENGTH && HexString.isHexString(hash)) {
            sb.append(sb.length() > 0 ? "OR(hash:" : "(hash:")
                    .append(hash)
                    .append(")");
        }
        return String.format(urlPattern, sb.toString(), Utils.collectionToString(ZonaSearchProvider.FIELDS_FOR_TORRRENT, ","));
    }

    /**
     * Unlike the single-id form, these ids are not checked for being numeric; ["t1","2"] becomes
     * "(id:1)OR(id:2)", and a null or empty list leaves the query empty.
     */
    static String getSearchTorrentUrl(List<String> ids, String urlPattern) {
        StringBuilder sb = new StringBuilder();
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids) {
                if (id.startsWith("t")) {
                    id = id.substring(1);
                }
                if (sb.length() != 0) {
                    sb.append("OR");
                }
                sb.append("(").append("id:").append(id).append(")");
            }
        }
        return String.format(urlPattern, sb.toString(), Utils.collectionToString(ZonaSearchProvider.FIELDS_FOR_TORRRENT, ","));
    }

    @Override
    public String getGenres() throws IOException {
        // The null check is made without locking; loadGenresAndCountries rechecks under the lock
        // before downloading.
        if (genres == null) {
            loadGenresAndCountries();
        }
        return genres;
    }

    @Override
    public String getCountries() throws IOException {
        if (countries == null) {
            loadGenresAndCountries();
        }
        return countries;
    }

    public synchronized void loadGenresAndCountries() throws IOException {
        synchronized (this) {
            // Both are loaded again while either is missing, so a failed country download is retried.
            if (genres == null || countries == null) {
                genres = loadGenres();
                List<Map<String, Object>> sortedCountriesData = loadCountries().getFirstValue();
                // The first COUNTRY_LIMIT entries of the size-sorted list are serialized at once,
                // so the subList view does not outlive this call.
                countries = JSON.toString(sortedCountriesData.subList(0, Math.min(COUNTRY_LIMIT, sortedCountriesData.size())));
            }
        }
    }

    public PairValue<List<Map<String, Object>>, Map<Long, String>> loadCountries() throws IOException {
        // Country sizes come from Solr term counts on the movie country_id field.
        return loadCountries(new SizeMap.SizeMapByTerms(COUNTRY_SIZE_URL.getValue(), COUNTRY_ID));
    }

    /**
     * Returns the sorted country maps, each with id, size and an optional "ids" list of former
     * ids, paired with an id-to-name map that covers every country in the response, including
     * those later dropped.
     */
    public PairValue<List<Map<String, Object>>, Map<Long, String>> loadCountries(SizeMap.ISizeMap countrySize) throws IOException {
        try {
            Object[] resp = SolrUtils.parseSolrResponse(FileDownload.downloadUrl(COUNTRY_LIST_URL.getValue(), Utils.UTF_8_CHARSET));
            LinkedList<Map<String, Object>> countries = new LinkedList<Map<String, Object>>();
            Set<Long> idHist = new HashSet<>();
            Map<Long, String> idName = new HashMap<>();
            for (Object e : resp) {
                Map<String, Object> c = (Map<String, Object>) e;
                Long id = Utils.getLong(c, ID);
                idName.put(id, Utils.getString(c, NAME));
                Map<String, Object> m = new HashMap<String, Object>();
                Long size = countrySize.getSize(id);
                m.put(SIZE, size);
                m.put(ID, id);
                String prevIds = Utils.getString(c, PREV_IDS);
                if (!StringHelper.isEmpty(prevIds)) {
                    // Former ids of the country are merged into it and its size
                    String[] previds = prevIds.split(" ");
                    List<Long> countryIds = new ArrayList<Long>(previds.length);
                    for (String previd : previds) {
                        // An entry that is not a number throws NumberFormatException, which the
                        // IOException handler below does not catch.
                        long pid = Long.parseLong(previd);
                        countryIds.add(pid);
                        // Example: country 7 of size 10 with prev_ids "3 5", whose sizes are 2 and
                        // 4, ends with size 16 and ids [3, 5].
                        size += countrySize.getSize(pid);
                        idHist.add(pid);
                    }
                    m.put(IDS, countryIds);
                    m.put(SIZE, size);
                }
                // Countries whose combined size is zero or less are left out of the result, but
                // their names stay in idName.
                if (size > 0) {
                    countries.add(m);
                }
            }
            // Former ids are removed only after the loop, because an old country may appear before
            // or after the one that replaced it in the response.
            removeSubCountries(countries, idHist);
            Collections.sort(countries, COMPARATOR);
            return new PairValue<List<Map<String, Object>>, Map<Long, String>>(countries, idName);
        } catch (IOException e) {
            LOGGER.error("Can't load contries", e);
            // The error is logged and then rethrown, so callers still see the failure.
            throw e;
        }
    }

    private String loadGenres() throws IOException {
        try {
            Object[] resp = SolrUtils.parseSolrResponse(FileDownload.downloadUrl(GENRE_LIST_URL.getValue(), Utils.UTF_8_CHARSET));
            LinkedList<Map<String, Object>> genresList = new LinkedList<Map<String, Object>>();
            for (Object e : resp) {
                Map<String, Object> g = (Map<String, Object>) e;
                // For custom genres the id is replaced by the genre's name, falling back to its
                // existing id when there is no name.
                if (Utils.getBool(g, "custom")) {
                    g.put(ID, Utils.getString(g, NAME, Utils.getString(g, ID)));
                }
                genresList.add(g);
            }
            Collections.sort(genresList, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    // Genres are sorted by "ord" ascending, and a missing ord counts as
                    // Long.MAX_VALUE, which places those genres last.
                    return Utils.getLong(o1, ORD, Long.MAX_VALUE).compareTo(Utils.getLong(o2, ORD, Long.MAX_VALUE));
                }
            });
            return JSON.toString(genresList);
        } catch (IOException e) {
            LOGGER.error("Can't load genre list", e);
            throw e;
        }
    }

    /**
     * Removal goes through the iterator, so the list can be changed during the walk without a
     * ConcurrentModificationException.
     */
    private void removeSubCountries(LinkedList<Map<String, Object>> countries, Set<Long> subIds) {
        for (Iterator<Map<String, Object>> it = countries.iterator(); it.hasNext();) {
            Map<String, Object> c = it.next();
            if (subIds.contains(Utils.getLong(c, ID))) {
                it.remove();
            }
        }
    }

    /**
     * Unlike loadGenres, each genre gets a "size" from genresSize, genres whose size is null or
     * not positive are dropped, the result is sorted largest first, and custom ids are not
     * rewritten.
     */
    public List<Map<String, Object>> loadSortedGenres(SizeMap.ISizeMap genresSize) throws IOException {
        Object[] resp = SolrUtils.parseSolrResponse(FileDownload.downloadUrl(GENRE_LIST_URL.getValue(), Utils.UTF_8_CHARSET));
        LinkedList<Map<String, Object>> genresList = new LinkedList<Map<String, Object>>();
        for (Object e : resp) {
            Map<String, Object> g = (Map<String, Object>) e;
            Long size = genresSize.getSize(Utils.getLong(g, ID));
            g.put(SIZE, size);
            if (size != null && size > 0) {
                genresList.add(g);
            }
        }
        Collections.sort(genresList, COMPARATOR);
        return genresList;
    }

    /**
     * Each movie with a positive mobi_link_id adds one count to every country and genre id it
     * lists; the pair holds the named country list first and the sized genre list second.
     */
    public PairValue<Object, Object> getCountriesAndGenresForMobi() throws IOException {
        Object[] resp = SolrUtils.parseSolrResponse(FileDownload.downloadUrl(MOBI_GENRE_AND_COUNTRY_URL.getValue(), Utils.UTF_8_CHARSET));
        Map<Long, Long> countriesSize = new HashMap<Long, Long>();
        Map<Long, Long> genresSize = new HashMap<Long, Long>();
        for (Object e : resp) {
            Map<String, Object> m = (Map<String, Object>) e;
            incSize(countriesSize, Utils.getString(m, COUNTRY_ID));
            incSize(genresSize, Utils.getString(m, GENRE_ID));
        }
        List<Map<String, Object>> countries = makeCountryResult(countriesSize);
        List<Map<String, Object>> genres = loadSortedGenres(new SizeMap.SizeMapImpl(genresSize));
        return new PairValue<Object, Object>(countries,
                genres);
    }

    /**
     * Names are added here because the maps from loadCountries carry only id, size and former ids.
     */
    private List<Map<String, Object>> makeCountryResult(Map<Long, Long> countriesSize) throws IOException {
        PairValue<List<Map<String, Object>>, Map<Long, String>> countryRes = loadCountries(new SizeMap.SizeMapImpl(countriesSize));
        List<Map<String, Object>> countries = countryRes.getFirstValue();
        Map<Long, String> idName = countryRes.getSecondValue();
        for (Map<String, Object> country : countries) {
            country.put(NAME, idName.get(Utils.getLong(country, ID)));
        }
        return countries;
    }

    private void incSize(Map<Long, Long> sizes, String ids) {
        if (StringHelper.isEmpty(ids)) {
            return;
        }
        // Ids are space-separated, so "3 5" adds one count to 3 and one to 5; a first occurrence
        // stores Utils.LONG_ONE.
        for (Long id : Utils.stringToLongList(ids, " ")) {
            Long size = sizes.get(id);
            sizes.put(id, size == null ? Utils.LONG_ONE : size + 1);
        }
    }

}
