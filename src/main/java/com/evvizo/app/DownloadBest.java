/*
 * Chooses a download server by measured speed and keeps the winner with its network and time in
 * static fields guarded by the class lock. best reduces a list of Result to one winner, and the
 * caller stores its selection with remember. fresh and pick then return that selection only on the
 * same network within FRESH_MS. order builds the connect list with the winner in front and benched
 * servers dropped via Download.Bad, and describe formats a result for display.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks the fastest download server and remembers the winner per network in RAM. The winner goes to
 * the front of the connect order instead of replacing the list, so every candidate stays a fallback.
 */
final class DownloadBest {
    static final double USABLE_MBPS = 2.0;

    static final double GOOD_MBPS = 8.0;
    static final int SECONDS = 3;
    /** How long a remembered winner stays valid on its network. */
    static final long FRESH_MS = 30 * 60_000L;

    static final class Result {
        /**
         * A negative ms is treated by best as an unknown ping, which disables the ping tie-break
         * for that pair.
         */
        final String selection; final double ms, down /*Mbps, 0=nothing measurable*/, up;
        Result(String selection, double ms, double down, double up) {
            this.selection = selection; this.ms = ms; this.down = down; this.up = up;
        }
    }

    /** The winner: a download more than 15% higher wins; a near tie goes to the lower ping. */
    static Result best(List<Result> results) {
        Result best = null;
        if (results == null) return null;
        for (Result r : results) {
            // Null results and those with down at or below zero never win, so a list of only these
            // returns null.
            if (r == null || r.down <= 0) continue;
            // A later result replaces the current best if it is more than 15% faster, or if it is
            // at least 87% as fast with a lower known ping. With best at 10 Mbps and 50 ms, 11.6
            // Mbps wins, 9 Mbps at 40 ms wins, and 8.6 Mbps at 10 ms loses. The outcome can depend
            // on list order.
            if (best == null || r.down > best.down * 1.15
                    || (r.down >= best.down * 0.87 && r.ms >= 0 && best.ms >= 0 && r.ms < best.ms))
                best = r;
        }
        return best;
    }

    /** The connect order: the measured winner first, the other download servers in the given order;
     *  benched ones are left out. */
    static List<Models.Gate> order(List<Models.Gate> downloadUsable, String bestSelection, Download.Bad bad, String network, long now) {
        List<Models.Gate> ordered = new ArrayList<>();
        if (downloadUsable == null) return ordered;
        for (Models.Gate s : downloadUsable) {
            if (!s.download() || (bad != null && bad.bad(s.selection(), network, now)))
                continue;
            // Inserting at index 0 puts the winner first while the rest keep their given order. If
            // bestSelection is null or absent, the list is just the filtered input.
            if (s.selection().equals(bestSelection)) ordered.add(0, s); else ordered.add(s);
        }
        return ordered;
    }

    // --- The remembered winner. RAM-only: lost at process death. -----

    private static String bestSelection;
    /**
     * These three fields are written together by remember and read by fresh under the same class
     * lock, so a reader never sees a mixed pair.
     */
    private static String bestNetwork;
    private static long bestAt;

    static synchronized void remember(String selection, String network, long now) {
        bestSelection = selection; bestNetwork = network; bestAt = now;
    }

    /** The remembered winner, if it was measured on this network within {@link #FRESH_MS}, else null. */
    static synchronized String fresh(String network, long now) {
        if (bestSelection == null || bestNetwork == null || !bestNetwork.equals(network)) return null;
        // Example: remembered at now=0, the winner is returned through now=1,799,999 and is null
        // from 1,800,000 on.
        if (now - bestAt >= FRESH_MS) return null;
        return bestSelection;
    }

    /** Forget the remembered winner. */
    static synchronized void forget() { bestSelection = null; }

    /** The remembered winner if still fresh, else the first unbenched download server, else any download server. */
    static Models.Gate pick(List<Models.Gate> guesses, Download.Bad bad, String network, long now) {
        // A fresh winner is returned if it is still a download server in guesses, without a bench
        // check.
        String remembered = fresh(network, now);
        if (remembered != null) {
            for (Models.Gate s : guesses) {
                if (!s.download() || !s.selection().equals(remembered)) continue;
                return s;
            }
        }
        // The fallback skips benched servers and has no host preference, so it is the first
        // eligible download server.
        Models.Gate fallback = Download.serverFor(guesses, null, bad, network, now);
        if (fallback != null) return fallback;
        // Last resort: when every download server is benched, the first one is still returned
        // rather than none.
        for (Models.Gate s : guesses) if (s.download()) return s;
        return null;
    }

    /**
     * Counts only download servers; a null list counts as 0.
     */
    static int count(List<Models.Gate> guesses) {
        int n = 0;
        if (guesses != null) for (Models.Gate s : guesses) if (s.download()) n++;
        return n;
    }

    static String describe(Result r) {
        if (r == null) return L.t("\u0628\u062f\u0648\u0646 \u062c\u0648\u0627\u0628");
        // Locale.US keeps a dot as the decimal mark, so 12.345 becomes "12.3 Mbps" in any system
        // locale.
        return r.down > 0 ? String.format(Locale.US, "%.1f Mbps", r.down) : L.t("\u0686\u06cc\u0632\u06cc \u0631\u062f \u0646\u0634\u062f");
    }
}
