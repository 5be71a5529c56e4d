/*
 * Keeps the panel text, the download-server choice and the per-network bench for fast update
 * downloads in static members. pick and serverFor both reduce a server list to one id or
 * Models.Gate. pick prefers unlocked rows, while serverFor keeps only download servers that are
 * not benched and prefers a host match. The message, title, refusal and endMessage methods turn a
 * Models.Traffic into panel lines, where a null object means no package and the statuses
 * "exhausted" and "expired" get their own wording. Bad.SHARED holds the bench that serverFor and
 * DownloadBest consult, so a server is skipped only after some caller has marked it for that
 * network.
 */
package com.evvizo.app;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fast update-downloads in one place: the panel copy, the download-server choice and the per-network
 * bench of servers that proved unusable.
 */
final class Download {
    private Download() {}   // static utility

    static final long ACCOUNT_EVERY_MS = 20000L;
    static final String NAME = "download";
    /** Apps whose traffic goes through the download server. */
    static final String[] PACKAGES = {"com.android.vending", "com.google.android.gms", "com.android.providers.downloads"};
    static final String ROUTED = "\u06af\u0648\u06af\u0644\u200c\u067e\u0644\u06cc\u060c \u0633\u0631\u0648\u06cc\u0633\u200c\u0647\u0627\u06cc \u06af\u0648\u06af\u0644 \u0648 \u062e\u0648\u062f \u0628\u0627\u0632\u06cc";
    static final String SHARED_LINE = "\u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639 \u0622\u067e\u062f\u06cc\u062a\u200c\u0647\u0627: \u062e\u0648\u062f\u06a9\u0627\u0631";
    static final String BUSY = "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639 \u0622\u067e\u062f\u06cc\u062a\u2026";
    static final String CONNECTED = "\u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639 \u0622\u067e\u062f\u06cc\u062a\u200c\u0647\u0627 \u0631\u0648\u0634\u0646 \u0627\u0633\u062a\u061b \u062d\u0627\u0644\u0627 \u0628\u0627\u0632\u06cc\u200c\u0627\u062a \u0631\u0627 \u062f\u0631 \u06af\u0648\u06af\u0644\u200c\u067e\u0644\u06cc \u0628\u0647\u200c\u0631\u0648\u0632 \u06a9\u0646 \u0648 \u0628\u0639\u062f \u0628\u0627\u0632\u06cc \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646 \u062a\u0627 \u062f\u0627\u062f\u0647\u200c\u0647\u0627\u06cc \u0627\u0636\u0627\u0641\u0647\u200c\u0627\u0634 \u062f\u0627\u0646\u0644\u0648\u062f \u0634\u0648\u062f";
    static final String NO_APPS = "\u0628\u0631\u0627\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639 \u0622\u067e\u062f\u06cc\u062a\u200c\u0647\u0627\u060c \u06af\u0648\u06af\u0644\u200c\u067e\u0644\u06cc \u06cc\u0627 \u06cc\u06a9\u06cc \u0627\u0632 \u0628\u0627\u0632\u06cc\u200c\u0647\u0627 \u0628\u0627\u06cc\u062f \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0646\u0635\u0628 \u0628\u0627\u0634\u062f";
    static final String FAST = "\u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639 \u0622\u067e\u062f\u06cc\u062a\u200c\u0647\u0627";
    static final String UNAVAILABLE = "\u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639 \u0622\u067e\u062f\u06cc\u062a\u200c\u0647\u0627 \u0641\u0639\u0644\u0627\u064b \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a\u061b \u0627\u062a\u0635\u0627\u0644 \u0642\u0637\u0639 \u0634\u062f";
    static final String ENDED = "download_ended";
    static final String ENDED_TITLE = "\u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639 \u0622\u067e\u062f\u06cc\u062a\u200c\u0647\u0627 \u0642\u0637\u0639 \u0634\u062f";
    static final String HINT = "\u0622\u067e\u062f\u06cc\u062a\u200c\u0647\u0627\u06cc \u0633\u0646\u06af\u06cc\u0646 \u0628\u0627\u0632\u06cc\u200c\u0647\u0627 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0627 \u0627\u06cc\u0646 \u0628\u0633\u062a\u0647 \u062f\u0627\u0646\u0644\u0648\u062f \u0645\u06cc\u200c\u0634\u0648\u0646\u062f\u061b \u0644\u0627\u0632\u0645 \u0646\u06cc\u0633\u062a \u06a9\u0627\u0631\u06cc \u0628\u06a9\u0646\u06cc.";
    static final String UNLIMITED_PLANS = "\u0627\u0634\u062a\u0631\u0627\u06a9 \u0646\u0627\u0645\u062d\u062f\u0648\u062f (\u0628\u0627\u0632\u06cc \u0648 \u062f\u0627\u0646\u0644\u0648\u062f)";
    private static final String TO_PLANS = "\u0627\u0632 \u00ab\u0627\u0634\u062a\u0631\u0627\u06a9\u200c\u0647\u0627\u00bb \u0627\u0634\u062a\u0631\u0627\u06a9 \u0646\u0627\u0645\u062d\u062f\u0648\u062f (\u0628\u0627\u0632\u06cc \u0648 \u062f\u0627\u0646\u0644\u0648\u062f) \u0628\u06af\u06cc\u0631";

