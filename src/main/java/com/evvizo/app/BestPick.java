/*
 * Picks one location from measured candidates and SimScore entries, and supplies the progress,
 * wait and result texts shown while that search runs. choose indexes candidates by selection,
 * keeps only the entries that match one, ranks them with SimScore and returns a BEST, PING_ONLY or
 * NONE Result. reuse replays the same choice from a saved comparison when fresh accepts its
 * network and time. Results are immutable, and on and withText return copies. progressLine,
 * waitLine and fraction depend only on counts, elapsed time and the timing constants.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chooses the best location for the user's internet from measured pings and
 * {@link SimScore}'s entries, and provides the texts shown around that search.
 */
final class BestPick {

    /**
     * Private constructor, because the class holds only static members.
     */
    private BestPick() {}

    // ---- Messages ----------------------------------------------------------------

    static final String RUN_TITLE = "در حال پیدا کردن بهترین لوکیشن برای اینترنت تو";
    static final String CACHED = "نتیجه‌ی چند دقیقه پیش";
    static final String SLOW = "هنوز در حال بررسی است؛ کمی بیشتر از معمول طول کشیده، کمی دیگر صبر کن";
    static final String WAIT = "حدود یک دقیقه طول می‌کشد؛ صبر کن و از برنامه بیرون نرو";
    static final String STARTING = "در حال شروع بررسی لوکیشن‌ها…";
    static final String NONE_ANSWERED = "هیچ لوکیشنی جواب نداد؛ اینترنت را بررسی کن و دوباره امتحان کن";
    static final String AGAIN = "تست دوباره";
    static final String CANCEL = "انصراف";
    static final String BUSY_TEST = "جستجوی بهترین لوکیشن در حال انجام است؛ کمی صبر کن";
    static final String PING_ONLY_NOTE = "تست کامل انجام نشد و فقط پینگ سنجیده شد";
    static final String SPEED_RUNNING = "تست سرعت در حال انجام است؛ تمام که شد دوباره دکمه‌ی اتصال را بزن";
    static final String SPEED_BUSY = "الان بهترین لوکیشن پیدا می‌شود؛ بعد از تمام شدنش پینگ و سرعت را بگیر";
    static final String HEAD = "بهترین لوکیشن برای اینترنت تو";
    static final String STUCK_TEXT = "جستجو بیشتر از حد معمول طول کشید و متوقف شد؛ دوباره دکمه‌ی اتصال را بزن";
    static final String INTERRUPTED = "چون از برنامه بیرون رفتی، جستجو نیمه‌کاره ماند؛ دوباره دکمه‌ی اتصال را بزن و این بار صبر کن";
    static final String CANCELLED = "جستجو متوقف شد؛ هر وقت خواستی دوباره دکمه‌ی اتصال را بزن";
    static final String AUTO_TIP = "پیشنهاد: لوکیشن را روی «خودکار» بگذار تا بهترین لوکیشن برای اینترنتت انتخاب شود";

    /** The translated "connect to ..." label for a country name. */
    static String connectLabel(String countryName) {
        return L.f("اتصال به {0}", countryName);
    }

    // ---- Timing -------------------------------------------------------------------

    static final long EXPECTED_MS = 60_000L;
    /**
     * At exactly this many milliseconds, waitLine switches from WAIT to SLOW, so 75000 ms already
     * yields SLOW.
     */
    static final long SLOW_AFTER_MS = 75_000L;
    static final long STUCK_MS = 143_000L;
    /** How far a saved result's time may lie in the future before it is no longer trusted. */
    static final long CLOCK_SLACK_MS = 60_000L;

    static String progressLine(int answered, int attempted, long elapsedMs) {
        // Integer division truncates and negative values clamp to zero, so 1999 ms shows 1 second
        // and -1999 ms shows 0.
        long seconds = Math.max(0, elapsedMs / 1000L);
        // Until at least one location has answered, only the starting text and the seconds are
        // shown.
        if (answered <= 0)
            return L.f("{0} · {1} ثانیه",
                    L.t(STARTING), Fmt.fa(seconds));
        // The total is raised to answered when attempted lags behind, so 5 answered out of 3
        // attempted reads as 5 of 5.
        return L.f("{0} از {1} لوکیشن بررسی شد · {2} ثانیه",
                Fmt.fa(answered), Fmt.fa(Math.max(attempted, answered)),
                Fmt.fa(seconds));
    }

    static String waitLine(long elapsedMs) {
        return L.t(elapsedMs >= SLOW_AFTER_MS ? SLOW : WAIT);
    }

