/*
 * Prepares match session reports for upload. complete fills one report with server, mode, network
 * context, a fresh local id and the events that fall inside its start-to-end window. trim ages the
 * queue out by start time and caps its size, and batch takes the head of the queue for one upload.
 * The remaining helpers turn raw platform readings such as a URL, RSSI, frequency or signal level
 * into the compact values kept in a report. Reports are plain JSONObjects that must carry ISO-8601
 * start and end instants.
 */
package com.evvizo.app;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report bookkeeping: keeps queued sessions, picks small batches of them, and
 * completes them with network context and an event timeline.
 */
final class MatchQueue {

    /** Upper bound on queued sessions. */
    static final int MAX = 20;
    /** Per-upload caps: a batch ships at most this many sessions and JSON characters. */
    static final int BATCH = 5;
    /**
     * Measured in characters of each report's toString(), not in encoded bytes.
     */
    static final int BATCH_CHARS = 300 * 1024;
    /** Time-based eviction: reports older than this are dropped. */
    static final long KEEP_MS = 24L * 60 * 60 * 1000;

    private MatchQueue() {}

    /**
     * Stamp a completed report with network context and add the events that fall
     * inside its window. {@code events} are {epochMs, kind, detailOrNull}.
     */
    static JSONObject complete(JSONObject r, String serverId, boolean hasFec,
                               String caps, String carrier,
                               JSONObject link,
                               List<Object[]> events) throws JSONException {
        r.put("serverId", serverId);
        r.put("mode", hasFec ? "fec" : "direct");
        // Absent context is written as JSON null, so the key is still present in the report.
        r.put("network", caps == null ? JSONObject.NULL : caps);
        r.put("carrier", carrier == null ? JSONObject.NULL : carrier);
        r.put("link", link == null ? JSONObject.NULL : link);
        // A fresh random id for each completed report.
        r.put("localId", UUID.randomUUID().toString());
        // A missing key throws JSONException and a malformed stamp throws DateTimeParseException;
        // neither is caught here, so the caller sees the failure.
        long start = Instant.parse(r.getString("start")).toEpochMilli();
        long end = Instant.parse(r.getString("end")).toEpochMilli();
        // Events already on the report are kept, and the new ones are appended after them.
        JSONArray evs = r.optJSONArray("events");
        if (evs == null) {
            evs = new JSONArray();
        }
        for (Object[] e : events) {
            // e[0] must be a boxed Long, because the cast fails on an Integer. Events outside
            // start..end are skipped, and both ends count as inside.
            long t = (long) e[0];
            if (t < start || t > end) {
                continue;
            }
            // t is whole seconds from the start, truncated: an event 2,999 ms after start gets t
            // 2.
            JSONObject j = new JSONObject().put("t", (t - start) / 1000).put("kind", e[1]);
            if (e[2] != null) {
                j.put("detail", e[2]);
            }
            evs.put(j);
        }
        r.put("events", evs);
        return r;
    }

    /** Drop reports older than the time window, then cap at {@link #MAX}. */
    static List<JSONObject> trim(List<JSONObject> q, long now) {
        List<JSONObject> kept = new ArrayList<>();
        // Input order is preserved, so the count cap below drops the entries nearest the head.
        for (JSONObject r : q) {
            try {
                long start = Instant.parse(r.getString("start")).toEpochMilli();
                // A report exactly KEEP_MS old is still kept.
                if (now - start <= KEEP_MS) {
                    kept.add(r);
                }
            } catch (Exception e) {
                // unreadable stamp: treat it as past its life
            }
        }
        // The age filter runs before the count cap, so the cap applies only to reports still
        // inside the window.
        while (kept.size() > MAX) {
            kept.remove(0);
        }
        return kept;
    }

    /**
     * The reports to attach to the next upload: from the head of the queue, at most
     * {@link #BATCH} and {@link #BATCH_CHARS} of JSON, but always at least one.
     */
    static List<JSONObject> batch(List<JSONObject> q) {
        List<JSONObject> out = new ArrayList<>();
        int chars = 0;
        for (JSONObject r : q) {
            int len = r.toString().length();
            // The first report is always taken, even when it alone exceeds BATCH_CHARS. After
            // that, the batch stops at the first report that would pass either cap, so smaller
            // later reports never jump ahead of a large one.
            if (!out.isEmpty() && (out.size() >= BATCH || chars + len > BATCH_CHARS)) {
                break;
            }
            out.add(r);
            chars += len;
        }
        return out;
    }

