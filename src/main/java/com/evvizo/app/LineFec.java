/*
 * Constants and string helpers for linefec. waysArg builds the comma list of ways to offer. chosen
 * and extras read a space-separated status line of key=value words into display names. worthAsking
 * and noAnswer keep a back-off per cluster. A way's name depends on its prefix: d= is direct, i=
 * is an Iran server, and anything else is another server.
 */
package com.evvizo.app;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Client-side helpers for linefec: the ways to offer it and the names of the ways it chose. */
final class LineFec {

  static final String READY = "linefec ready";

  static final int PORT = 27_017;

  static final String OFF_FILE = "no-linefec";

  static final String NO_IRAN_FILE = "no-iran-help";

  static final int WAYS_AT_ONCE = 3;

  static final long ASK_AGAIN_MS = 3 * 60_000L;

  private static final Map<String, Long> missing = new HashMap<>();

  private LineFec() {}

  /** Comma list of the ways, Iran ways (i=) left out unless allowed. */
  static String waysArg(List<String> ways, boolean allowIran) {
    StringBuilder sb = new StringBuilder();
    for (String way : ways) {
      // Example: ways d=a, i=b and x=c with allowIran false give "d=a,x=c".
      if (!allowIran && way.startsWith("i=")) continue;
      if (sb.length() > 0) sb.append(',');
      sb.append(way);
    }
    return sb.toString();
  }

  private static String wayName(String way) {
    if (way.startsWith("d=")) return "مستقیم";
    if (way.startsWith("i=")) return "سرور ایران";
    return "سرور دیگر";
  }

  /** Names of the main and helper ways in a status line, for the status line.
   * Null when the line names no main way. */
  static String[] chosen(String logreqLine) {
    if (logreqLine == null) return null;
    String main = null;
    String helper = null;
    // A later main= or helper= word overrides an earlier one, and the helper name stays null if
    // none appears.
    for (String w : logreqLine.trim().split("\\s+")) {
      if (w.startsWith("main=")) main = wayName(w.substring(5));
      else if (w.startsWith("helper=")) helper = wayName(w.substring(7));
    }
    return main == null ? null : new String[] {main, helper};
  }

  /** False while the cluster is still waiting after an unanswered ask. */
  static synchronized boolean worthAsking(String cluster, long now) {
    Long again = missing.get(cluster);
    return again == null || now >= again;
  }

  static synchronized void noAnswer(String cluster, long now) {
    // Example: noAnswer at now 1000 makes worthAsking false for that cluster until now reaches
    // 181000. Entries are only overwritten, never removed.
    missing.put(cluster, now + ASK_AGAIN_MS);
  }

  /** Names of the extra ways in a status line, each after " + ". */
  static String extras(String logreqLine) {
    if (logreqLine == null) return "";
    StringBuilder sb = new StringBuilder();
    for (String w : logreqLine.trim().split("\\s+")) {
      // Example: "main=d=x extra=i=y extra=z" gives " + سرور ایران + سرور دیگر".
      if (w.startsWith("extra=")) sb.append(" + ").append(wayName(w.substring(6)));
    }
    return sb.toString();
  }
}
