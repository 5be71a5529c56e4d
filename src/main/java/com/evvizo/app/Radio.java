/*
 * Turns raw radio readings into a generation code, a 0..100 quality score, display text and
 * warnings. Single samples go through quality, weak and numbers for one-off grading. A Rules
 * instance keeps the last RAT and cell, plus short timestamped histories across calls, to spot
 * switches, drops and 5G flapping. The Warning objects that Rules.step returns are turned into
 * text by why. The beep cadence, 3G/2G advice and warm-connection helpers depend only on their
 * arguments.
 */
package com.evvizo.app;

import java.util.ArrayDeque;

/** Radio-access-technology labels, signal grading, and the weak-signal / sudden-drop warning rules. */
final class Radio {

    private Radio() {}

    static final String LTE = "lte";
    static final String GSM = "gsm";
    static final String WCDMA = "wcdma";
    static final String NR = "nr";
    // A 4G (LTE) anchor cell with a 5G (NR) leg attached: NSA 5G.
    static final String NR_NSA = "nr_nsa";

    private static final String LRM = "\u200e"; // keeps numeric labels from flipping under RTL

    // Sudden drop: RSRP fell by at least DROP_DB against any reading from the last DROP_MS.
    static final int DROP_DB = 6;
    static final long DROP_MS = 3_000L;

    // Flapping: FLAP_COUNT 5G-related switches within FLAP_MS.
    static final int FLAP_COUNT = 3;
    static final long FLAP_MS = 120_000L;

    static final int WEAK_RSRP = -110; // dBm
    static final int WEAK_SINR = 0;    // dB

    // Sentinel for an unmeasured int field.
    static final int NONE = Integer.MIN_VALUE;

    // dataRat is the data network type; bandClass 3, 4 or 5 marks a 4G cell with 5G attached.
    // Falls back to the flags when the network type gives no answer; null when nothing is known.
    static String ratOf(int dataRat, int bandClass, boolean isLte, boolean isNr, boolean has3g, boolean has2g) {
        // Value 20 returns "nr" before bandClass is looked at, so an SA answer is never turned
        // into NSA.
        if (dataRat == 20) return "nr";
        boolean nrBand = bandClass == 3 || bandClass == 4 || bandClass == 5;
        switch (dataRat) {
            // For example, dataRat 13 with bandClass 4 gives "nr_nsa", and with bandClass 1 it
            // gives "lte".
            case 13: case 19: return nrBand ? "nr_nsa" : "lte"; // LTE / LTE_CA
            case 1: case 2: case 4: case 7: case 11: case 16: return "gsm"; // GPRS/EDGE/CDMA/1xRTT/iDEN/GSM
            case 3: case 5: case 6: case 8: case 9: case 10: case 12: case 14: case 15: case 17:
                return "wcdma";
            default:
                // Every dataRat not listed above lands here, including 0. isLte is checked first,
                // so isLte and isNr together give "nr_nsa", and an NR band alone also turns LTE
                // into "nr_nsa".
                if (isLte) return nrBand || isNr ? "nr_nsa" : "lte";
                if (isNr) return "nr";
                if (has3g) return "wcdma";
                if (has2g) return "gsm";
                return null;
        }
    }

    /** Any 5G flavor. */
    static boolean is5g(String rat) { return "nr".equals(rat) || "nr_nsa".equals(rat); }

    /** Short generation label for a RAT code, or null when unknown. */
    static String label(String rat) {
        if (rat == null) return null;
        switch (rat) {
            // Both 5G flavors share one label. Any other non-null code falls through to the null
            // below.
            case "nr": case "nr_nsa": return L.t("۵G");
            case "lte": return L.t("۴G");
            case "wcdma": return L.t("۳G");
            case "gsm": return L.t("۲G");
        }
        return null;
    }

    private static int clamp(int v) { return Math.max(0, Math.min(100, v)); }
    // Linear maps onto 0..100: RSRP -120..-80 dBm, SINR -5..+20 dB.
    static int ofRsrp(int rsrp) { return clamp((rsrp + 120) * 100 / 40); }
    /**
     * For example, SINR 5 gives 10*100/25 = 40.
     */
    static int ofSinr(int sinr) { return clamp((sinr + 5) * 100 / 25); }

