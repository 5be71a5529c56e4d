/*
 * Decides whether the "auto" selection should sit on a game route or a download route, using plain
 * values passed in by the caller. gameEntries turns servers and gates into Entry candidates, and
 * bestGame picks one of them in the kind order that Policy supplies. atConnect makes the first
 * choice when connecting. After that, the caller feeds byte-counter readings to a Switcher on
 * every pass; Switcher compares them with the Policy thresholds and calls switched() after it
 * acts. gameBusy and gameStarting turn marker ages into game state, and the message strings
 * describe each switch.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bandwidth-driven download/game switching for the "auto" selection. Every rule here is a
    pure decision on plain values. */
final class AutoRoute {

    static final String SELECTION = "auto";
    static final String LOCKED = "locked";

    static final String DOWNLOAD = "download";
    static final String GAME = "game";
    static final String NONE = "none";

    // How long a match marker keeps the game busy.
    static final long MATCH_HOLD_MS = 90_000L;

    // How long a marker counts as "the game is starting".
    static final long GAME_START_MS = 15_000L;

    // Auto's label and hint; the label is translated through L.t.
    static final String NAME = "خودکار";
    static final String HINT = "بهترین لوکیشن را برنامه خودش انتخاب می‌کند";

    // Messages for the switches.
    static final String TO_DOWNLOAD = "دانلود سنگین دیده شد؛ دانلود سریع آپدیت‌ها خودکار روشن شد";
    static final String BACK_GAME = "بازی شروع شد؛ برای مسابقه دوباره به سرور بازی وصل شدی";
    static final String BACK_QUIET = "دانلود تمام شد؛ برای بازی دوباره به سرور بازی وصل شدی";
    static final String BACK_UNAVAILABLE = "دانلود سریع آپدیت‌ها فعلاً در دسترس نیست؛ دوباره به سرور بازی وصل شدی";

    private AutoRoute() {
    }

    /**
     * An empty or null concrete route gives the translated auto name alone; otherwise the route
     * follows it after a middle dot.
     */
    static String label(String concrete) {
        return concrete == null || concrete.isEmpty()
                ? L.t(NAME)
                : L.t(NAME) + " · " + concrete;
    }

    static boolean isAuto(String selection) {
        return SELECTION.equals(selection);
    }

    /** Which selection a user starts with: auto unless enabled and a saved choice exists. */
    static String startSelection(boolean adminEnabled, String saved) {
        // When not admin-enabled, any saved choice is ignored and the user always starts on auto.
        if (!adminEnabled) return SELECTION;
        return saved == null || saved.isEmpty() ? SELECTION : saved;
    }

    /** One candidate as the decisions compare it. */
    static final class Entry {
        final String kind;       // Policy.LOCATION or Policy.GATE
        final String selection;
        final boolean online;
        final int latency;       // ms; -1 ranks after measured ones, other negatives last

        Entry(String kind, String selection, boolean online, int latency) {
            this.kind = kind;
            this.selection = selection;
            this.online = online;
            this.latency = latency;
        }
    }

    /** Game candidates: unlocked, non-manual locations plus non-download gates (gates count as online). */
    static List<Entry> gameEntries(List<Models.Server> servers,
                                   List<Models.Gate> gates) {
        // Locked and manual servers never become candidates. Gates are always entered as online,
        // so only their latency and kind decide whether they win.
        List<Entry> out = new ArrayList<>();
        if (servers != null) {
            for (Models.Server s : servers) {
                if (!s.locked() && !s.manual) {
                    out.add(new Entry(Policy.LOCATION, s.id, s.online, s.latency));
                }
            }
        }
        if (gates != null) {
            for (Models.Gate g : gates) {
                if (!g.download()) {
                    out.add(new Entry(Policy.GATE, g.selection(), true, g.latency));
                }
            }
        }
        return out;
    }

    /** The best game route: kinds in the given order, the lowest latency among the online
        entries of the first kind that has any. Returns null when none qualifies. */
    static String bestGame(List<Entry> game, List<String> kindOrder) {
        for (String kind : kindOrder) {
            Entry best = null;
            long bestRank = Long.MAX_VALUE;
            for (Entry e : game) {
                if (!kind.equals(e.kind) || !e.online) continue;
                // Unmeasured latencies are widened to long so they sort after every real value.
                // For example, latencies 40, -1 and -5 rank as 40, Integer.MAX_VALUE and
                // Integer.MAX_VALUE+1, so 40 wins.
                long rank = e.latency >= 0 ? e.latency
                        : (e.latency == -1 ? Integer.MAX_VALUE : Integer.MAX_VALUE + 1L);
                // The strict comparison means a tie keeps the entry that came first in the list.
                if (rank < bestRank) {
                    bestRank = rank;
                    best = e;
                }
            }
            // A later kind is looked at only when no online entry of an earlier kind exists.
            if (best != null) return best.selection;
        }
        return null;
    }

