/*
 * Turns server JSON into checked video records and nested comment trees. Any entry whose id, title
 * or media path fails the patterns is dropped, video lists are capped and deduplicated by id, and
 * comment trees are parsed recursively against one shared budget so a whole response never yields
 * more than COMMENTS_MAX comments. Other helpers decide the new badge from a seen set and a
 * publish time, join media paths onto a base, cycle the playback speed, check a draft comment's
 * length and pick an error message for display.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ویدئوها در برنامه: پارس امن فهرست، نظرات تو در تو، مهر تازگی،
 * متن‌ها، خطاها و قاعدهٔ سرعت پخش.
 */
final class Videos {
    private Videos() {}

    // سقف‌ها.
    static final int LIST_MAX = 200;
    static final int SEEN_MAX = 300;
    static final int COMMENT_MAX = 1000;
    /**
     * This caps how many comments one response may produce, counted across every level of the
     * tree, while COMMENT_MAX caps the length of a single draft in code points.
     */
    static final int COMMENTS_MAX = 1000;
    /** فقط ویدئوهای منتشرشده در این چند روز نشانگر تازه می‌گیرند. */
    static final int NEW_DAYS = 30;

    /**
     * Any mix of 36 hex digits and hyphens matches, so only the length and the alphabet are
     * checked, not where the hyphens fall.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-fA-F-]{36}");
    /**
     * The character set allows dots and slashes, so the pattern alone would accept a path such as
     * /media/../x, which is why mediaOk also rejects "..".
     */
    private static final Pattern MEDIA = Pattern.compile("/media/[A-Za-z0-9_./-]{1,200}");

    /** سرعت‌های پخش به ترتیب چرخش. */
    static final float[] SPEEDS = { 1f, 1.25f, 1.5f, 2f, 0.5f, 0.75f };

    static final String TITLE = "ویدئوها";
    static final String NEW_TAG = "تازه";
    static final String LOADING = "در حال گرفتن ویدئوها…";
    static final String EMPTY = "هنوز ویدئویی منتشر نشده.";
    static final String FULLSCREEN = "تمام‌صفحه";
    static final String SPEED = "سرعت";
    static final String COMMENTS = "نظرها";
    static final String NO_COMMENTS = "هنوز نظری نوشته نشده؛ اولین نظر را تو بنویس.";
    static final String WRITE_HINT = "نظرت را بنویس…";
    static final String SEND = "ارسال";
    static final String REPLY = "پاسخ";
    static final String DELETE = "حذف";
    static final String PLAY_FAILED = "پخش ویدئو ممکن نشد؛ اینترنت را بررسی کن و دوباره امتحان کن.";
    static final String DELETED = "این نظر حذف شد.";
    static final String DELETE_ASK = "این نظر حذف شود؟";
    static final String SEP = "، ";

    static String replyingTo(String author) {
        return L.f("در پاسخ به {0}", author);
    }

    static boolean idOk(String s) {
        return s != null && ID.matcher(s).matches();
    }

    static boolean mediaOk(String s) {
        return s != null && MEDIA.matcher(s).matches() && !s.contains("..");
    }

    /** ویدئو با فیلدهای اعتبارسنجی‌شده. */
    static final class Video {
        String id, title, caption, thumb, src, kind, publishedAt;
        /**
         * A durationSec of -1 means unknown, and meta only shows a duration when it is above zero.
         */
        int durationSec = -1, width, height, likes, comments;
        long bytes;
        boolean liked;

        boolean portrait() {
            // A width of zero, meaning missing dimensions, always gives false, so such videos are
            // treated as landscape.
            return width > 0 && height > width;
        }
    }

    /** نظر با درخت پاسخ‌ها. */
    static final class Comment {
        String id, parentId, author, body, createdAt;
        int likes, depth;
        boolean mine, liked, deleted;
        final List<Comment> replies = new ArrayList<>();
    }

    static Video parse(JSONObject o) {
        if (o == null) return null;
        Video v = new Video();
        v.id = Models.str(o, "id");
        v.title = clean(Models.str(o, "title"));
        v.src = Models.str(o, "src");
        // Only a bad id, an empty title after clean, or a bad src rejects the whole entry; every
        // later field falls back to a default instead.
        if (!idOk(v.id) || v.title.isEmpty() || !mediaOk(v.src)) return null;
        String cap = Models.str(o, "caption");
        v.caption = cap == null ? "" : cap.replace("\r\n", "\n").trim();
        // Any kind other than exactly "gameplay", including a missing one, becomes "quality".
        v.kind = "gameplay".equals(Models.str(o, "kind")) ? "gameplay" : "quality";
        String thumb = Models.str(o, "thumb");
        // A bad thumbnail is dropped to null while the video itself is kept.
        v.thumb = mediaOk(thumb) ? thumb : null;
        // A JSON null and a missing key both give -1, and a negative value such as -5 is clamped
        // to -1.
        v.durationSec = o.isNull("durationSec") ? -1 : Math.max(-1, o.optInt("durationSec", -1));
        v.width = Math.max(0, o.optInt("width", 0));
        v.height = Math.max(0, o.optInt("height", 0));
        v.bytes = Math.max(0, o.optLong("bytes", 0));
        v.publishedAt = Models.str(o, "publishedAt");
        v.likes = Math.max(0, o.optInt("likes", 0));
        v.comments = Math.max(0, o.optInt("comments", 0));
        v.liked = o.optBoolean("liked", false);
        return v;
    }

