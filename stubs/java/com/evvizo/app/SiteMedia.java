/*
 * STAND-IN, not part of the app: the content part of the stand-in site (see Site.java). It stands
 * in for the site's announcements (GET /api/v1/announcements, filtered by the app version sent:
 * an update notice shows only to versions below SiteCatalog.latestVersion), the video list with
 * likes, comment trees with replies, comment likes and comment deletion (soft while a comment has
 * replies), and the videos' thumbnails under /media/thumbs, real JPEG pictures drawn with
 * java.awt. The video streams themselves are not served: nothing plays them here.
 */
package com.evvizo.app;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.evvizo.app.SiteAuth.json;

final class SiteMedia {

    public static final class Announcement {
        public final String id = UUID.randomUUID().toString();
        public final String kind, title, body;
        public boolean pinned;
        public Instant createdAt = SiteKit.now();
        public String buttonLabel, buttonUrl;
        /** Shown only to app versions below the newest the site offers (an update notice). */
        public boolean forOlder;

        Announcement(String kind, String title, String body) {
            this.kind = kind;
            this.title = title;
            this.body = body;
        }
    }

    public static final class Video {
        public final String id = UUID.randomUUID().toString();
        public final String title, caption, kind;
        public final int durationSec, width, height;
        public final Instant publishedAt;
        public final byte[] thumb;
        public final Set<String> likes = new HashSet<>();
        public final List<Comment> comments = new ArrayList<>();

        Video(String title, String caption, String kind, int durationSec, int width, int height, int daysAgo) {
            this.title = title;
            this.caption = caption;
            this.kind = kind;
            this.durationSec = durationSec;
            this.width = width;
            this.height = height;
            publishedAt = SiteKit.now().minus(daysAgo, ChronoUnit.DAYS);
            thumb = picture(width / 4, height / 4, "gameplay".equals(kind) ? 0x42DABC : 0x20A7E6, "jpeg");
        }
    }

    public static final class Comment {
        public final String id = UUID.randomUUID().toString();
        public final String accountId, parentId, body;
        public final Instant createdAt = Instant.now();
        public boolean deleted;
        public final Set<String> likes = new HashSet<>();

        Comment(String accountId, String parentId, String body) {
            this.accountId = accountId;
            this.parentId = parentId;
            this.body = body;
        }
    }

    private final Site s;
    public final List<Announcement> announcements = new ArrayList<>();
    public final List<Video> videos = new ArrayList<>();

    SiteMedia(Site site) {
        s = site;
        Announcement welcome = new Announcement("info", "خوش آمدی",
                "از منو می‌توانی اشتراک بخری، مشکلت را گزارش بدهی و ویدئوهای اتصال را ببینی.");
        welcome.pinned = true;
        welcome.createdAt = SiteKit.now().minus(20, ChronoUnit.DAYS);
        announcements.add(welcome);
        Announcement work = new Announcement("warning", "به‌روزرسانی سرورهای آلمان",
                "امشب از ساعت ۲ تا ۳ بامداد سرورهای آلمان به‌روز می‌شوند و ممکن است چند دقیقه قطع شوند.");
        work.createdAt = SiteKit.now().minus(1, ChronoUnit.DAYS);
        announcements.add(work);
        Announcement update = new Announcement("update", "نسخه‌ی تازه آماده است", "نسخه‌ی تازه را از سایت بگیر.");
        update.forOlder = true;
        update.buttonLabel = "دریافت نسخه‌ی تازه";
        update.buttonUrl = Site.BASE + "/app.apk";
        announcements.add(update);
        videos.add(new Video("گیم‌پلی با پینگ پایدار روی سرور آلمان", "یک مسابقه‌ی کامل با اتصال evviZo.",
                "gameplay", 95, 1280, 720, 2));
        videos.add(new Video("کیفیت اتصال در ساعت شلوغ", "", "quality", 150, 720, 1280, 9));
        videos.add(new Video("راهنمای انتخاب لوکیشن", "کدام لوکیشن برای بازی تو بهتر است؟", "quality", 210, 1280, 720, 45));
        s.route("GET", "/api/v1/announcements", this::announcementList);
        s.route("GET", "/api/v1/client/videos", this::videoList);
        s.route("GET", "/media/thumbs/{name}", this::thumb);
        s.route("POST", "/api/v1/client/videos/{id}/like", r -> like(r, true));
        s.route("DELETE", "/api/v1/client/videos/{id}/like", r -> like(r, false));
        s.route("GET", "/api/v1/client/videos/{id}/comments", this::commentList);
        s.route("POST", "/api/v1/client/videos/{id}/comments", this::comment);
        s.route("POST", "/api/v1/client/videos/{id}/comments/{cid}/like", r -> commentLike(r, true));
        s.route("DELETE", "/api/v1/client/videos/{id}/comments/{cid}/like", r -> commentLike(r, false));
        s.route("DELETE", "/api/v1/client/videos/{id}/comments/{cid}", this::deleteComment);
    }

