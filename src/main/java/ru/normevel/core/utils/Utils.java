/*
 * Converts loosely typed values, mostly entries taken from maps, into Integer, Long, Float,
 * Double, BigDecimal, Boolean, UUID or Date. When a value is missing or cannot be parsed, the
 * converters return a default the caller supplies, and the NotNull variants throw
 * IllegalStateException for a missing value. Parsers turn delimited strings into number
 * collections through ObjectConverter and RangedListObjectConverter. Other helpers cover
 * collections and maps, a reversible encoding of longs as text over a shuffled 63-symbol alphabet,
 * version comparison and bit-mask packing. runWithAttempt retries an IAttemptRunnable with a
 * growing pause, and runWithAttemptInThread runs that loop on a new thread that can be stopped by
 * interrupting it.
 */
package ru.normevel.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

    /**
     * Used only by runWithAttempt, to log cancellation, interruption and failed attempts.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    /**
     * Durations in milliseconds; DAY is 86,400,000, which still fits in an int.
     */
    public final static int SEC = 1000;
    public final static int MIN = 60 * SEC;
    public final static int HOUR = 60 * MIN;
    public final static int DAY = 24 * HOUR;

    /**
     * SimpleDateFormat keeps working state in the instance, so these shared formats must not be
     * used by several threads at once. toDate synchronizes on the format it is given, and
     * concurrent use elsewhere needs the same lock.
     */
    public final static DateFormat DATE_TIME_FORMAT_DD_MM_YYYY = new SimpleDateFormat("dd.MM.yyyy");
    public final static DateFormat DATE_TIME_FORMAT_DD_MM_YYYY_slash = new SimpleDateFormat("dd/MM/yyyy");
    public final static DateFormat DATE_TIME_FORMAT_YYYY_MM_DD_minus = new SimpleDateFormat("yyyy-MM-dd");
    public final static DateFormat DATE_TIME_FORMAT_YYYY_MM_DD_slash = new SimpleDateFormat("yyyy/MM/dd");
    public final static DateFormat DATE_TIME_FORMAT_yyyy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    public final static DateFormat DATE_TIME_FORMAT_yyyy_MM_dd_HH_mm = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    /**
     * The pattern puts the day first and uses a two-digit year plus milliseconds, so it does not
     * follow the order the name suggests.
     */
    public final static DateFormat DATE_TIME_FORMAT_yyyy_MM_dd_HH_mm_ss_SSS = new SimpleDateFormat(
            "dd/MM/yy HH:mm:ss.SSS");

    /**
     * Формат даты в виде количества миллисекунд
     */
    public final static DateFormat DATE_TIME_FORMAT_MILLISECOND = new DateFormat() {
        private static final long serialVersionUID = -5427107903111345840L;

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
            // A Date of 1500 ms formats as "1500"; a null date appends nothing, leaving the buffer
            // unchanged.
            return toAppendTo.append(date == null ? "" : Long.valueOf(date.getTime()));
        }

        @Override
        public Date parse(String source, ParsePosition pos) {
            // Marking the whole text as consumed stops DateFormat.parse(String) from treating an
            // unchanged index as failure. Empty or non-numeric text leaves the index unchanged,
            // so DateFormat.parse(String) throws ParseException for it.
            Long millis = Utils.toLong(source, null, false);
            if (millis != null) {
                pos.setIndex(source.length());
            }
            return millis == null ? null : new Date(millis.longValue());
        }

        // формат не хранит состояния, поэтому копия не нужна
        @Override
        public Object clone() {
            return this;
        }
    };

    /**
     * Fallback that toUuid(Object) returns when the value is null or cannot be parsed.
     */
    public final static UUID DEFAULT_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

    public final static Integer INT_MINUS_ONE = new Integer("-1");

    public final static Integer INT_ZERO = new Integer("0");

    public final static Integer INT_ONE = new Integer("1");

    public final static Long LONG_ZERO = new Long("0");

    public final static Long LONG_ONE = new Long("1");

    public final static Float FLOAT_ZERO = new Float("0.0");

    public final static Float FLOAT_ONE = new Float("1.0");

    public final static Long LONG_MINUS_ONE = new Long("-1");

    public final static Double DOUBLE_ZERO = new Double("0");

    public final static String EMPTY_STRING = "";
    public final static String UTF_8 = "UTF-8";
    public final static Charset UTF_8_CHARSET = Charset.forName(UTF_8);

    /**
     * Коллекция для преоброзвания long в строку
     */
    private static final char[] STRID_ARRAY = new char[] { 'g', '2', '8', 'E', 'M', 'm', '6', 'W', 'X', 'b', '7', 'z',
            'u', 'y', 'K', 'N', 'a', 'f', 'R', '0', 't', 'B', '_', 'A', 'F', 'r', 'x', 'j', 'Y', 'U', 'I', 'd', '3',
            'T', 'o', 'w', 'S', 'L', 'O', '5', 'C', 'P', 'v', 'n', 'i', 's', 'V', 'Q', 'l', 'Z', 'c', 'k', 'p', 'G',
            'H', 'h', 'q', 'J', '4', 'D', '1', '9', 'e' };
    /**
     * Reverse of STRID_ARRAY: maps each symbol to its index, which is its digit value in
     * stridToLong.
     */
    private static final Map<Character, Integer> STRID_MAP;

    /**
     * Base of the strid number system; with the 63 symbols above, each output character carries
     * one base-63 digit.
     */
    private static final int STRID_ARRAY_SIZE = STRID_ARRAY.length;

    static {
        // Built once in the static initializer and wrapped read-only. If the array held a repeated
        // symbol, the later index would overwrite the earlier one here and decoding would no
        // longer match encoding.
        HashMap<Character, Integer> map = new HashMap<Character, Integer>();
        for (int i = 0; i < STRID_ARRAY.length; i++) {
            map.put(STRID_ARRAY[i], i);
        }
        STRID_MAP = Collections.unmodifiableMap(map);
    }

    /**
     * Writes value in base STRID_ARRAY_SIZE, filling the 32-char buffer from its end and returning
     * only the used tail, most significant digit first. Example: 130 = 2 × 63 + 4, so the result
     * is the symbol at index 2 followed by the symbol at index 4. The do-while runs at least once,
     * so zero becomes the single symbol at index 0 rather than an empty string. Eleven base-63
     * digits already cover the largest long, so 32 slots are ample.
     */
    public static String longToStrid(long value) {
        char[] res = new char[32];
        int pos = 32;
        do {
            int digit = (int) (value % STRID_ARRAY_SIZE);
            value = value / STRID_ARRAY_SIZE;
            pos--;
            res[pos] = STRID_ARRAY[digit];
        } while (value > 0);
        return new String(res, pos, 32 - pos);
    }

    /**
     * Inverse of longToStrid. It multiplies the running total by the base before adding each
     * symbol's digit, so for the symbols at index 2 and 4 it computes (0 × 63 + 2) × 63 + 4 = 130.
     * An empty string gives 0, and any character outside the alphabet throws IllegalStateException
     * naming the whole input.
     */
    public static long stridToLong(String strid) {
        long res = 0;
        for (int i = 0; i < strid.length(); i++) {
            res = res * STRID_ARRAY_SIZE;
            Integer val = STRID_MAP.get(strid.charAt(i));
            if (val == null) {
                throw new IllegalStateException("Unknown strid value '" + strid + "'");
            }
            res += val;
        }
        return res;
    }

    /**
     * Development helper. It prints a freshly shuffled alphabet of a–z, A–Z, 0–9 and '_',
     * formatted as Java char literals. It then round-trips one sample value through longToStrid
     * and stridToLong to show that the two agree.
     */
    public static void main(String[] args) throws UnsupportedEncodingException {
        List<Character> data = new ArrayList<Character>();
        for (char c = 'a'; c <= 'z'; c++) {
            data.add(c);
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            data.add(c);
        }
        for (char c = '0'; c <= '9'; c++) {
            data.add(c);
        }
        data.add('_');
        Collections.shuffle(data);
        for (Character character : data) {
            System.out.print("'" + character + "',");
        }
        System.out.println();

        String str = longToStrid(2736167L);
        System.out.println(str);
        System.out.println(stridToLong(str));
    }

    /**
     * Null-tolerant equality in which two nulls count as equal; isEquals, by contrast, returns
     * false whenever either side is null.
     */
    public static boolean areEqual(Object first, Object second) {
        return first != null ? first.equals(second) : second == null;
    }

    /**
     * A missing key yields null here, so an absent key and a value that StringHelper.isEmpty
     * rejects both end in IllegalStateException. Any other value comes back as its toString()
     * text.
     */
    public static String getStringNotEmpty(Map<?, ?> map, String key) {
        String value = getString(map, key, null);
        if (StringHelper.isEmpty(value)) {
            throw new IllegalStateException("Field '" + key + "' must be not empty");
        }
        return value;
    }

    public static String getString(Map<?, ?> map, String key) {
        return getString(map, key, EMPTY_STRING);
    }

    /**
     * Any non-null value is stringified, so a stored Integer 5 comes back as "5". The default is
     * used only for a null map, a missing key or a null value.
     */
    public static String getString(Map<?, ?> map, String key, String defaultVal) {
        if (map == null) {
            return defaultVal;
        }

        Object obj = map.get(key);
        return obj == null ? defaultVal : obj.toString();
    }

    public static Integer getInt(Map<?, ?> map, Object key) {
        return getInt(map, key, INT_ZERO);
    }

    /**
     * Parsing is delegated to toInt, so the default covers a null map, a missing key and text that
     * is not a plain integer.
     */
    public static Integer getInt(Map<?, ?> map, Object key, Integer defaultVal) {
        if (map == null) {
            return defaultVal;
        }

        Object obj = map.get(key);
        return toInt(obj, defaultVal);
    }

    /**
     * Passing null as the default makes null the signal for absent or unparsable input, which is
     * then turned into IllegalStateException.
     */
    public static Integer getIntNotNull(Map<?, ?> map, String key) {
        Integer retVal = getInt(map, key, null);
        if (retVal == null) {
            throw new IllegalStateException("Field '" + key + "' must be not null");
        } else {
            return retVal;
        }
    }

    /**
     * Unparsable input yields INT_ZERO, so a zero result does not distinguish a stored 0 from bad
     * input.
     */
    public static Integer toInt(Object obj) {
        return toInt(obj, INT_ZERO);
    }

    public static Long toLong(Object obj) {
        return toLong(obj, LONG_ZERO, false);
    }

    public static BigDecimal getBigDecimal(Map<?, ?> map, Object key) throws ParseException {
        return getBigDecimal(map, key, BigDecimal.ZERO);
    }

    public static BigDecimal getBigDecimal(Map<?, ?> map, Object key, BigDecimal defaultVal) throws ParseException {
        return getBigDecimal(map, key, defaultVal, null);
    }

    /**
     * A null map returns the default; otherwise the conversion and its exceptions come from
     * toBigDecimal with the given locale.
     */
    public static BigDecimal getBigDecimal(Map<?, ?> map, Object key, BigDecimal defaultVal, Locale locale)
            throws ParseException {
        if (map == null) {
            return defaultVal;
        }
        Object obj = map.get(key);
        return toBigDecimal(obj, defaultVal, locale);
    }

    /**
     * With no locale, text goes through new BigDecimal, which reports malformed input as
     * NumberFormatException. That exception propagates out of this method instead of the
     * IllegalStateException used for missing values.
     */
    public static BigDecimal getBigDecimalNotNull(Map<?, ?> map, String key) {
        BigDecimal retVal = null;
        try {
            retVal = getBigDecimal(map, key, null);
        } catch (ParseException e) {
        }
        if (retVal == null) {
            throw new IllegalStateException("Field '" + key + "' must be not null");
        } else {
            return retVal;
        }
    }

    public static BigDecimal toBigDecimal(Object obj, BigDecimal defaultVal, Locale locale) throws ParseException {
        if (obj == null) {
            return defaultVal;
        }
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Number) {
            // Conversion goes through the number's decimal text, so a Long keeps all its digits
            // and a Double 0.1 gives 0.1.
            return new BigDecimal(obj.toString());
        }
        // With a locale, DecimalFormat applies that locale's grouping and decimal separators, so
        // under Locale.GERMANY "1.234,5" becomes 1234.5. Parsing stops at the first character it
        // cannot use, and text with no leading number throws ParseException. Without a locale, the
        // text must be a plain BigDecimal literal such as "1234.5".
        if (locale != null) {
            DecimalFormat df = (DecimalFormat) DecimalFormat.getInstance(locale);
            df.setParseBigDecimal(true);
            return (BigDecimal) df.parse(obj.toString());
        } else {
            return new BigDecimal(obj.toString());
        }
    }

    public static Float getFloat(Map<?, ?> map, Object key) {
        return getFloat(map, key, FLOAT_ZERO);
    }

    public static Float getFloat(Map<?, ?> map, Object key, Float defaultVal) {
        return getFloat(map, key, defaultVal, null);
    }

    public static Float getFloat(Map<?, ?> map, Object key, Float defaultVal, NumberFormat numberFormat) {
        if (map == null) {
            return defaultVal;
        }
        Object obj = map.get(key);
        return toFloat(obj, defaultVal, numberFormat);
    }

    public static Float toFloat(Object obj) {
        return toFloat(obj, FLOAT_ZERO);
    }

    /**
     * Numbers are narrowed with intValue, so a Double 3.9 gives 3 and a Long outside the int range
     * keeps only its low 32 bits. Text must be a plain integer for Integer.valueOf: "3.9", or " 5"
     * with a leading space, returns the default, and every parse failure is swallowed.
     */
    public static Integer toInt(Object obj, Integer defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        try {
            return Integer.valueOf(obj.toString());
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    public static String toString(Object obj, String defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        return obj.toString();
    }

    /**
     * Only "true" and "false" in any letter case are recognised, without trimming; anything else,
     * such as "yes" or " true", gives the default. getBool is more lenient.
     */
    public static Boolean toBoolean(Object obj, Boolean defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        String value = obj.toString();
        if (value.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        }
        if (value.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        return defaultValue;
    }

    /**
     * Numbers are narrowed with longValue, so a Double 2.7 gives 2. For text, throwException
     * decides whether a NumberFormatException from Long.parseLong reaches the caller or is
     * replaced by the default.
     */
    public static Long toLong(Object obj, Long defaultValue, boolean throwException) {
        if (obj == null) {
            return defaultValue;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        try {
            return Long.parseLong(obj.toString());
        } catch (NumberFormatException ex) {
            if (throwException) {
                throw ex;
            }
        }
        return defaultValue;
    }

    public static Float toFloat(Object obj, Float defaultVal) {
        return toFloat(obj, defaultVal, null);
    }

    /**
     * Without a format, the text must suit Float.valueOf. With one, NumberFormat.parse reads the
     * leading number, so "1,5 kg" under a format with a comma decimal separator gives 1.5. Any
     * exception, including a ParseException for text with no leading number, falls back to the
     * default.
     */
    public static Float toFloat(Object obj, Float defaultVal, NumberFormat numberFormat) {
        if (obj == null) {
            return defaultVal;
        }
        if (obj instanceof Number) {
            return ((Number) obj).floatValue();
        }
        try {
            if (numberFormat == null) {
                return Float.valueOf(obj.toString());
            } else {
                return numberFormat.parse(obj.toString()).floatValue();
            }
        } catch (Exception ex) {
        }
        return defaultVal;
    }

    /**
     * Two failure paths: null input maps to the null default and then IllegalStateException, while
     * malformed text makes toUuid throw a RuntimeException wrapping the parse error.
     */
    public static UUID toUuidNotNull(Object obj) {
        UUID retVal = toUuid(obj, null, true);
        if (retVal == null) {
            throw new IllegalStateException("Can't parse uuid " + obj);
        }
        return retVal;
    }

    public static UUID toUuid(Object obj) {
        return toUuid(obj, DEFAULT_UUID);
    }

    public static UUID toUuid(Object obj, UUID defaultVal) {
        return toUuid(obj, defaultVal, false);
    }

    /**
     * UUID.fromString works on the toString() text, so any object whose text is a UUID is
     * accepted. throwException chooses between wrapping a parse failure in RuntimeException and
     * returning the default.
     */
    public static UUID toUuid(Object obj, UUID defaultVal, boolean throwException) {
        if (obj == null) {
            return defaultVal;
        }
        if (obj instanceof UUID) {
            return (UUID) obj;
        }

        try {
            return UUID.fromString(obj.toString());
        } catch (Exception ex) {
            if (throwException) {
                throw new RuntimeException(ex);
            }
        }
        return defaultVal;
    }

    /**
     * Unlike the other getters, this one does not check the map for null, so callers must pass a
     * non-null map.
     */
    public static UUID getUUID(Map<String, ?> map, String key, UUID valueIfNotFound) {
        Object obj = map.get(key);
        return toUuid(obj, valueIfNotFound);
    }

    /**
     * Same two failure paths as toUuidNotNull: a missing key gives IllegalStateException naming
     * the field, and malformed text gives RuntimeException.
     */
    public static UUID getUUIDNotNull(Map<String, ?> map, String key) {
        UUID retVal = toUuid(map.get(key), null, true);
        if (retVal == null) {
            throw new IllegalStateException("Field '" + key + "' must be not null");
        }
        return retVal;

    }

    public static Double getDouble(Map<String, ?> map, String key) {

        return getDouble(map, key, DOUBLE_ZERO);
    }

    public static Double getDouble(Map<?, ?> map, Object key, Double defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        Object obj = map.get(key);
        return toDouble(obj, defaultValue);

    }

    public static Double getDoubleNotNull(Map<?, ?> map, String key) {
        Double retVal = getDouble(map, key, null);
        if (retVal == null) {
            throw new IllegalStateException("Field '" + key + "' must be not null");
        }
        return retVal;

    }

    /**
     * Numbers are widened with doubleValue, text goes through Double.valueOf, and any failure
     * yields the default.
     */
    public static Double toDouble(Object obj, Double defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        try {
            return Double.valueOf(obj.toString());
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    /**
     * Unlike toLong, even a Number is converted through its text. An Integer 5 gives 5, but a
     * Double 5.0, whose text is "5.0", fails Long.valueOf and returns the default.
     */
    public static Long getLong(Map<?, ?> map, Object key, Long defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        Object obj = map.get(key);
        if (obj == null) {
            return defaultValue;
        }
        try {
            return Long.valueOf(obj.toString());
        } catch (Exception ex) {
        }
        return defaultValue;
    }

    public static Long getLong(Map<?, ?> map, Object key) {
        return getLong(map, key, LONG_ZERO);
    }

    public static Long getLongNotNull(Map<?, ?> map, String key) {
        Long retVal = getLong(map, key, null);
        if (retVal == null) {
            throw new IllegalStateException("Field '" + key + "' must be not null");
        }
        return retVal;
    }

    /**
     * The default is Boolean.FALSE, never null, so unboxing to the primitive result cannot fail.
     */
    public static boolean getBool(Map<?, ?> map, String key) {
        return getBool(map, key, Boolean.FALSE);
    }

    public static Boolean getBool(Map<?, ?> map, String key, Boolean defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        Object obj = map.get(key);
        if (obj == null) {
            return defaultValue;
        }

        // Trimming and lower-casing make " TRUE " and "T" both read as true, and "f" as false;
        // anything else, including "1" or "0", gives the default.
        String value = obj.toString().trim().toLowerCase();
        if ("true".equals(value) || "t".equals(value)) {
            return Boolean.TRUE;
        }
        if ("false".equals(value) || "f".equals(value)) {
            return Boolean.FALSE;
        }
        return defaultValue;
    }

    /**
     * A Date is returned as is, without copying, so the caller shares the instance. The lock on
     * the format serialises parse calls on shared DateFormat instances such as this class's
     * constants. Text the format rejects, or any non-Date value when no format is given, gives the
     * default.
     */
    public static Date toDate(Object obj, DateFormat dateFormat, Date defaultValue) {
        if (obj == null) {
            return defaultValue;
        }
        if (obj instanceof Date) {
            return (Date) obj;
        }
        if (dateFormat != null) {
            try {
                synchronized (dateFormat) {
                    return dateFormat.parse(obj.toString());
                }
            } catch (ParseException ex) {
            }
        }
        return defaultValue;
    }

    public static Date getDate(Map<?, ?> map, String key, DateFormat dateFormat, Date defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        Object obj = map.get(key);
        return toDate(obj, dateFormat, defaultValue);
    }

    /**
     * Возвращает true если значение null или не больше нуля, иначе false
     */
    public static boolean isZeroOrNull(Number a) {
        // NaN also counts as zero here, because NaN > 0 is false.
        return a != null && a.doubleValue() > 0 ? false : true;
    }

    /**
     * Multiplies by 10^precision, rounds with Math.round and divides back: round(3.14159, 2)
     * computes 314.159, rounds to 314 and returns 3.14. A precision of 0 or less leaves the factor
     * at 1 and rounds to a whole number. Halves round toward positive infinity, so round(-2.5, 0)
     * is -2.0.
     */
    public static double round(double value, int precision) {
        double factor = 1;
        for (int i = 0; i < precision; i++) {
            factor = factor * 10;
        }
        return Math.round(value * factor) / factor;
    }

    public static List<Integer> stringToIntList(String source, String delimiter) {
        return stringToIntList(source, delimiter, null);
    }

    public static List<Integer> stringToIntList(String source, String delimiter, String rangeSign) {
        List<Integer> retVal = new LinkedList<Integer>();
        stringToIntCollection(source, delimiter, rangeSign, retVal);
        return retVal;
    }

    /**
     * Tokens are converted with toInt and a null default, so a token that is not an integer
     * becomes null rather than raising an exception. RangedListObjectConverter receives the
     * successor step (value + 1) and natural ordering as its hooks.
     */
    public static void stringToIntCollection(String source, String delimiter, String rangeSign,
            Collection<Integer> targetCollection) {
        ObjectConverter<String, Integer> converter = new ObjectConverter<String, Integer>() {
            @Override
            public Integer convert(String source) {
                return Utils.toInt(source, null);
            }

        };
        RangedListObjectConverter<Integer> rangedListConverter = new RangedListObjectConverter<Integer>(converter,
                delimiter, rangeSign) {

            @Override
            Integer getValueAfterThis(Integer lastVal) {
                return lastVal + 1;
            }

            @Override
            int compare(Integer val1, Integer val2) {
                return val1.compareTo(val2);
            }

        };
        rangedListConverter.convert(source, targetCollection);
    }

    /**
     * split strings by delimiter and create list, all token will be trimed
     */
    public static LinkedList<String> split(String source, String delimiter) {
        LinkedList<String> retVal = new LinkedList<String>();

        if (!StringHelper.isEmpty(source)) {

            // The delimiter is a regular expression for String.split, so "." or "|" must be
            // escaped. Blank pieces are dropped after trimming, so split(" a, ,b ", ",") gives [a,
            // b].
            String[] tokens = source.split(delimiter);
            for (String string : tokens) {
                if (string != null) {
                    string = string.trim();
                    if (!string.isEmpty()) {
                        retVal.add(string);
                    }
                }
            }

        }
        return retVal;
    }

    /**
     * Checks the sizes, then that each element of the first collection is in the second.
     * Duplicates are not counted, so [a, a, b] and [a, b, b] compare as equal. A null element in
     * the first collection, or either collection being null, makes the result false.
     */
    public static boolean sameElements(Collection<?> initCollection, Collection<?> targetCollection) {
        if (initCollection == null || targetCollection == null) {
            return false;
        }
        if (initCollection.size() != targetCollection.size()) {
            return false;
        }
        for (Object obj : initCollection) {
            if (obj == null || !targetCollection.contains(obj)) {
                return false;
            }
        }
        return true;
    }

    public static List<Long> stringToLongList(String source, String delimiter) {
        return stringToLongList(source, delimiter, null);
    }

    public static List<Long> stringToLongList(String source, String delimiter, String rangeSign) {
        List<Long> retVal = new LinkedList<Long>();
        stringToLongCollection(source, delimiter, rangeSign, retVal);
        return retVal;
    }

    /**
     * Same pipeline as stringToIntCollection, with toLong (null default, no exception) as the
     * token parser and a Long successor step.
     */
    public static void stringToLongCollection(String source, String delimiter, String rangeSign,
            Collection<Long> targetCollection) {
        ObjectConverter<String, Long> converter = new ObjectConverter<String, Long>() {
            @Override
            public Long convert(String source) {
                return Utils.toLong(source, null, false);
            }

        };
        RangedListObjectConverter<Long> rangedListConverter = new RangedListObjectConverter<Long>(converter, delimiter,
                rangeSign) {

            @Override
            Long getValueAfterThis(Long lastVal) {
                return lastVal + 1;
            }

            @Override
            int compare(Long val1, Long val2) {
                return val1.compareTo(val2);
            }

        };
        rangedListConverter.convert(source, targetCollection);
    }

    /**
     * No range handling: each delimited token goes through the caller's converter via
     * ListObjectConverter.
     */
    public static <T> void stringToCollection(String strSource, String delimiter, ObjectConverter<String, T> converter,
            Collection<T> result) {
        new ListObjectConverter<T>(converter, delimiter).convert(strSource, result);
    }

    /**
     * Decodes the bytes as UTF-8 in chunks of up to 256K chars until read returns -1 at end of
     * stream. The finally block closes the reader, and with it the passed stream, so the caller
     * cannot use the stream afterwards.
     */
    public static String streamToString(InputStream stream) throws IOException {
        char[] buffer = new char[256 * 1024];
        StringBuilder out = new StringBuilder();

        Reader in = new InputStreamReader(stream, UTF_8);
        try {
            for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) >= 0;) {
                if (numRead > 0) {
                    out.append(buffer, 0, numRead);
                }
            }
        } finally {
            in.close();
        }

        return out.toString();
    }

    /**
     * Shallow copy into a HashMap: keys and values are shared with the source, and its iteration
     * order is not kept.
     */
    public static <K, V> Map<K, V> copyMap(Map<K, V> source) {
        return new HashMap<K, V>(source);
    }

    /**
     * Same shallow copy, but typed with Object values so the caller can put values of any type
     * into the copy.
     */
    public static <K> Map<K, Object> copyMapOfObj(Map<K, ? extends Object> source) {
        Map<K, Object> retVal = new HashMap<K, Object>();
        retVal.putAll(source);
        return retVal;
    }

    /**
     * Null elements are skipped without emitting a delimiter, because the separator is prepended
     * only after the first appended item: [1, null, 2] with "," gives "1,2". A null delimiter
     * joins without separators, and a null or empty collection gives an empty string. A converter
     * that returns null appends the text "null".
     */
    public static <T> String collectionToString(Collection<T> value, String delimiter,
            ObjectConverter<T, String> converter) {

        String valueDelimiter = EMPTY_STRING;
        String dlm = delimiter == null ? EMPTY_STRING : delimiter;

        if (value != null && value.size() > 0) {

            StringBuilder builder = new StringBuilder();
            for (T obj : value) {
                if (obj != null) {
                    builder.append(valueDelimiter).append(converter.convert(obj));
                    valueDelimiter = dlm;
                }
            }

            return builder.toString();
        }

        return EMPTY_STRING;

    }

    public static <T> String collectionToString(T[] value, String delimiter) {
        return collectionToString(Arrays.asList(value), delimiter);
    }

    public static <T> String collectionToString(Collection<T> value, String delimiter) {
        return collectionToString(value, delimiter, new ObjectConverter<T, String>() {

            @Override
            public String convert(T source) {
                return source == null ? null : source.toString();
            }
        });
    }

    /**
     * A null array returns null rather than an empty list; otherwise the result is an ArrayList
     * sized to the input.
     */
    public static <T, R> List<R> transformCollection(T[] fromCollection, ObjectConverter<T, R> converter) {
        if (fromCollection == null) {
            return null;
        }
        List<R> retVal = new ArrayList<R>(fromCollection.length);
        transformCollection(Arrays.asList(fromCollection), converter, retVal);
        return retVal;
    }

    public static <T, R> List<R> transformCollection(Collection<T> fromCollection, ObjectConverter<T, R> converter) {
        if (fromCollection == null) {
            return null;
        }
        List<R> retVal = new ArrayList<R>(fromCollection.size());
        transformCollection(fromCollection, converter, retVal);
        return retVal;
    }

    /**
     * Null source elements are skipped, so the output can be shorter than the input. Whatever the
     * converter returns, null included, is added, and a null or empty source adds nothing.
     */
    public static <T, R> void transformCollection(Collection<T> fromCollection, ObjectConverter<T, R> converter,
            Collection<R> toCollection) {
        if (fromCollection != null && fromCollection.size() > 0) {
            for (T obj : fromCollection) {
                if (obj != null) {
                    toCollection.add(converter.convert(obj));
                }
            }
        }
    }

    /**
     * Captures the full printed trace, including causes, as one string.
     */
    public static String exceptionStackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString(); // stack trace as a string
    }

    /**
     * The source must be non-null. The result keeps the matching elements in iteration order and
     * is sized for the case where all of them match.
     */
    public static <T> ArrayList<T> filter(Collection<T> source, final IPredicate<T> predicate) {
        ArrayList<T> retVal = new ArrayList<T>(source.size());
        filter(source, predicate, retVal);
        return retVal;
    }

    public static <T> void filter(Collection<T> source, final IPredicate<T> predicate, List<T> retVal) {
        for (T obj : source) {
            if (predicate.apply(obj)) {
                retVal.add(obj);
            }
        }
    }

    /**
     * Returns the first match in iteration order, or null when nothing matches, which a caller
     * cannot tell apart from a matching null element.
     */
    public static <T> T findFirst(Collection<T> source, IPredicate<T> predicate) {
        for (T obj : source) {
            if (predicate.apply(obj)) {
                return obj;
            }
        }
        return null;
    }

    public static <T> int count(Collection<T> source, IPredicate<T> predicate) {
        int count = 0;
        for (T t : source) {
            if (predicate.apply(t)) {
                count++;
            }
        }
        return count;
    }

    public static boolean isEmptyOrNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Returns a modifiable ArrayList, unlike the fixed-size view from Arrays.asList; with no
     * arguments the list is empty.
     */
    public static <T> List<T> makeArrayList(T... value) {
        List<T> list = new ArrayList<T>(value.length);
        for (T t : value) {
            list.add(t);
        }
        return list;
    }

    /**
     * Each non-null value adds res + hashCode, not just hashCode, before the next multiply. A null
     * adds 0 but still multiplies the earlier total, so order and position matter. For example,
     * makeHashCode(5) gives 31 × 7 + (7 + 5) = 229. Arithmetic wraps on int overflow.
     */
    public static int makeHashCode(Object... vals) {
        int prime = 31;
        int res = 7;
        for (Object obj : vals) {
            res = prime * res + (obj == null ? 0 : (res + obj.hashCode()));
        }
        return res;
    }

    /**
     * Little-endian: the least significant byte comes first, so 0x01020304 becomes {4, 3, 2, 1}.
     */
    public static byte[] integersToBytes(int value) {
        byte[] buffer = new byte[4];

        buffer[0] = (byte) (value >>> 0);
        buffer[1] = (byte) (value >>> 8);
        buffer[2] = (byte) (value >>> 16);
        buffer[3] = (byte) (value >>> 24);

        return buffer;
    }

    /**
     * Null becomes "0" and a leading dot gets a "0" prefix. Every character other than digits and
     * dots becomes a dot, and StringTokenizer skips empty tokens, so "1.2-rc3" reads as 1, 2, 3.
     * Numeric parts are compared in order and the first difference is returned as a - b, so "1.10"
     * vs "1.9" gives 1. Extra trailing parts count only if non-zero, so "1.0" equals "1". Any
     * exception, such as a part too large for int, makes the versions compare equal.
     */
    public static int compareVersions(String vers_a, String vers_b) {
        try {
            if (vers_a == null) {
                vers_a = "0";
            } else if (vers_a.startsWith(".")) {
                vers_a = "0" + vers_a;
            }
            if (vers_b == null) {
                vers_b = "0";
            } else if (vers_b.startsWith(".")) {
                vers_b = "0" + vers_b;
            }
            vers_a = vers_a.replaceAll("[^0-9.]", ".");
            vers_b = vers_b.replaceAll("[^0-9.]", ".");
            StringTokenizer tmp_a = new StringTokenizer(vers_a, ".");
            StringTokenizer tmp_b = new StringTokenizer(vers_b, ".");
            while (tmp_a.hasMoreTokens() && tmp_b.hasMoreTokens()) {
                int a = Integer.parseInt(tmp_a.nextToken());
                int b = Integer.parseInt(tmp_b.nextToken());
                if (a != b) {
                    return a - b;
                }
            }
            while (tmp_a.hasMoreTokens()) {
                int a = Integer.parseInt(tmp_a.nextToken());
                if (a != 0) {
                    return 1;
                }
            }
            while (tmp_b.hasMoreTokens()) {
                int b = Integer.parseInt(tmp_b.nextToken());
                if (b != 0) {
                    return -1;
                }
            }
            return 0;
        } catch (Throwable ex) {
            return 0;
        }
    }

    /**
     * Преобразует список boolean значений в один long bitMask
     */
    public static long asBitMask(boolean... values) {
        long retVal = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i]) {
                // The first value becomes the most significant bit: asBitMask(true, false, true)
                // sets bits 2 and 0 and returns 5.
                retVal = retVal | 1L << (values.length - 1 - i);
            }
        }
        return retVal;
    }

    /**
     * Values must be non-null, since compareTo is called on them; desc negates the comparison.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map, final boolean desc) {

        return sortByValue(map, new Comparator<Entry<K, V>>() {

            @Override
            public int compare(Entry<K, V> o1, Entry<K, V> o2) {
                int retVal = o1.getValue().compareTo(o2.getValue());
                return desc ? -retVal : retVal;
            }

        });
    }

    /**
     * Collections.sort is stable, so entries with equal values keep the source map's iteration
     * order. The LinkedHashMap result then preserves the sorted order for iteration.
     */
    public static <K, V> Map<K, V> sortByValue(Map<K, V> map, final Comparator<Entry<K, V>> comparator) {
        List<Entry<K, V>> list = new LinkedList<Entry<K, V>>(map.entrySet());
        Collections.sort(list, comparator);

        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * When several keys share a value, the key put last in the source's iteration order wins and
     * the others are lost.
     */
    public static <K, V> Map<V, K> invertMap(Map<K, V> source) {
        Map<V, K> retVal = new HashMap<V, K>();
        for (Entry<K, V> entry : source.entrySet()) {
            retVal.put(entry.getValue(), entry.getKey());
        }
        return retVal;
    }

    /**
     * Test used by filter, findFirst and count.
     */
    public static interface IPredicate<T> {
        boolean apply(T object);
    }

    /**
     * run returns true when the work succeeded and no further attempts are needed; isCanceled is
     * checked before every attempt.
     */
    public static interface IAttemptRunnable {
        boolean run();

        boolean isCanceled();
    }

    /**
     * Makes at most attempt_cnt calls to run, stopping early when run returns true, when
     * isCanceled is true or when the pause is interrupted. An exception from run is logged and
     * counts as a failed attempt. The pause grows by delta_delay after each failure and also
     * follows the last failed attempt: delay 100 and delta 50 over three failures sleep 100, 150
     * and 200 ms. A count of zero or less runs nothing, and a non-positive current delay skips the
     * sleep.
     */
    static public void runWithAttempt(IAttemptRunnable runnable, int attempt_cnt, int delay, int delta_delay) {
        int cur_delay = delay;
        for (int attempt = 0; attempt < attempt_cnt; attempt++) {
            if (runnable.isCanceled()) {
                LOGGER.debug("runWithAttempt is canceled, attempt=" + attempt + ", curDelay=" + cur_delay);
                break;
            }
            try {
                if (runnable.run()) {
                    break;
                }
            } catch (Exception ex) {
                LOGGER.error("runWithAttempt throwed exception, attempt=" + attempt + ", curDelay=" + cur_delay, ex);
            }
            if (cur_delay > 0) {
                try {
                    Thread.sleep(cur_delay);
                } catch (InterruptedException ex) {
                    LOGGER.debug("runWithAttempt is interrupted, attempt=" + attempt + ", curDelay=" + cur_delay, ex);
                    break;
                }
            }
            cur_delay += delta_delay;
        }
    }

    /**
     * Base for attempt tasks that are never canceled; subclasses supply only run.
     */
    static abstract public class AttemptRunnableAdapter implements IAttemptRunnable {
        @Override
        public boolean isCanceled() {
            return false;
        }
    }

    /**
     * The proxy is created before the thread exists, so it reads the thread through a holder that
     * is filled in before start. Interrupting the returned thread is therefore seen by isCanceled
     * at the next attempt check, or ends a pause through InterruptedException. The anonymous
     * classes capture the parameters directly, which requires them to stay effectively final.
     */
    static public Thread runWithAttemptInThread(IAttemptRunnable runnable, int attempt_cnt, int delay,
            int delta_delay) {
        final ValueHolder<Thread> thrHolder = new ValueHolder<Thread>();

        final IAttemptRunnable proxy_runnable = new IAttemptRunnable() {
            @Override
            public boolean run() {
                return runnable.run();
            }

            @Override
            public boolean isCanceled() {
                Thread thread = thrHolder.getValue();
                return (thread != null && thread.isInterrupted())
                        || runnable.isCanceled();
            }
        };

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runWithAttempt(proxy_runnable, attempt_cnt, delay, delta_delay);
            }
        }, "runWithAttemptInThread");

        thrHolder.setValue(thread);
        thread.start();
        return thread;
    }

    /**
     * Stricter than areEqual: returns false when either side is null, even when both are.
     */
    static public boolean isEquals(Object obj1, Object obj2) {
        if (obj1 == null || obj2 == null) {
            return false;
        }
        return obj1.equals(obj2);
    }
}
