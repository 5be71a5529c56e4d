/*
 * Scores each SIM from one latency probe run. judge parses the raw probe output through
 * LocationTest and FlowTest. stats reduces the round-trip samples to median, p95, jitter, loss and
 * bad-sample percentages, and Stats folds those into a cost and a grade through costOf and
 * gradeOf. best, ranked and gap compare Entry rows by that cost, and unusable rows never win.
 * toJson and fromJson store a whole run with its network key and time, and Saved.fresh together
 * with winner decide whether a stored run can still pick a server.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * نمره‌دهی سیم‌ها بر اساس تأخیر، نوسان و گم‌شدن بسته، و ذخیره و بازخوانی نتیجه به صورت JSON.
 *
 * نمره شامل:
 *   - تأخیر میانه (هرچه کمتر، بهتر)
 *   - نوسان؛ میانگین قدر مطلق اختلاف نمونه‌های پیاپی (هرچه کمتر، بهتر)
 *   - از دست رفتن بسته (هرچه کمتر، بهتر)
 *   - درصد نمونه‌های جهش (هرچه کمتر، بهتر)
 * عدد نهایی «هزینه» است: هر چه کمتر، سیم سریع‌تر و پایدار‌تر.
 */
final class SimScore {

    /** مدت آزمایش هر سیم (ثانیه). */
    static final int SECONDS = 20;
    /** فاصلهٔ نمونه‌ها (میلی‌ثانیه). */
    static final int EVERY_MS = 50;

    /**
     * عمر نتیجهٔ ذخیره‌شده (۱۲ ساعت).
     */
    static final long KEEP_MS = 12L * 60 * 60 * 1000;

    /** از این درصد گم‌شدن بسته به بالا، رده همیشه ضعیف است؛ صرف‌نظر از هزینه. */
    static final int POOR_LOSS_PCT = 5;

    /** مرز رده‌بندی بر اساس هزینه. */
    static final double EXCELLENT_COST = 110;
    /**
     * Costs up to 110 grade EXCELLENT, above that up to 160 GOOD, up to 230 FAIR, and anything
     * higher POOR; each bound is inclusive because gradeOf compares with <=.
     */
    static final double GOOD_COST = 160;
    static final double FAIR_COST = 230;

    /** ضریب هر میلی‌ثانیه نوسان در هزینه. */
    static final double JITTER_WEIGHT = 1.5;

    /** ضریب هر یک‌درصد گم‌شدن در هزینه. */
    static final double LOSS_WEIGHT = 10.0;

    /** ضریب هر یک‌درصد نمونهٔ «جهش» (یا گم‌شده) در هزینه. */
    static final double BAD_WEIGHT = 2.0;

    /** نمونه‌ای که تأخیرش بیش از این مقدار از میانه بیشتر باشد جهش است (میلی‌ثانیه). */
    static final int SPIKE_EXTRA_MS = 100;

    /**
     * سقف زمان اجرای آزمایش (میلی‌ثانیه).
     */
    static final int PROCESS_TIMEOUT_MS = 47_000;

    /** ردهٔ نمره. */
    enum Grade { EXCELLENT, GOOD, FAIR, POOR }

    /** آمار خام یک آزمایش تأخیر. */
    static final class Stats {
        /**
         * sent is the number of samples paired between the time and rtt arrays, and answered is
         * the non-negative ones; both come either from stats or straight from saved JSON.
         */
        final int sent;
        final int answered;
        /** درصد گم‌شدن. */
        final int lossPct;
        final int medianMs;
        final int p95Ms;
        /** میانگین قدر مطلق اختلاف نمونه‌های پاسخ‌داده‌شدهٔ پیاپی (نوسان). */
        final int jitterMs;
        /** درصد نمونه‌های گم‌شده یا جهش‌دار (تأخیر بیش از میانه + {@link SimScore#SPIKE_EXTRA_MS}). */
        final int badPct;

        /**
         * cost and grade are always derived in the constructor and never stored, so a Stats
         * rebuilt by fromJson is regraded with the current weights and bounds.
         */
        final double cost;
        final Grade grade;

        Stats(int sent, int answered, int lossPct, int medianMs, int p95Ms, int jitterMs, int badPct) {
            this.sent = sent;
            this.answered = answered;
            this.lossPct = lossPct;
            this.medianMs = medianMs;
            this.p95Ms = p95Ms;
            this.jitterMs = jitterMs;
            this.badPct = badPct;
            // costOf must run before gradeOf because the grade reads the cost just computed.
            this.cost = costOf(medianMs, jitterMs, lossPct, badPct);
            this.grade = gradeOf(cost, lossPct);
        }
    }

