/*
 * STAND-IN, not part of the app: the support part of the stand-in site (see Site.java). It stands
 * in for the site's problem reports (tickets: list, create with images, thread, reply, close and
 * the images' bytes) and game requests (create, list). Tickets are for accounts that have bought
 * a subscription, at most MAX_OPEN open at a time; images must be JPEG or PNG of at most
 * IMAGE_MAX bytes, and their sizes are read from the bytes themselves. The support team's answers
 * come from the public answer hook, which a test calls; an answer marks the ticket "answered" and
 * a reply from the user opens it again. Game requests are limited to DAILY_REQUESTS a day.
 */
package com.evvizo.app;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.evvizo.app.SiteAuth.json;

final class SiteSupport {

    static final int MAX_OPEN = 5, MAX_IMAGES = 3, IMAGE_MAX = 100_000, DAILY_REQUESTS = 5;

    public static final class Image {
        public final String id = UUID.randomUUID().toString();
        public final String type;
        public final int width, height;
        public final byte[] bytes;

        Image(String type, int width, int height, byte[] bytes) {
            this.type = type;
            this.width = width;
            this.height = height;
            this.bytes = bytes;
        }
    }

    public static final class Message {
        public final String id = UUID.randomUUID().toString();
        public final String author, body;
        public final Instant createdAt;
        public final List<Image> images;

        Message(String author, String body, Instant createdAt, List<Image> images) {
            this.author = author;
            this.body = body;
            this.createdAt = createdAt;
            this.images = images;
        }
    }

    public static final class Ticket {
        public final String id = UUID.randomUUID().toString();
        public final String accountId, subject;
        public String status = "open";
        public final List<Message> messages = new ArrayList<>();

        Ticket(String accountId, String subject) {
            this.accountId = accountId;
            this.subject = subject;
        }
    }

    public static final class GameRequest {
        public final String id = UUID.randomUUID().toString();
        public final String accountId, name;
        public String status = "new";
        public final Instant createdAt = Instant.now();

        GameRequest(String accountId, String name) {
            this.accountId = accountId;
            this.name = name;
        }
    }

    private final Site s;
    public final Map<String, Ticket> tickets = new LinkedHashMap<>();
    public final List<GameRequest> requests = new ArrayList<>();
    private Instant last = Instant.EPOCH;

    SiteSupport(Site site) {
        s = site;
        s.route("GET", "/api/v1/client/tickets", this::list);
        s.route("POST", "/api/v1/client/tickets", this::create);
        s.route("GET", "/api/v1/client/tickets/{id}", r -> thread(ticket(r)));
        s.route("POST", "/api/v1/client/tickets/{id}/messages", this::reply);
        s.route("POST", "/api/v1/client/tickets/{id}/close", this::close);
        s.route("GET", "/api/v1/client/tickets/{id}/images/{image}", this::image);
        s.route("POST", "/api/v1/client/game-requests", this::request);
        s.route("GET", "/api/v1/client/game-requests", this::requestList);
    }

    // ------------------------------------------------------------------------------------------
    // Tickets

    /** The signed-in account, when it has ever bought a subscription. */
    private Site.Account subscriber(Site.Req r) throws Site.Fail {
        Site.Account a = r.account();
        if (a.tier == null)
            throw Site.Fail.of(403, "subscription_required", "ثبت گزارش مشکل مخصوص کاربرانی است که اشتراک خریده‌اند", null);
        return a;
    }

    private Ticket ticket(Site.Req r) throws Site.Fail {
        Site.Account a = subscriber(r);
        Ticket t = tickets.get(r.param(0));
        if (t == null || !t.accountId.equals(a.id)) throw Site.Fail.of(404, "not_found", "این گزارش پیدا نشد", null);
        return t;
    }

    private int open(String accountId) {
        int n = 0;
        for (Ticket t : tickets.values()) if (t.accountId.equals(accountId) && !"closed".equals(t.status)) n++;
        return n;
    }