    /** Result of an auto pick at connect time. */
    static final class Decision {
        final String kind;       // DOWNLOAD, GAME, NONE or LOCKED
        final String selection;  // the route for DOWNLOAD/GAME, null otherwise

        Decision(String kind, String selection) {
            this.kind = kind;
            this.selection = selection;
        }
    }

    /** The auto pick at connect time: game first when allowed, else download when allowed;
        NONE when the allowed family has no route, LOCKED when neither is allowed. */
    static Decision atConnect(boolean gameClaim, boolean downloadClaim,
                              String gameStarted, String downloadStarted) {
        // A game claim wins even when no game route started. That case returns NONE and does not
        // fall back to a download route.
        if (gameClaim) {
            return gameStarted != null
                    ? new Decision(GAME, gameStarted) : new Decision(NONE, null);
        }
        if (downloadClaim) {
            return downloadStarted != null
                    ? new Decision(DOWNLOAD, downloadStarted) : new Decision(NONE, null);
        }
        return new Decision(LOCKED, null);
    }

    /** Busy unless launched and not finished with neither marker younger than MATCH_HOLD_MS. */
    static boolean gameBusy(boolean launched, boolean finished, long sinceMatchMs, long sinceStartMs) {
        // A negative marker age means no marker, so with launched=true, finished=false and both
        // ages -1, the game is not busy.
        return !launched || finished
                || recent(sinceMatchMs, MATCH_HOLD_MS) || recent(sinceStartMs, MATCH_HOLD_MS);
    }

    /** True while either marker is younger than GAME_START_MS. */
    static boolean gameStarting(long sinceMatchMs, long sinceStartMs) {
        return recent(sinceMatchMs, GAME_START_MS) || recent(sinceStartMs, GAME_START_MS);
    }

    private static boolean recent(long age, long window) {
        // The window is half-open: an age of exactly the window length no longer counts as recent.
        return age >= 0 && age < window;
    }

    /** The download block's thresholds plus the policy version, game kinds and DNS servers.
        Every value that fails validation keeps its default. */
    static final class Policy {
        static final String LOCATION = "location", GATE = "gate";

        int version = 1;
        boolean downloadEnabled = true;
        int startKbps = 2500;       // sustained throughput that triggers the download route
        int startSeconds = 15;      // how long it must last
        int quietKbps = 200;        // throughput below which the download counts as quiet
        int quietSeconds = 30;
        List<String> gameKinds = java.util.Collections.singletonList(LOCATION);
        List<String> dns = java.util.Collections.emptyList();

        static Policy defaults() {
            return new Policy();
        }

        /** Validates piecewise; game kinds are limited to the two known ones, dns to at
            most two distinct IPv4 addresses. */
        static Policy parse(JSONObject json) {
            Policy p = new Policy();
            if (json == null) return p;
            // Each field is checked on its own, so one bad value keeps only that field's default
            // and leaves the rest as parsed.
            p.version = whole(json.opt("policy"), 1, Integer.MAX_VALUE, 1);
            JSONObject dl = json.optJSONObject("download");
            if (dl != null) {
                Object enabled = dl.opt("enabled");
                if (enabled instanceof Boolean) p.downloadEnabled = (Boolean) enabled;
                p.startKbps = whole(dl.opt("startKbps"), 1, 10_000_000, p.startKbps);
                p.startSeconds = whole(dl.opt("startSeconds"), 1, 3600, p.startSeconds);
                p.quietKbps = whole(dl.opt("quietKbps"), 0, 10_000_000, p.quietKbps);
                p.quietSeconds = whole(dl.opt("quietSeconds"), 1, 3600, p.quietSeconds);
            }
            JSONArray kinds = json.optJSONObject("game") == null
                    ? null : json.optJSONObject("game").optJSONArray("kinds");
            if (kinds != null) {
                List<String> ordered = new ArrayList<>();
                for (int i = 0; i < kinds.length(); i++) {
                    Object k = kinds.opt(i);
                    // Known kinds are kept in first-seen order and duplicates are dropped. For
                    // example, ["gate","x","gate","location"] becomes [gate, location].
                    if ((LOCATION.equals(k) || GATE.equals(k)) && !ordered.contains(k)) {
                        ordered.add((String) k);
                    }
                }
                // An array with no known kind keeps the default of location only, so the kind
                // order is never empty.
                if (!ordered.isEmpty()) p.gameKinds = java.util.Collections.unmodifiableList(ordered);
            }
            JSONObject dns = json.optJSONObject("dns");
            JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
            if (servers != null) {
                List<String> ok = new ArrayList<>();
                // Scanning stops once two addresses have been accepted. Entries that are not IPv4
                // are skipped, not counted.
                for (int i = 0; i < servers.length() && ok.size() < 2; i++) {
                    String s = servers.optString(i, "").trim();
                    if (Net4.isIPv4(s) && !ok.contains(s)) ok.add(s);
                }
                // A servers array with no valid address gives an empty list, the same as the
                // default.
                p.dns = java.util.Collections.unmodifiableList(ok);
            }
            return p;
        }