    /** "https://host:port" -> "host". */
    static String hostOf(String serverUrl) {
        if (serverUrl == null) {
            return null;
        }
        String s = serverUrl.replaceFirst("^[a-zA-Z]+://", "");
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        int colon = s.lastIndexOf(':');
        // Any string containing ']' keeps its port, as in "[::1]:443". colon > 0 leaves a string
        // that starts with ':' unchanged.
        if (colon > 0 && !s.contains("]")) {
            s = s.substring(0, colon);
        }
        return s;
    }

    static String dash(String s) {
        return s == null || s.isEmpty() ? "-" : s;
    }

    /** Android RSSI (dBm) to a 0-100 signal-level quality; -1 stays unknown. */
    static int signalOfRssi(int dbm) {
        // Readings at -127 or below, or at 0 and above, are treated as unknown. Other readings map
        // to 2*(dbm+100), clamped to 0..100: -65 gives 70, -100 or lower gives 0, and -50 or
        // higher gives 100.
        return (dbm <= -127 || dbm >= 0) ? -1 : Math.max(0, Math.min(100, 2 * (dbm + 100)));
    }

    /** WifiInfo frequency (MHz) to a band label, or null if unrecognized. */
    static String bandOf(int mhz) {
        // The ranges are half-open except the 6 GHz one, which includes 7125; 5900 to 5924 MHz,
        // for example, gives null.
        if (mhz >= 2400 && mhz < 2500) {
            return "2.4";
        }
        if (mhz >= 4900 && mhz < 5900) {
            return "5";
        }
        if (mhz >= 5925 && mhz <= 7125) {
            return "6";
        }
        return null;
    }

    /**
     * The link snapshot: Boolean fields that are null are written as JSON null,
     * the port only when it lies in 1..65535. battery/notify are added only
     * when given.
     */
    static JSONObject link(String band, Boolean locationEnabled, Boolean bluetoothAudio,
                           Boolean batterySaverEnabled, int port) throws JSONException {
        return link(band, locationEnabled, bluetoothAudio, batterySaverEnabled,
                port, null, null);
    }

    static JSONObject link(String band, Boolean locationEnabled, Boolean bluetoothAudio,
                           Boolean batterySaverEnabled, int port, Boolean batteryExempt,
                           Boolean notificationsEnabled) throws JSONException {
        JSONObject j = new JSONObject();
        // battery and notify are left out entirely when null, while the four fields below are
        // always present, as JSON null when unknown.
        if (batteryExempt != null) {
            j.put("battery", batteryExempt);
        }
        if (notificationsEnabled != null) {
            j.put("notify", notificationsEnabled);
        }
        return j.put("band", band == null ? JSONObject.NULL : band)
                .put("location", locationEnabled == null ? JSONObject.NULL : locationEnabled)
                .put("bluetooth", bluetoothAudio == null ? JSONObject.NULL : bluetoothAudio)
                .put("saver", batterySaverEnabled == null ? JSONObject.NULL : batterySaverEnabled)
                .put("port", port > 0 && port < 65536
                        ? port : JSONObject.NULL);
    }

    /** Warning text for heavy background traffic during a match, in Mbit/s. */
    static String heavyText(int mbps) {
        String speed = Fmt.fa(String.valueOf(mbps));
        return L.f("وسط مسابقه حدود {0} مگابیت در ثانیه ترافیک دیگر روی گوشی است" +
                " (دانلود، به‌روزرسانی برنامه‌ها یا آپلود ویدیو)؛ این ترافیک لگ می‌سازد", speed);
    }

    /** Android signal level (0-4) to a 0-100 quality; anything outside 0-4 is unknown (-1). */
    static int signalOfLevel(int level) {
        // Each level step is worth 25 points: level 3 gives 75 and level 4 gives 100.
        return level >= 0 && level <= 4 ? level * 25 : -1;
    }

}
