/*
 * Queries a remote search service for movie and series entities and their torrents: it builds
 * query strings, downloads JSON and turns response.docs into search results through converter
 * objects. A free-text search first scrapes an external film list for ranked ids. When any are
 * found, it searches by those ids and reorders the results by that rank; otherwise it matches name
 * fields. Every network read goes through downloadUrl, which retries without gzip and with longer
 * timeouts, and search falls back to POST on an HTTP 400. getEntity runs the entity and torrent
 * lookups on separate threads and joins them before attaching torrents sorted by seeds and peers,
 * while static field-name sets, widened per locale at class load, choose which fields are
 * requested.
 */
package ru.normevel.search.zona;

import static ru.normevel.core.download.FileDownload.addGzipHeader;
import static ru.normevel.core.utils.StringHelper.concat;
import static ru.normevel.core.utils.StringHelper.isEmpty;
import static ru.normevel.core.utils.Utils.collectionToString;
import static ru.normevel.core.utils.Utils.getLong;
import static ru.normevel.core.utils.Utils.getString;
import static ru.normevel.core.utils.Utils.toInt;
import static ru.normevel.core.utils.Utils.transformCollection;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.methods.PostMethod;

import ru.normevel.core.download.FileDownload;
import ru.normevel.core.utils.IDataReceiver;
import ru.normevel.core.utils.IRunnableWithException;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.ObjectConverter;
import ru.normevel.core.utils.Utils;
import ru.normevel.core.utils.ValueHolder;
import ru.normevel.core.utils.ValueHolderWithException;
import ru.normevel.http.HttpHelper;
import ru.normevel.search.AbstractSearchProvider;
import ru.normevel.search.SearchResult;
import ru.normevel.search.SearchResults;
import ru.normevel.search.ZonaSearchException;
import ru.normevel.search.zona.filter.FilterParams;
import ru.normevel.search.zona.filter.FilterStatePersister;
import ru.normevel.search.zona.filter.FilterSuite;
import ru.normevel.search.zona.filter.ILangSettingsProvider;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.normevel.search.zona.type.EntityType;
import ru.normevel.search.zona.type.SearchParams;
import ru.quasatec.i18n.LocaleProvider;
import ru.quasatec.variables.Variable;
import ru.quasatec.variables.VariableProvider;

/**
 * Singleton video search provider; nearly all work is done by static methods, and the instance
 * serves the AbstractSearchProvider contract through search(Map), the search type, the name and
 * login wrapping.
 */
public class ZonaSearchProvider extends AbstractSearchProvider {

    /**
     * Shared instance returned by getInstance, created when the class loads.
     */
    public static final ZonaSearchProvider INSTANCE = new ZonaSearchProvider();

    /**
     * Read-only list returned by getSearchTypes, so callers cannot change which entity types this
     * provider reports.
     */
    private static final List<EntityType> ENTITY_TYPES =
            Collections.unmodifiableList(Arrays.asList(EntityType.EPISODE, EntityType.MOVIE));

    public static final int INDEX_VERSION = 7;

    /**
     * Row count for free-text searches and also the page size asked for when scraping the external
     * film list, so getKinopoiskIds can return at most this many ranked ids.
     */
    public static final int DEFAULT_ROW_LIMIT = 200;

    public static final String PEERS_KEY = "peers";

    public static final String LANGUAGES_KEY = "languages";

    public static final String UTF8 = "UTF8";

    public static final String CP1251 = "cp1251";

    /**
     * The cp1251 charset decodes the scraped film-list HTML and the quick-search reply, and its
     * name encodes the scraped search term; UTF8 is used for everything sent to and read from the
     * search service.
     */
    public static final Charset CP1251_CHARSET = Charset.forName(CP1251);

    public static final Charset UTF8_CHARSET = Charset.forName(UTF8);

    /**
     * Captures the numeric film id from each poster link in the scraped list HTML; the match order
     * is the page order, which getKinopoiskIds turns into ranks.
     */
    private static final Pattern PATTERN = Pattern.compile("<p class=\"pic\"><a href=\"/level/1/film/(\\d+)/sr/1/\"><img class='flap_img'");


    public static final String PROVIDER_NAME = "Zona торренты";

    /**
     * Characters with special meaning in the query syntax; removeSpecSymbols blanks them out of
     * free text, while escapeQueryValue keeps them behind a backslash.
     */
    private static final char[] specSymbols = new char[]{
            '+', '-', '&', '|', '!', '(', ')', '{', '}', '[', ']', '^', '"', '~', '*', '?', ':', '\\'
    };

    /**
     * Optional source of preferred voice and subtitle languages; while it is null, addLangSettings
     * adds nothing to the parameters.
     */
    private static ILangSettingsProvider LANG_SETTINGS_PROVIDER = null;

    /**
     * Notification types already sent in this process; sendMovieNotificationInfo adds a type only
     * after its request succeeds.
     */
    private static final Set<String> NOTIFICATION_ID_SENT = new HashSet<String>();

    /**
     * Mutable insertion-ordered set that starts with four fields; the static block appends one
     * name field per locale plus name_original.
     */
    public static final Set<String> FIELDS_FOR_RELATION = new LinkedHashSet<String>(
            Arrays.asList("id", "year", "serial", "release_date")
    );

    /**
     * Fields requested by search(Map), joined with commas after score into the fl parameter in
     * insertion order; per-locale name fields are appended at class load.
     */
    public static final Set<String> FIELDS_FOR_TOP = new LinkedHashSet<String>(
            Arrays.asList("id", "year", "playable", "trailer",
                    "quality", "audio_quality", "type3d", "serial",
                    "languages_imdb", "rating", "genre", "runtime", "episodes",
                    "tor_count", "serial_end_year", "serial_ended", "abuse", "release_date_int",
                    "release_date_rus", "indexed"
            )
    );

