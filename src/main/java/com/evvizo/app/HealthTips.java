/*
 * Turns five device readings into an ordered list of tips and decides when the tip card is shown,
 * snoozed and titled. due builds Tip records from the flags, showing combines a non-empty list
 * with a not-before time that snoozeUntil produces, and the text helpers pass numbers through
 * Fmt.fa before formatting. Load is a stateful sampler for traffic that is not this app's own:
 * each sample call compares cumulative receive counters with the previous call, and heavy turns
 * true only after the rate stays at or above LIMIT_MBPS for HOLD_S consecutive samples.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.List;

final class HealthTips {

    /**
     * Identifiers stored in Tip.id so a tip can be recognised apart from its localized text.
     */
    static final String BATTERY = "battery";
    static final String NOTIFY = "notify";
    static final String LOCATION = "location";
    static final String SAVER = "saver";
    static final String BLUETOOTH = "bluetooth";

    /**
     * Three days: 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
     */
    static final long SNOOZE_MS = 3L * 24 * 60 * 60 * 1000;

    /**
     * Threshold in megabits per second, compared against the rate Load.sample computes.
     */
    static final double LIMIT_MBPS = 4.0;

    /**
     * Counts consecutive samples; it equals seconds only when sample is called once a second.
     */
    static final int HOLD_S = 4;

    private HealthTips() {
    }

    static final class Tip {
        final String id;
        final String title;
        final String why;
        final String action;

        Tip(String id, String title, String why, String action) {
            this.id = id;
            this.title = title;
            this.why = why;
            this.action = action;
        }
    }

    /**
     * Tips always come out in the order battery, saver, bluetooth, location, notify, whatever the
     * parameter order. Battery and notify are added when their flag is false, the others when it
     * is true. For example, unrestricted and notifyOn true with the rest false gives an empty
     * list.
     */
    static List<Tip> due(boolean unrestricted, boolean notifyOn, boolean location,
                         boolean saver, boolean bluetooth) {
        List<Tip> tips = new ArrayList<>();
        if (!unrestricted) {
            tips.add(new Tip(BATTERY,
                    L.t("\u06a9\u0627\u0631 \u0628\u062f\u0648\u0646 \u0645\u062d\u062f\u0648\u062f\u06cc\u062a \u0628\u0627\u062a\u0631\u06cc"),
                    L.t("\u0628\u0639\u0636\u06cc \u06af\u0648\u0634\u06cc\u200c\u0647\u0627 \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u06cc \u067e\u0634\u062a \u0628\u0627\u0632\u06cc \u0631\u0627 \u0628\u0631\u0627\u06cc \u0635\u0631\u0641\u0647\u200c\u062c\u0648\u06cc\u06cc \u0628\u0627\u062a\u0631\u06cc \u06a9\u0646\u062f \u0645\u06cc\u200c\u06a9\u0646\u0646\u062f \u0648 \u0648\u0633\u0637 \u0645\u0633\u0627\u0628\u0642\u0647 \u0644\u06af \u0645\u06cc\u200c\u0633\u0627\u0632\u062f."),
                    L.t("\u0628\u0631\u062f\u0627\u0634\u062a\u0646 \u0645\u062d\u062f\u0648\u062f\u06cc\u062a")));
        }
        if (saver) {
            tips.add(new Tip(SAVER,
                    L.t("\u0635\u0631\u0641\u0647\u200c\u062c\u0648\u06cc\u06cc \u0628\u0627\u062a\u0631\u06cc \u0631\u0648\u0634\u0646 \u0627\u0633\u062a"),
                    L.t("\u0627\u06cc\u0646 \u062d\u0627\u0644\u062a \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0648 \u067e\u0631\u062f\u0627\u0632\u0646\u062f\u0647 \u0631\u0627 \u06a9\u0646\u062f \u0645\u06cc\u200c\u06a9\u0646\u062f \u0648 \u067e\u06cc\u0646\u06af \u0645\u0633\u0627\u0628\u0642\u0647 \u0628\u0627\u0644\u0627 \u0645\u06cc\u200c\u0631\u0648\u062f. \u0645\u0648\u0642\u0639 \u0628\u0627\u0632\u06cc \u062e\u0627\u0645\u0648\u0634\u0634 \u06a9\u0646."),
                    L.t("\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062a\u0646\u0638\u06cc\u0645")));
        }
        if (bluetooth) {
            tips.add(new Tip(BLUETOOTH,
                    L.t("\u0628\u0644\u0648\u062a\u0648\u062b \u0631\u0648\u0634\u0646 \u0627\u0633\u062a \u0648 \u0648\u0627\u06cc\u200c\u0641\u0627\u06cc \u06f2\u066b\u06f4 \u06af\u06cc\u06af\u0627\u0647\u0631\u062a\u0632 \u0627\u0633\u062a"),
                    L.t("\u0628\u0644\u0648\u062a\u0648\u062b \u0648 \u0648\u0627\u06cc\u200c\u0641\u0627\u06cc \u06f2\u066b\u06f4 \u06af\u06cc\u06af\u0627\u0647\u0631\u062a\u0632 \u0627\u0632 \u06cc\u06a9 \u0628\u0627\u0646\u062f \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0645\u06cc\u200c\u06a9\u0646\u0646\u062f \u0648 \u062f\u0631 \u0647\u0645 \u062a\u062f\u0627\u062e\u0644 \u0645\u06cc\u200c\u062f\u0647\u0646\u062f\u061b \u067e\u06cc\u0646\u06af \u0628\u0627\u0644\u0627 \u0645\u06cc\u200c\u0631\u0648\u062f. \u0628\u0644\u0648\u062a\u0648\u062b \u0631\u0627 \u062e\u0627\u0645\u0648\u0634 \u06a9\u0646."),
                    L.t("\u062e\u0627\u0645\u0648\u0634 \u06a9\u0631\u062f\u0646 \u0628\u0644\u0648\u062a\u0648\u062b")));
        }
        if (location) {
            tips.add(new Tip(LOCATION,
                    L.t("\u0645\u0648\u0642\u0639\u06cc\u062a \u0645\u06a9\u0627\u0646\u06cc \u0631\u0648\u0634\u0646 \u0627\u0633\u062a"),
                    L.t("\u0628\u0627 \u0645\u0648\u0642\u0639\u06cc\u062a \u0645\u06a9\u0627\u0646\u06cc \u0631\u0648\u0634\u0646\u060c \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u067e\u0634\u062a\u200c\u0635\u062d\u0646\u0647 \u0648\u0627\u06cc\u200c\u0641\u0627\u06cc \u0631\u0627 \u062c\u0633\u062a\u200c\u0648\u062c\u0648 \u0645\u06cc\u200c\u06a9\u0646\u062f \u0648 \u0627\u06cc\u0646 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u0644\u062d\u0638\u0647\u200c\u0627\u06cc \u0644\u06af \u0628\u0633\u0627\u0632\u062f. \u0645\u0648\u0642\u0639 \u0628\u0627\u0632\u06cc \u062e\u0627\u0645\u0648\u0634\u0634 \u06a9\u0646."),
                    L.t("\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u062a\u0646\u0638\u06cc\u0645")));
        }
        if (!notifyOn) {
            tips.add(new Tip(NOTIFY,
                    L.t("\u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627 \u062e\u0627\u0645\u0648\u0634 \u0627\u0633\u062a"),
                    L.t("\u0648\u0636\u0639\u06cc\u062a \u0627\u062a\u0635\u0627\u0644 \u0631\u0627 \u062f\u0631 \u0646\u0648\u0627\u0631 \u0627\u0639\u0644\u0627\u0646 \u0645\u06cc\u200c\u0628\u06cc\u0646\u06cc \u0648 \u0628\u062f\u0648\u0646 \u0622\u0646 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0631\u0627\u062d\u062a\u200c\u062a\u0631 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0648\u0633\u0637 \u0628\u0627\u0632\u06cc \u0645\u06cc\u200c\u0628\u0646\u062f\u062f."),
                    L.t("\u0631\u0648\u0634\u0646 \u06a9\u0631\u062f\u0646 \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627")));
        }
        return tips;
    }

    /**
     * A list is shown once now reaches notBefore, inclusive; an empty list is never shown.
     */
    static boolean showing(List<Tip> tips, long notBefore, long now) {
        return !tips.isEmpty() && now >= notBefore;
    }

    static String cardTitle(int count) {
        return L.f("\u0628\u0631\u0627\u06cc \u06a9\u06cc\u0641\u06cc\u062a \u0628\u0647\u062a\u0631\u060c {0} \u0645\u0648\u0631\u062f \u0631\u0627 \u062f\u0631\u0633\u062a \u06a9\u0646",
                Fmt.fa(String.valueOf(count)));
    }

    static String loadText(int mbps) {
        return L.f(
                "\u0627\u0644\u0627\u0646 \u062d\u062f\u0648\u062f {0} \u0645\u06af\u0627\u0628\u06cc\u062a \u062f\u0631 \u062b\u0627\u0646\u06cc\u0647 \u062a\u0631\u0627\u0641\u06cc\u06a9 \u062f\u06cc\u06af\u0631\u06cc \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0647\u0633\u062a (\u062f\u0627\u0646\u0644\u0648\u062f\u060c \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0631\u0646\u0627\u0645\u0647\u200c\u0647\u0627 \u06cc\u0627 \u0622\u067e\u0644\u0648\u062f)\u061b \u0642\u0628\u0644 \u0627\u0632 \u0645\u0633\u0627\u0628\u0642\u0647 \u0645\u062a\u0648\u0642\u0641\u0634 \u06a9\u0646 \u062a\u0627 \u0644\u06af \u0646\u0634\u0648\u06cc",
                Fmt.fa(String.valueOf(mbps)));
    }

    /**
     * For now = 0 this yields 259,200,000, the earliest time showing will accept again.
     */
    static long snoozeUntil(long now) {
        return now + SNOOZE_MS;
    }

    static final class Load {
        /**
         * -1 in these fields means no baseline yet; the first valid sample only stores one.
         */
        private long lastAt = -1;
        private long lastTotal = -1;
        private long lastOwn = -1;
        /**
         * Consecutive samples whose rate was at or above LIMIT_MBPS.
         */
        private int run;
        /**
         * Rate from the last completed sample, or -1 when there is none.
         */
        private double mbps;

        /**
         * Negative counters clear all state and return -1. A missing baseline, time not moving
         * forward, or a counter going down instead becomes the new baseline with run cleared, so a
         * counter reset never produces a negative or huge rate. Every other call returns the rate
         * of other traffic in Mbps.
         */
        double sample(long at, long totalRx, long ownRx, boolean routedViaTunnel) {
            if (totalRx < 0 || ownRx < 0) {
                reset();
                return -1;
            }
            if (lastAt < 0 || at <= lastAt || totalRx < lastTotal || ownRx < lastOwn) {
                lastAt = at;
                lastTotal = totalRx;
                lastOwn = ownRx;
                run = 0;
                mbps = -1;
                return -1;
            }
            // Traffic not belonging to this app; when routed through the tunnel its bytes are counted twice.
            double other = (totalRx - lastTotal)
                    - (routedViaTunnel ? 2.0 : 1.0) * (ownRx - lastOwn);
            // Clamped because own traffic can exceed the total growth between reads, which would
            // give a negative rate.
            if (other < 0) {
                other = 0;
            }
            // Bytes to bits, divided by elapsed seconds and by one million. Example: total up
            // 1,500,000 and own up 250,000 over 2,000 ms, not routed: 1,250,000 × 8 / 2 / 1e6 =
            // 5.0 Mbps. If routed, own counts twice: 1,000,000 bytes gives 4.0, still at the
            // limit.
            mbps = other * 8.0 / ((at - lastAt) / 1000.0) / 1_000_000;
            lastAt = at;
            lastTotal = totalRx;
            lastOwn = ownRx;
            // One sample below the limit drops the streak back to zero.
            run = mbps >= LIMIT_MBPS ? run + 1 : 0;
            return mbps;
        }

        boolean heavy() {
            return run >= HOLD_S;
        }

        /**
         * Rounds to whole Mbps but never reports below 1, so 0.2 and the -1 no-rate value both
         * show as 1, while 3.6 shows as 4.
         */
        int shownMbps() {
            return Math.max(1, (int) Math.round(mbps));
        }

        void reset() {
            lastAt = -1;
            lastTotal = -1;
            lastOwn = -1;
            run = 0;
            mbps = -1;
        }
    }
}
