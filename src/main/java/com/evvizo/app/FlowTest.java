/*
 * Judges a short ping trace for whether a connection is still answering at the end of the window,
 * not just at the start. Probe.parse reads the trace from JSON pairs of send time and round-trip
 * time, and answered marks the non-negative round trips. holds counts answered pings in the tail
 * against TAIL_REPLIES, and brief summarises the same counts.
 */
package com.evvizo.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deciding whether a connection keeps answering pings over a short window,
 * rather than answering at first and then stopping.
 */
final class FlowTest {
    /** The window a trace is judged over. */
    static final int WINDOW_MS = 4000;
    static final int EVERY_MS = 250;
    /** How much of the end of the window must still be answering. */
    static final int TAIL_MS = 1500;
    static final int TAIL_REPLIES = 3;
    static final int FIRST_MAIN_S = 7;
    static final int FIRST_ALT_S = 6;
    static final int COMMAND_TIMEOUT_MS = 9000;

    static final String CUT_MESSAGE =
            "این اینترنت راه این لوکیشن را بعد از چند لحظه می\u200cبندد؛ برای همین وصل نشد. "
            + "کمی بعد دوباره امتحان کن یا لوکیشن دیگری را انتخاب کن";

    enum Result { OK, NO_ANSWER, /** worked, then stopped. */ CUT }

    /**
     * Whether a trace holds: at least TAIL_REPLIES answered pings at or after
     * `windowMs - TAIL_MS`. `at[k]` is the ping's time in ms and `answered[k]`
     * whether it got a reply.
     */
    static boolean holds(int[] at, boolean[] answered, int windowMs) {
        int tail = 0;
        // The loop stops at the shorter array; with WINDOW_MS 4000 the tail starts at 2500 ms, so
        // pings every 250 ms from 0 would put six in it, from 2500 to 3750, and three answers
        // would be enough.
        for (int k = 0; k < at.length && k < answered.length; k++) {
            if (answered[k] && at[k] >= windowMs - TAIL_MS) tail++;
        }
        return tail >= TAIL_REPLIES;
    }

    /** A short reason for a failed result. */
    static String why(Result result) {
        // Any result other than CUT, including OK, gives the no-answer text.
        return L.t(result == Result.CUT ? "جواب داد و بعد از چند ثانیه قطع شد" : "جواب نداد");
    }

    /** What is on screen while a route is being tried. */
    static String busyText(String flowMode, int tried, int route) {
        return L.f("در حال آزمایش مسیر ({0}{1})… قطع نکن",
                L.t("plain".equals(flowMode) ? "مستقیم" : "با STUN"),
                route > 1 ? L.f("، {0} از {1}", Fmt.fa(tried), Fmt.fa(route)) : "");
    }

    /** The pings that were sent and which of them were answered. */
    static final class Probe {
        final int[] at;
        final int[] rtt;
        final boolean wake;
        Probe(int[] at, int[] rtt, boolean wake) { this.at = at; this.rtt = rtt; this.wake = wake; }

        /** Reads a trace, or returns null if it is missing or malformed. */
        static Probe parse(String json) {
            if (json == null) return null;
            try {
                JSONObject o = new JSONObject(json);
                // A missing "pings" array, or a pair lacking two integers, throws and gives null;
                // "wake" defaults to false.
                JSONArray pairs = o.getJSONArray("pings");
                int[] at = new int[pairs.length()], rtt = new int[pairs.length()];
                for (int i = 0; i < pairs.length(); i++) {
                    JSONArray p = pairs.getJSONArray(i);
                    at[i] = p.getInt(0);
                    rtt[i] = p.getInt(1);
                }
                return new Probe(at, rtt, o.optBoolean("wake", false));
            } catch (JSONException e) {
                return null;
            }
        }

        boolean[] answered() {
            boolean[] v = new boolean[rtt.length];
            // A negative round-trip time marks a ping with no reply.
            for (int i = 0; i < rtt.length; i++) v[i] = rtt[i] >= 0;
            return v;
        }

        /** The verdict for this trace, recomputed from the pings. */
        boolean holds() { return FlowTest.holds(at, answered(), WINDOW_MS); }

        /** Answered pings overall, and how much of the tail of the window was still answering. */
        String brief() {
            int hits = 0, tailHit = 0, tailTot = 0;
            for (int i = 0; i < at.length; i++) {
                boolean answered = rtt[i] >= 0;
                if (answered) hits++;
                // Tail counts use the same boundary as holds, so the "last 1.5 s" text matches
                // TAIL_MS, giving for example "12/16, last 1.5 s 3/6".
                if (at[i] >= WINDOW_MS - TAIL_MS) { tailTot++; if (answered) tailHit++; }
            }
            return hits + "/" + at.length + ", last 1.5 s " + tailHit + "/" + tailTot;
        }
    }

    private FlowTest() {}
}