    /** نتیجهٔ نمره‌دهی یک سیم. */
    static final class Entry {
        /**
         * selection is the key that winner matches against chosenSelection; fromJson requires it,
         * so a saved row without it makes the whole load return null.
         */
        final String selection;
        final String name;
        final String countryCode;
        final LocationTest.Kind kind;
        final Stats stats;
        final String mode;
        /**
         * server stays null unless set through the seven-argument constructor or withServer, and
         * winner skips rows without it.
         */
        final String server;

        Entry(String selection, String name, String countryCode, LocationTest.Kind kind, Stats stats, String mode) {
            this(selection, name, countryCode, kind, stats, mode, null);
        }

        Entry(String selection, String name, String countryCode, LocationTest.Kind kind, Stats stats,
              String mode, String server) {
            this.selection = selection;
            this.name = name;
            this.countryCode = countryCode;
            this.kind = kind;
            this.stats = stats;
            this.mode = mode;
            this.server = server;
        }

        /**
         * Returns a new Entry instead of changing this one, and both share the same Stats
         * instance.
         */
        Entry withServer(String value) {
            return new Entry(selection, name, countryCode, kind, stats, mode, value);
        }

        /** آیا این سیم نمرهٔ قابل مقایسه دارد؟ */
        boolean usable() {
            // Only OK rows with stats are comparable; an OK row loaded without a "med" field has
            // null stats and is excluded, as are CUT, LOCKED, NO_ANSWER and FAILED rows.
            return kind == LocationTest.Kind.OK && stats != null;
        }
    }

    private SimScore() {}

    /**
     * POOR falls to the default branch, and so does any other value.
     */
    static String gradeName(Grade grade) {
        switch (grade) {
            case EXCELLENT: return L.t("عالی");
            case GOOD: return L.t("خوب");
            case FAIR: return L.t("متوسط");
            default: return L.t("ضعیف");
        }
    }

    /** هزینهٔ ترکیبی هر سیم؛ هر چه کمتر، بهتر. */
    static double costOf(int medianMs, int jitterMs, int lossPct, int badPct) {
        // Example: median 80 ms, jitter 12 ms, loss 0 %, bad 5 % gives 80 + 18 + 0 + 10 = 108,
        // which gradeOf rates EXCELLENT; the same run with 1 % loss costs 118 and drops to GOOD.
        return medianMs + JITTER_WEIGHT * jitterMs + LOSS_WEIGHT * lossPct + BAD_WEIGHT * badPct;
    }

    /** رده‌بندی بر اساس هزینه؛ گم‌شدن زیاد همیشه ردهٔ ضعیف می‌گیرد. */
    static Grade gradeOf(double cost, int lossPct) {
        // Loss is checked before cost, so a run with 5 % loss is POOR even if its cost is 60.
        if (lossPct >= POOR_LOSS_PCT) return Grade.POOR;
        if (cost <= EXCELLENT_COST) return Grade.EXCELLENT;
        if (cost <= GOOD_COST) return Grade.GOOD;
        if (cost <= FAIR_COST) return Grade.FAIR;
        return Grade.POOR;
    }