    /** A w x h picture: a diagonal gradient of the colour with a play mark, as JPEG or PNG bytes. */
    static byte[] picture(int w, int h, int rgb, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(rgb), w, h, new Color(rgb).darker().darker()));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 200));
        int c = Math.min(w, h) / 4;
        g.fillPolygon(new int[]{w / 2 - c / 2, w / 2 - c / 2, w / 2 + c / 2}, new int[]{h / 2 - c / 2, h / 2 + c / 2, h / 2}, 3);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Announcements

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private Object announcementList(Site.Req r) {
        String version = r.query.getOrDefault("version", "");
        List<Announcement> shown = new ArrayList<>();
        for (Announcement a : announcements)
            if (!a.forOlder || compareVersions(version, s.catalog.latestVersion) < 0) shown.add(a);
        shown.sort((x, y) -> x.pinned != y.pinned ? (x.pinned ? -1 : 1) : y.createdAt.compareTo(x.createdAt));
        JSONArray rows = new JSONArray();
        for (Announcement a : shown)
            rows.put(json("id", a.id, "kind", a.kind, "title", a.title, "body", a.body, "pinned", a.pinned,
                    "createdAt", SiteKit.iso(a.createdAt),
                    "button", a.buttonUrl == null ? null : json("label", a.buttonLabel, "url", a.buttonUrl)));
        return json("announcements", rows);
    }

    // ------------------------------------------------------------------------------------------
    // Videos

    private Video video(Site.Req r) throws Site.Fail {
        for (Video v : videos) if (v.id.equals(r.param(0))) return v;
        throw Site.Fail.of(404, "not_found", "این ویدئو دیگر در دسترس نیست.", null);
    }

    private static int live(Video v) {
        int n = 0;
        for (Comment c : v.comments) if (!c.deleted) n++;
        return n;
    }

    private Object videoList(Site.Req r) throws Site.Fail {
        Site.Session session = r.optionalSession();
        String me = session == null ? null : session.accountId;
        JSONArray rows = new JSONArray();
        for (Video v : videos)
            rows.put(json("id", v.id, "title", v.title, "src", "/media/videos/" + v.id + ".mp4",
                    "thumb", "/media/thumbs/" + v.id + ".jpg", "caption", v.caption, "kind", v.kind,
                    "durationSec", v.durationSec, "width", v.width, "height", v.height,
                    "bytes", v.durationSec * 250_000L, "publishedAt", SiteKit.iso(v.publishedAt),
                    "likes", v.likes.size(), "comments", live(v), "liked", me != null && v.likes.contains(me)));
        return json("videos", rows);
    }

    private Object thumb(Site.Req r) throws Site.Fail {
        for (Video v : videos)
            if (r.param(0).equals(v.id + ".jpg")) return new Site.Reply(200, "image/jpeg", v.thumb);
        throw Site.Fail.of(404, "not_found", "پیدا نشد.", null);
    }

    private Object like(Site.Req r, boolean on) throws Site.Fail {
        String me = r.session().accountId;
        Video v = video(r);
        if (on) v.likes.add(me);
        else v.likes.remove(me);
        return json("liked", on, "likes", v.likes.size());
    }

    private JSONObject commentJson(Video v, Comment c, int depth, String me) {
        JSONArray replies = new JSONArray();
        for (Comment k : v.comments) if (c.id.equals(k.parentId)) replies.put(commentJson(v, k, depth + 1, me));
        Site.Account author = s.accounts.get(c.accountId);
        String name = author == null ? "" : (author.firstName + " " + author.lastName).trim();
        return json("id", c.id, "parentId", c.parentId, "depth", depth, "deleted", c.deleted,
                "author", c.deleted ? "" : name.isEmpty() ? "کاربر" : name, "body", c.deleted ? "" : c.body,
                "mine", !c.deleted && c.accountId.equals(me), "liked", !c.deleted && c.likes.contains(me),
                "likes", c.deleted ? 0 : c.likes.size(), "createdAt", SiteKit.iso(c.createdAt), "replies", replies);
    }

    private Object commentList(Site.Req r) throws Site.Fail {
        String me = r.session().accountId;
        Video v = video(r);
        JSONArray rows = new JSONArray();
        for (Comment c : v.comments) if (c.parentId == null) rows.put(commentJson(v, c, 0, me));
        return json("total", live(v), "comments", rows);
    }

    private Comment comment(Video v, String id) throws Site.Fail {
        for (Comment c : v.comments) if (c.id.equals(id) && !c.deleted) return c;
        throw Site.Fail.of(404, "not_found", "این نظر دیگر نیست.", null);
    }

    private static int depth(Video v, Comment c) {
        int d = 0;
        for (String p = c.parentId; p != null; d++) {
            String up = null;
            for (Comment k : v.comments) if (k.id.equals(p)) up = k.parentId;
            p = up;
        }
        return d;
    }

    private Object comment(Site.Req r) throws Site.Fail {
        String me = r.session().accountId;
        Video v = video(r);
        String body = r.text("body");
        int length = body.codePointCount(0, body.length());
        if (length < 1 || length > 1000)
            throw Site.Fail.of(400, "invalid_input", "نظر باید بین ۱ تا ۱۰۰۰ حرف باشد.", "body");
        String parentId = r.text("parentId").isEmpty() ? null : r.text("parentId");
        if (parentId != null) {
            Comment parent = comment(v, parentId);
            // Replies go no deeper than 8: a reply to the deepest level joins it as a sibling.
            if (depth(v, parent) >= 8) parentId = parent.parentId;
        }
        Comment c = new Comment(me, parentId, body);
        v.comments.add(c);
        return json("comment", commentJson(v, c, 0, me));
    }

    private Object commentLike(Site.Req r, boolean on) throws Site.Fail {
        String me = r.session().accountId;
        Comment c = comment(video(r), r.param(1));
        if (on) c.likes.add(me);
        else c.likes.remove(me);
        return json("liked", on, "likes", c.likes.size());
    }

    /** Removes the author's comment; one with replies stays as "deleted" so its replies keep their place. */
    private Object deleteComment(Site.Req r) throws Site.Fail {
        String me = r.session().accountId;
        Video v = video(r);
        Comment c = comment(v, r.param(1));
        if (!c.accountId.equals(me))
            throw Site.Fail.of(403, "forbidden", "فقط نظر خودت را می‌توانی حذف کنی.", null);
        c.deleted = true;
        // Drop deleted comments that no reply hangs from, up the thread.
        for (boolean dropped = true; dropped; ) {
            dropped = v.comments.removeIf(x -> x.deleted && v.comments.stream().noneMatch(k -> x.id.equals(k.parentId)));
        }
        return new JSONObject();
    }
}
