/*
 * Builds an in-memory country catalog from a JSON array, keeping accepted entries in input order
 * in a list and indexing them by code in a map. Every lookup first runs its argument through
 * normalize, so a lowercase or padded code finds the same entry. A later duplicate code replaces
 * the earlier one in the map, while both stay in the list.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two-letter country catalog backing flag and country-name lookup.
 * Entries without a usable code are skipped, so a malformed item never
 * discards the data around it.
 */
public final class Countries {

    /** One catalog entry, carrying the region's Persian display name. */
    public static final class Country {
        public final String code; // upper-case two-letter code
        public final String name; // Persian display name
        Country(String code, String name) { this.code = code; this.name = name; }
    }

    /**
     * The map holds the last entry seen for each code, and the list keeps every accepted entry in
     * input order.
     */
    private final Map<String, Country> byCode = new HashMap<>();
    private final List<Country> all = new ArrayList<>();

    /** Parses the catalog array body; entries without a usable code are skipped. */
    public static Countries parse(String json) throws JSONException {
        Countries set = new Countries();
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // A missing or invalid code normalises to empty and the entry is skipped. For example,
            // " us " is kept as US, but "USA" is dropped.
            String code = normalize(o.optString("code", ""));
            if (code.isEmpty()) continue;
            // The name falls back to the code itself when no fa value is present.
            Country c = new Country(code, o.optString("fa", code));
            set.all.add(c);
            set.byCode.put(code, c);
        }
        return set;
    }

    public static Countries empty() { return new Countries(); }

    /**
     * Trimmed, upper-cased, and only accepted when the result is exactly two
     * ASCII letters — the single gate through which any external code must pass.
     */
    public static String normalize(String code) {
        if (code == null) return "";
        // The check runs after upper-casing, so only A–Z survives. For example, "de" becomes "DE",
        // and a digit or accented letter yields an empty string.
        String c = code.trim().toUpperCase(Locale.ROOT);
        if (c.length() != 2) return "";
        for (int i = 0; i < 2; i++) {
            char ch = c.charAt(i);
            if (ch < 'A' || ch > 'Z') return "";
        }
        return c;
    }

    public int size() { return all.size(); }
    /**
     * A read-only view, so callers cannot alter the list.
     */
    public List<Country> all() { return Collections.unmodifiableList(all); }

    /** The entry for {@code code}, or null when it is unlisted. */
    public Country find(String code) { return byCode.get(normalize(code)); }

    /** The Persian name for {@code code}, or null when it is unlisted. */
    public String nameOf(String code) {
        Country c = find(code);
        return c == null ? null : c.name;
    }

    /**
     * The app asset path for {@code code}'s flag — {@code flags/{lowercase}.png}
     * — or null when the code is not listed.
     */
    public String assetPath(String code) {
        Country c = find(code);
        // The path is built from the stored code, so "De" and "de" both map to flags/de.png.
        return c == null ? null : "flags/" + c.code.toLowerCase(Locale.ROOT) + ".png";
    }
}
