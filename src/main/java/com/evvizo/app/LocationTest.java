/*
 * Reduces a probe's JSON reply to one of five verdicts and formats that verdict for display and
 * logging. judge reads a single reply, handing the wake and round-trip fields to FlowTest.Probe,
 * and produces a Result with no network set. overall then folds several round Results into one and
 * attaches the server through Result.on. text and logLine render a Result, and median and
 * medianRtt supply the millisecond figure that judge stores.
 */
package com.evvizo.app;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location test: turns a probe reply into a verdict and renders it for the
 * UI and the log.
 */
final class LocationTest {

    /**
     * text has no case of its own for FAILED, so FAILED is rendered by the default branch.
     */
    enum Kind { OK, CUT, NO_ANSWER, LOCKED, FAILED }

    /** One test outcome: verdict, probe mode, median round trip (-1 if unknown) and network. */
    static final class Result {
        final Kind kind;
        final String mode;
        /**
         * Holds -1 whenever the kind is not OK or no non-negative round trip was recorded, and
         * both renderers leave the figure out in that case.
         */
        final int ms;
        final String net;

        Result(Kind kind, String mode, int ms, String net) {
            this.kind = kind;
            this.mode = mode;
            this.ms = ms;
            this.net = net;
        }

        /**
         * Returns a copy instead of changing this one, so a round's Result keeps its null network
         * when overall stamps the server.
         */
        Result on(String net) {
            return new Result(kind, mode, ms, net);
        }
    }

    static final String BUTTON = "تست";
    static final String RUNNING = "در حال تست…";
    static final int FIRST_S = 15;
    static final int PROCESS_TIMEOUT_MS = 30_000;

    private LocationTest() {}

    static String text(Result r) {
        switch (r.kind) {
            case OK:
                // The millisecond suffix is built only for ms >= 0, so an OK result with ms -1
                // shows just the mode name.
                return L.f("پایدار · {0}{1}", modeName(r.mode),
                        r.ms >= 0 ? L.f(" · {0} میلی‌ثانیه", Fmt.fa(r.ms)) : "");
            case CUT:
                return L.t("بعد از چند لحظه بسته می‌شود");
            case NO_ANSWER:
                return L.t("جواب نمی‌دهد");
            case LOCKED:
                return L.t("اشتراک لازم است");
            default:
                return L.t("تست انجام نشد");
        }
    }

    static String modeName(String mode) {
        // Any mode other than exactly "plain", including null, gets the STUN label.
        return L.t("plain".equals(mode) ? "مستقیم" : "با STUN");
    }

    /** One compact line for the test log. */
    static String logLine(String route, Result r) {
        // For OK, the log line appends ms as a raw number with "ms" and does not pass it through
        // Fmt.fa as text() does; every other kind reuses text().
        String what = r.kind == Kind.OK
                ? "پایدار، " + modeName(r.mode) + (r.ms >= 0 ? "، " + r.ms + "ms" : "")
                : text(r);
        return "تست لوکیشن " + route + ": " + what;
    }

    static int median(int[] values) {
        // Null or empty input yields -1, the same unknown marker Result.ms uses, so a probe with
        // no usable round trips stays unknown.
        if (values == null || values.length == 0) {
            return -1;
        }
        // Sorts a clone, so the caller's array keeps its order.
        int[] sorted = values.clone();
        Arrays.sort(sorted);
        int mid = sorted.length / 2;
        // For an even length the two middle values are averaged and rounded half up: {10, 20, 25,
        // 40} gives mid 2 and round(22.5) = 23.
        return sorted.length % 2 == 1
                ? sorted[mid]
                : (int) Math.round((sorted[mid - 1] + sorted[mid]) / 2.0);
    }

    /** Median of the probe's non-negative round-trip times. */
    static int medianRtt(FlowTest.Probe probe) {
        // The first pass counts the non-negative entries so the array can be sized exactly, and
        // the second pass copies them; negative entries are skipped. For rtt {30, -1, 10}, ok
        // becomes {30, 10} and the median is 20.
        int n = 0;
        for (int r : probe.rtt) {
            if (r >= 0) {
                n++;
            }
        }
        int[] ok = new int[n];
        int i = 0;
        for (int r : probe.rtt) {
            if (r >= 0) {
                ok[i++] = r;
            }
        }
        return median(ok);
    }

    /**
     * Reduce one probe reply to an outcome: missing, unparsable or error
     * replies fail, no first answer means no answer, a wake that does not
     * hold counts as cut, otherwise OK with the median round trip.
     */
    static Result judge(String reply, String mode) {
        if (reply == null) {
            return new Result(Kind.FAILED, mode, -1, null);
        }
        JSONObject json;
        try {
            json = new JSONObject(reply);
        } catch (JSONException e) {
            return new Result(Kind.FAILED, mode, -1, null);
        }
        // A reply with an error key fails before first is read, even when first is true.
        if (json.has("error")) {
            return new Result(Kind.FAILED, mode, -1, null);
        }
        // A missing first field reads as false, so it yields NO_ANSWER rather than FAILED.
        if (!json.optBoolean("first", false)) {
            return new Result(Kind.NO_ANSWER, mode, -1, null);
        }
        // The same reply text is parsed again by Probe.parse, and a null result from it counts as
        // FAILED.
        FlowTest.Probe probe = FlowTest.Probe.parse(reply);
        if (probe == null) {
            return new Result(Kind.FAILED, mode, -1, null);
        }
        // Only a probe that woke and then does not hold is CUT; a probe that never woke goes on to
        // OK.
        if (probe.wake && !probe.holds()) {
            return new Result(Kind.CUT, mode, -1, null);
        }
        // judge always leaves net null; overall fills it in.
        return new Result(Kind.OK, mode, medianRtt(probe), null);
    }

    /**
     * The combined reading over several rounds: the first OK or LOCKED round
     * wins; otherwise CUT beats NO_ANSWER, which beats FAILED.
     */
    static Result overall(List<Result> rounds, String server) {
        boolean cuts = false;
        boolean silent = false;
        for (Result r : rounds) {
            // Rounds are scanned in list order, and the first OK or LOCKED round is returned with
            // the server attached; later rounds are not looked at.
            if (r.kind == Kind.OK) {
                return r.on(server);
            }
            if (r.kind == Kind.LOCKED) {
                return r.on(server);
            }
            // Without an OK or LOCKED round, the order is CUT, then NO_ANSWER, then FAILED: rounds
            // [FAILED, NO_ANSWER, CUT] give CUT, and an empty list gives FAILED.
            cuts |= r.kind == Kind.CUT;
            silent |= r.kind == Kind.NO_ANSWER;
        }
        // The merged result carries no mode and an ms of -1, because it does not come from any
        // single round.
        return new Result(cuts ? Kind.CUT : silent ? Kind.NO_ANSWER : Kind.FAILED, null, -1, server);
    }
}
