/*
 * Keeps a running byte total from a cumulative counter that may restart, records a time-stamped
 * history of that total, and answers how many bytes fell between two instants. update must be
 * called with non-decreasing timestamps for the history lookup to hold.
 */
package com.evvizo.app;

import java.time.Instant;
import java.util.ArrayDeque;

/** مجموعِ بایت‌های بازه‌ای از روی شمارندهٔ تجمعیِ اندروید. */
final class MultiUsage {
    /** بیشترین تعداد نمونهٔ نگه‌داشته‌شده. */
    static final int MAX = 2200;

    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private long total, last;
    /** نقطه‌ای از ابتدا ریخته شده؟ اگر بله، نمونه‌ها دیگر از اولِ کار نیستند. */
    private boolean trimmed;

    synchronized long update(long at, long counter) {
        if (counter < 0) counter = 0;
        // A drop means the counter restarted, so the new reading itself is the delta: with last at
        // 500 and counter at 120, the total grows by 120.
        total += counter >= last ? counter - last : counter; // شمارنده از نو شروع شده
        last = counter;
        if (samples.isEmpty() || samples.peekLast()[1] != total) {
            samples.addLast(new long[]{at, total});
            while (samples.size() > MAX) {
                samples.pollFirst();
                trimmed = true;
            }
        }
        return total;
    }

    /** مجموعِ کل. */
    synchronized long total() { return total; }

    synchronized void clear() { total = 0; last = 0; trimmed = false; samples.clear(); }

    private long at(long t) {
        // Returns the total at the last sample not later than t. Before any sample this is 0, or
        // the oldest kept total once the history was trimmed. With samples (1000,10) and
        // (3000,50), at(2000) is 10, so during(2000,4000) is 40.
        long v = trimmed && !samples.isEmpty() ? samples.peekFirst()[1] : 0;
        for (long[] p : samples) {
            if (p[0] > t) break;
            v = p[1];
        }
        return v;
    }

    synchronized long during(long fromMs, long toMs) {
        if (toMs < fromMs) return 0;
        return Math.max(0, at(toMs) - at(fromMs));
    }

    /** بازه به رشتهٔ ISO؛ فرمتِ نامنطبق = ۰، نه استثنا. */
    long during(String from, String to) {
        try { return during(Instant.parse(from).toEpochMilli(), Instant.parse(to).toEpochMilli()); }
        catch (RuntimeException e) { return 0; }
    }
}