    /** آمار یک آزمایش؛ {@code rtts[i]} تأخیر به میلی‌ثانیه یا عدد منفی برای نمونهٔ بی‌پاسخ است. */
    static Stats stats(int[] at, int[] rtts) {
        // Samples beyond the shorter of the two arrays are ignored, and at is used here only for
        // its length; a null result means there was no sample or no answer at all.
        int sent = Math.min(at.length, rtts.length);
        if (sent == 0) return null;

        int answered = 0;
        for (int i = 0; i < sent; i++) if (rtts[i] >= 0) answered++;
        if (answered == 0) return null;

        int[] values = new int[answered];
        int j = 0;
        for (int i = 0; i < sent; i++) if (rtts[i] >= 0) values[j++] = rtts[i];

        // The median is taken from the answered values in sample order, before the sort below.
        int median = LocationTest.median(values);
        int p95;
        Arrays.sort(values);
        // Nearest-rank p95: with 3 answers, ceil(3 × 0.95) − 1 = 2 picks the largest, and Math.min
        // keeps the index inside the array.
        p95 = values[Math.min(values.length - 1, (int) Math.ceil(values.length * 0.95) - 1)];

        // نوسان: میانگین قدر مطلق اختلاف نمونه‌های پاسخ‌داده‌شدهٔ پیاپی؛ نمونه‌های بی‌پاسخ رد می‌شوند.
        long jitterSum = 0;
        int jitterSamples = 0;
        // previous starts negative so the first answered sample only seeds the comparison;
        // unanswered samples are skipped without resetting it, so the step across a gap counts as
        // one difference.
        int previous = -1;
        for (int i = 0; i < sent; i++) {
            if (rtts[i] < 0) continue;
            if (previous >= 0) {
                jitterSum += Math.abs(rtts[i] - previous);
                jitterSamples++;
            }
            previous = rtts[i];
        }
        // Example: rtts {50, -1, 60, 200} gives differences 10 and 140, so jitter is round(150 /
        // 2) = 75; a single answer leaves jitterSamples at 0 and jitter at 0.
        int jitter = jitterSamples == 0 ? 0 : (int) Math.round(jitterSum / (double) jitterSamples);

        // نمونه‌های گم‌شده هم جزو نمونه‌های بد حساب می‌شوند.
        int missing = sent - answered;
        int spikes = missing;
        // Unanswered entries are negative and can never exceed median + 100, so each one is
        // counted only once, through missing.
        for (int i = 0; i < sent; i++) {
            if (rtts[i] > median + SPIKE_EXTRA_MS) spikes++;
        }
        // Continuing the example, if the median is 60 then 200 exceeds 160, so spikes is 1 missing
        // plus 1 spike, badPct is 50 and lossPct is 25.
        int badPct = (int) Math.round(spikes * 100.0 / sent);

        int lossPct = (int) Math.round(missing * 100.0 / sent);
        return new Stats(sent, answered, lossPct, median, p95, jitter, badPct);
    }

    /** خروجی خام آزمایش هر سیم به یک ردیف نمره تبدیل می‌شود. */
    static Entry judge(String selection, String name, String countryCode, String stdout, String mode) {
        // The LocationTest verdict is checked first; only an OK verdict goes on to parse the
        // probe, and a probe that cannot be parsed is reported as FAILED.
        LocationTest.Result result = LocationTest.judge(stdout, mode);
        if (result.kind != LocationTest.Kind.OK) {
            return new Entry(selection, name, countryCode, result.kind, null, mode);
        }

        FlowTest.Probe probe = FlowTest.Probe.parse(stdout);
        if (probe == null) return new Entry(selection, name, countryCode, LocationTest.Kind.FAILED, null, mode);

        Stats stats = stats(probe.at, probe.rtt);
        if (stats == null) {
            // With no usable stats, a probe whose wake flag is set is reported as CUT instead of
            // FAILED.
            LocationTest.Kind kind = probe.wake ? LocationTest.Kind.CUT : LocationTest.Kind.FAILED;
            return new Entry(selection, name, countryCode, kind, null, mode);
        }

        // اگر پاسخ‌ها تا پایان ۲۰ ثانیه ادامه نیابند، اتصال قطع‌شده حساب می‌شود.
        if (probe.wake && !FlowTest.holds(probe.at, probe.answered(), 20000)) {
            return new Entry(selection, name, countryCode, LocationTest.Kind.CUT, null, mode);
        }
        // Only this path produces an Entry with stats, which is what usable requires.
        return new Entry(selection, name, countryCode, LocationTest.Kind.OK, stats, mode);
    }

    /**
     * بهترین سیم؛ سیم کارای با کمترین «هزینه».
     */
    static Entry best(List<Entry> entries) {
        // The strict less-than keeps the earliest of equally cheap entries, and the result is null
        // when no entry is usable.
        Entry best = null;
        for (Entry entry : entries) {
            if (!entry.usable()) continue;
            if (best == null || entry.stats.cost < best.stats.cost) best = entry;
        }
        return best;
    }

    /** سیم‌های کارا از بهترین به بدترین، خراب‌ها ته ترتیب. */
    static List<Entry> ranked(List<Entry> entries) {
        // Collections.sort is stable, so equal costs keep input order, and the unusable rows
        // appended afterwards also stay in input order.
        List<Entry> result = new ArrayList<>();
        for (Entry entry : entries) if (entry.usable()) result.add(entry);
        Collections.sort(result, (a, b) -> Double.compare(a.stats.cost, b.stats.cost));
        for (Entry entry : entries) if (!entry.usable()) result.add(entry);
        return result;
    }