    /**
     * One selectable row: download marks a download-server row, and locked rows are passed over by
     * the first two passes of pick.
     */
    static final class Choice {
        final String id; final boolean download; final boolean locked;
        Choice(String id, boolean download, boolean locked) { this.id = id; this.download = download; this.locked = locked; }
    }
    /** A saved download-server selection falls back to "auto"; any other selection is kept. */
    static String migrate(String stored) {
        // The replacement "auto" means a later pick starts from the automatic choice rather than a
        // specific download server.
        if (Models.Gate.isDownloadSelection(stored)) return "auto";
        return stored;
    }

    /**
     * The selected id if it is unlocked, else the first unlocked non-download row, else the first
     * download row, else the selected id if present, else the first row.
     */
    static String pick(List<Choice> servers, String selected) {
        // First pass: the selected id wins only if it is unlocked. For example, with selected "b"
        // and rows a(plain, unlocked), b(plain, locked), c(download), this pass fails and the next
        // one returns "a".
        for (Choice server : servers) {
            if (server.id.equals(selected) && !server.locked) return server.id;
        }
        for (Choice server : servers) {
            if (!server.download && !server.locked) return server.id;
        }
        // Third pass ignores locked, so a locked download row can be returned here.
        for (Choice server : servers) if (server.download) return server.id;
        // Fourth pass is reached only when no row is a download row, and it returns the selected
        // id even if locked.
        for (Choice server : servers) {
            if (server.id.equals(selected)) return server.id;
        }
        // An empty list returns null, because every pass has found nothing.
        return servers.isEmpty() ? null : servers.get(0).id;
    }

    /** The panel line for a download-package status; {@code shared} words it as the user's own bundle. */
    static String message(String status, boolean shared) {
        // The bundle wording depends on shared and fills {0} only in the two spent-status lines
        // below.
        String bundle = L.t(shared ? "\u0628\u0633\u062a\u0647\u200c\u0627\u062a" : "\u0628\u0633\u062a\u0647\u200c\u06cc \u062f\u0627\u0646\u0644\u0648\u062f");
        if ("exhausted".equals(status)) {
            return L.f("\u062d\u062c\u0645 {0} \u062a\u0645\u0627\u0645 \u0634\u062f\u061b \u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u200c\u06cc \u062f\u0627\u0646\u0644\u0648\u062f {1}", bundle, L.t(TO_PLANS));
        }
        if ("expired".equals(status)) {
            return L.f("\u0645\u0647\u0644\u062a {0} \u062a\u0645\u0627\u0645 \u0634\u062f\u061b \u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u200c\u06cc \u062f\u0627\u0646\u0644\u0648\u062f {1}", bundle, L.t(TO_PLANS));
        }
        // Any other status, including null or "none", gets this generic line, which does not use
        // bundle.
        return L.f("\u0628\u0631\u0627\u06cc {0} {1}", L.t("\u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639 \u0622\u067e\u062f\u06cc\u062a\u200c\u0647\u0627"), L.t(TO_PLANS));
    }

    /** The complete panel line for the traffic object. */
    static String message(Models.Traffic traffic) {
        // A null traffic is mapped to status "none", which falls through to the generic line.
        return traffic == null ? message("none", false) : message(traffic.status, traffic.shared);
    }

