/*
 * Reads the user's DNS-only resolver line. parseAddrs splits the text on spaces or commas and
 * keeps the tokens that are strict IPv4 addresses, in order, without repeats and at most two,
 * which is what the two DNS boxes and the site's policy allow.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.List;

/** DNS-only resolvers. */
final class DnsRelay {

    private DnsRelay() {}

    /** " 1.1.1.1  x 8.8.8.8 1.1.1.1 9.9.9.9" gives [1.1.1.1, 8.8.8.8]; null gives []. */
    static List<String> parseAddrs(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String token : text.split("[\\s,]+")) {
            if (out.size() < 2 && Net4.isIPv4(token) && !out.contains(token)) out.add(token);
        }
        return out;
    }
}
