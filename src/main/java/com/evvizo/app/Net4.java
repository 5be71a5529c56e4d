/*
 * Validates dotted-quad IPv4 text and splits "ip:port" strings. Anything that is not exactly four
 * plain decimal octets, or whose port is outside 1-65535, is rejected. hostPort relies on isIPv4
 * for the host part.
 */
package com.evvizo.app;

/**
 * IPv4 helpers. Strict: exactly four octets, no leading zeros, 0-255 per
 * octet.
 */
public final class Net4 {

    private Net4() {}

    public static boolean isIPv4(String h) {
        if (h == null) return false;
        // Limit -1 keeps trailing empty parts, so "1.2.3." splits into four parts, and the empty
        // last one is then rejected.
        String[] p = h.trim().split("\\.", -1);
        if (p.length != 4) return false;
        for (String s : p) {
            if (s.isEmpty() || s.length() > 3) return false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c < '0' || c > '9') return false;
            }
            // Rejects leading zeros: "01" fails, while "0" alone passes.
            if (s.length() > 1 && s.charAt(0) == '0') return false;
            // At most three digits reach here, so parseInt cannot overflow; "256" fails.
            if (Integer.parseInt(s) > 255) return false;
        }
        return true;
    }

    /** Splits "ip:port"; null if either part is not a strict IPv4 / valid port. */
    public static String[] hostPort(String s) {
        if (s == null) return null;
        s = s.trim();
        int c = s.lastIndexOf(':');
        if (c <= 0 || c == s.length() - 1) return null;
        String h = s.substring(0, c);
        String port = s.substring(c + 1);
        if (!isIPv4(h)) return null;
        try {
            int p = Integer.parseInt(port);
            if (p <= 0 || p > 65535) return null;
        } catch (NumberFormatException e) {
            return null;
        }
        return new String[]{h, port};
    }
}
