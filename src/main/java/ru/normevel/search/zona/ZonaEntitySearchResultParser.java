/*
 * Turns one search-result record, already parsed from JSON into a map, into a
 * ZonaEntitySearchResult. convert reads plain fields through Utils helpers and hands the nested
 * parts to helpers: localized names and descriptions by key suffix, genres and persons from
 * embedded JSON array strings sorted by their "o" key, and two rating strings. The two shared
 * instances differ only in the isPreview flag, which selects the preview image URL from
 * SearchSourceRouter. The static URL helpers expect ids in the "e" + number form that convert
 * builds.
 */
package ru.normevel.search.zona;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.normevel.core.utils.ISO639;
import ru.normevel.core.utils.JSON;
import ru.normevel.core.utils.ObjectConverter;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.Utils;
import ru.normevel.search.SearchResult;
import ru.normevel.search.zona.searchsource.SearchSourceRouter;
import ru.quasatec.search.quality.AudioQualityConverter;
import ru.quasatec.search.quality.VideoQualityConverter;

/**
 * Парсер результатов поиска на Зона РУ.
 */
public class ZonaEntitySearchResultParser implements ObjectConverter<Object, SearchResult> {

    /**
     * Always one decimal digit with a dot separator, whatever the default locale: 8 becomes "8.0".
     */
    private static final DecimalFormat RATING_FORMAT = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));

    /**
     * Role codes found in a person's "r" field. parsePersons drops people with any other role.
     */
    private static final Integer ACTOR_ID = 4;
    private static final Integer DIRECTOR_ID = 1;

    /**
     * Sort key shared by genre and person entries.
     */
    public static final String ORDER_KEY = "o";

    private static final String PHOTO = "photo";

    private static final ZonaEntitySearchResultParser INSTANCE = new ZonaEntitySearchResultParser(false);

    private static final ZonaEntitySearchResultParser INSTANCE_PREVIEW = new ZonaEntitySearchResultParser(true);

    /**
     * Set per instance and passed to makePreviewUrl in convert.
     */
    private final boolean isPreview;

    public static ZonaEntitySearchResultParser getInstance() {
        return INSTANCE;
    }

    public static ZonaEntitySearchResultParser getInstancePreview() {
        return INSTANCE_PREVIEW;
    }

    private ZonaEntitySearchResultParser(boolean isPreview) {
        this.isPreview = isPreview;
    }

    @Override
    public ZonaEntitySearchResult convert(Object object) {
        // Entity ids get an "e" prefix, so 123 becomes "e123"; makePreviewUrl later strips it off
        // again.
        Map<String, Object> jsonEntry = (Map<String, Object>) object;
        ResultEntry jResultEntry = parsePersons(jsonEntry);
        Object jId = jsonEntry.get("id");
        String id = "e" + jId.toString();
        final Integer year = Utils.getInt(jsonEntry, "year");

        HashMap<String, String> names = new HashMap<String, String>();
        HashMap<String, String> description = new HashMap<String, String>();
        // Keys such as "name" or "name_x" fill names, and keys starting with "description" fill
        // description, each mapped to a language by addInternationalizedString. name_original is
        // excluded here and used only as the English fallback below.
        for (Map.Entry<String, Object> entry : jsonEntry.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("name") && !key.equals("name_original")) {
                addInternationalizedString(names, key, (String) entry.getValue());
            } else if (key.startsWith("description")) {
                addInternationalizedString(description, key, (String) entry.getValue());
            }
        }
        if (!names.containsKey("en")) {
            names.put("en", Utils.getString(jsonEntry, "name_original"));
        }

        ZonaEntitySearchResult searchEntry = new ZonaEntitySearchResult(makePreviewUrl(id, isPreview), names, description, id,
                Utils.getString(jsonEntry, "strid"),
                Utils.getString(jsonEntry, "name_original"),
                parseGenres(jsonEntry.get("genre")),
                year,
                Utils.getString(jsonEntry, "country_id"),
                makeRating(jsonEntry),
                jResultEntry.actors,
                jResultEntry.directors,
                Utils.getBool(jsonEntry, "playable"),
                Utils.getBool(jsonEntry, "trailer"),
                Utils.getBool(jsonEntry, "serial"),
                Utils.getInt(jsonEntry, "quality", VideoQualityConverter.UNKNOWN_QUALITY.getId()),
                Utils.getInt(jsonEntry, "audio_quality", AudioQualityConverter.UNKNOWN_QUALITY.getId()),
                Utils.getInt(jsonEntry, "type3d", null),
                EpisodeUtils.getSortedEpisodes(Utils.getString(jsonEntry, "episodes", null)),
                EpisodeUtils.getSortedEpisodes(Utils.getString(jsonEntry, "episodes_linked", null), " "),
                Utils.getString(jsonEntry, "languages_imdb"),
                Utils.getString(jsonEntry, "rating"),
                Utils.getLong(jsonEntry, "runtime"),
                Utils.getDate(jsonEntry, "release_date_hq", ZonaEntitySearchResult.FIELD_RELEASE_DATE_FORMAT, null),
                Utils.getDate(jsonEntry, "release_date_int", ZonaEntitySearchResult.FIELD_RELEASE_DATE_FORMAT, null),
                Utils.getDate(jsonEntry, "release_date_rus", ZonaEntitySearchResult.FIELD_RELEASE_DATE_FORMAT, null),
                Utils.getInt(jsonEntry, "tor_count"),
                Utils.getInt(jsonEntry, "serial_end_year"),
                Utils.getBool(jsonEntry, "serial_ended")
        );
        // abuse is a space-separated list of tokens, and only an exact "zona" token marks the
        // entry. For example "a zona" gives true and "zonas" gives false.
        String abuseListString = Utils.getString(jsonEntry, "abuse", "");
        boolean isAbuse = Arrays.asList(abuseListString.split(" ")).contains("zona");
        searchEntry.setAbuse(isAbuse);
        searchEntry.setIndexed(Utils.getInt(jsonEntry, "indexed"));

        return searchEntry;
    }

    /**
     * The language comes from the text after the first underscore, passed through ISO639.getCode.
     * A key with no underscore, a leading underscore or an empty code maps to "ru". A later key
     * with the same language overwrites the earlier value.
     */
    public static void addInternationalizedString(Map<String, String> model, String propName, String value) {
        String lang = null;
        int idx = propName.indexOf('_');
        if (idx > 0) {
            lang = ISO639.getCode(propName.substring(idx + 1));
        }
        if (StringHelper.isEmpty(lang)) {
            lang = "ru";
        }
        model.put(lang, value);
    }

    /**
     * The value is a JSON array string of objects, sorted by "o", whose "i" values are joined with
     * spaces. For example [{"i":5,"o":2},{"i":3,"o":1}] yields "3 5". A null value gives an empty
     * string.
     */
    private static String parseGenres(Object genresStr) {
        StringBuilder sb = new StringBuilder();
        if (genresStr != null) {
            Object[] genreArray = (Object[]) JSON.parse(genresStr.toString());
            Arrays.sort(genreArray, new Comparator<Object>() {

                @Override
                public int compare(Object o1, Object o2) {
                    return Utils.getLong((Map<String, Object>) o1, ORDER_KEY).compareTo(
                            Utils.getLong((Map<String, Object>) o2, ORDER_KEY));
                }
            });
            String separator = "";
            for (Object object : genreArray) {
                sb.append(separator);
                sb.append(Utils.getString((Map<String, Object>) object, "i"));
                separator = " ";
            }
        }
        return sb.toString();
    }

    /**
     * The list always has two entries in fixed order, kinopoisk then imdb, so the position
     * identifies the source.
     */
    private static List<String> makeRating(Map<String, Object> jsonEntry) {
        List<String> rating = new LinkedList<String>();
        addRating(jsonEntry, "rating_kinopoisk", rating);
        addRating(jsonEntry, "rating_imdb", rating);
        return rating;
    }

    private static void addRating(Map<String, Object> jsonEntry, String ratingName, List<String> holder) {
        Double ratingDouble = Utils.getDouble(jsonEntry, ratingName, null);
        // A missing or zero rating is stored as an empty string so it still holds its position.
        if (ratingDouble == null || ratingDouble == 0) {
            holder.add("");
        } else {
            Double round = Utils.round(ratingDouble, 1);
            String rating = RATING_FORMAT.format(round);
            holder.add(rating);
        }
    }

    /**
     * Both lists stay null when the record has no persons field.
     */
    private static class ResultEntry {
        List<Map<String, Object>> actors;
        List<Map<String, Object>> directors;
    }

    private static ResultEntry parsePersons(Map<String, Object> jsonEntry) {
        ResultEntry result = new ResultEntry();
        Object personString = jsonEntry.get("persons");
        if (personString != null) {
            // Each parsed person map is changed in place: "i" is replaced by "id" with a "p"
            // prefix, so i=42 becomes id "p42".
            Object[] personArray = (Object[]) JSON.parse(personString.toString());
            result.actors = new LinkedList<Map<String, Object>>();
            result.directors = new LinkedList<Map<String, Object>>();
            for (Object object : personArray) {
                Map<String, Object> jPerson = (Map<String, Object>) object;
                Object jPersonId = jPerson.remove("i");
                jPerson.put("id", "p" + jPersonId);
                Integer role = Utils.getInt(jPerson, "r");
                if (DIRECTOR_ID.equals(role)) {
                    result.directors.add(jPerson);
                } else if (ACTOR_ID.equals(role)) {
                    // Only actors get a photo URL, built from the numeric person id.
                    jPerson.put(PHOTO, SearchSourceRouter.getInstance().makeActorPhotoUrl(Utils.toLong(jPersonId)));
                    result.actors.add(jPerson);
                }
            }

            // Both lists are ordered by each person's "o" value.
            PersonOrder order = new PersonOrder();
            Collections.sort(result.actors, order);
            Collections.sort(result.directors, order);
        }
        return result;
    }

    private static class PersonOrder implements Comparator<Map<String, Object>> {

        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
            return Utils.getLong(o1, ORDER_KEY).compareTo(Utils.getLong(o2, ORDER_KEY));
        }
    }

    /**
     * Drops the one-letter prefix and parses the rest as an int, so "e123" gives 123. A remainder
     * that is not numeric or is out of int range throws NumberFormatException.
     */
    public static String makePreviewUrl(String id, boolean isPreview) {
        int fileNo = Integer.parseInt(id.substring(1));
        return SearchSourceRouter.getInstance().makePreviewUrl(fileNo, isPreview);
    }

    public static String makeBigImgUrl(String id) {
        int fileNo = Integer.parseInt(id.substring(1));
        return SearchSourceRouter.getInstance().makeBigImgUrl(fileNo);
    }

    public static String makePreviewUrl(String id) {
        return makePreviewUrl(id, false);
    }

}
