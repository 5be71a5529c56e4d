/*
 * Makes a random 12-character password for the "suggest a safe password" link. It always holds an
 * upper-case letter, a lower-case letter, a digit and a symbol; the other eight characters come
 * from all four sets, and the order is shuffled. SecureRandom picks every character.
 */
package com.evvizo.app;

import java.security.SecureRandom;

/** Suggested passwords. */
final class PasswordSuggest {

    private static final String[] SETS = {
            "ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnopqrstuvwxyz", "23456789", "!@#$%&*?-_"};
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordSuggest() {}

    static String next() {
        char[] out = new char[12];
        String all = String.join("", SETS);
        for (int i = 0; i < out.length; i++) {
            // One character from each set first, then any set.
            String from = i < SETS.length ? SETS[i] : all;
            out[i] = from.charAt(RANDOM.nextInt(from.length()));
        }
        for (int i = out.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            char c = out[i];
            out[i] = out[j];
            out[j] = c;
        }
        return new String(out);
    }
}
