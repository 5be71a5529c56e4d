/*
 * Keeps the newest log lines in a bounded, timestamped in-memory buffer and mirrors each line to
 * logcat. Every buffer access locks LINES, and seq counts changes so a viewer can poll for updates
 * without copying the text.
 */
package com.evvizo.app;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * In-memory diagnostics: a ring buffer of the last log lines, viewable from
 * the UI and copyable. Each line is also sent to logcat.
 */
public final class Log {

    private static final int MAX = 600;
    private static final ArrayDeque<String> LINES = new ArrayDeque<>();
    /**
     * volatile, so seq() can read it without taking the lock; it is only written inside the LINES
     * lock.
     */
    private static volatile long seq;
    /**
     * SimpleDateFormat is not thread-safe, and here it is only used inside the LINES lock in w.
     */
    private static final SimpleDateFormat TIME =
            new SimpleDateFormat("HH:mm:ss", Locale.ROOT);

    private Log() {
    }

    public static void w(String line) {
        synchronized (LINES) {
            LINES.addLast(TIME.format(new Date()) + "  " + line);
            // Keeps at most MAX lines, dropping the oldest first once the cap is passed.
            while (LINES.size() > MAX) {
                LINES.removeFirst();
            }
            seq++;
        }
        // The logcat copy is written outside the lock and has no timestamp prefix.
        android.util.Log.i("evviZo", line);
    }

    /** Bumped on every append or clear. */
    public static long seq() {
        return seq;
    }

    /** All retained lines, oldest first, ready to render or copy. */
    public static String text() {
        synchronized (LINES) {
            StringBuilder sb = new StringBuilder();
            for (String l : LINES) {
                sb.append(l).append('\n');
            }
            return sb.toString();
        }
    }

    public static void clear() {
        synchronized (LINES) {
            LINES.clear();
            seq++;
        }
    }

}