    /** Progress is never allowed to reach 100% by itself. */
    static double fraction(int answered, int attempted, long elapsedMs) {
        // The time estimate hits its 0.92 cap at 59616 ms (0.92 × 64800); for example, 30000 ms
        // gives 30000 / 64800 ≈ 0.46.
        double byTime = Math.min(0.92, Math.max(0, elapsedMs) / (EXPECTED_MS * 1.08));
        // A zero or negative attempted count gives 0 instead of dividing by zero, and answered
        // beyond attempted is capped at 1.
        double byCount = attempted <= 0 ? 0.0 : Math.min(1.0, answered / (double) attempted);
        // The larger estimate wins, with the count estimate scaled by 0.98, and the result is
        // clamped to 0.03–0.98; for example, 4 of 10 at 10000 ms gives max(0.154, 0.392) = 0.392.
        return Math.max(0.03, Math.min(0.98, Math.max(byTime, byCount * 0.98)));
    }

    // ---- Choosing -------------------------------------------------------------------

    /** One candidate location with its measured ping (negative when unknown). */
    static final class Cand {
        final String selection;
        final String name;
        final String countryCode;
        /**
         * Negative means no ping is known; both the near-tie rule and the fallback ignore such
         * values.
         */
        final int pingMs;
        Cand(String selection, String name, String countryCode, int pingMs) {
            this.selection = selection;
            this.name = name;
            this.countryCode = countryCode;
            this.pingMs = pingMs;
        }
        /**
         * Returns a copy, so reuse can apply a saved ping without changing the caller's candidate.
         */
        Cand withPing(int pingMs) {
            return new Cand(selection, name, countryCode, pingMs);
        }
    }

    /**
     * BEST comes from a usable SimScore entry, PING_ONLY from the lowest-ping fallback, and NONE
     * when neither applies.
     */
    enum Kind { BEST, PING_ONLY, NONE }

    /** The chosen location, or none, and how it was established. */
    static final class Result {
        final Kind kind;
        final String selection;
        final String name;
        final String countryCode;
        /** Present only when a full test ran. */
        final SimScore.Entry entry;
        final int pingMs;
        /** A complete sentence the surface may display as written. */
        final String text;
        /**
         * choose leaves net, atMs and cached as null, 0 and false; only on fills them, as reuse
         * does with the saved network and time.
         */
        final String net;
        final long atMs;
        final boolean cached;

        Result(Kind kind, String selection, String name, String countryCode, SimScore.Entry entry,
               int pingMs, String text, String net, long atMs, boolean cached) {
            this.kind = kind;
            this.selection = selection;
            this.name = name;
            this.countryCode = countryCode;
            this.entry = entry;
            this.pingMs = pingMs;
            this.text = text;
            this.net = net;
            this.atMs = atMs;
            this.cached = cached;
        }

        /**
         * PING_ONLY also counts as chosen.
         */
        boolean chosen() {
            return kind != Kind.NONE;
        }

        Result on(String net, long atMs, boolean cached) {
            return new Result(kind, selection, name, countryCode, entry, pingMs, text, net, atMs, cached);
        }

        /**
         * reason ignores text for BEST and PING_ONLY, so a replaced sentence matters for display
         * there only if the surface reads text directly.
         */
        Result withText(String sentence) {
            return new Result(kind, selection, name, countryCode, entry, pingMs, sentence, net, atMs, cached);
        }

        /** The reason behind this result, ready to display. */
        String reason() {
            if (kind == Kind.BEST) return SimScore.reason(entry);
            if (kind == Kind.PING_ONLY)
                return L.f("{0} ({1} میلی‌ثانیه)",
                        L.t(PING_ONLY_NOTE), Fmt.fa(pingMs));
            // For NONE, a null text falls back to NONE_ANSWERED passed through L.t.
            return text == null ? L.t(NONE_ANSWERED) : text;
        }
    }

