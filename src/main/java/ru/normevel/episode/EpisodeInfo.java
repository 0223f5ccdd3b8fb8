/*
 * Extracts season and episode numbers, plus the name text before them, from media file names and
 * free-text queries, and formats them as keys such as "name.S01E02". File names go to
 * parseFileEpisodeInfo, which tries PATTERN8 and the FILE_PATTERNS and falls back to
 * parseEpisodeInfo, which walks the PATTERNS table in insertion order. analyzeFileEpisodeInfo runs
 * these parsers against a map of known seasons to episode sets and has checkInfos record one
 * accepted result or an error in an EpisodeInfoAnalyze. The pattern tables and WORD2NUMBER are
 * filled in static initializers and only read afterwards. Equality and hashing cover the name, the
 * season and both episode bounds, so a LinkedHashSet can collapse duplicate parses.
 */
package ru.normevel.episode;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.normevel.core.utils.ExceptionHelper;
import ru.normevel.core.utils.PairValue;
import ru.normevel.core.utils.StringHelper;
import ru.normevel.core.utils.TransliterateHelper;
import ru.normevel.core.utils.Utils;

public class EpisodeInfo {


    /**
     * Error text that checkInfos stores when more than one candidate survives validation; it is
     * public so callers can compare against it.
     */
    public static final String ERROR_FEW_INFOS = "few infos";

    /**
     * Used by makeEpisodeNum; each %s receives an already zero-padded number.
     */
    private static final String EPISODE_PATTERN_FOR_MAKE = "S%sE%s";

    /**
     * Matches only uppercase S and E, and parseEpisodeNum uses find(), so the key may sit anywhere
     * inside a longer string.
     */
    private static final Pattern EPISODE_PATTERN_FOR_PARSE = Pattern.compile("S(\\d+)E(\\d+)");

    /**
     * HTML non-breaking-space entity inserted by getEpisodeName between number and word.
     */
    private static final String NBSP = "&nbsp;";

    /**
     * The three masculine words (last, new, first) qualify a season and the three feminine ones
     * below qualify an episode; SEASONS and EPISODES accept them in place of digits.
     */
    private static final String LS = "последний";

    private static final String NS = "новый";

    private static final String FS = "первый";

    private static final String LE = "последняя";

    private static final String NE = "новая";

    private static final String FE = "первая";

    /**
     * Alternation of digits or a season word; every pattern wraps it in its own capture group, so
     * a matched word reaches parseNumber and is resolved there through WORD2NUMBER.
     */
    private static final String SEASONS = "\\d+|" + FS + "|" + NS + "|" + LS;

    private static final String EPISODES = "\\d+|" + FE + "|" + NE + "|" + LE;

    private static final Map<String, Integer> WORD2NUMBER = new HashMap<String, Integer>();

    static {
        WORD2NUMBER.put(LS, Integer.MAX_VALUE);
        WORD2NUMBER.put(LE, Integer.MAX_VALUE);
        WORD2NUMBER.put(NS, Integer.MAX_VALUE);
        WORD2NUMBER.put(NE, Integer.MAX_VALUE);
        WORD2NUMBER.put(FS, 1);
        WORD2NUMBER.put(FE, 1);
    }


    /**
     * Public and mutable; parsers set episodeEnd directly after construction when they find a
     * range.
     */
    public String filmName;

    public Integer season;

    public Integer episodeBegin;

    /**
     * Null for a single episode; when set, it is the inclusive last episode of a range.
     */
    public Integer episodeEnd;


    /**
     * Leaves episodeEnd null; range parsers assign it afterwards.
     */
    public EpisodeInfo(String filmName, Integer season, Integer episode) {
        this.filmName = filmName;
        this.season = season;
        this.episodeBegin = episode;
    }

    /**
     * Sums the null-safe hashes of the same four fields that equals compares, which keeps hashing
     * consistent with equality for the LinkedHashSet dedupe.
     */
    @Override
    public int hashCode() {
        int hash = hashCode(filmName);
        hash += hashCode(season);
        hash += hashCode(episodeBegin);
        hash += hashCode(episodeEnd);
        return hash;
    }