    /** Quality 0..100 from the best available measure, or -1 when none; 3G and 2G are capped. */
    static int quality(Sample s) {
        if (s == null) return -1;
        int q;
        // RSRP wins whenever present, and dbm and level are used only without it. Example: RSRP
        // -100 (50) and SINR 5 (40) give 40, and an NSA leg at -90 (75) leaves it at 40.
        if (s.rsrp != NONE) {
            q = ofRsrp(s.rsrp);
            if (s.sinr != NONE) q = Math.min(q, ofSinr(s.sinr));
            // NSA: the 5G leg can only lower the score.
            if ("nr_nsa".equals(s.rat) && s.nrRsrp != NONE) {
                int nr = ofRsrp(s.nrRsrp);
                if (s.nrSinr != NONE) nr = Math.min(nr, ofSinr(s.nrSinr));
                q = Math.min(q, nr);
            }
        } else if (s.dbm != NONE) q = clamp((s.dbm + 113) * 100 / 62); // -113..-51 dBm
        else if (s.level >= 0) q = clamp(s.level * 25);                // signal level 0..4
        else return -1;
        // The caps come after the score is computed, so a 3G sample never scores above 40 and a 2G
        // sample never above 15, whichever measure was used.
        if ("wcdma".equals(s.rat)) q = Math.min(q, 40);
        if ("gsm".equals(s.rat)) q = Math.min(q, 15);
        return q;
    }

    // Weak-signal rule: 3G/2G always count as weak; 4G/5G are weak when RSRP or SINR is at or below
    // its floor (including the 5G leg of NSA), or, with no RSRP or dBm, when the level is 0 or 1.
    static boolean weak(Sample s) {
        if (s == null) return false;
        // A sample with no rat, RSRP or level says nothing.
        if (s.rat == null && s.rsrp == NONE && s.level < 0) return false;
        // This is checked before any measurement, so a strong 3G or 2G reading is still weak.
        if ("wcdma".equals(s.rat) || "gsm".equals(s.rat)) return true;
        if (s.rsrp != NONE && s.rsrp <= WEAK_RSRP) return true;
        if (s.sinr != NONE && s.sinr <= WEAK_SINR) return true;
        if ("nr_nsa".equals(s.rat) && (
                (s.nrRsrp != NONE && s.nrRsrp <= WEAK_RSRP)
                        || (s.nrSinr != NONE && s.nrSinr <= WEAK_SINR))) return true;
        // The level fallback applies only when both RSRP and dbm are missing. Level 1 with dbm -60
        // is not weak.
        if (s.rsrp == NONE && s.dbm == NONE && s.level >= 0 && s.level <= 1) return true;
        return false;
    }

    /** Human reason for a warning, with RAT codes rendered as labels (e.g. an LTE>GSM switch). */
    static String why(Warning w) {
        // w and its reason must be non-null, because switching on a null String throws. An unknown
        // reason is returned verbatim.
        switch (w.reason) {
            case "rat": return "شبکه\u200cی گوشی عوض شد (" + ratWords(w.detail) + ")";
            case "drop": return "سیگنال ناگهان افت کرد";
            case "cell": return "گوشی به دکل دیگری رفت";
            case "weak": return "سیگنال ضعیف است";
            case "loss": return "یک بسته\u200cی آزمایشی در مسیر گم شد یا دیر رسید";
            default: return w.reason;
        }
    }

    /**
     * Splits at the first '>': "lte>gsm" becomes the two labels joined. Input without '>' comes
     * back unchanged, and an unknown side is shown as "?".
     */
    static String ratWords(String ratPair) {
        if (ratPair == null) return "";
        int sep = ratPair.indexOf('>');
        if (sep < 0) return ratPair;
        String a = label(ratPair.substring(0, sep));
        String b = label(ratPair.substring(sep + 1));
        return (a == null ? "?" : a) + " به " + (b == null ? "?" : b);
    }