    /** Message times strictly increase, so each answer has its own last-message time. */
    private Instant stamp() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        last = now.isAfter(last) ? now : last.plusMillis(1);
        return last;
    }

    private static JSONObject row(Ticket t) {
        return json("id", t.id, "subject", t.subject, "status", t.status,
                "createdAt", t.messages.get(0).createdAt.toString(),
                "lastMessageAt", t.messages.get(t.messages.size() - 1).createdAt.toString());
    }

    private static JSONObject thread(Ticket t) {
        JSONArray messages = new JSONArray();
        for (Message m : t.messages) {
            JSONArray images = new JSONArray();
            for (Image i : m.images)
                images.put(json("id", i.id, "type", i.type, "width", i.width, "height", i.height, "size", i.bytes.length));
            messages.put(json("id", m.id, "author", m.author, "body", m.body, "createdAt", m.createdAt.toString(),
                    "images", images));
        }
        return json("ticket", row(t), "messages", messages);
    }

    private Object list(Site.Req r) throws Site.Fail {
        Site.Account a = subscriber(r);
        List<Ticket> mine = new ArrayList<>();
        for (Ticket t : tickets.values()) if (t.accountId.equals(a.id)) mine.add(t);
        mine.sort((x, y) -> y.messages.get(y.messages.size() - 1).createdAt
                .compareTo(x.messages.get(x.messages.size() - 1).createdAt));
        JSONArray rows = new JSONArray();
        for (Ticket t : mine) rows.put(row(t));
        return json("canCreate", open(a.id) < MAX_OPEN, "tickets", rows);
    }

    private Object create(Site.Req r) throws Site.Fail {
        Site.Account a = subscriber(r);
        String title = r.text("title").replaceAll("[\\x00-\\x1f\\x7f]", " ").replaceAll("\\s+", " ");
        if (title.length() < 3 || title.length() > 120)
            throw Site.Fail.of(400, "invalid_input", "عنوان باید بین ۳ تا ۱۲۰ حرف باشد.", "title");
        String body = r.text("message");
        if (body.length() < 3 || body.length() > 4000)
            throw Site.Fail.of(400, "invalid_input", "توضیحات باید بین ۳ تا ۴۰۰۰ حرف باشد.", "message");
        List<Image> images = images(r);
        if (open(a.id) >= MAX_OPEN)
            throw Site.Fail.of(409, "too_many_open", "حداکثر ۵ گزارش باز می‌توانی داشته باشی", null);
        Ticket t = new Ticket(a.id, title);
        t.messages.add(new Message("user", body, stamp(), images));
        tickets.put(t.id, t);
        return thread(t);
    }

    private Object reply(Site.Req r) throws Site.Fail {
        Ticket t = ticket(r);
        String body = r.text("message");
        List<Image> images = images(r);
        if (body.length() > 4000 || (images.isEmpty() && body.length() < 2))
            throw Site.Fail.of(400, "invalid_input", "پیام را بنویس یا عکس صفحه را اضافه کن (حداکثر ۴۰۰۰ حرف).", "message");
        t.messages.add(new Message("user", body, stamp(), images));
        t.status = "open";
        return thread(t);
    }

    private Object close(Site.Req r) throws Site.Fail {
        Ticket t = ticket(r);
        t.status = "closed";
        return thread(t);
    }

    private Object image(Site.Req r) throws Site.Fail {
        Ticket t = ticket(r);
        for (Message m : t.messages)
            for (Image i : m.images) if (i.id.equals(r.param(1))) return new Site.Reply(200, i.type, i.bytes);
        throw Site.Fail.of(404, "not_found", "این عکس پیدا نشد", null);
    }

    /** The request's "images": Base64 JPEG or PNG files, at most MAX_IMAGES of IMAGE_MAX bytes. */
    private static List<Image> images(Site.Req r) throws Site.Fail {
        List<Image> out = new ArrayList<>();
        JSONArray list = r.body.optJSONArray("images");
        if (list == null) return out;
        if (list.length() > MAX_IMAGES) throw Site.Fail.of(400, "invalid_input", "حداکثر ۳ عکس در هر پیام", "images");
        for (int i = 0; i < list.length(); i++) {
            byte[] bytes;
            BufferedImage picture;
            try {
                bytes = Base64.getDecoder().decode(list.optString(i, ""));
                picture = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IllegalArgumentException | IOException bad) {
                bytes = new byte[0];
                picture = null;
            }
            boolean jpeg = bytes.length > 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8;
            boolean png = bytes.length > 8 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
            if (picture == null || !(jpeg || png))
                throw Site.Fail.of(400, "invalid_input", "فقط عکس JPG یا PNG پذیرفته می‌شود.", "images");
            if (bytes.length > IMAGE_MAX)
                throw Site.Fail.of(413, "invalid_input", "هر عکس حداکثر ۱۰۰ کیلوبایت است.", "images");
            out.add(new Image(png ? "image/png" : "image/jpeg", picture.getWidth(), picture.getHeight(), bytes));
        }
        return out;
    }

    /** Test hook, the support team: answers the account's newest ticket; returns the ticket id. */
    public String answer(String accountId, String body) {
        synchronized (s) {
            Ticket newest = null;
            for (Ticket t : tickets.values()) if (t.accountId.equals(accountId)) newest = t;
            if (newest == null) throw new IllegalStateException("no ticket for " + accountId);
            newest.messages.add(new Message("admin", body, stamp(), new ArrayList<>()));
            newest.status = "answered";
            return newest.id;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Game requests

    private Object request(Site.Req r) throws Site.Fail {
        Site.Account a = r.account();
        String name = r.text("name").replaceAll("[\\x00-\\x1f\\x7f]", " ").replaceAll("\\s+", " ");
        int length = name.codePointCount(0, name.length());
        if (length < 2 || length > 60)
            throw Site.Fail.of(400, "invalid_input", "اسم بازی باید بین ۲ تا ۶۰ حرف باشد.", "name");
        Instant dayAgo = Instant.now().minus(1, ChronoUnit.DAYS);
        int today = 0;
        for (GameRequest g : requests) if (g.accountId.equals(a.id) && g.createdAt.isAfter(dayAgo)) today++;
        if (today >= DAILY_REQUESTS)
            throw Site.Fail.of(429, "rate_limited", "امروز به اندازه‌ی کافی درخواست فرستاده‌ای؛ فردا دوباره امتحان کن.", null);
        GameRequest g = new GameRequest(a.id, name);
        requests.add(g);
        return json("request", requestJson(g));
    }

    private static JSONObject requestJson(GameRequest g) {
        return json("id", g.id, "name", g.name, "status", g.status, "createdAt", SiteKit.iso(g.createdAt));
    }

    private Object requestList(Site.Req r) throws Site.Fail {
        Site.Account a = r.account();
        JSONArray rows = new JSONArray();
        for (int i = requests.size() - 1; i >= 0 && rows.length() < 50; i--)
            if (requests.get(i).accountId.equals(a.id)) rows.put(requestJson(requests.get(i)));
        return json("requests", rows);
    }
}