    public static final Set<String> FIELDS_FOR_TORRRENT = new LinkedHashSet<String>(
            Arrays.asList("id", "kinopoisk_id", "translate_info",
                    "files", "episodes", "episodesInfo", "episodes_map_auto",
                    "languages", "language", "languages_mod",
                    "languages_parser", "subtitles", "subtitles_mod",
                    "subtitles_parser", "private", "hash",
                    "torrent_download_link", "seeds", "peers",
                    "size_bytes", "type3d", "quality_id",
                    "audio_quality_id", "trailer", "resolution",
                    "video_info", "loading_time_sum",
                    "loading_success_count", "loading_fail_count")
    );

    public static final Set<String> CONTAINS_IN_FIELDS = new LinkedHashSet<String>(Arrays.asList("episodes_linked"));

    /**
     * Written with %%20 because search() passes the whole URL through String.format, which turns
     * %% into % and leaves %20, an encoded space, in the sort parameter. Person searches have no
     * text query, so this order starts with popularity, while SEARCH_SORT starts with the text
     * score.
     */
    private static final String PERSON_SORT = "popularity%%20desc,seeds%%20desc,year%%20desc,release_date%%20desc";

    private static final String SEARCH_SORT = "score%%20desc,popularity%%20desc,seeds%%20desc";

    static {
        // Builds one name field per configured locale from its three-letter ISO code, for example
        // name_rus for a Russian locale or name_eng for English; this runs once at class load, so
        // every later field list already holds these names.
        List<String> nameFields = new ArrayList<String>(LocaleProvider.getLocales().size());
        for (Locale locale : LocaleProvider.getLocales()) {
            nameFields.add(String.format("name_%s", locale.getISO3Language()));
        }
        FIELDS_FOR_TOP.addAll(nameFields);
        FIELDS_FOR_RELATION.addAll(nameFields);
        // Only the relation set gets name_original; FIELDS_FOR_TOP does not include it.
        FIELDS_FOR_RELATION.add("name_original");
    }

    public static ZonaSearchProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Installs the source read by addLangSettings; passing null turns preferred-language handling
     * off again.
     */
    public static void setLangSettingsProvider(ILangSettingsProvider provider) {
        LANG_SETTINGS_PROVIDER = provider;
    }

    /**
     * Manual check: sets up temporary variables, then looks up one torrent by id and prints it, or
     * null if any step fails.
     */
    public static void main(String[] args) throws ZonaSearchException {
        VariableProvider.initTemp();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", "850403");
        System.out.println(getTorrent(paramsMap));
    }
    

    /**
     * Replaces each special symbol with a space instead of escaping it, so free text such as
     * a:b(c) becomes "a b c " and is trimmed later by the caller.
     */
    private String removeSpecSymbols(String textStr) {
        String res = textStr;
        for (char symbol : specSymbols) {
            res = res.replace(symbol, ' ');
        }
        return res;
    }

