/*
 * Turns ping results into a score from 0 to 100 plus display strings. Sample holds one ping run's
 * sent count and answer times and derives loss, average and jitter from them. Raw combines a home
 * sample and an abroad sample: it takes the worse loss and jitter, prefers the abroad ping, and
 * passes them to of with the free ping that matches the side that answered. parseTimes pulls
 * answer times out of ping output, and grade and level bucket a score at 85, 70 and 50.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single internet quality score from ping samples (loss, jitter and ping).
 */
public final class NetScore {

    /** Packets per sample. */
    public static final int COUNT = 24;
    /** Maximum loss for a stable result. */
    public static final double STABLE_MAX_LOSS = 1.0;
    /**
     * Minimum score that stable requires.
     */
    public static final int STABLE_MIN_SCORE = 80;
    /** Ping that costs nothing when only the home server answered. */
    public static final double FREE_PING_HOME = 40;
    /** Ping that costs nothing when an abroad server answered. */
    public static final double FREE_PING_ABROAD = 70;

    private NetScore() {}

    /**
     * 100 minus penalties for loss (×10, at most 50), jitter above 2 ms (×2, at most 30)
     * and ping above the free ping (×0.2, at most 20), clamped to 0..100.
     */
    public static int of(double lossPct, double jitterMs, double pingMs, double freeMs) {
        // Example: loss 2%, jitter 7 ms, ping 120 ms and free 70 give 100 − 20 − 10 − 10 = 60.
        double s = 100
                - Math.min(50, Math.max(0, lossPct) * 10)
                - Math.min(30, Math.max(0, jitterMs - 2) * 2)
                - Math.min(20, Math.max(0, pingMs - freeMs) * 0.2);
        // The penalties total at most 100, so the clamp only bounds the range; the value is
        // rounded half up.
        return (int) Math.round(Math.max(0, Math.min(100, s)));
    }

    /**
     * Uses the same thresholds as level: 85 and above, 70 and above, 50 and above, and below 50.
     */
    public static String grade(int score) {
        return L.t(score >= 85 ? "عالی" : score >= 70 ? "خوب" : score >= 50 ? "متوسط" : "ضعیف");
    }

    public static String percent(double v) {
        // Rounds to one decimal place and drops a trailing ".0". Example: 12.34 gives "12.3", and
        // 5.0 gives "5".
        double r = Math.round(v * 10.0) / 10.0;
        String s = r == Math.rint(r) ? String.valueOf((long) r) : String.valueOf(r);
        return L.f("{0}٪", Fmt.fa(s));
    }

    public static String ms(double v) {
        // U+2066 and U+2069 are the Unicode left-to-right isolate and pop-directional-isolate
        // marks, so the number and its unit stay left-to-right inside right-to-left text.
        return "\u2066" + Math.round(v) + " ms\u2069";
    }

    /**
     * Times from the "time=" / "time&lt;" parts of <i>ping</i> output.
     */
    public static double[] parseTimes(String pingStdout) {
        List<Double> ts = new ArrayList<>();
        Matcher m = Pattern
                .compile("time[=<]([0-9.]+) ?ms").matcher(pingStdout == null ? "" : pingStdout);
        while (m.find()) {
            try {
                ts.add(Double.parseDouble(m.group(1)));
            } catch (NumberFormatException ignored) {
            }
        }
        // Times keep the order they appear in the output, which jitter depends on.
        double[] out = new double[ts.size()];
        for (int i = 0; i < out.length; i++) out[i] = ts.get(i);
        return out;
    }

    public static int level(int score) {
        return score >= 85 ? 0 : score >= 70 ? 1 : score >= 50 ? 2 : 3;
    }

    /** One measurement: packets sent and the time of each answer. */
    public static final class Sample {
        public final int sent;
        public final double[] times;

        public Sample(int sent, double[] times) {
            this.sent = sent;
            // Null times become an empty array, so answered is false and avg and jitter return -1.
            this.times = times == null ? new double[0] : times;
        }

        public int recv() {
            return times.length;
        }

        public int lost() {
            // More answers than packets sent, for example duplicates, counts as 0 lost instead of
            // a negative number.
            return Math.max(0, sent - times.length);
        }

        public boolean answered() {
            return times.length > 0;
        }

        public double loss() {
            // Percentage rounded to one decimal place. Example: sent 24 with 21 answers gives 1000
            // × 3 / 24 = 125, which becomes 12.5; a sent count of 0 gives 100.
            return sent <= 0 ? 100 : Math.round(1000.0 * lost() / sent) / 10.0;
        }

        public double avg() {
            // -1 marks that there are no answers; callers check answered or clamp the value.
            if (times.length == 0) return -1;
            double s = 0;
            for (double t : times) s += t;
            return Math.round(s / times.length * 10.0) / 10.0;
        }

        /** Jitter: mean absolute difference between consecutive times. */
        public double jitter() {
            if (times.length < 2) return -1;
            double s = 0;
            for (int i = 1; i < times.length; i++)
                s += Math.abs(times[i] - times[i - 1]);

            // Example: times 40, 50 and 45 have differences 10 and 5, which gives 7.5.
            return Math.round(s / (times.length - 1) * 10.0) / 10.0;
        }

        @Override
        public String toString() {
            // Locale.US keeps '.' as the decimal separator whatever the device locale is.
            return answered()
                    ? String.format(Locale.US, "%.0f ms ±%.0f · %.1f%% lost of %d", avg(), Math.max(0, jitter()), loss(), sent)
                    : "no answer of " + sent;
        }
    }

    /** Home and abroad samples of one measurement. */
    public static final class Raw {
        /** Home server sample, or null. */
        public final Sample home;
        /** Best abroad server sample, or null. */
        public final Sample abroad;
        /**
         * Wall-clock time in milliseconds when the measurement was built.
         */
        public final long at;

        public Raw(Sample home, Sample abroad, long at) {
            this.home = home;
            this.abroad = abroad;
            this.at = at;
        }

        public boolean homeKnown() {
            return home != null && home.answered();
        }

        public boolean abroadKnown() {
            return abroad != null && abroad.answered();
        }

        /** Neither side answered. */
        public boolean dead() {
            return !homeKnown() && !abroadKnown();
        }

        public double loss() {
            // The worse side wins, but a side with no answer counts as 0 rather than 100 loss.
            return Math.max(homeKnown() ? home.loss() : 0, abroadKnown() ? abroad.loss() : 0);
        }

        public double jitter() {
            // A side that is present but has fewer than two answers contributes 0, because the -1
            // is clamped.
            return Math.max(home == null ? 0 : Math.max(0, home.jitter()),
                    abroad == null ? 0 : Math.max(0, abroad.jitter()));
        }

        /** Abroad ping if known, else home ping, else -1. */
        public double ping() {
            // The abroad ping is preferred because it reflects the game servers.
            if (abroadKnown()) return abroad.avg();
            if (homeKnown()) return home.avg();
            return -1;
        }

        /**
         * Example: if only home answered with avg 55, the ping penalty is (55 − 40) × 0.2 = 3.
         */
        public int score() {
            // -1 when nothing answered.
            return dead() ? -1 : of(loss(), jitter(), Math.max(0, ping()),
                    abroadKnown() ? FREE_PING_ABROAD : FREE_PING_HOME);
        }

        /** High score, an abroad answer and low loss. */
        public boolean stable() {
            // Only a result with an abroad answer can be stable, however well the home server
            // does.
            return score() >= STABLE_MIN_SCORE
                    && abroadKnown()
                    && loss() <= STABLE_MAX_LOSS;
        }

        public String suggest() {
            return "auto";
        }
    }
}