    /**
     * Picks the top usable entry ranked by {@link SimScore}; falls back to the lowest ping when
     * the full test could not run.
     */
    static Result choose(List<Cand> cands, List<SimScore.Entry> entries) {
        // Keyed by selection, so a duplicate selection keeps the last candidate's values at the
        // first one's position; insertion order lets the fallback loop break ping ties in favour
        // of the earlier candidate.
        Map<String, Cand> bySelection = new LinkedHashMap<>();
        if (cands != null) for (Cand c : cands) bySelection.put(c.selection, c);

        List<SimScore.Entry> known = new ArrayList<>();
        // Entries without a matching candidate are dropped, so the bySelection lookups below always
        // find a candidate for any ranked entry.
        if (entries != null) for (SimScore.Entry e : entries) if (bySelection.containsKey(e.selection)) known.add(e);
        List<SimScore.Entry> ranked = SimScore.ranked(known);

        // Only the first ranked entry is checked for usability; if it fails, the code goes to the
        // fallback.
        if (!ranked.isEmpty() && ranked.get(0).usable()) {
            SimScore.Entry best = ranked.get(0);
            // A near-tie is decided by ping.
            double gap = SimScore.gap(ranked);
            // A negative gap skips the comparison. Under 12, the runner-up wins only when both
            // pings are known and its ping is strictly lower; for example, a gap of 5 with the
            // best at 180 ms and the runner-up at 120 ms picks the runner-up.
            if (gap >= 0 && gap < 12.0) {
                SimScore.Entry alt = ranked.get(1);
                int bestPing = bySelection.get(best.selection).pingMs;
                int altPing = bySelection.get(alt.selection).pingMs;
                if (bestPing >= 0 && altPing >= 0 && altPing < bestPing) best = alt;
            }
            Cand c = bySelection.get(best.selection);
            // text stays null because reason builds the display sentence from the entry for BEST.
            return new Result(Kind.BEST, c.selection, c.name, c.countryCode, best, c.pingMs, null, null, 0, false);
        }

        // Fallback: no usable score, so offer the candidate with the lowest known ping.
        if (SimScore.couldNotRun(known)) {
            Cand c = null;
            // Negative pings are skipped, and the strict comparison keeps the earliest of several
            // equal pings.
            for (Cand each : bySelection.values())
                if (each.pingMs >= 0 && (c == null || each.pingMs < c.pingMs)) c = each;
            if (c != null)
                return new Result(Kind.PING_ONLY, c.selection, c.name, c.countryCode, null, c.pingMs, null, null, 0, false);
        }
        return none();
    }

    private static Result none() {
        // pingMs is -1, matching Cand's unknown-ping convention.
        return new Result(Kind.NONE, null, null, null, null, -1, L.t(NONE_ANSWERED), null, 0, false);
    }

    // ---- Freshness ------------------------------------------------------------------

    /** Reused only on the same network and within fifteen minutes. */
    static final long REUSE_MS = 15 * 60_000L;

    static boolean reusable(SimScore.Saved saved, String net, long now) {
        // A null saved comparison is never reusable.
        return saved != null && fresh(saved.net, saved.atMs, net, now);
    }

    /** Same network, not too old, and not too far in the future. */
    static boolean fresh(String savedNet, long atMs, String net, long now) {
        // For now T, an atMs of T-14 min passes but T-15 min fails, and an atMs up to T+60 s still
        // passes but T+61 s fails. A null savedNet, or a net that differs from it, also fails.
        return savedNet != null && savedNet.equals(net)
                && now - atMs < REUSE_MS
                && now >= atMs - CLOCK_SLACK_MS;
    }

    /**
     * The saved comparison as a result, with the cached flag set, or null when it is unusable
     * or does not yield a best pick.
     */
    static Result reuse(SimScore.Saved saved, String net, long now, List<Cand> current) {
        // current is read only after this check, so it must be non-null whenever saved is
        // reusable.
        if (!reusable(saved, net, now)) return null;
        // Saved pings replace the current candidates' values where present.
        List<Cand> refreshed = new ArrayList<>();
        for (Cand c : current) {
            // A null lookup means no remembered ping, and the candidate keeps its current value.
            Integer remembered = saved.pings.get(c.selection);
            refreshed.add(remembered == null ? c : c.withPing(remembered));
        }
        // Ranking uses the saved entries, and choose drops entries for locations no longer among
        // the current candidates.
        Result result = choose(refreshed, saved.entries);
        // PING_ONLY and NONE outcomes become null, so only a full-test pick is ever replayed,
        // marked cached and stamped with the saved network and time.
        return result.kind == Kind.BEST ? result.on(saved.net, saved.atMs, true) : null;
    }

    // ---- The "automatic" hint ------------------------------------------------------

    /** Shown only when both switches are on and unblocked and at least two locations are offered. */
    static boolean showAutoTip(boolean wifiOn, boolean wifiBlocked, boolean dataOn, boolean dataBlocked,
                               int countriesOffered) {
        // For example, both switches on and unblocked with only one location offered returns
        // false.
        return wifiOn && !wifiBlocked && dataOn && !dataBlocked && countriesOffered >= 2;
    }
}
