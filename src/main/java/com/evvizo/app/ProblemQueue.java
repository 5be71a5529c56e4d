/*
 * Holds connection-problem reports in memory, with thread-safe methods, until they are sent. add
 * checks the server id and kind, drops a repeat of the same server and kind within five minutes,
 * cleans the text fields, and keeps at most 20 reports by dropping the oldest. batch first drops
 * reports older than two hours, then returns a copy of up to 10 of the oldest. The caller sends
 * that copy and then calls remove or clear. Static helpers clean strings, format UTC timestamps,
 * build the request body and classify HTTP statuses as permanent failures.
 */
package com.evvizo.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProblemQueue {
    public static final int MAX = 20;
    public static final int BATCH = 10;
    public static final int MAX_DETAIL = 200;
    public static final int MAX_CARRIER = 40;
    public static final long DEDUPE_MS = 5 * 60_000L;
    public static final long MAX_AGE_MS = 2 * 60 * 60_000L;
    public static final long RETRY_MS = 60_000L;
    public static final String CONNECT = "connect";
    public static final String LOST = "lost";

    public static final class Report {
        public final String serverId;
        public final String kind;
        public final long at;
        public final String network;
        public final String carrier;
        public final String detail;

        Report(String serverId, String kind, long at, String network, String carrier, String detail) {
            this.serverId = serverId;
            this.kind = kind;
            this.at = at;
            this.network = network;
            this.carrier = carrier;
            this.detail = detail;
        }

        /**
         * Absent optional fields become JSON null, so every key is always present; the time is
         * sent as a UTC ISO string.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("serverId", serverId)
                    .put("kind", kind)
                    .put("at", iso(at))
                    .put("network", network == null ? JSONObject.NULL : network)
                    .put("carrier", carrier == null ? JSONObject.NULL : carrier)
                    .put("detail", detail == null ? JSONObject.NULL : detail);
        }
    }

    private final List<Report> queue = new ArrayList<>();
    /**
     * Last accepted time for each "serverId|kind" key, used only for deduplication.
     */
    private final Map<String, Long> last = new HashMap<>();

    public synchronized boolean add(String serverId, String kind, long at,
                                    String network, String carrier, String detail) {
        // Invalid input is rejected before any state is touched.
        if (!Models.safeId(serverId) || !(CONNECT.equals(kind) || LOST.equals(kind))) return false;
        /* هرس نگاشت deduplication تا بی‌پایان بزرگ نشود. */
        Iterator<Map.Entry<String, Long>> it = last.entrySet().iterator();
        while (it.hasNext()) if (Math.abs(at - it.next().getValue()) >= DEDUPE_MS) it.remove();
        String key = serverId + "|" + kind;
        Long previous = last.get(key);
        // Example: "connect" at t is accepted, again at t+4 min is rejected, and at t+6 min is
        // accepted.
        if (previous != null && Math.abs(at - previous) < DEDUPE_MS) return false;
        last.put(key, at);
        queue.add(new Report(serverId, kind, at, network(network), clip(carrier, MAX_CARRIER), clip(detail, MAX_DETAIL)));
        while (queue.size() > MAX) queue.remove(0);
        return true;
    }

    public synchronized List<Report> batch(long now) {
        Iterator<Report> it = queue.iterator();
        while (it.hasNext()) if (now - it.next().at > MAX_AGE_MS) it.remove();
        // A copy, so the caller's list is not affected by later adds or removes.
        return new ArrayList<>(queue.subList(0, Math.min(BATCH, queue.size())));
    }

    /**
     * Report does not override equals, so this removes exactly the sent objects; reports added in
     * the meantime stay queued.
     */
    public synchronized void remove(List<Report> sent) { queue.removeAll(sent); }
    public synchronized void clear() { queue.clear(); }
    public synchronized int size() { return queue.size(); }

    public static JSONObject body(List<Report> reports) throws JSONException {
        JSONArray array = new JSONArray();
        for (Report report : reports) array.put(report.toJson());
        return new JSONObject().put("reports", array);
    }

    static String network(String transport) {
        return "wifi".equals(transport) || "mobile".equals(transport)
                || "ethernet".equals(transport) || "other".equals(transport) ? transport : null;
    }

    /**
     * Control characters become spaces, the result is trimmed and cut to the limit, and an empty
     * result becomes null. Example: "\tabc\n" gives "abc".
     */
    public static String clip(String value, int limit) {
        if (value == null) return null;
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            safe.append(Character.isISOControl(c) ? ' ' : c);
        }
        String clean = safe.toString().trim();
        if (clean.length() > limit) {
            // If the last kept char is a high surrogate, the cut moves back one so a surrogate
            // pair is never split.
            int exclusive = Character.isHighSurrogate(clean.charAt(limit - 1)) ? limit - 1 : limit;
            clean = clean.substring(0, exclusive).trim();
        }
        return clean.isEmpty() ? null : clean;
    }

    public static String iso(long ms) {
        // A new formatter per call, because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    public static boolean dropOnError(int status) {
        // Client errors are permanent except 408 and 429; 5xx and any other status count as
        // temporary.
        return status >= 400 && status < 500 && status != 408 && status != 429;
    }
}