    /** The download-package title shown in the panel. */
    static String title(Models.Traffic traffic) {
        // Shared is checked before status, so shared traffic always gets SHARED_LINE whether it is
        // active, exhausted or expired.
        if (traffic != null && traffic.shared) return L.t(SHARED_LINE);
        if (traffic == null) return L.t("\u0628\u0633\u062a\u0647\u200c\u06cc \u062f\u0627\u0646\u0644\u0648\u062f");
        if (traffic.active()) return L.t("\u0628\u0633\u062a\u0647\u200c\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u0641\u0639\u0627\u0644");
        if ("exhausted".equals(traffic.status)) return L.t("\u062d\u062c\u0645 \u0628\u0633\u062a\u0647\u200c\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u062a\u0645\u0627\u0645 \u0634\u062f\u0647");
        if ("expired".equals(traffic.status)) return L.t("\u0645\u0647\u0644\u062a \u0628\u0633\u062a\u0647\u200c\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u062a\u0645\u0627\u0645 \u0634\u062f\u0647");
        return L.t("\u0628\u0633\u062a\u0647\u200c\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u0641\u0639\u0627\u0644\u06cc \u0646\u062f\u0627\u0631\u06cc");
    }

    /**
     * Shared traffic gets null, so no hint is shown. Traffic must be non-null here.
     */
    static String note(Models.Traffic traffic) {
        return traffic.shared ? null : L.t(HINT);
    }

    /** The reason for refusing: only a known, non-active traffic object has one. */
    static String refusal(Models.Traffic traffic) {
        // Both a null traffic and an active one give null, so only a spent or unknown-status
        // package yields a reason.
        return traffic != null && !traffic.active() ? message(traffic) : null;
    }

    /** The notice when the download route ends; none while {@code selectable} and the traffic is not spent. */
    static String endMessage(Models.Traffic traffic, boolean selectable) {
        // A spent package takes precedence over selectable, so its status line is returned even
        // when selectable is true.
        if (traffic != null && !traffic.active()) return message(traffic);
        return selectable ? null : L.t(UNAVAILABLE);
    }

    /**
     * The download server to use: the one matching {@code host} if it's in the live list, else the
     * first one that offers downloads. Servers benched in {@code bad} are skipped. Null = none usable.
     */
    static Models.Gate serverFor(List<Models.Gate> live, String host) {
        // No bench check: with bad null, the network and now values are never read.
        return serverFor(live, host, null, null, 0);
    }

    /**
     * Only download servers that are not benched for this network count. A host equal to g.host,
     * ignoring case, returns at once; otherwise the first eligible server is kept. For example,
     * with live [A(not download), B(download), C(download, host "x.com")] and host "X.com", the
     * result is C; with host null or empty, it is B.
     */
    static Models.Gate serverFor(List<Models.Gate> live, String host, Bad bad, String network, long now) {
        // A null list gives null, the same as a list with no eligible server.
        if (live == null) return null;
        Models.Gate first = null;
        for (Models.Gate g : live) {
            if (!g.download() || (bad != null && bad.bad(g.selection(), network, now))) continue;
            if (host != null && !host.isEmpty() && host.equalsIgnoreCase(g.host)) return g;
            if (first == null) first = g;
        }
        return first;
    }

    // ===== Proven-bad (per measured network) =============================

    /** Download servers benched for 30 minutes, keyed by server selection and network. */
    static final class Bad {
        /**
         * One process-wide instance, so every caller that passes Bad.SHARED sees the same marks.
         */
        static final Bad SHARED = new Bad();
        static final long BAD_MS = 30 * 60_000L;
        private final Map<String, Long> until = new HashMap<>();
        /**
         * The key joins server and network, so the same server stays usable on other networks.
         * Marking again replaces the expiry, which extends the bench.
         */
        synchronized void mark(String gate, String net, long now) { until.put(gate + "|" + net, now + BAD_MS); }
        /**
         * Example: mark at now=1000 sets the expiry to 1,801,000. bad at 1,800,999 is true, while
         * bad at 1,801,000 is false and drops the entry.
         */
        synchronized boolean bad(String gate, String net, long now) {
            String k = gate + "|" + net;
            Long u = until.get(k);
            if (u == null) return false;
            if (now < u) return true;
            // Expired entries are removed only when they are read here; nothing else clears the
            // map.
            until.remove(k); return false;
        }
    }

}