    /**
     * Puts a backslash before each whitespace character, slash and special symbol so the value is
     * matched literally as a single term; for example 12 3/4 becomes 12\ 3\/4. Null stays null.
     */
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean special = Character.isWhitespace(c) || c == '/';
            for (char symbol : specSymbols) {
                if (c == symbol) {
                    special = true;
                    break;
                }
            }
            if (special) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Builds an OR group over the space-separated values of the languages parameter, whatever
     * fieldName is; for languages "rus eng" and field languages the result is (languages:rus OR
     * languages:eng). Empty tokens from repeated spaces are skipped, and null comes back when the
     * parameter is absent or yields no tokens, so callers add no condition.
     */
    private String makeListCondition(Map<String, String> params, String fieldName){
        String languages = getString(params, "languages", null);
        if (languages != null) {
            String[] allLangsList = languages.split(" ");
            StringBuilder sb = new StringBuilder();
            String separator = "";
            for (String langStr : allLangsList) {
                if (!isEmpty(langStr)) {
                    sb.append(separator).append(fieldName).append(":").append(escapeQueryValue(langStr));
                    separator = " OR ";
                }
            }
            if (sb.length() > 0) {
                sb.insert(0, "(");
                sb.append(")");
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Builds the query in one of two ways. A person_id parameter gives a personId match sorted by
     * popularity. Otherwise ids ranked from the scraped film list are OR-ed together, falling back
     * to name matching when none are found, and an optional language condition follows. The adult
     * filter applies to both, and the ranked id map is passed on so the results come back in
     * scraped order.
     */
    @Override
    public SearchResults search(Map<String, String> params) throws ZonaSearchException {
        final String fldQuery = "QUERY";
        final String fldPersonId = "person_id";
        
        String query = params.get(fldQuery);
        // A missing query acts as empty, which skips the scrape and produces an empty name match.
        if (query == null) {
            query = "";
        }

        StringBuffer queryBuffer = new StringBuffer();
        Map<Long, Long> map = null;
        String sort = SEARCH_SORT;
        if (params.containsKey(fldPersonId)) {
            sort = PERSON_SORT;
            // The person id is escaped, so spaces or special characters in it cannot split the
            // term.
            queryBuffer.append("(").append("personId").append(":").append(escapeQueryValue(params.get(fldPersonId))).append(")");
            
        } else {
            // Null when the query is empty or the download fails; a map such as {501: 1, 77: 2}
            // yields (id:501 OR id:77), and the rank values are used only for the later
            // reordering.
            map = getKinopoiskIds(query);
            queryBuffer.append("(");
            if (map != null && !map.isEmpty()) {
                String separator = "";
                for (Map.Entry<Long,Long> entry : map.entrySet()) {
                    queryBuffer.append(separator);
                    separator = " OR ";
                    queryBuffer.append("id");
                    queryBuffer.append(":");
                    queryBuffer.append(entry.getKey());
                }
            } else {
                // Example: "Some Film!" is lowercased, has ё folded to е and its symbols blanked,
                // giving "some film", so the clause becomes name_original:(some film) OR
                // name_rus_search:(some film).
                String queryStr = removeSpecSymbols(query.toLowerCase().replace('ё','е')).trim();
                queryBuffer.append("name_original")
                        .append(":(")
                        .append(queryStr).append(") OR ").append("name_rus_search")
                        .append(":(")
                        .append(queryStr).append(")");
            }

            queryBuffer.append(")");
            String langCondition = makeListCondition(params, "languages");
            if (langCondition != null){
                // Appended with no spaces, giving for example (...)AND(languages:rus OR
                // languages:eng).
                queryBuffer.append("AND").append(langCondition);
            }
        }

        // Applied after either branch, so person and text searches both exclude adult entries
        // unless FilterParams enables adult content.
        if (!FilterParams.getInstance().isAdultEnabled()) {
            queryBuffer.append("AND(adult:false)");
        }

        // Rows start at 0 and are capped at DEFAULT_ROW_LIMIT, though numFound in the result can
        // be larger; the returned fields are score followed by FIELDS_FOR_TOP in insertion order.
        return search(queryBuffer.toString(), SearchSourceRouter.getInstance().getSearchEntityUrl() + "&sort="
                + sort + "&fl=score," + collectionToString(FIELDS_FOR_TOP, ","),
                0, DEFAULT_ROW_LIMIT, ZonaEntitySearchResultParser.getInstance(), map);
    }

    /**
     * Two-step check for updates. First it asks the torrent index for torrents of the given
     * kinopoisk_id keys that beat a known quality or contain given episodes. Then it loads the
     * entities for the ids that matched. Returns null when data is empty, when nothing matched, or
     * on any error, which is only printed.
     */
    public static SearchResults getChanges(Map<String, Map<String, Object>> data) {
        String searchTorrentUrl = SearchSourceRouter.getInstance().getSearchTorrentUrl();
        StringBuilder queryBuffer = new StringBuilder();
        for (Map.Entry<String, Map<String, Object>> entry : data.entrySet()) {
            String kinopoiskId = entry.getKey();
            Map<String, Object> newData = entry.getValue();
            // Each entry becomes one parenthesised clause followed by " OR ".
            queryBuffer.append("(").append("kinopoisk_id").append(":").append(kinopoiskId);
            if (newData.containsKey("quality")) {
                // Matches torrents whose quality id is strictly higher than the given value. For
                // example, quality 2 produces quality_id:[3 TO *]. When audio quality is also
                // given, a higher audio quality matches too.
                queryBuffer.append(" AND (").append("quality_id").append(":[").append(Utils.getInt(newData, "quality") + 1).append(" TO *]");
                if (newData.containsKey("audio_quality")) {
                    queryBuffer.append(" OR ").append("audio_quality_id").append(":[").append(Utils.getInt(newData, "audio_quality") + 1).append(" TO *]");
                }
            } else if (newData.containsKey("episodes_linked")) {
                // The episodes_linked value is inserted unescaped inside episodes:( ... ).
                queryBuffer.append(" AND (").append("episodes").append(":(").append(Utils.getString(newData, "episodes_linked")).append(")");
            }
            queryBuffer.append("))");
            queryBuffer.append(" OR ");
        }
        // Strips the trailing " OR ", which is exactly four characters; with two entries the text
        // ends in ")) OR " and after the cut ends in "))". An empty map leaves length 0, and the
        // method returns null without a request.
        int length = queryBuffer.length();
        if (length >= 4) {
            queryBuffer.setLength(length - 4);
            length -= 4;
        } else {
            length = 0;
        }
        if (length > 0) {
            try {
                // The torrent URL format takes the encoded query and a field list, here only
                // kinopoisk_id, since the second step needs nothing else.
                String queryString = String.format(searchTorrentUrl, URLEncoder.encode(queryBuffer.toString(), UTF8), "kinopoisk_id");
                Map<String, Object> map = (Map<String, Object>) JSON.parse(downloadUrl(queryString));
                Map<String, Object> response = (Map<String, Object>) map.get("response");
                Object[] torrents = (Object[]) response.get("docs");

                Set<String> kinopoiskIds = new HashSet<String>();
                for (Object torrent : torrents) {
                    Map<String, Object> torrentMap = (Map<String, Object>) torrent;
                    String kinopoiskId = Utils.getString(torrentMap, "kinopoisk_id");
                    // Collected into a set, so several newer torrents of one entity produce a
                    // single id:N term.
                    kinopoiskIds.add("id" + ":" + kinopoiskId);
                }
                if (kinopoiskIds.isEmpty()) {
                    return null;
                } else {
                    String query = "(" + concat(kinopoiskIds, " OR ") + ")";
                    String strUrl = String.format(SearchSourceRouter.getInstance().getSearchEntityForChanges(), URLEncoder.encode(query, UTF8));

                    Map<String, Object> entitiesMap = (Map<String, Object>) JSON.parse(downloadUrl(strUrl));
                    Map<String, Object> entitiesResponse = (Map<String, Object>) entitiesMap.get("response");
                    Object[] items = (Object[]) entitiesResponse.get("docs");
                    // numFound counts all matching entities and can exceed the number of docs
                    // returned.
                    int size = ((Number) entitiesResponse.get("numFound")).intValue();
                    return new SearchResults(transformCollection(items, ZonaEntitySearchResultParser.getInstance()), size);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Joins field:value pairs with AND in the set's iteration order; for fields {year, serial}
     * with values 2011 and false it appends year:2011 AND serial:false. Every field must have a
     * non-null value in newData, or toString throws, and an empty set appends nothing.
     */
    private static void addFieldsToQuery(Set<String> fields, Map<String, Object> newData, StringBuilder query) {
        int count = 0;
        int size = fields.size();
        for (String field : fields) {
            query.append(field)
                    .append(":");
            query.append(newData.get(field).toString());
            count++;
            if (count < size) {
                query.append(" AND ");
            }
        }
    }

    /**
     * Sends the notification request at most once per type for the life of the process. A type is
     * recorded only after downloadUrl succeeds, so a failed attempt is tried again on the next
     * call. The id goes into the URL but plays no part in the already-sent check.
     */
    public static void sendMovieNotificationInfo(String type, String id) {
        if (!NOTIFICATION_ID_SENT.contains(type)) {
            String strUrl = SearchSourceRouter.getInstance().getMovieNotificationUrl();
            try {
                downloadUrl(String.format(strUrl, type, id));
                NOTIFICATION_ID_SENT.add(type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the featured entity list and returns the first parsed result, or null when the list
     * is empty or the request fails.
     */
    public static SearchResult getMovieOfTheDay() {
        String strUrl = SearchSourceRouter.getInstance().getMovieOfTheDayUrl();
        try {
            Map<String, Object> entitiesMap = (Map<String, Object>) JSON.parse(downloadUrl(String.format(strUrl, "ofday")));
            Map<String, Object> entitiesResponse = (Map<String, Object>) entitiesMap.get("response");
            Object[] items = (Object[]) entitiesResponse.get("docs");
            int size = ((Number) entitiesResponse.get("numFound")).intValue();
            SearchResults searchResults = new SearchResults(transformCollection(items, ZonaEntitySearchResultParser.getInstance()), size);
            return searchResults != null && searchResults.size() > 0 ? searchResults.get(0) : null;
        } catch (IOException e) {
            // A FileNotFoundException is logged as a one-line notice instead of a stack trace;
            // both cases return null.
            if (e instanceof FileNotFoundException) {
                System.err.println("INFO: there is no movie of the day");
            } else {
                e.printStackTrace();
            }
            return null;
        }
    }


    /**
     * Scrapes the external film list for the query and maps each found film id to its 1-based
     * position, so the first poster link gets rank 1. Returns null for an empty query or if the
     * download fails, and an empty map when the page has no matching links. A film id seen twice
     * keeps its later rank.
     */
    private static Map<Long, Long> getKinopoiskIds(String query) {
        Map<Long, Long> map = null;
        if (!isEmpty(query)) {
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The term is encoded with cp1251, the same charset used to decode the page below,
                // and the download uses a 5000 ms timeout.
                String url = "http://www.kinopoisk.ru/level/7/type/film/list/1/find/" + URLEncoder.encode(query.trim(), CP1251) + "/order/relevant/perpage/" + DEFAULT_ROW_LIMIT + "/";
                FileDownload.download(url, outputStream, null, null, -1, 5000, FileDownload.getRequestHeaders(url, Variable.BROWSERLIST_URL), null, null);
                String html = new String(outputStream.toByteArray(), CP1251_CHARSET);
                map = new HashMap<Long, Long>();
                long index = 0;
                Matcher m = PATTERN.matcher(html);
                while (m.find()) {
                    map.put(Long.parseLong(m.group(1)), ++index);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Changes one filter value in the filter suite of the data provider for the entity type named
     * by dataType.
     */
    public static void selectFilter(String dataType, String filterName, String filterValue, boolean isOn) {
        EntityType entityType = EntityType.getById(dataType);
        DataProvider dataProvider = DataProviderFactory.getInstance().getDataProvider(entityType);
        FilterSuite filterSuite = dataProvider.getFilterSuite();
        filterSuite.setFilterState(filterName, filterValue, isOn);

        // Filter state is persisted whenever a filter is switched on or off.
        FilterStatePersister.getInstance().saveState(entityType, filterSuite);
    }

    /**
     * Returns the filter states of the data provider found for the entity type id, using the same
     * lookup selectFilter uses.
     */
    public static Map<String, String> getFilterState(String dataType) {
        EntityType entityType = EntityType.getById(dataType);
        DataProvider dataProvider = DataProviderFactory.getInstance().getDataProvider(entityType);
        FilterSuite filterSuite = dataProvider.getFilterSuite();
        return filterSuite.getFiltersState();
    }

    /**
     * Delegates the search to the data provider for the entity type; any exception it throws
     * passes through unchanged.
     */
    public static SearchResults searchEntity(SearchParams searchParams, String dataType) throws Exception {
        EntityType entityType = EntityType.getById(dataType);
        DataProvider dataProvider = DataProviderFactory.getInstance().getDataProvider(entityType);
        return dataProvider.searchEntity(searchParams);
    }


    /**
     * Finds one entity by the id field or, with useStrid, by the strid field, converting the first
     * doc with the given converter. The value is escaped, and the adult filter wraps the clause,
     * for example (id:53539)AND(adult:false). Only one row is requested, and null means no match.
     */
    public static ZonaEntitySearchResult getEntityInternal(String entityId, boolean useStrid, ObjectConverter<Object, SearchResult> converter) throws ZonaSearchException {
        String query = (useStrid ? "strid" : "id") + ":" + escapeQueryValue(entityId);
        if (!FilterParams.getInstance().isAdultEnabled()) {
            query = String.format("(%s)AND(adult:false)", query);
        }
        SearchResults searchResults = search(query,
                SearchSourceRouter.getInstance().getSearchEntityUrl(), 0, 1, converter, null);
        if (searchResults.size() > 0) {
            return (ZonaEntitySearchResult) searchResults.get(0);
        } else {
            return null;
        }
    }

    /**
     * Fetches several entities in one request by OR-ing their ids. A leading e is dropped first,
     * so [e12, 34] becomes id:12 OR id:34, and rows equals the list size so every id can come
     * back. Null or empty input returns an empty result without a request.
     */
    public static SearchResults getEntities(List<String> items) throws ZonaSearchException {
        if (items != null && !items.isEmpty()) {
            StringBuilder queryBuilder = new StringBuilder();
            Iterator<String> itemIterator = items.iterator();
            while (itemIterator.hasNext()) {
                String item = itemIterator.next();
                String entityId = getEntityId(item);
                queryBuilder.append("id").append(":").append(escapeQueryValue(entityId));
                if (itemIterator.hasNext()) {
                    queryBuilder.append(" OR ");
                }
            }
            return search(queryBuilder.toString(), SearchSourceRouter.getInstance().getSearchEntityUrl(),
                    0, items.size(), ZonaEntitySearchResultParser.getInstance(), null);
        } else {
            return new SearchResults(Collections.emptyList(), 0);
        }
    }

    /**
     * Drops one leading e, so e53539 becomes 53539, while ids without it come back unchanged; the
     * argument must not be null.
     */
    public static String getEntityId(String entityId) {
        if (entityId.startsWith("e")) {
            entityId = entityId.substring(1);
        }
        return entityId;
    } 


    /**
     * Same as the two-argument form with plain ids.
     */
    public static ZonaEntitySearchResult getEntity(String entityId) throws ZonaSearchException {
        return getEntity(entityId, false);
    }

    /**
     * Looks up by id or strid, loading torrents but not relations, with no callback.
     */
    public static ZonaEntitySearchResult getEntity(final String entityId, final boolean useStrid) throws ZonaSearchException {
        return getEntity(entityId, useStrid, false, true, null);
    }

    /**
     * Loads an entity and, when loadTorrents is set, its torrent list. The entity lookup runs on
     * its own thread; for a strid lookup the caller waits for it first, because the torrent
     * request needs the entity's real id. After both joins, entity errors are thrown first, then
     * torrent errors. Returns null if no entity is found, and a null torrent list gives an empty
     * torrents list.
     */
    public static ZonaEntitySearchResult getEntity(final String entityId, final boolean useStrid, final boolean loadRels,
                                                   boolean loadTorrents, final IDataReceiver<ZonaEntitySearchResult> callback) throws ZonaSearchException {
        final ValueHolderWithException<ZonaEntitySearchResult, ZonaSearchException> entityHolder = new ValueHolderWithException<ZonaEntitySearchResult, ZonaSearchException>();
        final ValueHolderWithException<Object[], ZonaSearchException> torrentsDataHolder = new ValueHolderWithException<Object[], ZonaSearchException>();
        Runnable entityTask = new Runnable() {
            @Override
            public void run() {
                try {
                    String id = useStrid ? String.valueOf(Utils.stridToLong(entityId)) : ZonaSearchProvider.getEntityId(entityId);
                    ObjectConverter converter = ZonaEntitySearchResultParser.getInstance();
                    // With relations, the callback is handed to the relation-aware parser, which
                    // calls it; without them the entity goes to the callback directly further
                    // down, so this method invokes it from one place or the other.
                    if (loadRels) {
                        converter = new ZonaEntitySearchResultParserWithRels(new IDataReceiver<ZonaEntitySearchResult>() {
                            @Override
                            public void onReceive(ZonaEntitySearchResult entity) {
                                if (callback != null) {
                                    callback.onReceive(entity);
                                }
                            }
                        });
                    }
                    ZonaEntitySearchResult entity = getEntityInternal(id, useStrid, converter);
                    entityHolder.setValue(entity);
                    // Runs on the entity thread, so the callback can fire before getEntity returns
                    // and before torrents are attached, and it may receive null when nothing is
                    // found.
                    if (!loadRels && callback != null) {
                        callback.onReceive(entity);
                    }
                } catch (ZonaSearchException e) {
                    entityHolder.setException(e);
                }
            }
        };
        Thread entityThread = new Thread(entityTask);
        entityThread.start();
        // The holder lets the torrent task read the id chosen after the strid lookup; for plain
        // ids it keeps the original argument.
        final ValueHolder<String> entityIdForGetTorrent = new ValueHolder<String>(entityId);
        if (useStrid) {
            try {
                entityThread.join();
                if (entityHolder.getValue() != null) {
                    // The entity's own id replaces the strid for the torrent request, and
                    // getEntityId later strips its leading e.
                    entityIdForGetTorrent.setValue(entityHolder.getValue().getId());
                } else {
                    // No entity (or its search failed): no torrents to load; null or the error below.
                    loadTorrents = false;
                }
            } catch (InterruptedException e) {
                // If interrupted, the id stays the strid and torrents are still requested with it.
                e.printStackTrace();
            }
        }
        if (loadTorrents) {
            Runnable torrentTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        torrentsDataHolder.setValue(loadTorrentsData(entityIdForGetTorrent.getValue()));
                    } catch (ZonaSearchException e) {
                        torrentsDataHolder.setException(e);
                    }
                }
            };
            Thread torrentThread = new Thread(torrentTask);
            torrentThread.start();
            // Waits for the torrents here; an interrupt during this wait makes the whole call
            // return null.
            try {
                torrentThread.join();
            } catch (Exception e) {
                return null;
            }
        }

        try {
            // Joins the entity thread again; after a strid lookup it has already finished, so this
            // returns at once.
            entityThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (entityHolder.errorOccurred()) {
            throw entityHolder.getException();
        }
        ZonaEntitySearchResult entitySearchResult = entityHolder.getValue();
        if (entitySearchResult != null) {
            // Torrent errors matter only when an entity exists; with no entity, null is returned
            // even if the torrent request failed.
            if (torrentsDataHolder.errorOccurred()) {
                throw torrentsDataHolder.getException();
            }
            entitySearchResult.setTorrents(createTorrents(entitySearchResult, torrentsDataHolder.getValue()));
        } else {
            return null;
        }
        return entitySearchResult;
    }

    /**
     * Runs one query against a URL format that takes the encoded query, the start row and the row
     * count in that order; an empty query is sent as an empty string. The response docs go through
     * the given converter, and numFound becomes the total. When kinopoiskIds is non-empty, the
     * results are reordered by the rank stored for each id, so they follow the scraped page order.
     * IO failures are wrapped in ZonaSearchException.
     */
    public static SearchResults search(String query, String strUrlFormat, int start, int rows, ObjectConverter<Object, SearchResult> converter, final Map<Long, Long> kinopoiskIds) throws
            ZonaSearchException {
        try {
            String queryStr = isEmpty(query) ? "" : URLEncoder.encode(query, UTF8);
            // Any literal % in the format must be doubled, as in the sort strings, because this
            // call would otherwise read it as a conversion.
            String queryUrl = String.format(strUrlFormat, queryStr, start, rows);
            String jsonStr = null;
            try {
                jsonStr = downloadUrl(queryUrl);
            } catch (IOException e) {
                String exMsg = e.getMessage();
                /* при ответе сервера 400 запрос повторяется через POST */
                if (exMsg != null && exMsg.contains("Server returned HTTP response code: 400")) {
                    // The POST is built from this same URL, so the query parameters move into the
                    // body; any other IO error is rethrown and wrapped below.
                    jsonStr = downloadViaPost(queryUrl);
                } else {
                    throw e;
                }
            }
            Map<String, Object> map = (Map<String, Object>) JSON.parse(jsonStr);
            Map<String, Object> response = (Map<String, Object>) map.get("response");
            Object[] items = (Object[]) response.get("docs");
            int size = ((Number) response.get("numFound")).intValue();
            List<SearchResult> searchResults = transformCollection(items, converter);
            if (kinopoiskIds != null && !kinopoiskIds.isEmpty()) {
                Collections.sort(searchResults, new Comparator<SearchResult>() {
                    @Override
                    public int compare(SearchResult o1, SearchResult o2) {
                        try {
                            // The first character of each id is dropped before parsing, so e501 is
                            // looked up as 501; with ranks {501: 1, 77: 2}, e501 sorts before e77.
                            // Any exception while parsing or comparing is logged, and the pair is
                            // treated as equal.
                            return Utils.getLong(kinopoiskIds, Long.parseLong(o1.getId().substring(1))).compareTo(Utils.getLong(kinopoiskIds, Long.parseLong(o2.getId().substring(1))));
                        } catch (Exception ex) {
                            System.err.println(ex);
                            return 0;
                        }
                    }
                });
            }
            return new SearchResults(searchResults, size);
        } catch (IOException e) {
            throw new ZonaSearchException(e);
        }
    }

    /**
     * Splits the URL at '?' into the endpoint and the query string, then adds each name=value pair
     * as a decoded form parameter. The URL must have a query part and each parameter must contain
     * '=', or the array indexing throws. An encoded '=' inside a value survives, because splitting
     * happens before decoding.
     */
    private static String downloadViaPost(String url) throws IOException {
        String[] split = url.split("\\?");
        PostMethod method = new PostMethod(split[0]);
        String[] parameters = split[1].split("&");
        for (String parameterStr : parameters) {
            String[] nameValueSplit = parameterStr.split("=");
            method.addParameter(nameValueSplit[0], URLDecoder.decode(nameValueSplit[1], "UTF-8"));
        }
        return HttpHelper.executeMethod(method).getResponse();
    }

    /**
     * Fetches the raw torrent docs for an entity, stripping a leading e before building the URL;
     * the docs stay unconverted so getEntity can turn them into torrents once the entity is known.
     */
    public static Object[] loadTorrentsData(String entityId) throws ZonaSearchException {
        try {
            String jsonStr = downloadUrl(SearchSourceRouter.getInstance().getSearchTorrentListUrl(getEntityId(entityId)));
            Map<String, Object> map = (Map<String, Object>) JSON.parse(jsonStr);
            Map<String, Object> response = (Map<String, Object>) map.get("response");
            return (Object[]) response.get("docs");
        } catch (IOException e) {
            throw new ZonaSearchException(e);
        }
    }

    /**
     * Reads only the episodes_linked field of one entity and returns it sorted with spaces as
     * separators, or null when the entity is not found. The first character of entityId is dropped
     * whatever it is, so the id must carry its one-letter prefix, as in e53539.
     */
    public static String updateEpisodesLinked(String entityId) throws ZonaSearchException {
        try {
            String queryUrl = String.format(SearchSourceRouter.getInstance().getSearchEntityUrl() + "&fl=" + "episodes_linked",
                    "id" + ":" + escapeQueryValue(entityId.substring(1)), 0, Integer.MAX_VALUE);
            String jsonStr = downloadUrl(queryUrl);
            Map<String, Object> map = (Map<String, Object>) JSON.parse(jsonStr);
            Map<String, Object> response = (Map<String, Object>) map.get("response");
            Object[] items = (Object[]) response.get("docs");
            if (items.length > 0) {
                Map<String, Object> item = (Map<String, Object>) items[0];
                String episodesLinked = Utils.getString(item, "episodes_linked");
                return EpisodeUtils.getSortedEpisodes(episodesLinked, " ");
            } else {
                return null;
            }
        } catch (IOException e) {
            throw new ZonaSearchException(e);
        }
    }

    /**
     * Copies the preferred voice and subtitle languages into params under LANGUAGES_KEY and
     * languagesSubtitle, only when a provider is installed, it asks for filtering and it returns
     * preferences; existing values under those keys are overwritten.
     */
    private static void addLangSettings(Map<String, String> params) {
        if (LANG_SETTINGS_PROVIDER != null) {
            Map<String, Object> preferredLangs = LANG_SETTINGS_PROVIDER.getPreferredLanguages();
            if (LANG_SETTINGS_PROVIDER.isNeedFilterPreferredLanguages() && preferredLangs != null) {
                params.put(LANGUAGES_KEY, extractLang(preferredLangs, "voice-"));
                params.put("languagesSubtitle", extractLang(preferredLangs, "subtitles-"));
            }
        }
    }

    /**
     * Reads the numbered preference slots 1 to 9 and stops at the first slot whose prefer-language
     * flag is not set. With flags 1 and 2 set, flag 3 unset and the prefix voice-, it returns the
     * voice-1 and voice-2 values joined by a comma. If the first flag is not set, the result is an
     * empty string.
     */
    private static String extractLang(Map<String, Object> prefsMap, String voiceOrSubtitles) {
        StringBuilder langBuffer = new StringBuilder();
        String separator = "";
        for (int i = 1; i < 10; i++) {
            if (!Utils.getBool(prefsMap, "prefer-language-" + i)) {
                break;
            }
            String lang = getString(prefsMap, voiceOrSubtitles + i);
            langBuffer.append(separator).append(lang);
            separator = ",";
        }
        return langBuffer.toString();
    }


    /**
     * Looks up one torrent by id and hash, takes the first doc, then loads its entity without
     * torrents or relations and combines the two. Returns null when no doc has a kinopoisk_id,
     * when the entity is missing, or on any exception, which is printed.
     */
    public static ZonaTorrentSearchResult getTorrent(Map<String, String> params) {
        try {
            String id = params.get("id");
            String hash = params.get("hash");
            String strUrl = SearchSourceRouter.getInstance().getSearchTorrentUrl(id, hash);
            Map<String, Object> map = (Map<String, Object>) JSON.parse(downloadUrl(strUrl));
            Map<String, Object> response = (Map<String, Object>) map.get("response");
            Object[] torrents = (Object[]) response.get("docs");
            Map<String, Object> torrentData = torrents.length > 0 ? (Map<String, Object>) torrents[0] : Collections.<String, Object>emptyMap();
            Object kinopoiskId = torrentData.get("kinopoisk_id");
            if (kinopoiskId == null) {
                return null;
            }
            // Prefixed with e to match the entity id form; getEntityId strips it again before the
            // query.
            ZonaEntitySearchResult zonaEntitySearchResult = ZonaSearchProvider.getEntity("e" + kinopoiskId, false, false, false, null);
            if (zonaEntitySearchResult == null) {
                return null;
            }
            return ZonaTorrentSearchResult.createBasisOfServerResponse(torrentData, zonaEntitySearchResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves torrent ids in two batched passes of 50: first the torrent docs, keyed by their
     * kinopoisk_id, then the matching entities. For 120 ids the batches cover 0-49, 50-99 and
     * 100-119. A failed batch is printed and skipped, so the result can be shorter than ids.
     * Results follow the order in which the entity ids first appeared.
     */
    public static List<ZonaTorrentSearchResult> getTorrents(List<String> ids) {
        int batchSize = 50;
        int idsSize = ids.size();
        final LinkedHashMap<String, Map<String, Object>> kinopoiskIds = new LinkedHashMap<String, Map<String, Object>>();
        for (int i = 0; i < idsSize; i+=batchSize) {
            int toIndex = Math.min(i + batchSize, idsSize);
            List<String> idsSubList = ids.subList(i, toIndex);
            try {
                String strUrl = SearchSourceRouter.getInstance().getSearchTorrentUrl(idsSubList);
                Map<String, Object> map = (Map<String, Object>) JSON.parse(downloadUrl(strUrl));
                Map<String, Object> response = (Map<String, Object>) map.get("response");
                Object[] torrents = (Object[]) response.get("docs");
                for (Object torrent : torrents) {
                    Map<String, Object> torrentData = (Map<String, Object>) torrent;
                    long kinopoiskId = getLong(torrentData, "kinopoisk_id");
                    // Docs without a positive kinopoisk_id are dropped. When several torrents
                    // share one entity, put keeps the first position but the last torrent's data,
                    // so each entity yields one torrent.
                    if (kinopoiskId > 0) {
                        kinopoiskIds.put(Long.toString(kinopoiskId), torrentData);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The entity ids here are plain numbers, which getEntities leaves unchanged.
        List<String> entitiesIds = new ArrayList<String>(kinopoiskIds.keySet());
        idsSize = entitiesIds.size();
        Map<String, ZonaEntitySearchResult> entitiesMap = new HashMap<String, ZonaEntitySearchResult>();
        for (int i = 0; i < idsSize; i+=batchSize) {
            int toIndex = Math.min(i + batchSize, idsSize);
            List<String> idsSubList = entitiesIds.subList(i, toIndex);
            try {
                SearchResults searchResults = getEntities(idsSubList);
                List<SearchResult> results = searchResults.getResults();
                for (SearchResult searchResult : results) {
                    entitiesMap.put(searchResult.getId(), (ZonaEntitySearchResult) searchResult);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        List<ZonaTorrentSearchResult> torrents = new ArrayList<ZonaTorrentSearchResult>(ids.size());
        Collection<Map<String, Object>> torrentsData = kinopoiskIds.values();
        for (Map<String, Object> torrentData : torrentsData) {
            long id = getLong(torrentData, "kinopoisk_id");
            // Entities are keyed by their result id, which carries the e prefix, so the lookup
            // adds it; a missing entity passes null to the factory.
            torrents.add(ZonaTorrentSearchResult.createBasisOfServerResponse(torrentData, entitiesMap.get("e" + id)));
        }
        return torrents;
    }

    /**
     * Builds one torrent per doc, all tied to the same entity, then sorts them by seeds and then
     * peers, highest first. Null data yields an empty list, and the timing and count go to
     * standard error on every call.
     */
    public static List<ZonaTorrentSearchResult> createTorrents(ZonaEntitySearchResult entitySearchResult, Object[] torrentsData) {
        long start = System.currentTimeMillis();
        List<ZonaTorrentSearchResult> torrents = new LinkedList<ZonaTorrentSearchResult>();
        if (torrentsData != null) {
            for (Object data : torrentsData) {
                torrents.add(ZonaTorrentSearchResult.createBasisOfServerResponse((Map<String, Object>) data, entitySearchResult));
            }
            Collections.sort(torrents, new ComparatorByPeers());
        }
        System.err.println("createTorrents " + (System.currentTimeMillis() - start) + " " + torrents.size() + " currentTime: " + System.currentTimeMillis());
        return torrents;
    }

    /**
     * Orders descending: the torrent with more seeds comes first, and peers only break ties; with
     * seeds 5 and 5 and peers 2 and 9, the one with 9 peers comes first.
     */
    private static class ComparatorByPeers implements Comparator<ZonaTorrentSearchResult> {
        @Override
        public int compare(ZonaTorrentSearchResult o1, ZonaTorrentSearchResult o2) {
            Integer seeds1 = o1.getSeedsAsInt();
            Integer seeds2 = o2.getSeedsAsInt();
            if (!Objects.equals(seeds1, seeds2)) {
                return seeds2.compareTo(seeds1);
            }
            Integer peers1 = o1.getPeersAsInt();
            Integer peers2 = o2.getPeersAsInt();
            return peers2.compareTo(peers1);
        }
    }

    /**
     * Fetches a URL as UTF-8 text. The first attempt asks for gzip with a 10 s timeout. If it
     * fails, up to three more attempts go without extra headers, with timeouts of 10, 15 and 20 s,
     * and each failure is followed by a 5 to 7 s pause. The last failure is rethrown, so a URL
     * that never answers costs 15 to 21 s of sleep plus the timeouts.
     */
    public static String downloadUrl(String url) throws IOException {
        Map<String, String> httpHeaders = new HashMap<String, String>(1);
        addGzipHeader(httpHeaders);
        int timeout = 1000 * 10;
        try {
            return downloadUrl(url, timeout, httpHeaders);
        } catch (IOException e) {
            httpHeaders.clear();
            IOException lastIOException = null;
            for (int i = 0; i < 3; i++) {
                try {
                    return downloadUrl(url, timeout, httpHeaders);
                } catch (IOException ioException) {
                    lastIOException = ioException;
                    timeout += 5000;
                    try {
                        // The random extra delay is up to 2 s; an interrupt only cuts this pause
                        // short, and the loop goes on.
                        Thread.sleep(5000 + (long) (2000 * Math.random()));
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            if (lastIOException != null) {
                throw lastIOException;
            } else {
                throw new RuntimeException("unknown error downloadUrl " + url);
            }
        }
    }

    /**
     * A single attempt with the given timeout and headers, decoding the response as UTF-8.
     */
    private static String downloadUrl(String url, int timeout, Map<String, String> httpHeaders) throws IOException {
        return FileDownload.downloadUrl(
                url, UTF8_CHARSET, timeout, httpHeaders, null, new HashMap<String, Object>()
        );
    }

    @Override
    public String getSearchType() {
        return "video";
    }

    /**
     * Returns the shared read-only list of episode and movie types.
     */
    public List<EntityType> getSearchTypes() {
        return ENTITY_TYPES;
    }

    @Override
    public String getName() {
        return "Zona";
    }

    /**
     * Runs the task as given: this provider has no login step, and params and cookies are ignored.
     */
    @Override
    public IRunnableWithException<Exception> wrapLogin(IRunnableWithException<Exception> toRunInLogin, final Map<String, String> params, final ValueHolder<Map<String, Object>> cookies) {
        return toRunInLogin;
    }

    /**
     * возвращает List мап где:<br/>
     * "id" - идентификатор объекта в бд kinopoisks, например "e53539"<br/>
     * "title" - заголовок на русском языке, например "Баллада о маленьком игроке"<br/>
     * "original" - оригинальное имя фильма если есть, например "Ballade de Melo"<br/>
     * "type" - тип или содержание фильма, эпизод или персона, например "episode" или "person"<br/>
     * "year" - год выхода, например "2011"<br/>
     *
     * @param request - что искать
     * @return List мап или null
     * @throws IOException
     */
    public static List<Map<String, String>> quickSearch(String request) throws IOException {
        // The query_id and _ parameters take a random number and the current time, so each request
        // URL is different.
        final long millis = System.currentTimeMillis();
        Map<String, String> headers = FileDownload.getRequestHeaders("http://www.kinopoisk.ru/", Variable.BROWSERLIST_URL);
        FileDownload.addGzipHeader(headers);
        // The reply is decoded as cp1251 with a 1 s timeout and gzip requested; a null parse
        // result makes the method return null.
        Object json = JSON.parse(FileDownload.downloadUrl("http://www.kinopoisk.ru/handler_search.php?q=" + URLEncoder.encode(request, "utf8") + "&query_id=" + Math.random() + "&topsuggest=true&_=" + millis, CP1251_CHARSET, 1000, headers, null, new HashMap<String, Object>()));
        if (json == null) {
            return null;
        }
        final Map<String, Object> map = (Map<String, Object>) json;
        // type carries over between entries: an entry with no type of its own reuses the previous
        // one, except that a carried-over episode becomes movie.
        String type = "other";
        List<Map<String, String>> result = new ArrayList<Map<String, String>>(map.size() - 1);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                Map<String, Object> info = (Map<String, Object>) value;
                String typeKP = (String) info.get("type");
                boolean isSerial = "serial".equals(info.get("is_serial"));
                if (!isEmpty(typeKP)) {
                    // A "first" entry is classified by its link path: /film/ gives movie or
                    // episode depending on is_serial, and /name/ gives person.
                    if ("first".equals(typeKP)) {
                        String link = (String) info.get("link");
                        if (link.startsWith("/film/")) {
                            type = isSerial ? "episode" : "movie";
                        } else if (link.startsWith("/name/")) {
                            type = "person";
                        } else {
                            type = "other";
                        }
                    } else if ("film".equals(typeKP)) {
                        type = isSerial ? "episode" : "movie";
                    } else if ("people".equals(typeKP)) {
                        type = "person";
                    } else {
                        type = "other";
                    }
                } else if ("episode".equals(type)) {
                    type = "movie";
                }
                if (!"other".equals(type)) {
                    String yearStr = getString(info, "year", null);
                    // Only the first whitespace-separated token counts, so a year such as "2011 -
                    // 2014" is read as 2011; entries without a positive year are dropped.
                    if (!isEmpty(yearStr)) {
                        yearStr = yearStr.split("\\s+")[0];
                    }
                    Integer year = toInt(yearStr, null);
                    if (year != null && year > 0) {
                        Map<String, String> element = new HashMap<String, String>(5);
                        long id = getLong(info, "id");
                        boolean isPerson = "person".equals(type);
                        // Persons get a p prefix and films an e prefix, matching the entity id
                        // form handled by getEntityId.
                        element.put("id", (isPerson ? "p" : "e") + id);
                        if (isPerson) {
                            element.put("imageUrl", SearchSourceRouter.getInstance().makeActorPhotoUrl(id));
                        } else {
                            element.put("imageUrl", SearchSourceRouter.getInstance().makePreviewUrl((int) id, false));
                        }
                        String name = getString(info, "name");
                        // Falls back to the original name when the rus field is absent.
                        element.put("title", getString(info, "rus", name));
                        element.put("original", name);
                        element.put("type", type);
                        element.put("year", String.valueOf(year));
                        result.add(element);
                    }
                }
            }
        }
        return result;
    }

}