    /** Signal figures for display, with the 5G leg on its own line; null when nothing measured. */
    static String numbers(Sample s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        if (s.rsrp != NONE) {
            sb.append(L.t("قدرت ")).append(LRM).append(s.rsrp).append(" dBm");
            if (s.sinr != NONE) sb.append(L.t(" · کیفیت ")).append(LRM).append(s.sinr).append(" dB");
            // The 5G leg is shown only for NSA and only when the main RSRP exists. The dbm branch
            // never shows SINR.
            if ("nr_nsa".equals(s.rat) && s.nrRsrp != NONE) {
                sb.append(L.t("\n۵G: قدرت ")).append(LRM).append(s.nrRsrp).append(" dBm");
                if (s.nrSinr != NONE) sb.append(L.t(" · کیفیت ")).append(LRM).append(s.nrSinr).append(" dB");
            }
        } else if (s.dbm != NONE) {
            sb.append(L.t("قدرت ")).append(LRM).append(s.dbm).append(" dBm");
        }
        // A sample with only a level, or nothing at all, yields null.
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Words for a score from {@link #quality}; a negative score means unknown. */
    static String grade(int quality) {
        if (quality < 0) return L.t("نامعلوم");
        // Because of the caps in quality, a 3G score (at most 40) reaches the third grade at best,
        // and a 2G score (at most 15) always gets the last.
        if (quality >= 75) return L.t("عالی برای بازی");
        if (quality >= 50) return L.t("خوب");
        if (quality >= 30) return L.t("ضعیف؛ جای بهتری پیدا کن");
        return L.t("خیلی ضعیف؛ جای بهتری پیدا کن");
    }

    static final String ONLY_4G = "گوشی الان روی %s است و بازی روی آن لگ دارد. "
            + "گوشی را روی «فقط ۴G» بگذار: تنظیمات ← شبکه\u200cی همراه ← حالت شبکه ← "
            + "LTE (یا ۴G).";

    /** Settings advice when the phone is on 3G/2G; null otherwise. */
    static String only4g(String rat) {
        if (!("wcdma".equals(rat) || "gsm".equals(rat))) return null;
        // label cannot be null here, since rat is known to be "wcdma" or "gsm".
        return String.format(L.t(ONLY_4G), label(rat));
    }

    /** Beep interval in ms: 1500 at quality 0 down to 150 at quality 100; -1 when quality is unknown. */
    static int beepEvery(int quality) {
        if (quality < 0) return -1;
        // For example, quality 50 gives 1500 - 675 = 825 ms. Values above 100 would go below 150,
        // so callers should pass a clamped score.
        return 1500 - quality * 1350 / 100;
    }

    /** Whether the warm connection should be (re)armed: enabled, on mobile data, signal ok, not yet
     * connected, and never started before or started less than WARM_MAX_MS ago. */
    static boolean warmWant(boolean enabled, String transport, boolean signalOk,
                            boolean warmConnected, long lastWarmAtMs, long nowMs) {
        // lastWarmAtMs 0 means never started. Started at 10000 with now 200000 gives 190000, which
        // is not under 180000, so the result is false.
        return enabled && "mobile".equals(transport) && signalOk && !warmConnected
                && (lastWarmAtMs == 0 || nowMs - lastWarmAtMs < WARM_MAX_MS);
    }

    /** Arming needs mobile data and the feature enabled. */
    static boolean armWant(String transport, boolean enabled) {
        return "mobile".equals(transport) && enabled;
    }

    /** Warm re-arm window after the last warm start. */
    static final long WARM_MAX_MS = 180_000L;

    static final String SPACED_ON = "ارسال دوباره با فاصله روشن شد: ";
    static final String SPACED_OFF = "ارسال دوباره با فاصله خاموش شد";
    static final int SPACED_SECONDS = 15;
    // Advice shown when the phone keeps switching between 5G and 4G.
    static final String FLAP_TITLE = "۵G اینجا پایدار نیست";
    static final String FLAP_TIP = "گوشی وسط بازی چند بار بین ۵G و ۴G جابه\u200cجا شد و هر جابه\u200cجایی چند لحظه لگ می\u200cسازد. "
            + "برای بازی، حالت شبکه\u200cی گوشی را روی ۴G (LTE) بگذار: تنظیمات ← شبکه\u200cی همراه ← حالت شبکه. "
            + "جابه\u200cجا شدن بیشتر از سرعت ۵G ضرر دارد.";

    /** One signal reading; int fields hold NONE and level holds -1 when not measured. */
    static final class Sample {
        String cell;
        /**
         * Every field starts as unmeasured, so callers set only what they read.
         */
        int rsrp = NONE;
        int sinr = NONE;
        int nrRsrp = NONE;
        int nrSinr = NONE;
        int dbm = NONE;
        int level = -1;
        String rat;

        Sample() {}

        /**
         * Only rat, RSRP and SINR are set. The other measures stay unmeasured.
         */
        Sample(String rat, int rsrp, int sinr) {
            this.rat = rat;
            this.rsrp = rsrp;
            this.sinr = sinr;
        }

        /** RSRP as a positive value, or -1 when missing or outside -140..-44 dBm. */
        int rsrpReport() {
            int rsrp = this.rsrp;
            // For example, -95 gives 95, while -30 or NONE gives -1.
            return rsrp != NONE && rsrp <= -44 && rsrp >= -140 ? -rsrp : -1;
        }
    }

    /**
     * An immutable pair of reason code and optional detail, read by why.
     */
    static final class Warning {
        final String reason;
        final String detail; // RAT codes "a>b" for reason=="rat", null otherwise
        Warning(String r, String d) { reason = r; detail = d; }
    }

    /** Warning rules over successive samples: RAT and cell switches, sudden drops, weak signal and
     * 5G flapping. */
    static final class Rules {
        /**
         * Both hold the last non-null values seen. They start null, so the first sample can never
         * report a switch.
         */
        private String rat;
        private String cell;
        /**
         * Holds only samples that had RSRP, and is pruned by age on each step.
         */
        private final ArrayDeque<long[]> recent = new ArrayDeque<>();           // {tMs, rsrp}
        private final ArrayDeque<Long> switches = new ArrayDeque<>(); // 5G-related switch timestamps
        /**
         * A latch: once set it stays true until resetFlap.
         */
        private boolean flapped;

        /** Warning for this sample: a RAT or cell switch, a sudden drop, or a weak signal; null if none. */
        Warning step(Sample s, long now) {
            if (s == null) return null;
            Warning w = null;
            // A RAT change takes priority, so a cell change in the same sample is not reported,
            // though the cell is still updated below.
            if (s.rat != null && rat != null && !s.rat.equals(rat)) {
                w = new Warning("rat", rat + ">" + s.rat);
                // Only switches into or out of 5G, or between NSA and SA, count toward flapping.
                if (is5g(rat) != is5g(s.rat) || "nr".equals(rat) != "nr".equals(s.rat)) switches.add(now);
            }
            else if (s.cell != null && cell != null && !s.cell.equals(cell)) w = new Warning("cell", null);

            // Null fields never overwrite, so the sequence lte, null, gsm still reports lte>gsm.
            if (s.rat != null) rat = s.rat;
            if (s.cell != null) cell = s.cell;

            while (!switches.isEmpty() && now - switches.peekFirst() > FLAP_MS) switches.pollFirst();
            if (switches.size() >= FLAP_COUNT) flapped = true;

            while (!recent.isEmpty() && now - recent.peekFirst()[0] > DROP_MS) recent.pollFirst();
            if (s.rsrp != NONE) {
                if (w == null) {
                    // Each remaining reading is compared, so the best one in the window matters.
                    // With -90 at 0 ms, -93 at 1000 ms and -97 at 2500 ms, the gap is 7 dB, which
                    // fires a drop.
                    for (long[] old : recent) {
                        if (old[1] - s.rsrp >= DROP_DB) {
                            w = new Warning("drop", null);
                            break;
                        }
                    }
                }
                // The reading is stored even when a switch or drop fired, so it counts for later
                // steps.
                recent.add(new long[]{now, s.rsrp});
            }

            // Weak signal only when nothing else fired this step.
            if (w == null && weak(s)) {
                w = new Warning("weak", null);
            }
            return w;
        }

        /** True once FLAP_COUNT switches fell within FLAP_MS; cleared only by resetFlap(). */
        boolean flapped() { return flapped; }
        /**
         * Clearing the history means a new flap needs FLAP_COUNT fresh switches.
         */
        void resetFlap() { flapped = false; switches.clear(); }
    }

}