    static List<Video> parseList(JSONObject root) {
        JSONArray arr = root == null ? null : root.optJSONArray("videos");
        // Returning null rather than an empty list lets a caller tell a missing "videos" array
        // apart from an empty one.
        if (arr == null) return null;
        List<Video> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // The cap counts accepted videos, not array slots, so invalid or duplicate entries never
        // use up any of the 200.
        for (int i = 0; i < arr.length() && out.size() < LIST_MAX; i++) {
            Video v = parse(arr.optJSONObject(i));
            // seen.add is false for a repeated id, so the first occurrence wins.
            if (v != null && seen.add(v.id)) out.add(v);
        }
        return out;
    }

    /** پارس یک نظر به‌همراه پاسخ‌هایش؛ ناقص ⇒ null. */
    static Comment parseComment(JSONObject o, int depth, int[] budget) {
        // Depths 0 to 8 are allowed, so deeper replies are cut off. Once the budget reaches zero,
        // this comment and every later one, siblings included, return null.
        if (o == null || depth > 8 || budget[0] <= 0) return null;
        String id = Models.str(o, "id");
        if (!idOk(id)) return null;
        // The budget is spent only after the id passes, and before the replies are parsed, so a
        // parent always counts first. With a budget of 1, the parent takes it and all its replies
        // come back null.
        budget[0]--;
        Comment c = new Comment();
        c.id = id;
        c.parentId = Models.str(o, "parentId");
        // A depth sent by the server overrides the recursion depth but is clamped, so 12 becomes 8
        // and -3 becomes 0.
        c.depth = Math.max(0, Math.min(8, o.optInt("depth", depth)));
        c.deleted = o.optBoolean("deleted", false);
        // A deleted comment keeps its id, parentId, createdAt and replies, but its author, body,
        // flags and likes are blanked, so it can still hold live replies.
        c.author = c.deleted ? "" : clean(Models.str(o, "author"));
        if (!c.deleted && c.author.isEmpty()) c.author = L.t("کاربر");
        String body = Models.str(o, "body");
        c.body = c.deleted || body == null ? "" : body.replace("\r\n", "\n").trim();
        c.mine = !c.deleted && o.optBoolean("mine", false);
        c.liked = !c.deleted && o.optBoolean("liked", false);
        c.likes = c.deleted ? 0 : Math.max(0, o.optInt("likes", 0));
        c.createdAt = Models.str(o, "createdAt");
        JSONArray replies = o.optJSONArray("replies");
        for (int i = 0; replies != null && i < replies.length(); i++) {
            // An invalid child is dropped along with its whole subtree.
            Comment child = parseComment(replies.optJSONObject(i), depth + 1, budget);
            if (child != null) c.replies.add(child);
        }
        return c;
    }

    static List<Comment> parseComments(JSONObject root) {
        JSONArray arr = root == null ? null : root.optJSONArray("comments");
        List<Comment> out = new ArrayList<>();
        // A one-element array is passed by reference, so every recursive call decrements the same
        // counter.
        int[] budget = { COMMENTS_MAX };
        for (int i = 0; arr != null && i < arr.length(); i++) {
            Comment c = parseComment(arr.optJSONObject(i), 0, budget);
            if (c != null) out.add(c);
        }
        return out;
    }

    static Comment parseCreated(JSONObject root) {
        // With a budget of 1, only the created comment is kept, and any replies in the response
        // come back null.
        return root == null ? null : parseComment(root.optJSONObject("comment"), 0, new int[] { 1 });
    }

    /** عدد نظرهای فعال گزارش‌شده؛ در نبود فیلد، خود درخت شمرده می‌شود. */
    static int total(JSONObject root, List<Comment> tree) {
        // The server's total wins even if it disagrees with the tree, and a negative value is
        // clamped to 0.
        if (root != null && root.has("total")) return Math.max(0, root.optInt("total", 0));
        int n = 0;
        // The walk uses a copy of the list as a stack, so the caller's tree is left untouched.
        // Deleted nodes are not counted, but their replies still are.
        List<Comment> all = new ArrayList<>(tree);
        while (!all.isEmpty()) {
            Comment c = all.remove(all.size() - 1);
            if (!c.deleted) n++;
            all.addAll(c.replies);
        }
        return n;
    }

