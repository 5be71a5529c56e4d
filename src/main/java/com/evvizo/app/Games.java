/*
 * Turns a JSON game catalogue into validated Game records and derives from them a package list, a
 * display string of names and the games found on the device. Whenever the catalogue is missing,
 * broken or empty, the code uses the single built-in FALLBACK game instead. parse is the only path
 * that builds catalogue entries. fromCache, packages, names and installed all replace null or
 * empty input with FALLBACK, so callers never work with an empty list. The rest handles game
 * requests: checking a typed name, reading request lists and a newly created request from JSON,
 * and picking the error text to show.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Games {
    static final String EFOOTBALL = "jp.konami.pesam";
    /**
     * Also caps how many requests parseRequests keeps.
     */
    static final int MAX_GAMES = 50;
    static final int MAX_PACKAGES = 20;
    static final int INSTALLED_MAX = 12;

    static final List<Game> FALLBACK = Collections.singletonList(
            new Game("efootball", "eFootball", Collections.singletonList(EFOOTBALL)));

    /**
     * Requires at least two dot-separated segments, each starting with a letter. For example,
     * "a.b_1" matches, while "single" and "1a.b" do not.
     */
    private static final Pattern PACKAGE = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    static final class Game {
        final String id, name;
        final List<String> android;

        Game(String id, String name, List<String> android) {
            this.id = id;
            this.name = name;
            // Wraps the given list in an unmodifiable view, so it cannot be changed through this
            // field.
            this.android = Collections.unmodifiableList(android);
        }
    }

    static boolean packageOk(String packageName) {
        // The 150-character cap is checked before the regex runs.
        return packageName != null && packageName.length() <= 150 && PACKAGE.matcher(packageName).matches();
    }

    static List<Game> parse(JSONObject data) {
        JSONArray array = data == null ? null : data.optJSONArray("games");
        if (array == null) return null;
        List<Game> games = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // Stops once MAX_GAMES valid games are collected. Skipped items do not count toward the
        // cap.
        for (int i = 0; i < array.length() && games.size() < MAX_GAMES; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            String name = Models.str(item, "name");
            // Control characters become spaces, runs of whitespace collapse to one space, and the
            // ends are trimmed.
            name = name == null ? "" : name.replaceAll("[\\x00-\\x1f\\x7f]", " ").replaceAll("\\s+", " ").trim();
            // The cut counts code points, so a surrogate pair is never split. The result is
            // trimmed again because the cut can leave a trailing space.
            if (name.codePointCount(0, name.length()) > 40)
                name = name.substring(0, name.offsetByCodePoints(0, 40)).trim();
            String id = Models.str(item, "id");
            // Without an id, the cleaned name is used as the id, so two nameless-id items with the
            // same name count as duplicates.
            if (id == null) id = name;
            JSONArray androidArray = item.optJSONArray("android");
            List<String> packages = new ArrayList<>();
            for (int j = 0; androidArray != null && j < androidArray.length() && packages.size() < MAX_PACKAGES; j++) {
                Object raw = androidArray.opt(j);
                // Non-string entries become null, and packageOk rejects null. Duplicates within
                // one game are skipped, and at most MAX_PACKAGES are kept.
                String packageName = raw instanceof String ? ((String) raw).trim() : null;
                if (packageOk(packageName) && !packages.contains(packageName)) packages.add(packageName);
            }
            // ids.add runs only after the name and package checks pass, so a rejected item never
            // takes an id away from a later valid item with the same id.
            if (!name.isEmpty() && !packages.isEmpty() && ids.add(id))
                games.add(new Game(id, name, packages));
        }
        return games;
    }

    // دادهٔ کش‌شدهٔ خالی یا خراب به فهرست پیش‌فرض برمی‌گردد.
    static List<Game> fromCache(String text) {
        if (text == null) return FALLBACK;
        try {
            List<Game> games = parse(new JSONObject(text));
            // parse returns null when the "games" array is absent and an empty list when every
            // item was rejected. Both cases fall back.
            return games == null || games.isEmpty() ? FALLBACK : games;
        } catch (JSONException failed) {
            return FALLBACK;
        }
    }

    static List<String> packages(List<Game> games) {
        // The insertion-ordered set keeps each package once, at its first position. For example,
        // games [a,b] and [b,c] give [a,b,c].
        Set<String> result = new LinkedHashSet<>();
        List<Game> source = games == null || games.isEmpty() ? FALLBACK : games;
        for (Game game : source) result.addAll(game.android);
        return new ArrayList<>(result);
    }

    static String names(List<Game> games, int limit) {
        List<String> names = new ArrayList<>();
        List<Game> source = games == null || games.isEmpty() ? FALLBACK : games;
        for (Game game : source) names.add(game.name);
        // With more names than limit, only the first limit names are joined and an ellipsis ends
        // the text. For example, eight games at limit 6 show six names.
        if (names.size() > limit)
            return L.f("{0} و …",
                    String.join(L.t("، "), new ArrayList<>(names.subList(0, limit))));
        // A single name is returned alone. Otherwise all names but the last are joined, and the
        // last is attached with the connective.
        if (names.size() == 1) return names.get(0);
        return L.f("{0} و {1}",
                String.join(L.t("، "), names.subList(0, names.size() - 1)),
                names.get(names.size() - 1));
    }

    static String supportedLine(List<Game> games) {
        return L.f("بازی‌های پشتیبانی‌شده: {0}", names(games, 6));
    }

    interface Launchable { boolean has(String packageName); }

    static final class Installed {
        final Game game;
        final String pkg;

        Installed(Game game, String pkg) {
            this.game = game;
            this.pkg = pkg;
        }
    }

    static List<Installed> installed(List<Game> games, Launchable host) {
        List<Installed> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<Game> source = games == null || games.isEmpty() ? FALLBACK : games;
        for (Game game : source) {
            // The cap is checked before each game, so the result never holds more than
            // INSTALLED_MAX entries.
            if (result.size() >= INSTALLED_MAX) break;
            for (String pkg : game.android) {
                // A package already claimed by an earlier game is skipped, so two games sharing a
                // package do not both list it.
                if (seen.contains(pkg) || !host.has(pkg)) continue;
                seen.add(pkg);
                result.add(new Installed(game, pkg));
                // Each game contributes at most one entry: its first package that host reports and
                // no earlier game claimed.
                break;
            }
        }
        return result;
    }

    static final String INSTALLED_TITLE = "بازی‌های روی این گوشی";
    static final String INSTALLED_SUB = "بازی را از همین‌جا باز کن.";
    static final String NONE_INSTALLED = "هیچ‌کدام از بازی‌هایی که ای بوستر برایشان بهینه شده روی این گوشی نصب نیست";
    static final String NONE_INSTALLED_HINT = "اول یکی از بازی‌ها را نصب کن.";
    static final String OPEN = "باز کردن";
    static final String OPEN_FAILED = "باز کردن بازی ممکن نشد؛ از خود گوشی بازش کن.";

    static final int NAME_MIN = 2, NAME_MAX = 60;
    static final String REQUESTS_TITLE = "درخواست بهینه‌سازی بازی";
    static final String REQUESTS_INTRO = "اسم بازی‌ای را که می‌خواهی ای بوستر برایش بهینه شود بنویس؛ ما درخواست‌ها را می‌بینیم و بازی‌های پرطرفدار را اضافه می‌کنیم.";
    static final String REQUESTS_HINT = "اسم بازی";
    static final String REQUESTS_SEND = "ارسال درخواست";
    static final String REQUESTS_MINE = "درخواست‌های من";
    static final String REQUESTS_NONE = "هنوز درخواستی نفرستاده‌ای.";
    static final String REQUESTS_SENT = "درخواستت ثبت شد";
    static final String REQUESTS_OLD_SITE = "این بخش هنوز در سایت فعال نیست؛ کمی بعد دوباره سر بزن.";

    static final class Request {
        final String id, name, status, createdAt;

        Request(String id, String name, String status, String createdAt) {
            this.id = id;
            this.name = name;
            this.status = status;
            this.createdAt = createdAt;
        }

        static Request parse(JSONObject item) {
            if (item == null) return null;
            String id = Models.str(item, "id");
            String name = Models.str(item, "name");
            if (id == null || name == null || name.trim().isEmpty()) return null;
            String status = Models.str(item, "status");
            // Any other value, including a missing status, becomes "new", so statusText only ever
            // sees three cases.
            if (!"added".equals(status) && !"dismissed".equals(status)) status = "new";
            return new Request(id, name.trim(), status, Models.str(item, "createdAt"));
        }

        String statusText() {
            return L.t("added".equals(status)
                    ? "اضافه شد"
                    : "dismissed".equals(status) ? "بررسی شد" : "ثبت شد");
        }
    }

    static String cleanName(String text) {
        return text == null ? "" : text.replaceAll("[\\x00-\\x1f\\x7f]", " ").replaceAll("\\s+", " ").trim();
    }

    // null=معتبر، متن=پیام خطای قابل نمایش.
    static String nameError(String name) {
        // Length is counted in code points after cleaning, so a whitespace-only name counts as 0
        // and gets the empty-name message.
        int length = cleanName(name).codePointCount(0, cleanName(name).length());
        if (length == 0) return L.t("اسم بازی را بنویس.");
        if (length < NAME_MIN) return L.f("اسم بازی دست‌کم {0} حرف است.", Fmt.fa(NAME_MIN));
        if (length > NAME_MAX) return L.f("اسم بازی حداکثر {0} حرف است.", Fmt.fa(NAME_MAX));
        return null;
    }

    static List<Request> parseRequests(JSONObject data) {
        List<Request> result = new ArrayList<>();
        JSONArray array = data == null ? null : data.optJSONArray("requests");
        Set<String> ids = new HashSet<>();
        // Entries that fail Request.parse are skipped. For duplicate ids, only the first is kept.
        for (int i = 0; array != null && i < array.length() && result.size() < MAX_GAMES; i++) {
            Request request = Request.parse(array.optJSONObject(i));
            if (request != null && ids.add(request.id)) result.add(request);
        }
        return result;
    }

    static Request parseCreated(JSONObject data) {
        return data == null ? null : Request.parse(data.optJSONObject("request"));
    }

    static String requestError(int status, String code, String message) {
        // A readable message is shown as given unless it starts with the generic error prefix.
        // Only then do the status and code checks below decide the text.
        if (L.readable(message) && !message.startsWith(L.t("خطا ("))) return message;
        if (status == 429 || "rate_limited".equals(code)) return L.t("امروز به اندازه‌ی کافی درخواست فرستاده‌ای؛ فردا دوباره امتحان کن.");
        if ("invalid_input".equals(code)) return L.f("اسم بازی باید بین {0} تا {1} حرف باشد.", Fmt.fa(NAME_MIN), Fmt.fa(NAME_MAX));
        // A status of 0 is treated as no connection. Any other unmatched case gets the generic
        // retry text.
        if (status == 0) return L.t("اینترنت در دسترس نیست؛ دوباره امتحان کن.");
        return L.t("انجام نشد؛ دوباره امتحان کن.");
    }

    private Games() {}
}
