/*
 * Decides and remembers how a route should flow, with or without STUN. recall and remember read
 * and rewrite a JSON object that maps module|network keys to the time, in seconds, a plain verdict
 * was seen, pruning entries by age and by count. ways expands a FEC port and UDP ports into the
 * ordered list of attempts, with order putting the preferred mode first.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How a route's traffic flows: through STUN, or plain without STUN.
 * A plain verdict is remembered per module and network.
 */
final class FlowMode {
    static final String STUN = "stun";
    static final String PLAIN = "plain";

    private FlowMode() {}

    static String name(String mode) {
        return L.t(PLAIN.equals(mode) ? "مستقیم (بدون STUN)" : "با STUN");
    }

    /** The modes to try, the given one first. */
    static String[] order(String mode) {
        // Anything other than PLAIN, including null, puts STUN first.
        return PLAIN.equals(mode)
                ? new String[]{PLAIN, STUN}
                : new String[]{STUN, PLAIN};
    }

    /**
     * The connection a verdict is kept for: transport and IPv4 address on
     * Wi-Fi or Ethernet, the operator code on mobile, "?" otherwise.
     */
    static String netKey(String transport, String ip, String carrierCode) {
        if ("wifi".equals(transport) || "ethernet".equals(transport)) {
            // A missing or non-IPv4 address still gives a key, for example "wifi/?", and all such
            // connections share it.
            return transport + "/" + (Net4.isIPv4(ip) ? ip : "?");
        }
        if ("mobile".equals(transport)) {
            // A numeric MCC-MNC only.
            return "mobile/" + (carrierCode != null && carrierCode.matches("[0-9]{5,6}")
                    ? carrierCode : "?");
        }
        return "?";
    }

    static String key(String module, String netKey) {
        return module + '|' + netKey;
    }

    // A fortnight.
    static final long REMEMBER_MS = 14 * 24 * 3600 * 1000L;

    // Caps how many entries are kept; the oldest are dropped first.
    static final int MAX_REMEMBERED = 64;

    /** The saved mode, or null if there is nothing fresh worth trusting. */
    static String recall(String json, String module, String netKey, long nowMs) {
        long noted = parse(json).optLong(key(module, netKey), -1);
        // Timestamps are whole seconds, and an entry stays valid for 1,209,600 seconds; a missing
        // or non-numeric entry reads as -1 and is rejected.
        if (noted <= 0 || nowMs / 1000 - noted > REMEMBER_MS / 1000) return null;
        // Only plain is remembered, so only plain is ever returned.
        return PLAIN;
    }

    /**
     * Remember a verdict: plain is saved with the current time, any other mode
     * removes the entry. Expired and surplus entries are dropped.
     * Returns the new stored value, or null to remove the setting.
     */
    static String remember(String stored, String module, String netKey, String mode, long nowMs) {
        JSONObject m = parse(stored);
        String k = key(module, netKey);
        try {
            if (PLAIN.equals(mode)) m.put(k, nowMs / 1000);
            else m.remove(k);
        } catch (JSONException e) {
            return stored;
        }
        // Ages are compared in seconds: with now at 2,000,000 s, entries below 790,400 s are
        // dropped, as are non-numeric values, which read as -1.
        long expires = nowMs / 1000 - REMEMBER_MS / 1000;
        List<String> stale = new ArrayList<>();
        Iterator<String> all = m.keys();
        while (all.hasNext()) {
            String at = all.next();
            if (m.optLong(at, -1) < expires) stale.add(at);
        }
        for (String at : stale) m.remove(at);
        // Each pass scans for the smallest timestamp and removes it, so at most 64 entries remain,
        // and they are the most recent ones.
        while (m.length() > MAX_REMEMBERED) {
            String oldest = null;
            long then = Long.MAX_VALUE;
            Iterator<String> it = m.keys();
            while (it.hasNext()) {
                String at = it.next();
                if (m.optLong(at) < then) { then = m.optLong(at); oldest = at; }
            }
            m.remove(oldest);
        }
        // An empty object maps to null so the caller can delete the setting.
        return m.length() == 0 ? null : m.toString();
    }

    private static JSONObject parse(String stored) {
        // Null, empty or malformed input all start from an empty object, so recall returns null
        // and remember builds a new object.
        if (stored == null || stored.isEmpty()) return new JSONObject();
        try { return new JSONObject(stored); } catch (JSONException ignored) { return new JSONObject(); }
    }

    /** One way of running a route: its FEC port or a plain UDP port, and a mode. */
    static final class Way {
        final boolean fec;
        final int port;
        final String mode;
        Way(boolean fec, int port, String mode) { this.fec = fec; this.port = port; this.mode = mode; }

        @Override public String toString() { return (fec ? "FEC " : "UDP ") + port + " " + mode; }
    }

    /**
     * Every way to try, in order: the FEC port (if any) in each mode first,
     * then each UDP port in each mode.
     */
    static List<Way> ways(int fecPort, int[] udpPorts, String preferredMode) {
        String[] modes = order(preferredMode);
        List<Way> ways = new ArrayList<>();
        // With FEC 5000, UDP {6000, 6001} and plain, this gives six ways: FEC 5000 plain then
        // stun, then each UDP port plain then stun; a FEC port of 0 or less adds none.
        if (fecPort > 0) for (String mode : modes) ways.add(new Way(true, fecPort, mode));
        for (int port : udpPorts) for (String mode : modes) ways.add(new Way(false, port, mode));
        return ways;
    }
}