    static Comment find(List<Comment> tree, String id) {
        for (Comment c : tree) {
            // The search is depth-first in pre-order, so a parent is checked before its replies
            // and the first match is returned.
            if (c.id.equals(id)) return c;
            Comment x = find(c.replies, id);
            if (x != null) return x;
        }
        return null;
    }

    /** تازه: دیده‌نشده و منتشرشده در NEW_DAYS روز اخیر. */
    static boolean isNew(Video v, Set<String> seen, long now) {
        if (v == null || seen.contains(v.id)) return false;
        long t = Fmt.parseIso(v.publishedAt);
        // A non-positive parse result never counts as new. The window is 30 × 86,400,000 =
        // 2,592,000,000 ms, which overflows int, hence the long literal. A publish time in the
        // future also counts as new, because the difference is negative.
        return t > 0 && now - t < NEW_DAYS * 86_400_000L;
    }

    static int unseen(List<Video> list, Set<String> seen, long now) {
        int n = 0;
        // A null list counts as zero new videos.
        for (Video v : list == null ? Collections.<Video>emptyList() : list) {
            if (isNew(v, seen, now)) n++;
        }
        return n;
    }

    /** شناسه‌های ویدئوها. */
    static List<String> ids(List<Video> list) {
        List<String> out = new ArrayList<>();
        // The list must not be null here.
        for (Video v : list) out.add(v.id);
        return out;
    }

    static String url(String base, String path) {
        if (!mediaOk(path) || base == null) return null;
        // Only one trailing slash is removed, so base "x/" with "/media/a.mp4" gives
        // "x/media/a.mp4".
        String root = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        return root + path;
    }

    static String kindLabel(String kind) {
        return L.t("gameplay".equals(kind) ? "گیم‌پلی" : "کیفیت اتصال");
    }

    static String meta(Video v) {
        return kindLabel(v.kind)
                + (v.durationSec > 0 ? L.t(SEP) + Fmt.duration(v.durationSec) : "");
    }

    static String counts(Video v) {
        return L.f("{0} لایک{1}{2} نظر",
                Fmt.fa(v.likes), L.t(SEP), Fmt.fa(v.comments));
    }

    /** سرعت بعدی در چرخه. */
    static float nextSpeed(float current) {
        for (int i = 0; i < SPEEDS.length; i++) {
            // The 0.01 tolerance absorbs float error. After 2f comes 0.5f, after 0.75f the cycle
            // wraps to 1f, and an unknown speed such as 3f resets to 1f.
            if (Math.abs(SPEEDS[i] - current) < 0.01f) return SPEEDS[(i + 1) % SPEEDS.length];
        }
        return 1f;
    }

    static String speedText(float s) {
        // در انگلیسی جداکنندهٔ اعشار نقطه است و در فارسی جداکنندهٔ فارسی.
        String base = Math.abs(s - Math.round(s)) < 0.01f
                ? String.valueOf(Math.round(s))
                : String.valueOf(s).replace('.', L.english ? '.' : '٫');
        return L.t("سرعت") + " " + Fmt.fa(base) + "×";
    }

    /** خطای ارسال نظر را به خبر کوتاه تبدیل می‌کند؛ null یعنی قابل ارسال. */
    static String commentError(String body) {
        String b = body == null ? "" : body.trim();
        // Code points are counted rather than chars, so an emoji made of a surrogate pair counts
        // once, and a whitespace-only draft counts as empty after the trim.
        int len = b.codePointCount(0, b.length());
        if (len == 0) return L.t("نظرت را بنویس");
        if (len > COMMENT_MAX) {
            return L.f("نظر حداکثر {0} حرف می‌تواند باشد",
                    Fmt.fa((long) COMMENT_MAX));
        }
        return null;
    }

    /**
     * خطای سرور به خبر خوانا تبدیل می‌شود؛ پیام خوانای سرور همان نمایش داده می‌شود
     * و در غیر این صورت پیامی بر پایهٔ کد وضعیت ساخته می‌شود.
     */
    static String error(int status, String code, String msg) {
        // A server message is shown as-is unless it starts with the generic error prefix.
        // Otherwise the checks run in order: rate limiting by status or code, then 404, then
        // status 0 for no connection, then a generic retry message.
        if (L.readable(msg) && !msg.startsWith(L.t("خطا (")))
            return msg;
        if (status == 429 || "rate_limited".equals(code)) {
            return L.t("کمی صبر کن و دوباره بفرست.");
        }
        if (status == 404) return L.t("این ویدئو دیگر در دسترس نیست.");
        if (status == 0) return L.t("اینترنت در دسترس نیست؛ دوباره امتحان کن.");
        return L.t("انجام نشد؛ دوباره امتحان کن.");
    }

    private static String clean(String s) {
        // Control characters become spaces and whitespace runs then collapse, so "a\n\tb" becomes
        // "a b". A null gives an empty string, which parse treats as a missing title.
        return s == null ? "" : s.replaceAll("[\\x00-\\x1f\\x7f]", " ").replaceAll("\\s+", " ").trim();
    }
}