    private static int hashCode(Object o) {
        return o != null ? o.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof EpisodeInfo)) return false;
        EpisodeInfo other = (EpisodeInfo) obj;
        return equals(filmName, other.filmName) && equals(season,
                        other.season) && equals(episodeBegin, other.episodeBegin)
                        && equals(episodeEnd, other.episodeEnd);
    }

    /**
     * Null-safe comparison: two nulls are equal, and a null never equals a non-null value.
     */
    private static boolean equals(Object obj, Object eqObj) {
        return obj == eqObj || (obj != null && obj.equals(eqObj));
    }


    /**
     * Matches a four-digit year in parentheses, such as "(2009)".
     */
    public static final Pattern YEAR_PATTERN = Pattern.compile("\\(\\d{4}\\)");

    /**
     * Name, then season number or word, then "сезон", optionally followed by a comma or period and
     * an episode. Groups: 1 name, 2 season, 4 episode (the last). Example "show. 1 сезон, 1
     * серия." gives text "show.", season 1, episode 1.
     */
    private static final Pattern PATTERN0 = Pattern.compile("(.*?)\\s*(" + SEASONS
                    + ")\\s*сезон([,\\.]\\s*(" + EPISODES
                    + "))?");

    /**
     * Season before "сезон", then an optional separator, a keyword (серия/эпизод/seria) and the
     * episode in group 6, the last group.
     */
    private static final Pattern PATTERN1 = Pattern.compile("(.*?)\\s*("
                    + SEASONS + ")\\s*сезон((\\s*\\W)?\\s*(серия|эпизод|seria)\\s*("
                    + EPISODES + "))?");

    /**
     * "сезон" before its number, as in "сезон 5 серия 4": season in group 2, episode in group 6.
     */
    private static final Pattern PATTERN2 = Pattern.compile("(.*?)\\s*сезон[\\s№]*("
                    + SEASONS + ")((\\s*\\W)?\\s*(серия|эпизод|seria)[\\s№]*("
                    + EPISODES + "))?");

    /**
     * Episode number before its keyword with an optional "N сезон" after it; here the season is
     * the last group (6) and the episode is group 2, hence the swapped mapping below.
     */
    private static final Pattern PATTERN3 = Pattern.compile("(.*?)\\s*("
                    + EPISODES + ")\\s*(серия|эпизод|seria)((\\s*\\W)?\\s*("
                    + SEASONS + ")\\s*сезон)?");

    /**
     * Keyword, then episode (group 3), then an optional "сезон N" whose number is the last group
     * (6).
     */
    private static final Pattern PATTERN4 = Pattern.compile("(.*?)\\s*(серия|эпизод|seria)[\\s№]*("
                    + EPISODES + ")((\\s*\\W)?[\\s№]*сезон\\s*("
                    + SEASONS + "))?");

    /**
     * Compact "s1 e3" or "s01e03" form; the episode is group 3, the last group.
     */
    private static final Pattern PATTERN5 =
                    Pattern.compile("(.*?)\\s*s(\\d+)\\s*e(\\d+)");

    /**
     * "name s01" at the end or before whitespace. The last group is only that terminator, so
     * parseNumber finds no number in it and the episode stays null.
     */
    private static final Pattern PATTERN6 =
                    Pattern.compile("(.*?)\\s+s(\\d+)($|\\s+)");

    /**
     * "1x02" or a bare number; for "show 135" group 3 is absent, giving season null and episode
     * 135.
     */
    private static final Pattern PATTERN7 =
                    Pattern.compile("(.*?)\\s*((\\d+)x)?(\\d+)");

    // file name patterns
    private static final Pattern PATTERN8 = Pattern.compile(
                    "((.*?)[_\\W])?s(eason|äsong)?\\s*(\\d+)[\\s_\\Wx]?[eе](p|pisode?)?[\\s_\\W]?(\\d+)([eе](\\d+))?[_\\W]");

    /**
     * "NxM" with Latin x or Cyrillic х, such as "name.2x04.hdtv" giving season 2 and episode 4.
     */
    private static final Pattern PATTERN9 = Pattern.compile(
                    "((.*?)[_\\W])?(\\d+)[xх](\\d+)[_\\W]");
    /**
     * Transliterated "N.sezon ... M.seria" form; "name.3.sezon.(08.serija.iz.23)" gives season 3
     * and episode 8, because the lazy .+? stops at the first digits followed by ".seri".
     */
    private static final Pattern PATTERN10 = Pattern.compile(
                    "((.*?)[_\\W])?(\\d+)\\.sezon.+?(\\d+)\\.seri\\w?a[_\\W]");
    /**
     * "N.M" followed by a separator; "x_men_3.09.tvrip" gives name "x_men", season 3 and episode
     * 9.
     */
    private static final Pattern PATTERN11 = Pattern.compile(
                    "((.*?)[_\\W])?(\\d+)\\.(\\d+)[_\\W]");

    /**
     * Title form "name [season list] (yyyy)" or "(yyyy-yyyy)"; only parseTitle uses it, together
     * with PATTERN13 ("s1" or "s1-3") and PATTERN14 ("1x05-07 из 10").
     */
    private static final Pattern PATTERN12 = Pattern.compile(
                    "(.*?)\\s+\\[(.*?)\\]\\s+\\((\\d{4})(-\\d{4})?\\)?");
    private static final Pattern PATTERN13 = Pattern.compile(
                    "s(\\d+)(-(\\d+))?");
    private static final Pattern PATTERN14 = Pattern.compile(
                    "(\\d+)[xх](\\d+)(-(\\d+))?(\\s+из\\s+(\\d+))?");
    /**
     * Hyphenated "N-M"; in the PATTERNS table group 3 is read as the season and group 4 as the
     * episode.
     */
    private static final Pattern PATTERN15 = Pattern.compile(
                    "((.*?)[_\\W])?(\\d+)-(\\d+)");

    /**
     * Season and episode separated by a slash, as in "s01/05"; the groups are 2 name, 4 season, 5
     * episode.
     */
    private static final Pattern PATTERN16 =
                    Pattern.compile("((.*?)[_\\W])?s(eason|äsong)?\\s*(\\d+)\\/(\\d+)");

    private static final Pattern PATTERN16_2 =
                    Pattern.compile("((.*?)[_\\W])?(\\d+)\\s+s(eason|äsong)?\\/(\\d+)\\s*.*?");

    /**
     * Two digits, a slash, the same two digits again (back-reference \1), then the episode:
     * "01/0105 name" gives season 1, episode 5, and the text " name" from group 3.
     */
    private static final Pattern PATTERN19 =
                    Pattern.compile("(\\d{2})\\/\\1(\\d{2,})(.*?)$");

    /**
     * "N.seria.iz.M"; group 1 is the episode and the total M is ignored.
     */
    private static final Pattern PATTERN17 = Pattern.compile(
                    "(\\d+)\\.seria\\.iz\\.(\\d+)");
    private static final Pattern PATTERN18 = Pattern.compile(
                    "(\\d+)");

    /**
     * Each of these is tried once in parseFileEpisodeInfo, and every hit is collected rather than
     * stopping at the first.
     */
    private static final Pattern[] FILE_PATTERNS = new Pattern[]{PATTERN9, PATTERN10,
                    PATTERN11};
    /**
     * Tried in this order by parseFileEpisodesInfoByOneSeason; the catch-all digit pattern runs
     * only if PATTERN17 produced nothing.
     */
    private static final Pattern[] ONE_SEASON_PATTERNS =
                    new Pattern[]{PATTERN17,
                                    PATTERN18};

    // pattern -> group indexes of {text, season, episode}; Integer.MAX_VALUE means the last group
    private static final LinkedHashMap<Pattern, List<Integer>> PATTERNS =
                    new LinkedHashMap<Pattern, List<Integer>>();

    static {
        // Insertion order is the order in which parseEpisodeInfo tries the patterns and appends
        // their results; PATTERN8 to PATTERN14, 17 and 18 are not part of this table.
        addPattern(PATTERN0, 1, 2, Integer.MAX_VALUE);
        addPattern(PATTERN1, 1, 2, Integer.MAX_VALUE);
        addPattern(PATTERN2, 1, 2, Integer.MAX_VALUE);
        addPattern(PATTERN3, 1, Integer.MAX_VALUE, 2);
        addPattern(PATTERN4, 1, Integer.MAX_VALUE, 3);
        addPattern(PATTERN5, 1, 2, Integer.MAX_VALUE);
        addPattern(PATTERN6, 1, 2, Integer.MAX_VALUE);
        addPattern(PATTERN7, 1, 3, Integer.MAX_VALUE);

        addPattern(PATTERN15, 2, 3, 4);

        addPattern(PATTERN16, 2, 4, 5);
        addPattern(PATTERN16_2, 2, 3, 5);

        addPattern(PATTERN19, 3, 1, 2);

    }

    /**
     * Stores the group indexes as {text, season, episode}; registering the same pattern again
     * replaces its earlier indexes.
     */
    private static void addPattern(Pattern p, int text, int season, int episode) {
        PATTERNS.put(p, Arrays.asList(text, season, episode));
    }

    /**
     * Trims, folds ё into е and lowercases with the default locale, so "Ёлки" and "елки" normalize
     * alike.
     */
    public static String normalize(String s) {
        return s.trim().replace('ё', 'е').toLowerCase();
    }


    /**
     * Lowercases, then matches PATTERN12 and parses the start year and optional end year into a
     * local list. It splits the bracketed part on commas and prints the groups of whichever of
     * PATTERN13 or PATTERN14 matches each piece. It returns null in every case.
     */
    public static List<EpisodeInfo> parseTitle(String s) {
        s = s.toLowerCase();
        Matcher matcher = PATTERN12.matcher(s);
        if (matcher.find()) {
            List<Integer> year = new ArrayList<Integer>(2);
            year.add(Integer.parseInt(matcher.group(3)));
            String to = matcher.group(4);
            if (!StringHelper.isEmpty(to)) year.add(Integer.parseInt(to));

            String[] seasons = matcher.group(2).split(",");
            for (String seasonStr : seasons) {
                seasonStr = seasonStr.trim();
                matcher = PATTERN13.matcher(seasonStr);
                if (matcher.find()) {
                    System.out.println(matcher.group(1) + " "
                                    + matcher.group(2));
                    continue;
                }
                matcher = PATTERN14.matcher(seasonStr);
                if (matcher.find()) {
                    System.out.println(matcher.group(1) + " "
                                    + matcher.group(2) + " "
                                    + matcher.group(4) + " "
                                    + matcher.group(6));
                    continue;
                }

            }
        }
        return null;
    }

    /**
     * With isCheckFull false only the last path segment (File.getName) is examined; with true the
     * whole lowercased string, directories included. PATTERN8 and each FILE_PATTERN contribute at
     * most one match each. Only when all of them miss does parseEpisodeInfo run, so the result can
     * be null. Digit runs too long for int make Integer.parseInt throw here.
     */
    public static List<EpisodeInfo> parseFileEpisodeInfo(
                    String file, boolean isCheckFull) {
        List<EpisodeInfo> infos = new ArrayList<EpisodeInfo>();
        String s = isCheckFull ? file.toLowerCase() :
                        (new File(file)).getName().toLowerCase();
        Matcher matcher = PATTERN8.matcher(s);
        if (matcher.find()) {
            EpisodeInfo info = new EpisodeInfo(matcher.group(2),
                            Integer.parseInt(matcher.group(4)),
                            Integer.parseInt(matcher.group(6)));
            if (matcher.group(7) != null) {
                info.episodeEnd = Integer.parseInt(matcher.group(8));
            }
            infos.add(info);
        }
        // A hit is skipped when its season digits directly follow 'e'; in "s01e02.03." PATTERN11
        // matches "02.03." starting right after the 'e', so it is dropped. The name is group 2 and
        // is null when the optional prefix group did not match.
        for (Pattern p : FILE_PATTERNS) {
            matcher = p.matcher(s);
            if (matcher.find()) {
                int start = matcher.start(3);
                if (start == 0 || s.charAt(start - 1) != 'e') {
                    infos.add(new EpisodeInfo(matcher.group(2),
                                    Integer.parseInt(matcher.group(3)),
                                    Integer.parseInt(matcher.group(4))));
                }
            }
        }
        if (infos.isEmpty()) {
            infos = parseEpisodeInfo(s);
        }
        return infos;
    }

    /**
     * Examines only the file-name part of the path.
     */
    public static List<EpisodeInfo> parseFileEpisodeInfo(
                    String file) {
        return parseFileEpisodeInfo(file, false);
    }

    /**
     * Works in up to three stages, each running checkInfos over the infos held by result. Stage
     * one parses the file name. Stage two parses the full path when stage one found nothing or
     * accepted no info. Stage three runs when a single-season map keyed by 1 still leaves nothing.
     * The seasons map must not be null, and checkInfos assumes its keys run from 1 to its size.
     */
    public static EpisodeInfoAnalyze analyzeFileEpisodeInfo(String file,
                    Map<Integer, Set<Integer>> seasons) {
        long ms = System.currentTimeMillis();
        EpisodeInfoAnalyze result = new EpisodeInfoAnalyze();
        List<EpisodeInfo> infos = parseFileEpisodeInfo(file);
        if (infos != null && !infos.isEmpty()) {
            result.addInfos(infos);
            checkInfos(result, result.getInfos(), seasons);
        }

        if ((infos == null || infos.isEmpty()) || result.getInfo() == null) {
            infos = parseFileEpisodeInfo(file, true);
            if (infos != null && !infos.isEmpty()) {
                result.addInfos(infos);
                checkInfos(result, result.getInfos(), seasons);
            }
        }
        if ((infos == null || infos.isEmpty()) ||
                        result.getInfo() == null) {
            // Stage three is reached only with exactly one season. A single key other than 1 is
            // only reported on standard output, and result is returned unchanged.
            if (seasons.size() == 1) {
                if (seasons.get(1) != null) {
                    infos = parseFileEpisodesInfoByOneSeason(file, seasons.get(1));
                    if (infos != null && !infos.isEmpty()) {
                        result.addInfos(infos);
                        checkInfos(result, result.getInfos(), seasons);
                    } else {
                        result.setError("not found");
                    }
                } else {
                    System.out.println("Incorrect episodes struct: " + seasons +
                                    " (" + file + ")");
                }
            }
        }

        return result;
    }

    /**
     * Every result gets season 1 and uses the whole file string as its name. First it scans the
     * raw string for "a-b" ranges whose begin is below its end and whose end is a known episode,
     * so "show.03-04.avi" with episodes 1 to 10 gives episodes 3 to 4. Only if no range qualifies
     * does it try the single-number patterns.
     */
    private static List<EpisodeInfo> parseFileEpisodesInfoByOneSeason(String file,
                    Set<Integer> episodes) {
        List<EpisodeInfo> res = new ArrayList<EpisodeInfo>();
        Matcher m = Pattern.compile("(\\d+)-(\\d+)").matcher(file);
        while (m.find()) {
            int begin = Integer.parseInt(m.group(1));
            int end = Integer.parseInt(m.group(2));
            if (begin < end && episodes.contains(end)) {
                EpisodeInfo e = new EpisodeInfo(file, 1, begin);
                e.episodeEnd = end;
                res.add(e);
            }
        }
        if (res.isEmpty()) {
            file = file.toLowerCase();
            // cleanup [73d1b4c6]
            file = file.replaceAll("\\[(crc32_)?[a-f0-9]{8}\\]", "");
            // Drops the extension after the last dot; a dot at index 0 is kept, so a name such as
            // ".hidden" is not emptied.
            int i = file.lastIndexOf('.');
            if (i > 0) {
                file = file.substring(0, i);
            }

            for (Pattern p : ONE_SEASON_PATTERNS) {
                if (!res.isEmpty()) {
                    break;
                }
                m = p.matcher(file);
                while (m.find()) {
                    int episode = Integer.parseInt(m.group(1));
                    if (episodes.contains(episode)) {
                        EpisodeInfo ei = new EpisodeInfo(file, 1, episode);
                        // The highest known episode is added only when nothing has been collected
                        // yet, so it is not taken for a total count. With episodes 1 to 12,
                        // "show.05.12" yields only episode 5. An empty set never reaches
                        // Collections.max, because contains fails first.
                        if (episode != Collections.max(episodes) || res.isEmpty()) {
                            res.add(ei);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Works on a copy, so the list passed in is not changed. A candidate is dropped as a bad
     * season when its season is null or above seasons.size(), or its first episode is null. It is
     * dropped as a bad episode when its season has a set that lacks that episode. For
     * "x_men_3.09.tvrip.576x432.avi" both S576E432 and S03E09 are found; with five seasons the
     * first is dropped, and S03E09 is accepted if season 3 lists episode 9.
     */
    private static void checkInfos(EpisodeInfoAnalyze ea, List<EpisodeInfo> infos,
                    Map<Integer, Set<Integer>> seasons) {
        infos = new ArrayList<EpisodeInfo>(infos);
        EpisodeInfo badSeason = null;
        EpisodeInfo badEpisode = null;
        for (Iterator<EpisodeInfo> it = infos.iterator(); it.hasNext(); ) {
            EpisodeInfo info = it.next();
            if (info.season == null || info.season > seasons.size()
                            || info.episodeBegin == null) {
                badSeason = info;
                it.remove();
            } else if (info.episodeBegin != null && seasons.get(info.season) != null
                            && !seasons.get(info.season).contains(info.episodeBegin)) {
                badEpisode = info;
                it.remove();
            }
        }
        // Precedence: all candidates rejected gives a wrong-value error; two or more survivors
        // give ERROR_FEW_INFOS; a single survivor becomes the info and clears any earlier error.
        if ((badSeason != null || badEpisode != null) && infos.isEmpty()) {
            ea.setError("wrong season or episode");
        } else if (infos.size() > 1) {
            ea.setError(ERROR_FEW_INFOS);
        } else {
            ea.setInfo(infos.get(0));
            ea.setError(null);
        }
    }


    /**
     * Normalizes the query, then for each table pattern in order takes every find() match, reading
     * the text, season and episode groups through the index list. A Throwable from one pattern
     * goes to ExceptionHelper and the loop moves on to the next pattern. It returns null when
     * nothing qualifies; otherwise duplicates are removed while keeping first-seen order.
     */
    public static List<EpisodeInfo> parseEpisodeInfo(String s) {
        s = normalize(s);
        List<EpisodeInfo> infos = null;
        for (Map.Entry<Pattern, List<Integer>> e : PATTERNS.entrySet()) {
            try {
                Matcher matcher = e.getKey().matcher(s);

                while (matcher.find()) {
                    // 2 - plain name, 1 - name with keywords, 0 - name with keywords and digits
                    int bad = 2;
                    List<Integer> indexes = e.getValue();
                    String text = matcher.group(indexes.get(0));
                    if (StringHelper.isEmpty(text)) continue;

                    // Text holding a keyword and a digit is rejected. For "show 6 сезон 8 серия"
                    // PATTERN3 takes "show 6 сезон" as the text, so that match is skipped. Keyword
                    // text without digits is kept with rank 1.
                    if (text.contains("сезон") || text.contains("серия") ||
                                    text.contains("эпизод")) {
                        bad = 1;
                        // если в тексте есть цифра - он сто-процентно плохой
                        for (char c : text.toCharArray()) {
                            if (Character.isDigit(c)) {
                                bad = 0;
                                break;
                            }
                        }
                    }

                    if (bad > 0) {
                        Integer season = parseNumber(matcher, indexes, 1);
                        Integer episode = parseNumber(matcher, indexes, 2);
                        // A match is kept only if at least one of season or episode is positive; a
                        // zero or unparseable pair adds nothing.
                        if ((season != null && season > 0) // season is OK
                                        || (episode != null && episode > 0)) {
                            // episodes is OK
                            if (infos == null) {
                                infos = new ArrayList<EpisodeInfo>(PATTERNS.size());
                            }
                            EpisodeInfo info = new EpisodeInfo(
                                            removeSpecSymbols(text), season,
                                            episode);

                            int keyLength = info.getEpisodeKey().length();
                            int lastKeyLength = 0;
                            int count = infos.size();
                            if (count > 0) {
                                lastKeyLength = infos.get(count - 1).getEpisodeKey().length();
                            }
                            // A plain-name result whose key is longer than the last collected key
                            // is inserted just before that last entry rather than after it, so it
                            // comes earlier in the returned order.
                            if (bad == 2 && count > 0 && keyLength > lastKeyLength) {
                                infos.add(count - 1, info);
                            } else {
                                infos.add(info);
                            }

                        }
                    }

                }

            } catch (Throwable th) {
                ExceptionHelper.handleThrowable(th);
            }
        }
        if (infos != null) {
            // The LinkedHashSet uses equals and hashCode, so a repeat of an earlier name, season
            // and episode is removed while the first occurrence keeps its place.
            infos = new ArrayList<EpisodeInfo>(new LinkedHashSet<EpisodeInfo>(infos));
        }
        return infos;
    }

    /**
     * Strips only trailing periods: "show.." becomes "show", while leading or inner dots stay.
     */
    private static String removeSpecSymbols(String s) {
        StringBuffer sb = new StringBuffer(s);
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '.')
            sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    /**
     * num 1 reads the season and num 2 the episode. An index of Integer.MAX_VALUE means the last
     * group, used only when groupCount exceeds every explicit index: for PATTERN0 the indexes are
     * [1, 2, MAX] and groupCount is 4, so group 4 is read. A captured word is looked up in
     * WORD2NUMBER before Integer.parseInt, and a non-numeric or empty group yields null.
     */
    private static Integer parseNumber(
                    Matcher matcher, List<Integer> indexes, int num) {
        Integer index = indexes.get(num);
        if (index.equals(Integer.MAX_VALUE)) {
            int max = 0;
            for (Integer i : indexes) { // to find max
                if (!i.equals(Integer.MAX_VALUE) && i > max) max = i;
            }
            int c = matcher.groupCount();
            if (c > max) index = c;
            else index = null;
        }
        Integer res = null;
        if (index != null) {
            String s = matcher.group(index);
            if (!StringHelper.isEmpty(s)) {
                res = WORD2NUMBER.get(s);
                if (res == null) {
                    try {
                        res = Integer.parseInt(s.trim());
                    } catch (NumberFormatException nfe) {
                        // not a number
                    }
                }
            }
        }
        return res;
    }


    /**
     * Null fields are printed as "null" by string concatenation.
     */
    public String getEpisodeName() {
        return filmName + ". " + season + NBSP + "сезон," +
                        NBSP + episodeBegin + NBSP + "серия.";
    }

    public String getSearchQuery() {
        return filmName + " " + season + " сезон " + episodeBegin + " серия";
    }


    /**
     * Pads to at least two digits: 7 becomes "07" while 123 stays "123".
     */
    public static String formatNum(int num) {
        String res = Integer.toString(num);
        if (res.length() < 2) res = "0" + res;
        return res;
    }

    /**
     * Returns an empty string for null, so a missing season or episode simply disappears from
     * keys.
     */
    public static String formatNum(char firstChar, Integer num) {
        if (num != null) {
            return firstChar + formatNum(num);
        }
        return "";
    }

    /**
     * A season of 1 with a null episode ends in ".S01", and an empty name gives a key starting
     * with "." such as ".S01E02".
     */
    public String getEpisodeKey() {
        // some.film.S01E01
        return getFilmKey(filmName) + "." + formatNum('S', season) +
                        formatNum('E', episodeBegin);
    }

    /**
     * Returns season-plus-episode keys without the name, one per episode in the inclusive range.
     * Season 13 with episodes 7 to 9 gives S13E07, S13E08, S13E09. An episodeEnd more than one
     * below episodeBegin makes the initial capacity negative, and ArrayList throws.
     */
    public List<String> getEpisodeKeys() {

        if (episodeBegin == null) return null;

        // S13E07 - S13E09
        int end = this.episodeEnd != null ? this.episodeEnd : this.episodeBegin;

        List<String> keys = new ArrayList<String>(end - episodeBegin + 1);
        for (int i = this.episodeBegin; i <= end; ++i) {
            keys.add(formatNum('S', season) + formatNum('E', i));
        }
        return keys;
    }

    @Override
    public String toString() {
        return getEpisodeKey();
    }


    /**
     * Normalizes, turns spaces into dots, transliterates, then removes underscores. Repeated
     * replacement is needed because one pass over "..." leaves ".."; the loop runs until the
     * length stops changing. A single trailing dot is then removed.
     */
    public static String getFilmKey(String filmName) {
        if (StringHelper.isEmpty(filmName)) return "";
        String key = normalize(filmName).replace(' ', '.');
        key = TransliterateHelper.transliterate(key);
        key = key.replace("_", "");
        while (true) {
            int length = key.length();
            key = key.replace("..", ".");
            if (length == key.length()) break;
        }
        if (key.endsWith(".")) key = key.substring(0, key.length() - 1);
        return key;
    }

    /**
     * Prints the parse results for a fixed set of sample file names and queries.
     */
    public static void main(String[] args) {
        List<EpisodeInfo> list = null;
        String s = "game.of.thrones.s01.ep01.1080p.bluray.dts.x264-esir.mkv";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "Juzhnyj.Park.S13E06.2009.DUAL.BDRip.XviD.AC3.-HQ-ViDEO_eng.avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "x_men_3.09.tvrip.576x432.rus.[kino.predkov.net].avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "The.Big.Bang.Theory.S03E18.rus.HDTVrip.[Kuraj-Bambey.Ru].avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "BBT.s01.e09.mp4";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "Teoriy.bolchogo.vzriva.3.sezon.(08.serija.iz.23).2009.XviD.TVRip.Kuraj.Bambey.avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "The.Big.Bang.Theory.s05e11.rus.eng.avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "Prison.Break.s04e01e02.BDRip.rus.eng.BigMOVIEGroup.avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "luther.2x04.hdtv_xvid-fov.avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "9x18 - Sunshine Days (DVDRip, RenTV).avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "03x03 - Harlan Roulette.avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "03х04 - The Devil You Know.avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "Sverhestestvennoe.(03.sezon.10.seriya).avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "Sverhestestvennoe.(4.sezon.21.serija.iz.22).2008-2009.XviD.DVDRip(BDRip)-Forrest.HQ-Rip.avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "The_Vampire_Diaries_S03E07_[tfile.ru].avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        s = "Druzya.6.sezon.(15-16.seriya.iz.25).2000.XviD.DVDRip.avi";
        list = EpisodeInfo.parseFileEpisodeInfo(s);
        System.out.println(list);

        System.out.println(printEpisodeKeys("Реальные пацаны. 1 сезон, 1 серия."));
        System.out.println(printEpisodeKeys("доктор хаус последняя серия"));
        System.out.println(printEpisodeKeys("доктор хаус новый сезон"));
        System.out.println(printEpisodeKeys("универ S01E03"));
        System.out.println(printEpisodeKeys("универ s1 e3"));
        System.out.println(printEpisodeKeys("универ 1x02"));
        System.out.println(printEpisodeKeys("универ 135"));
        System.out.println(printEpisodeKeys("универ серия 147"));
        System.out.println(printEpisodeKeys("универ сезон 2"));
        System.out.println(printEpisodeKeys("универ 3 сезон"));
        System.out.println(printEpisodeKeys("Блудливая Калифорния   (MTV)   9 серия, 1 сезон"));
        System.out.println(printEpisodeKeys("Блудливая Калифорния   (MTV)   серия  9 - Сезон 1"));
        System.out.println(printEpisodeKeys(
                        "Блудливая калифорния \\/ Californication | 2 сезон, серия 9 | HD720 \\/ NovaFilm.TV"));
        System.out.println(printEpisodeKeys("Блудливая Калифорния   (MTV)   Сезон 1 - серия  9"));
        System.out.println(printEpisodeKeys("универ S01"));
        System.out.println(printEpisodeKeys("универ 4 сезон 2"));
        System.out.println(printEpisodeKeys("универ 6 сезон 8 серия"));
        System.out.println(printEpisodeKeys("универ сезон 5 серия 4"));
        System.out.println(printEpisodeKeys("универ сезон 3 эпизод 2"));
        System.out.println(printEpisodeKeys("универ сезон 2"));
        System.out.println(printEpisodeKeys("универ 1 сезон"));
        System.out.println(printEpisodeKeys("Зайцев +1 сезон 2"));
        System.out.println(printEpisodeKeys("Хранилище 13 сезон 2"));

    }

    /**
     * Returns the query followed by the keys of every parsed info, or "[]" when parsing yields
     * null.
     */
    public static String printEpisodeKeys(String question) {
        List<EpisodeInfo> list = EpisodeInfo.parseEpisodeInfo(question);
        List<String> keys = new ArrayList<String>(list != null ? list.size() : 0);
        if (list != null) {
            for (EpisodeInfo ei : list) {
                keys.add(ei.getEpisodeKey());
            }
        }
        return question + " " + keys;
    }

    /**
     * Сформировать из идентификаторов сезона и серии эпизода идентификатор по шаблону: S[00][SEASON]E[00][EPISODE]
     *
     * @param season  -- сезон (идентификатор неименованного множества эпизодов),
     * @param episode -- серия (идентификатор эпизода внутри сезона),
     */
    public static String makeEpisodeNum(int season, int episode) {
        // The formatter comes from the default locale with grouping off and two to five integer
        // digits. Values wider than five digits keep only their low-order five digits, and season
        // 3 with episode 7 gives "S03E07".
        NumberFormat numbersFormatter = NumberFormat.getInstance();
        numbersFormatter.setMinimumIntegerDigits(2);
        numbersFormatter.setMaximumIntegerDigits(5);
        numbersFormatter.setGroupingUsed(false);

        return String.format(EPISODE_PATTERN_FOR_MAKE,
                        numbersFormatter.format(season),
                        numbersFormatter.format(episode)
        );
    }

    /**
     * Сформировать из идентификаторов сезона и серии эпизода идентификатор по шаблону: S[00][SEASON]E[00][EPISODE]
     */
    public static String makeEpisodeNum(PairValue<Integer, Integer> episodeNum) {
        // The pair's first value is the season and its second the episode.
        return makeEpisodeNum(episodeNum.getFirstValue(), episodeNum.getSecondValue());
    }

    /**
     * Спарсить идентификатор эпизода (по шаблону: S[00][SEASON]E[00][EPISODE])
     *
     * @param episodeStr -- идентификатор эпизода
     * @return пара вида:
     * {season,episode}
     */
    public static PairValue<Integer, Integer> parseEpisodeNum(String episodeStr) {
        // Returns null for empty input or when no uppercase "SnnEnn" occurs, so a lowercase
        // "s01e02" yields null.
        if (StringHelper.isEmpty(episodeStr)) {
            return null;
        }

        Matcher matcher = EPISODE_PATTERN_FOR_PARSE.matcher(episodeStr);
        return (matcher.find()
                        ? new PairValue<Integer, Integer>(Utils.toInt(matcher.group(1)), Utils.toInt(matcher.group(2)))
                        : null
        );
    }
}
