/*
 * Sets L's language from the UI language code. The first time English is chosen, it loads every
 * file under the lang/en assets folder into L's table in list order, so a later file overrides
 * duplicate keys from an earlier one.
 */
package com.evvizo.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Loads English language files on demand; Persian needs no file. */
final class LFiles {

  private LFiles() {}

  static void load(Context context, String uiLanguage) {
    L.english = "en".equals(uiLanguage);
    // Once the table has entries it is not loaded again, and switching to Persian keeps it for a
    // later switch back.
    if (!L.english || !L.isEmpty()) return;
    try {
      String[] files = context.getAssets().list("lang/en");
      if (files == null) return;
      for (String file : files) {
        try (InputStream in = context.getAssets().open("lang/en/" + file)) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          int n;
          while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
          // A file that is not JSON makes L.add throw IllegalStateException, which the IOException
          // catch does not stop.
          L.add(out.toString("UTF-8"));
        }
      }
    } catch (IOException ignored) {
      // An unreadable asset stops loading; texts not loaded stay in Persian.
    }
  }
}