    /** فاصلهٔ هزینهٔ دو سیم اول؛ اگر دو سیم کارا نباشد {@code -1}. */
    static double gap(List<Entry> ranked) {
        // -1 works as a sentinel because on a list ordered by ranked the second cost is never
        // below the first.
        if (ranked.size() < 2 || !ranked.get(0).usable() || !ranked.get(1).usable()) return -1;
        return ranked.get(1).stats.cost - ranked.get(0).stats.cost;
    }

    /**
     * آیا هیچ سیمی آزمایش نشد؟ (فهرست خالی یا همه با نتیجهٔ FAILED.)
     */
    static boolean couldNotRun(List<Entry> entries) {
        // Any kind other than FAILED, including CUT, LOCKED or NO_ANSWER, counts as a test that
        // ran, so the first such row returns false.
        if (entries == null || entries.isEmpty()) return true;
        for (Entry entry : entries) if (entry.kind != LocationTest.Kind.FAILED) return false;
        return true;
    }

    /**
     * دلیل انتخاب سیم به زبان کاربر: پینگ، نوسان و گم‌شدن بسته.
     */
    static String reason(Entry entry) {
        // Unusable entries give an empty string, never null.
        if (!entry.usable()) return "";
        Stats stats = entry.stats;
        // A loss of exactly 0 gets its own phrase; any other loss is formatted into the L.f
        // template.
        return L.t("پینگ ") + Fmt.fa(stats.medianMs) + L.t(" میلی‌ثانیه")
                + L.t("، نوسان ") + jitterWord(stats.jitterMs)
                + (stats.lossPct == 0
                ? L.t("، بدون گم‌شدن بسته")
                : L.f("، {0}٪ بسته گم شد", Fmt.fa(stats.lossPct)));
    }

    /** توصیف یک عدد نوسان به زبان کاربر. */
    static String jitterWord(int jitterMs) {
        // Bounds are inclusive: 10 ms is low, 11 to 20 normal, 21 to 30 high, and anything above
        // 30 very high.
        return L.t(jitterMs <= 10 ? "کم" : jitterMs <= 20 ? "معمولی"
                : jitterMs <= 30 ? "زیاد" : "خیلی زیاد");
    }

    /** متن یک خط نتیجه برای هر سیم. */
    static String line(Entry entry) {
        switch (entry.kind) {
            case OK:
                // An OK row without stats, as fromJson yields when "med" is absent, shows the same
                // not-tested text as the default branch.
                if (entry.stats == null) return L.t("تست انجام نشد");
                return L.f("پینگ {0} · نوسان {1} ({2}) · گم‌شدن {3}٪", Fmt.fa(entry.stats.medianMs),
                        Fmt.fa(entry.stats.jitterMs), jitterWord(entry.stats.jitterMs),
                        Fmt.fa(entry.stats.lossPct));
            case LOCKED:
                return L.t("اشتراک لازم است");
            case CUT:
                return L.t("بعد از چند لحظه بسته می‌شود");
            case NO_ANSWER:
                return L.t("جواب نمی‌دهد");
            default:
                return L.t("تست انجام نشد");
        }
    }

    /** نتیجه به JSON؛ زمان به ثانیه ذخیره می‌شود. */
    static String toJson(String selection, long at, List<Entry> best) {
        // Passes no extra pings, so no "pings" key is written.
        return toJson(selection, at, best, null);
    }

    /**
     * نتیجه به JSON، همراه با پینگ‌های جداگانه در صورت وجود.
     */
    static String toJson(String selection, long at, List<Entry> best, Map<String, Integer> extraPings) {
        try {
            JSONArray entries = new JSONArray();
            for (Entry entry : best) {
                // These short keys are the ones fromJson reads back, so renaming one here breaks
                // loading of saved results; cost and grade are not written because Stats
                // recomputes them.
                JSONObject item = new JSONObject()
                        .put("sel", entry.selection)
                        .put("name", entry.name)
                        .put("cc", entry.countryCode)
                        .put("kind", entry.kind.name());
                if (entry.mode != null) item.put("mode", entry.mode);
                if (entry.server != null) item.put("srv", entry.server);
                if (entry.stats != null) {
                    Stats stats = entry.stats;
                    item.put("sent", stats.sent)
                            .put("ans", stats.answered)
                            .put("loss", stats.lossPct)
                            .put("med", stats.medianMs)
                            .put("p95", stats.p95Ms)
                            .put("jit", stats.jitterMs)
                            .put("bad", stats.badPct);
                }
                entries.put(item);
            }
            JSONObject root = new JSONObject()
                    .put("net", selection)
                    .put("at", at / 1000)
                    .put("entries", entries);
            // An empty map is omitted just like null, and fromJson yields an empty pings map in
            // both cases.
            if (extraPings != null && !extraPings.isEmpty()) {
                JSONObject pings = new JSONObject();
                for (Map.Entry<String, Integer> ping : extraPings.entrySet()) {
                    pings.put(ping.getKey(), ping.getValue().intValue());
                }
                root.put("pings", pings);
            }
            return root.toString();
        } catch (JSONException e) {
            // Any JSON failure yields null rather than a partial string.
            return null;
        }
    }

