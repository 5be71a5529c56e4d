/*
 * Turns the server's inbox JSON into items and decides for each check which of them to post. parse
 * clamps the cadence and filters the items, and shownElsewhere matches item IDs against what the
 * app recorded as seen. decide combines these with the set of already-notified IDs into a Plan of
 * items to post, IDs to mark and types for a listening screen. The code holds no state; Push
 * supplies every input and stores the results.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsing and decision logic for inbox notifications.
 */
final class PushPlan {

    /** Low and high cadence (mins). */
    static final int MIN_MINUTES = 15;
    static final int MAX_MINUTES = 1440;
    /** Minimum gap between checks started by opening the app. */
    static final long ALIVE_EVERY_MS = 3 * 60 * 1000L;
    /** What the server means by item.type. */
    static final String TYPE_MESSAGE = "message";
    static final String TYPE_PACKAGE = "package";
    static final String TYPE_TICKET = "ticket";
    static final String TYPE_UPDATE = "update";
    /** Maximum number of notifications posted per check. */
    static final int SHOW_MAX = 3;
    static final int NOTIFIED_MAX = 300;

    private PushPlan() {
    }

    static String path(String version) {
        return "/api/v1/client/inbox?platform=android&version=" + version;
    }

    /** Clamps the cadence the server asks for. */
    static int minutes(int value) {
        // Example: 5 becomes 15, 60 stays 60, 5000 becomes 1440; zero or negative values also
        // become 15.
        return Math.max(MIN_MINUTES, Math.min(MAX_MINUTES, value));
    }

    static final class Item {
        String id = "";
        String type = "";
        String title = "";
        String body = "";
    }

    static final class Reply {
        final List<Item> items = new ArrayList<>();
        /**
         * Used when the root is null or has no everyMinutes field.
         */
        int everyMinutes = MIN_MINUTES;
    }

    /** Items without a title, with a missing or too long ID, or with a repeated ID are skipped. */
    static Reply parse(JSONObject root) {
        Reply out = new Reply();
        if (root == null) return out;
        out.everyMinutes = minutes(root.optInt("everyMinutes", MIN_MINUTES));
        JSONArray array = root.optJSONArray("items");
        Set<String> ids = new LinkedHashSet<>();
        // Stops after 100 accepted items; skipped entries don't count toward that cap.
        for (int i = 0; array != null && i < array.length() && out.items.size() < 100; i++) {
            JSONObject raw = array.optJSONObject(i);
            if (raw == null) continue;
            Item item = new Item();
            item.id = text(raw, "id");
            item.type = text(raw, "type");
            item.title = text(raw, "title");
            item.body = text(raw, "body");
            // Example: an empty ID or a 151-character ID is skipped.
            if (item.id.isEmpty() || item.id.length() > 150) continue;
            // The ID is added only after the title check passes, so an untitled first copy does
            // not block a later titled copy with the same ID; among titled copies the first one
            // wins.
            if (item.title.isEmpty() || !ids.add(item.id)) continue;
            out.items.add(item);
        }
        return out;
    }

    private static String text(JSONObject object, String key) {
        // JSON null and a missing key both give ""; trimming makes a title of only spaces count as
        // missing.
        return object.isNull(key) ? "" : object.optString(key, "").trim();
    }

    /** What the user has already seen by other ways. */
    static final class Shown {
        Set<String> announcements = Collections.emptySet();
        /**
         * notices and packages go to Models.Notice.seen; updateTold and version are compared with
         * the version in update- IDs.
         */
        String notices, packages, updateTold, version;
        /** Opened ticket answers, each as <ticket>@<ISO time>. */
        Set<String> answers = Collections.emptySet();
    }

    static boolean shownElsewhere(Item item, Shown shown) {
        // Prefix checks run before type checks, so an "ann-" or "note-" item never reaches the
        // package or ticket rules; for example, "ann-42" looks up "42".
        if (item.id.startsWith("ann-")) return shown.announcements.contains(item.id.substring(4));
        if (item.id.startsWith("note-")) return Models.Notice.seen(shown.notices, item.id);
        if (TYPE_PACKAGE.equals(item.type)) {
            // Seen either among the package alerts or among the notices.
            return Models.Notice.seen(shown.packages, item.id) || Models.Notice.seen(shown.notices, item.id);
        }
        if (TYPE_TICKET.equals(item.type)) return answerOpened(item.id, shown.answers);
        if (item.id.startsWith("update-")) {
            String advertised = item.id.substring("update-".length());
            // Counts as seen when the advertised version equals updateTold, or when
            // Models.compareVersions ranks it at or below shown.version.
            return advertised.equals(shown.updateTold)
                    || (shown.version != null && Models.compareVersions(advertised, shown.version) <= 0);
        }
        return false;
    }

    /** A ticket answer ID is ticket-<ticket>-<time>; it counts as opened when the answers hold
     * <ticket>@<ISO time> for the same time. */
    private static boolean answerOpened(String itemId, Set<String> answers) {
        int cut = itemId.lastIndexOf('-');
        // Example: "ticket-12-500" gives cut 9, head "12" and time 500; "ticket-5" gives cut 6
        // and "ticket--5" gives cut 7, both rejected because the head would be empty.
        if (!itemId.startsWith("ticket-") || cut <= 7) return false;
        String head = itemId.substring(7, cut);
        long time;
        try {
            time = Long.parseLong(itemId.substring(cut + 1));
        } catch (NumberFormatException bad) {
            return false;
        }
        for (String opened : answers) {
            // Matching on head plus "@" keeps ticket "1" from matching an answer for ticket "12".
            if (opened.startsWith(head + "@") && Fmt.parseIso(opened.substring(head.length() + 1)) == time) return true;
        }
        return false;
    }

    /** Result of one check: what to post, what to mark as notified, and whether the screen refreshes. */
    static final class Plan {
        /**
         * Kept in server order; Push posts them from last to first.
         */
        final List<Item> show = new ArrayList<>();
        final List<String> mark = new ArrayList<>();
        final Set<String> types = new LinkedHashSet<>();
        boolean refresh;
    }

    /**
     * Decides which new items to post as notifications.
     * With a screen listening, nothing is posted: all new items are marked and the screen is told to refresh.
     * Before the first seeding for this version, new items are only marked.
     */
    static Plan decide(List<Item> items, Set<String> notified, Shown shown,
                       boolean seeded, boolean listening, boolean inTunnel) {
        Plan plan = new Plan();
        // Returns an empty plan with nothing marked, so the items are offered again on the next
        // check outside the match.
        if (seeded && !listening && inTunnel) return plan; // Wait for a check outside the match.
        for (Item item : items) {
            // Already-notified IDs are skipped before anything is recorded, so each ID is marked
            // only once.
            if (notified.contains(item.id)) continue;
            plan.mark.add(item.id);
            plan.types.add(item.type);
            if (listening) {
                plan.refresh = true;
                continue;
            }
            // Skipped items are still marked and so are never posted later. Example: with five new
            // items that nobody has seen, the first three are shown and all five are marked.
            if (!seeded || plan.show.size() >= SHOW_MAX || shownElsewhere(item, shown)) continue;
            plan.show.add(item);
        }
        return plan;
    }
}
