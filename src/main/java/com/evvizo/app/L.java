/*
 * Holds a Persian-to-English table keyed by the exact Persian text. t() looks a text up only when
 * english is set and falls back to the Persian. f() translates the pattern before filling in {0},
 * {1} and so on. add() fills the table, and readable() tells whether a text is Persian or
 * recognizable English.
 */
package com.evvizo.app;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns finished Persian UI text into English without guessing words. */
final class L {

  /** Whether the UI is in English. */
  static boolean english;

  private static final Map<String, String> englishStrings = new HashMap<>();

  private L() {}

  static String t(String text) {
    if (!english || text == null) return text;
    String translated = englishStrings.get(text);
    return translated != null ? translated : text;
  }

  static String f(String pattern, Object... values) {
    String text = t(pattern);
    for (int i = 0; i < values.length; i++) {
      // Placeholders are filled after lookup, so an English entry must keep the same {n} markers.
      // With no entry, the Persian pattern is filled as it is.
      text = text.replace("{" + i + "}", String.valueOf(values[i]));
    }
    return text;
  }

  /**
   * True when the text is Persian, or, in English mode, is one of the loaded English
   * texts or starts with the part of one before its first placeholder (if that part
   * is at least 8 characters long).
   */
  static boolean readable(String text) {
    if (text == null) return false;
    for (int i = 0; i < text.length(); i++) {
      // Any character in the block U+0600 to U+06FF makes the text readable in either mode.
      if (text.charAt(i) >= 0x0600 && text.charAt(i) <= 0x06FF) return true;
    }
    if (!english) return false;
    for (String source : englishStrings.values()) {
      int frameStart = source.indexOf('{');
      String prefix = frameStart < 0 ? source : source.substring(0, frameStart);
      // Example: the entry "Your invite code is {0}" gives the prefix "Your invite code is ", so
      // any text starting with it is readable. A prefix shorter than 8 characters is never matched
      // this way.
      if (text.equals(source) || (prefix.length() >= 8 && text.startsWith(prefix))) return true;
    }
    return false;
  }

  /** Adds the strings of one language file; a key seen again takes the newer text. */
  static void add(String json) {
    try {
      JSONObject root = new JSONObject(json);
      for (Iterator<String> keys = root.keys(); keys.hasNext(); ) {
        String key = keys.next();
        // getString throws on a non-string value, which aborts the rest of the file after earlier
        // keys have already been added.
        englishStrings.put(key, root.getString(key));
      }
    } catch (JSONException e) {
      throw new IllegalStateException("a language file is not JSON", e);
    }
  }

  static boolean isEmpty() {
    return englishStrings.isEmpty();
  }
}