    /**
     * سرور برنده از نتیجهٔ ذخیره‌شده؛ فقط وقتی نتیجه تازه و برای همین شبکه باشد و سرور هنوز
     * در فهرست سرورهای موجود باشد.
     */
    static String winner(Saved previous, String selection, long now,
                         String chosenSelection, Collection<String> servers) {
        // Freshness is judged against the current network selection, while rows are matched on
        // chosenSelection; the first usable matching row in saved order whose server is still in
        // servers wins.
        if (previous == null || !previous.fresh(selection, now)) return null;
        for (Entry entry : previous.entries) {
            if (!entry.selection.equals(chosenSelection) || !entry.usable() || entry.server == null) continue;
            if (servers.contains(entry.server)) return entry.server;
        }
        return null;
    }

    /** بازسازی نتیجه از JSON ذخیره‌شده؛ ردیف‌هایی با نوع ناشناخته کنار گذاشته می‌شوند. */
    static Saved fromJson(String json) {
        if (json == null) return null;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray array = root.getJSONArray("entries");
            List<Entry> entries = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                LocationTest.Kind kind;
                try {
                    // An unknown kind name skips only that row, but a missing kind makes getString
                    // throw JSONException and fails the whole load.
                    kind = LocationTest.Kind.valueOf(item.getString("kind"));
                } catch (IllegalArgumentException e) {
                    continue;
                }
                // A row has stats only when "med" is present; the other stat fields default to 0
                // through optInt.
                Stats stats = item.has("med")
                        ? new Stats(item.optInt("sent"), item.optInt("ans"), item.optInt("loss"),
                        item.getInt("med"), item.optInt("p95"), item.optInt("jit"), item.optInt("bad"))
                        : null;
                entries.add(new Entry(item.getString("sel"), item.optString("name", ""),
                        item.optString("cc", ""), kind, stats,
                        item.has("mode") ? item.getString("mode") : null,
                        item.has("srv") ? item.getString("srv") : null));
            }
            Map<String, Integer> pings = new HashMap<>();
            JSONObject extras = root.optJSONObject("pings");
            if (extras != null) {
                Iterator<String> keys = extras.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Negative or non-numeric ping values come back as -1 and are dropped.
                    int value = extras.optInt(key, -1);
                    if (value >= 0) pings.put(key, value);
                }
            }
            // A missing "at" throws and the load returns null, while a missing "net" gives a null
            // net that fresh always rejects.
            return new Saved(root.optString("net", null), root.getLong("at") * 1000, entries, pings);
        } catch (JSONException e) {
            return null;
        }
    }

    /** نتیجهٔ ذخیره‌شده؛ شامل ردیف‌ها، پینگ‌ها و زمان آزمایش. */
    static final class Saved {
        /** کلید شبکه‌ای که آزمایش روی آن انجام شد. */
        final String net;
        final long atMs;
        final List<Entry> entries;
        /** پینگ‌های جداگانه که در نمرهٔ سیم اثری ندارند. */
        final Map<String, Integer> pings;

        /**
         * This form starts with an empty, mutable pings map.
         */
        Saved(String net, long atMs, List<Entry> entries) {
            this(net, atMs, entries, new HashMap<>());
        }

        Saved(String net, long atMs, List<Entry> entries, Map<String, Integer> pings) {
            this.net = net;
            this.atMs = atMs;
            this.entries = entries;
            this.pings = pings;
        }

        /**
         * آیا برای همین شبکه و در عمر {@link SimScore#KEEP_MS} است.
         */
        boolean fresh(String selection, long now) {
            // Example: with atMs at T, a now of T + 11 h passes and T + 13 h fails, while T − 30 s
            // passes and T − 2 min fails.
            if (net == null || !net.equals(selection)) return false;
            // تا یک دقیقه جلو بودن زمان ذخیره نسبت به ساعت فعلی پذیرفته می‌شود.
            return now - atMs <= KEEP_MS && now >= atMs - 60000;
        }
    }
}