        static Policy fromJson(String json) {
            if (json == null) return defaults();
            try {
                return parse(new JSONObject(json));
            } catch (Exception e) {
                return defaults();
            }
        }

        /** A whole JSON number within [min, max]; anything else gives the fallback. */
        private static int whole(Object value, int min, int max, int fallback) {
            if (!(value instanceof Number)) return fallback;
            double d = ((Number) value).doubleValue();
            // Whole numbers only. For example, 2500.0 gives 2500, but 2500.5, a value out of
            // range, or the string "2500" all give the fallback.
            return d < min || d > max || d != Math.rint(d) ? fallback : (int) d;
        }
    }

    /** Streak counters fed one byte-counter sample per pass. MIN_GAP_MS is the least time
        between a switch and the next one. */
    static final class Switcher {
        static final long MIN_GAP_MS = 60_000L;

        static final int STAY = 0, TO_DOWNLOAD = 1, TO_GAME = 2;

        /**
         * -1 marks that there is no baseline, so the first sample after a switch cannot produce a
         * rate.
         */
        private long lastAt = -1;
        private long lastRx;
        /**
         * heavySince and quietSince hold 0 when no streak is open; otherwise they hold the time
         * the streak began.
         */
        private long heavySince;
        private long quietSince;
        private long switchedAt;
        // Whether throughput at or above quietKbps was seen on the download route since the last switch.
        private boolean flowSeen;

        /**
         * Must be called after each route change. It restarts the MIN_GAP_MS clock and clears the
         * streaks and baseline, so readings from the old route never carry over.
         */
        void switched(long nowMonotonicMs) {
            switchedAt = nowMonotonicMs;
            lastAt = -1;
            heavySince = 0;
            quietSince = 0;
            flowSeen = false;
        }

        boolean stalled() {
            return !flowSeen;
        }

        /** Takes one sample and returns STAY, TO_DOWNLOAD or TO_GAME. */
        int sample(long nowMonotonicMs, long rxBytes, boolean onDownloadRoute, boolean streaksOpen,
                   boolean canDownload, boolean canGame, Policy policy) {
            double kbps = -1; // negative = unknown (no baseline yet, counter decrease)
            if (lastAt >= 0 && rxBytes >= lastRx && nowMonotonicMs > lastAt) {
                // Bytes times 8, divided by milliseconds, gives kilobits per second. For example,
                // 312,500 bytes over 1,000 ms is 2,500 kbps, which equals startKbps and so is not
                // yet heavy.
                kbps = (rxBytes - lastRx) * 8.0 / (nowMonotonicMs - lastAt);
            }
            // The previous sample time is kept so that a new streak is dated from the start of the
            // interval that first crossed the threshold.
            long previousAt = lastAt;
            lastAt = nowMonotonicMs;
            lastRx = rxBytes;

            if (onDownloadRoute) {
                heavySince = 0;
                if (kbps > 0 && kbps >= policy.quietKbps) flowSeen = true;
                if (!streaksOpen) return STAY;
                // Losing the download claim, or regaining the game claim, returns to game at once,
                // without waiting for MIN_GAP_MS or a quiet streak.
                if (!canDownload || canGame) return TO_GAME;
                if (kbps < 0) return STAY;
                if (kbps < policy.quietKbps) {
                    // With the defaults, returning to game needs 30 s below 200 kbps, and also at
                    // least 60 s since the last switch.
                    if (quietSince == 0) quietSince = previousAt;
                } else quietSince = 0;
                return quietSince != 0
                        && nowMonotonicMs - quietSince >= policy.quietSeconds * 1000L
                        && nowMonotonicMs - switchedAt >= MIN_GAP_MS ? TO_GAME : STAY;
            }
            // Off the download route a quiet streak has no meaning, so it is cleared on every
            // pass.
            quietSince = 0;
            if (!policy.downloadEnabled || !canDownload || canGame) {
                heavySince = 0;
                return STAY;
            }
            if (kbps < 0) return STAY; // unknown readings never count
            if (kbps > policy.startKbps) {
                // With the defaults, samples above 2500 kbps lasting 15 s start the download
                // route. One sample at or below 2500 kbps restarts the streak.
                if (heavySince == 0) heavySince = previousAt;
            } else heavySince = 0;
            return heavySince != 0
                    && nowMonotonicMs - heavySince >= policy.startSeconds * 1000L
                    && nowMonotonicMs - switchedAt >= MIN_GAP_MS ? TO_DOWNLOAD : STAY;
        }
    }
}
