/*
 * Turns free text into candidate language codes, each filed under a rank where a smaller number
 * means stronger evidence. parseLanguage lower-cases and splits the text and runs each word
 * through a chain of lookups, with the first hit deciding the rank. clean then drops weaker
 * duplicates. Callers read the result through getLangs, getOnlyOneLanguage or
 * getLangsWithPossibility, and the last two look only at the strongest rank present.
 */
package ru.normevel.core.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class LanguageInfo {
  /**
   * One or more whitespace or listed punctuation characters in a row count as a single split
   * point, so ", " does not yield an empty word.
   */
  public static final String WORD_DELIMITERS = "[\\s\\.,;_\\-/\\(\\)\\[\\]\"'<>~\\*:]+";

  /**
   * Words that are never tried as codes at ranks 2 and 3; they can still match a language name at
   * rank 1 or an entry in TRANSLATIONS.
   */
  private static final Set<String> EXCEPT = new HashSet<String>(Arrays.asList(new String[]{"ben", "cat", "aka", "ch", "he", "to", "vo", "an", "es", "av"}));
  /**
   * Words that set the original flag instead of adding a language.
   */
  private static final Set<String> ORIGINAL = new HashSet<String>(Arrays.asList(new String[]{"original", "оригинал", "оригинальный", "оригинальная", "ориг"}));
  /**
   * Words mapped straight to a language code at rank 4, the weakest.
   */
  private static final Map<String, String> TRANSLATIONS = new HashMap<String, String>();

  static {
    TRANSLATIONS.put("дубляж", "ru");
    TRANSLATIONS.put("многоголосый", "ru");
    TRANSLATIONS.put("авторский", "ru");
    TRANSLATIONS.put("любительский", "ru");
    TRANSLATIONS.put("двухголосый", "ru");
    TRANSLATIONS.put("закадровый", "ru");
    TRANSLATIONS.put("профессиональный", "ru");
    TRANSLATIONS.put("jap", "ja");
  }

  private boolean original = false;
  /**
   * Rank to codes: 1 from ISO639.getLanguage, 2 from ISO639.getCode, 3 for a word accepted by
   * ISO639.isISO639_1, 4 from TRANSLATIONS; as a TreeMap its first entry is the strongest rank.
   */
  private TreeMap<Integer, Set<String>> langs = new TreeMap<Integer, Set<String>>();

  public void setOriginal(boolean original) {
    this.original = original;
  }

  /**
   * The set for a rank is created on first use, and a repeated code within one rank is stored
   * once.
   */
  public void add(int rank, String lang) {
    Set<String> set = langs.get(rank);
    if (set == null) {
      set = new HashSet<String>();
      langs.put(rank, set);
    }
    set.add(lang);
  }

  public static void main(String[] args) {
    LanguageInfo s = parseLanguage(args[0]);
    System.out.println(s.getLangs());
  }

  public static LanguageInfo parseLanguage(String s) {
    // "sci-fi" is removed before splitting, because otherwise the hyphen would split it into "sci"
    // and "fi" and both would go through the lookups.
    s = s.toLowerCase().replaceAll("sci-fi", "");
    String[] words = s.trim().split(LanguageInfo.WORD_DELIMITERS);
    LanguageInfo result = new LanguageInfo();
    for (String w : words) {
      String lang = ISO639.getLanguage(w);
      // When the name lookup fails, the -ские and -ская endings are rewritten to -ский and the
      // lookup is tried again.
      if (lang == null && w.endsWith("ские")) {
        lang = ISO639.getLanguage(w.replace("ские", "ский"));
      }
      if (lang == null && w.endsWith("ская")) {
        lang = ISO639.getLanguage(w.replace("ская", "ский"));
      }
      // The first branch that matches decides, so a word found as a language name is never checked
      // against ORIGINAL, TRANSLATIONS or the code lookups.
      if (lang != null) {
        result.add(1, lang);
      } else if (ORIGINAL.contains(w)) {
        result.setOriginal(true);
      } else {
        String translation = TRANSLATIONS.get(w);
        if (translation != null) {
          result.add(4, translation);
        } else {
          if (!EXCEPT.contains(w)) {
            String byCode = ISO639.getCode(w);
            if (byCode != null) {
              result.add(2, byCode);
            } else if (ISO639.isISO639_1(w)) {
              result.add(3, w);
            }
          }
        }
      }
    }
    return result.clean();
  }

  /**
   * Runs only when more than one rank is filled, and removes from ranks 4 down to 2 every code
   * already present in a stronger rank; a rank left empty is dropped. Example: ranks {1: [en], 3:
   * [en, de]} become {1: [en], 3: [de]}.
   */
  private LanguageInfo clean() {
    if (langs.size() > 1) {
      for (int i = 4; i >= 2; i--) {
        final Set<String> set = langs.get(i);
        if (set == null) {
          continue;
        }
        for (Iterator<String> it = set.iterator(); it.hasNext(); ) {
          final String name = it.next();
          for (int j = 1; j < i; j++) {
            final Set<String> stronger = langs.get(j);
            if (stronger != null && stronger.contains(name)) {
              it.remove();
              break;
            }
          }
        }
        if (set.isEmpty()) {
          langs.remove(i);
        }
      }
    }
    return this;
  }

  public boolean isOriginal() {
    return original;
  }

  public TreeMap<Integer, Set<String>> getLangs() {
    return langs;
  }

  /**
   * Returns a code only when exactly one rank holds exactly one code; in every other case,
   * including no codes at all, it returns null.
   */
  public String getOnlyOneLanguage() {
    if (langs.size() == 1) {
      Set<String> onlyRank = langs.values().iterator().next();
      if (onlyRank.size() == 1) {
        return onlyRank.iterator().next();
      }
    }
    return null;
  }

  /**
   * Takes the strongest rank only, and marks each code with "?" unless it is the sole code
   * overall. Example: {1: [en, de]} gives [en?, de?], and {2: [fr]} gives [fr]. With no codes, the
   * result is ["null"] if original is set and empty otherwise.
   */
  public Set<String> getLangsWithPossibility() {
    Set<String> result = new HashSet<String>();
    if (langs.size() > 0) {
      Set<String> strongest = langs.entrySet().iterator().next().getValue();
      boolean sole = langs.size() == 1 && strongest.size() == 1;
      for (String lang : strongest) {
        if (!sole) {
          lang = lang + "?";
        }
        result.add(lang);
      }
    } else if (isOriginal()) {
      result.add("null");
    }
    return result;
  }
}
