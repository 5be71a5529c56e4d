/*
 * Holds a subscription package alert sent by the server. parse reads it from JSON, and fromError
 * reads it from the data of a 403 traffic refusal. The kinds low, exhausted, expired and none are
 * accepted, and ended is true for the last three. dueByItself keeps unseen alerts that are not of
 * kind "none" by checking Models.Notice, and forPower picks which ended alert applies, preferring
 * the self-due one over the server's stop reason.
 */
package com.evvizo.app;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class PackageAlert {
    static final String RENEW = "تمدید اشتراک";
    static final String BUY = "خرید اشتراک";
    static final String LATER = "بعداً";
    static final String NOTICE_KIND = "package";

    /**
     * Any other kind, including an empty one, makes parse return null.
     */
    private static final List<String> KINDS = Arrays.asList("low", "exhausted", "expired", "none");
    /**
     * Error codes for which fromError looks for an alert.
     */
    private static final List<String> REFUSALS =
            Arrays.asList("traffic_exhausted", "traffic_expired", "no_traffic");

    final String id;
    final String kind;
    final String title;
    final String message;
    final String action;

    /** exhausted, expired or none: no usable package left. */
    boolean ended() {
        return "exhausted".equals(kind) || "expired".equals(kind) || "none".equals(kind);
    }

    /** No package at all. */
    boolean gift() {
        return "none".equals(kind);
    }

    PackageAlert(String id, String kind, String title, String message, String action) {
        this.id = id;
        this.kind = kind;
        this.title = title;
        this.message = message;
        this.action = action;
    }

    /**
     * Parses an alert; returns null for a missing or invalid one. A missing or too long
     * action falls back to buy or renew.
     */
    static PackageAlert parse(JSONObject raw) {
        if (raw == null) return null;
        String id = raw.optString("id", "").trim();
        // kind is not trimmed, so " low" is rejected.
        String kind = raw.optString("kind", "");
        String title = raw.optString("title", "").trim();
        String message = raw.optString("message", "").trim();
        // The id must be 1 to 100 characters after trimming, and title and message must not be
        // blank.
        if (id.isEmpty() || id.length() > 100 || !KINDS.contains(kind)
                || title.isEmpty() || message.isEmpty()) return null;
        String action = raw.optString("action", "").trim();
        if (action.isEmpty() || action.length() > 40)
            action = L.t("none".equals(kind) ? BUY : RENEW);
        return new PackageAlert(id, kind, title, message, action);
    }

    /** The alert of a 403 traffic refusal, from its "packageAlert" object. */
    static PackageAlert fromError(int status, String errorCode, JSONObject data) {
        if (status != 403 || !REFUSALS.contains(errorCode) || data == null) return null;
        // A missing "packageAlert" object reaches parse as null and gives null.
        return parse(data.optJSONObject("packageAlert"));
    }

    /** An alert that is not of kind "none" and has not been seen yet. */
    static boolean dueByItself(PackageAlert alert, String apiBase) {
        return alert != null && !"none".equals(alert.kind)
                && !Models.Notice.seen(apiBase, alert.id);
    }

    /** The first of the two alerts that has ended, or null. */
    static PackageAlert forPower(PackageAlert dueByItself, PackageAlert stoppedReasonFromServer) {
        // An alert of kind "low" is never chosen here, because it has not ended.
        if (dueByItself != null && dueByItself.ended()) return dueByItself;
        return stoppedReasonFromServer != null && stoppedReasonFromServer.ended()
                ? stoppedReasonFromServer : null;
    }
}
