/*
 * STAND-IN, not part of the app: the sign-in and account part of the stand-in site (see
 * Site.java). It stands in for the site's captcha, registration, password reset, login, logout,
 * device list, account and blocked-account rename endpoints. It is a plain stand-in: it keeps
 * accounts and issues tokens in memory; the codes it would send by SMS or email are kept in
 * Site.sentCodes, and each captcha's answer is readable from the Site object.
 */
package com.evvizo.app;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SiteAuth {

  static final int CAPTCHA_SECONDS = 300;
  static final int CODE_MINUTES = 10;
  /** Seconds before a code may be sent again; tests may shorten it. */
  static int resendSeconds = 60;
  static final int MAX_TRIES = 5;
  static final String BLOCKED_OTHER = "حساب کاربری شما توسط ادمین مسدود گردید.";
  static final String BLOCKED_NAME =
          "حساب کاربری شما به خاطر نام نادرست بسته شد؛ نام و نام خانوادگی واقعی‌ات را بفرست تا ادمین بررسی کند.";
  static final String BLOCKED_PENDING = "نامت فرستاده شد؛ بعد از تأیید ادمین حسابت باز می‌شود.";

  private static final class Captcha {
    final String answer;
    final Instant expires;

    Captcha(String answer, Instant expires) {
      this.answer = answer;
      this.expires = expires;
    }
  }

  private static final class Pending {
    final String id = UUID.randomUUID().toString();
    String firstName, lastName, phone, email, salt, passwordHash, referredBy;
    String code;
    Instant codeExpires, resendAt;
    int tries;
  }

  private static final class Reset {
    String code;
    Instant expires;
    int tries;
  }

  private final Site s;
  private final Map<String, Captcha> captchas = new LinkedHashMap<>();
  String lastCaptchaAnswer;
  private final Map<String, Pending> pendings = new LinkedHashMap<>();
  private final Map<String, Reset> resets = new HashMap<>();        // account id -> reset code
  private final Map<String, Instant> forgotNext = new HashMap<>();  // identifier -> next allowed

  SiteAuth(Site site) {
    s = site;
    s.route("POST", "/api/v1/client/captcha", this::captcha);
    s.route("POST", "/api/v1/client/register/start", this::registerStart);
    s.route("POST", "/api/v1/client/register/verify", this::registerVerify);
    s.route("POST", "/api/v1/client/register/resend", this::registerResend);
    s.route("POST", "/api/v1/client/password/forgot", this::forgot);
    s.route("POST", "/api/v1/client/password/reset", this::reset);
    s.route("POST", "/api/v1/client/login", this::login);
    s.route("POST", "/api/v1/client/logout", this::logout);
    s.route("GET", "/api/v1/client/devices", this::devices);
    s.route("DELETE", "/api/v1/client/devices/{id}", this::deleteDevice);
    s.route("GET", "/api/v1/client/account", this::account);
    s.route("POST", "/api/v1/client/blocked-name", this::blockedName);
  }

  // ------------------------------------------------------------------------------------------
  // Captcha

  private Object captcha(Site.Req r) throws Site.Fail {
    Instant now = Instant.now();
    captchas.values().removeIf(c -> now.isAfter(c.expires));
    String answer = s.digits(5);
    String id = UUID.randomUUID().toString();
    captchas.put(id, new Captcha(answer, now.plusSeconds(CAPTCHA_SECONDS)));
    lastCaptchaAnswer = answer;
    return json("id", id, "image", "data:image/png;base64," + Base64.getEncoder().encodeToString(drawCaptcha(answer)),
            "expiresIn", CAPTCHA_SECONDS);
  }

  String captchaAnswer(String id) {
    Captcha c = captchas.get(id);
    return c == null ? null : c.answer;
  }

  /** Checks a captcha answer and uses the captcha up, right or wrong. */
  private boolean useCaptcha(String id, String typed) {
    Captcha c = id == null ? null : captchas.remove(id);
    return c != null && Instant.now().isBefore(c.expires) && c.answer.equals(SiteKit.latin(typed).trim());
  }

  /** Segments a..g (bits 0..6) lit for each digit. */
  private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

  /** A PNG of the digits drawn as slanted segment strokes over noise (no fonts needed). */
  private byte[] drawCaptcha(String digits) {
    int w = 40 + digits.length() * 30, h = 64;
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(new Color(0xF1F5F9));
    g.fillRect(0, 0, w, h);
    for (int i = 0; i < 140; i++) {
      g.setColor(new Color(150 + s.random.nextInt(90), 150 + s.random.nextInt(90), 150 + s.random.nextInt(90)));
      g.fillOval(s.random.nextInt(w), s.random.nextInt(h), 2, 2);
    }
    for (int i = 0; i < digits.length(); i++) {
      int mask = SEGMENTS[digits.charAt(i) - '0'];
      AffineTransform keep = g.getTransform();
      double cx = 20 + i * 30 + 11, cy = h / 2.0 + s.random.nextInt(9) - 4;
      g.translate(cx, cy);
      g.rotate((s.random.nextDouble() - 0.5) * 0.4);
      g.shear(-0.15, 0);
      g.setColor(new Color(20 + s.random.nextInt(80), 30 + s.random.nextInt(80), 60 + s.random.nextInt(120)));
      g.setStroke(new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      int x0 = -9, x1 = 9, y0 = -17, y1 = 0, y2 = 17;
      int[][] seg = {{x0, y0, x1, y0}, {x1, y0, x1, y1}, {x1, y1, x1, y2}, {x0, y2, x1, y2},
              {x0, y1, x0, y2}, {x0, y0, x0, y1}, {x0, y1, x1, y1}};
      for (int k = 0; k < 7; k++)
        if ((mask & (1 << k)) != 0) g.drawLine(seg[k][0], seg[k][1], seg[k][2], seg[k][3]);
      g.setTransform(keep);
    }
    g.setStroke(new BasicStroke(1.5f));
    for (int i = 0; i < 4; i++) {
      g.setColor(new Color(100 + s.random.nextInt(120), 100 + s.random.nextInt(120), 100 + s.random.nextInt(120)));
      g.drawLine(0, s.random.nextInt(h), w, s.random.nextInt(h));
    }
    g.dispose();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  // ------------------------------------------------------------------------------------------
  // Registration

  private Object registerStart(Site.Req r) throws Site.Fail {
    boolean captchaOk = useCaptcha(r.text("captchaId"), r.text("captcha"));
    String first = r.text("firstName"), last = r.text("lastName");
    checkName(first, last);
    String phone = SiteKit.normPhone(r.text("phone"));
    if (phone == null)
      throw Site.Fail.of(400, "invalid_phone", "یک شماره موبایل ایرانی درست (مثل 09121234567) بنویس.", "phone");
    String email = null;
    if (!r.text("email").isEmpty()) {
      email = SiteKit.normEmail(r.text("email"));
      if (email == null) throw Site.Fail.of(400, "invalid_email", "ایمیل درست نیست.", "email");
    }
    String password = r.raw("password");
    checkPassword(password);
    String referredBy = null;
    String ref = SiteKit.latin(r.text("ref")).replaceAll("\\s+", "");
    if (!ref.isEmpty()) {
      for (Site.Account a : s.accounts.values()) if (ref.equalsIgnoreCase(a.referralCode)) referredBy = a.id;
      if (referredBy == null) throw Site.Fail.of(400, "invalid_ref", "این کد دعوت پیدا نشد.", "ref");
    }
    if (!captchaOk)
      throw Site.Fail.of(400, "invalid_captcha", "کد تصویر درست نیست؛ کد تصویر تازه را بنویس.", "captcha");
    if (s.accountByIdentifier(phone) != null)
      throw Site.Fail.of(409, "phone_taken", "با این شماره قبلاً حساب ساخته شده؛ وارد شو یا رمزت را بازیابی کن.", "phone");
    if (email != null && s.accountByIdentifier(email) != null)
      throw Site.Fail.of(409, "email_taken", "این ایمیل برای حساب دیگری ثبت شده است.", "email");
    pendings.values().removeIf(p -> p.phone.equals(phone));
    Pending p = new Pending();
    p.firstName = first;
    p.lastName = last;
    p.phone = phone;
    p.email = email;
    p.salt = s.token();
    p.passwordHash = SiteKit.hashPassword(p.salt, password);
    p.referredBy = referredBy;
    sendRegisterCode(p);
    return json("pendingId", p.id, "maskedIdentifier", mask(phone), "channel", "sms", "resendIn", resendSeconds);
  }

  private void sendRegisterCode(Pending p) {
    Instant now = Instant.now();
    p.code = s.digits(6);
    p.codeExpires = now.plus(CODE_MINUTES, ChronoUnit.MINUTES);
    p.resendAt = now.plusSeconds(resendSeconds);
    p.tries = 0;
    pendings.put(p.id, p);
    s.sentCodes.add(new Site.SentCode(p.phone, "register", "sms", p.code));
  }

  private Object registerVerify(Site.Req r) throws Site.Fail {
    Pending p = pendings.get(r.text("pendingId"));
    if (p == null || Instant.now().isAfter(p.codeExpires)) {
      if (p != null) pendings.remove(p.id);
      throw Site.Fail.of(400, "code_expired", "این کد دیگر معتبر نیست؛ دوباره ثبت‌نام کن.", "code");
    }
    if (!p.code.equals(SiteKit.latin(r.text("code")).replaceAll("\\D", ""))) {
      if (++p.tries >= MAX_TRIES) {
        pendings.remove(p.id);
        throw Site.Fail.of(400, "code_expired", "چند بار کد نادرست وارد شد؛ دوباره ثبت‌نام کن.", "code");
      }
      throw Site.Fail.of(400, "invalid_code", "کد درست نیست.", "code");
    }
    pendings.remove(p.id);
    if (s.accountByIdentifier(p.phone) != null)
      throw Site.Fail.of(409, "phone_taken", "با این شماره قبلاً حساب ساخته شده؛ وارد شو.", "phone");
    Site.Account a = new Site.Account();
    a.phone = p.phone;
    a.email = p.email != null && s.accountByIdentifier(p.email) == null ? p.email : null;
    a.salt = p.salt;
    a.passwordHash = p.passwordHash;
    a.firstName = p.firstName;
    a.lastName = p.lastName;
    a.referralCode = s.newReferralCode();
    a.referredBy = p.referredBy;
    s.accounts.put(a.id, a);
    Site.Device d = newDevice(a, r.body.optJSONObject("device"));
    return signInReply(a, d);
  }

  private Object registerResend(Site.Req r) throws Site.Fail {
    Pending p = pendings.get(r.text("pendingId"));
    if (p == null || Instant.now().isAfter(p.codeExpires.plus(CODE_MINUTES, ChronoUnit.MINUTES)))
      throw Site.Fail.of(400, "code_expired", "این درخواست منقضی شده؛ دوباره ثبت‌نام کن.", "code");
    long wait = secondsUntil(p.resendAt);
    if (wait > 0) throw tooSoon(wait);
    sendRegisterCode(p);
    return json("resendIn", resendSeconds, "maskedIdentifier", mask(p.phone), "channel", "sms");
  }

  // ------------------------------------------------------------------------------------------
  // Password reset

  private Object forgot(Site.Req r) throws Site.Fail {
    boolean captchaOk = useCaptcha(r.text("captchaId"), r.text("captcha"));
    String id = SiteKit.normIdentifier(r.text("identifier"));
    if (id == null)
      throw Site.Fail.of(400, "invalid_identifier", "یک شماره موبایل ایرانی یا ایمیل درست بنویس.", "identifier");
    if (!captchaOk)
      throw Site.Fail.of(400, "invalid_captcha", "کد تصویر درست نیست؛ کد تصویر تازه را بنویس.", "captcha");
    long wait = secondsUntil(forgotNext.get(id));
    if (wait > 0) throw tooSoon(wait);
    forgotNext.put(id, Instant.now().plusSeconds(resendSeconds));
    String channel = id.indexOf('@') >= 0 ? "email" : "sms";
    Site.Account a = s.accountByIdentifier(id);
    if (a != null) {
      // The site answers the same way for unknown identifiers; only real accounts get a code.
      Reset rs = new Reset();
      rs.code = s.digits(6);
      rs.expires = Instant.now().plus(CODE_MINUTES, ChronoUnit.MINUTES);
      resets.put(a.id, rs);
      s.sentCodes.add(new Site.SentCode(id, "reset", channel, rs.code));
    }
    return json("channel", channel, "resendIn", resendSeconds);
  }

  private Object reset(Site.Req r) throws Site.Fail {
    String id = SiteKit.normIdentifier(r.text("identifier"));
    if (id == null)
      throw Site.Fail.of(400, "invalid_identifier", "یک شماره موبایل ایرانی یا ایمیل درست بنویس.", "identifier");
    String password = r.raw("password");
    checkPassword(password);
    Site.Account a = s.accountByIdentifier(id);
    Reset rs = a == null ? null : resets.get(a.id);
    if (rs == null) throw Site.Fail.of(400, "invalid_code", "کد درست نیست.", "code");
    if (Instant.now().isAfter(rs.expires)) {
      resets.remove(a.id);
      throw Site.Fail.of(400, "code_expired", "کد منقضی شده؛ دوباره کد بگیر.", "code");
    }
    if (!rs.code.equals(SiteKit.latin(r.text("code")).replaceAll("\\D", ""))) {
      if (++rs.tries >= MAX_TRIES) {
        resets.remove(a.id);
        throw Site.Fail.of(400, "code_expired", "چند بار کد نادرست وارد شد؛ دوباره کد بگیر.", "code");
      }
      throw Site.Fail.of(400, "invalid_code", "کد درست نیست.", "code");
    }
    resets.remove(a.id);
    a.salt = s.token();
    a.passwordHash = SiteKit.hashPassword(a.salt, password);
    // A new password signs every device out.
    for (Site.Device d : s.devicesOf(a.id)) s.removeDevice(d.id);
    return json("reset", true);
  }

  // ------------------------------------------------------------------------------------------
  // Login, logout, devices

  private Object login(Site.Req r) throws Site.Fail {
    String id = SiteKit.normIdentifier(r.text("identifier"));
    if (id == null)
      throw Site.Fail.of(400, "invalid_identifier", "یک شماره موبایل ایرانی یا ایمیل درست بنویس.", "identifier");
    String password = r.raw("password");
    Site.Account a = s.accountByIdentifier(id);
    if (a == null || password.isEmpty() || !SiteKit.hashPassword(a.salt, password).equals(a.passwordHash))
      throw Site.Fail.of(400, "invalid_credentials", "شماره/ایمیل یا رمز عبور درست نیست.", "password");
    if (a.blockKind != null) throw blockedFail(a);
    JSONObject info = r.body.optJSONObject("device");
    String forget = r.text("forgetDeviceId");
    if (!forget.isEmpty()) {
      Site.Device f = s.devices.get(forget);
      if (f != null && f.accountId.equals(a.id)) s.removeDevice(f.id);
    }
    // The same install signing in again takes its old device slot (its old tokens end).
    String installId = info == null ? "" : info.optString("installId", "").trim();
    Site.Device d = null;
    if (!installId.isEmpty()) for (Site.Device x : s.devicesOf(a.id)) if (installId.equals(x.installId)) d = x;
    if (d != null) {
      String reuse = d.id;
      s.sessions.values().removeIf(x -> x.deviceId.equals(reuse));
      describe(d, info);
    } else {
      java.util.List<Site.Device> list = s.devicesOf(a.id);
      if (list.size() >= a.maxDevices) {
        JSONArray rows = new JSONArray();
        for (Site.Device x : list) rows.put(deviceJson(x, false));
        throw Site.Fail.of(409, "device_limit",
                "حسابت روی " + SiteKit.fa(a.maxDevices) + " دستگاه وارد است؛ برای ورود در این گوشی، یکی را از حسابت خارج کن.",
                null).with("maxDevices", a.maxDevices).with("devices", rows);
      }
      d = newDevice(a, info);
    }
    return signInReply(a, d);
  }

  private Object logout(Site.Req r) throws Site.Fail {
    Site.Session session = r.sessionAllowBlocked();
    s.removeDevice(session.deviceId);
    return json("signedOut", true);
  }

  private Object devices(Site.Req r) throws Site.Fail {
    Site.Session session = r.session();
    Site.Account a = s.accounts.get(session.accountId);
    JSONArray rows = new JSONArray();
    for (Site.Device d : s.devicesOf(a.id)) rows.put(deviceJson(d, d.id.equals(session.deviceId)));
    return json("maxDevices", a.maxDevices, "devices", rows);
  }

  private Object deleteDevice(Site.Req r) throws Site.Fail {
    Site.Session session = r.session();
    Site.Device d = s.devices.get(r.param(0));
    if (d == null || !d.accountId.equals(session.accountId))
      throw Site.Fail.of(404, "not_found", "این دستگاه پیدا نشد.", null);
    s.removeDevice(d.id);
    return json("removed", d.id);
  }

  private Site.Device newDevice(Site.Account a, JSONObject info) {
    Site.Device d = new Site.Device(a.id);
    describe(d, info);
    s.devices.put(d.id, d);
    return d;
  }

  private static void describe(Site.Device d, JSONObject info) {
    if (info == null) return;
    d.name = cut(info.optString("name", ""), 100);
    d.platform = cut(info.optString("platform", "other").toLowerCase(java.util.Locale.ROOT), 20);
    d.appVersion = cut(info.optString("appVersion", ""), 40);
    d.installId = cut(info.optString("installId", ""), 100);
    d.lastSeenAt = SiteKit.now();
  }

  private JSONObject signInReply(Site.Account a, Site.Device d) {
    Site.Session session = new Site.Session(s.token(), a.id, d.id);
    s.sessions.put(session.token, session);
    return json("token", session.token, "account", accountJson(a, d));
  }

  static JSONObject deviceJson(Site.Device d, boolean current) {
    return json("id", d.id, "name", d.name, "platform", d.platform, "appVersion", d.appVersion,
            "createdAt", SiteKit.iso(d.createdAt), "lastSeenAt", SiteKit.iso(d.lastSeenAt), "current", current);
  }

  // ------------------------------------------------------------------------------------------
  // Account and blocks

  private Object account(Site.Req r) throws Site.Fail {
    Site.Session session = r.session();
    return accountJson(s.accounts.get(session.accountId), s.devices.get(session.deviceId));
  }

  JSONObject accountJson(Site.Account a, Site.Device d) {
    String status = Site.trafficStatus(a);
    JSONObject traffic = json("totalBytes", a.totalBytes, "usedBytes", a.usedBytes,
            "remainingBytes", Math.max(0, a.totalBytes - a.usedBytes), "unlimited", a.unlimited,
            "unlimitedTraffic", a.unlimited || a.totalBytes >= 1125899906842624L,
            "periodStartsAt", SiteKit.iso(a.periodStartsAt), "expiresAt", SiteKit.iso(a.expiresAt), "status", status);
    JSONObject plan = a.tier == null ? null : json("id", a.planId, "name", a.planName, "tier", a.tier);
    String downloadStatus = a.downloadBytes <= 0 ? "none"
            : Instant.now().isBefore(a.downloadExpiresAt) ? "active" : "expired";
    int invited = 0;
    for (Site.Account x : s.accounts.values()) if (a.id.equals(x.referredBy)) invited++;
    return s.profile.carry(a, json(
            "user", json("firstName", a.firstName, "lastName", a.lastName, "identifier", a.identifier()),
            "traffic", traffic,
            "device", json("name", d == null ? "" : d.name),
            "links", json("dashboard", Site.BASE + "/dashboard", "register", Site.BASE + "/register",
                    "forgot", Site.BASE + "/forgot-password"),
            "subscription", json("subscriber", a.tier != null, "active", a.tier != null && "active".equals(status),
                    "plan", plan, "expiresAt", SiteKit.iso(a.expiresAt)),
            "referral", json("code", a.referralCode, "url", Site.BASE + "/r/" + a.referralCode, "percent", 10,
                    "invited", invited, "discounts", 0),
            "email", a.email,
            "download", json("totalBytes", a.downloadBytes, "remainingBytes", a.downloadBytes,
                    "expiresAt", SiteKit.iso(a.downloadExpiresAt), "status", downloadStatus),
            "packageAlert", "active".equals(status) ? null : SiteCatalog.noTraffic(a, status).body.opt("packageAlert"),
            "avatar", null));
  }

  /** A name-blocked account's rename token: kept while valid, renewed for another hour. */
  String renameTokenFor(Site.Account a) {
    Instant now = Instant.now();
    if (a.renameToken == null || a.renameTokenExpires == null || now.isAfter(a.renameTokenExpires))
      a.renameToken = s.token();
    a.renameTokenExpires = now.plus(1, ChronoUnit.HOURS);
    return a.renameToken;
  }

  /** 403 account_disabled with the block (api.md §3.1). */
  Site.Fail blockedFail(Site.Account a) {
    JSONObject body = blockBody(a);
    return Site.Fail.of(403, "account_disabled", body.optString("message"), null).with("blocked", body.opt("blocked"));
  }

  private JSONObject blockBody(Site.Account a) {
    boolean name = "name".equals(a.blockKind);
    boolean pending = a.pendingFirst != null;
    String message = a.blockMessage != null ? a.blockMessage
            : !name ? BLOCKED_OTHER : pending ? BLOCKED_PENDING : BLOCKED_NAME;
    JSONObject blocked = json("kind", name ? "name" : "other");
    if (name) put(blocked, "renameToken", renameTokenFor(a));
    if (name && pending) put(blocked, "pendingName", json("firstName", a.pendingFirst, "lastName", a.pendingLast));
    return json("message", message, "blocked", blocked);
  }

  private Object blockedName(Site.Req r) throws Site.Fail {
    String token = r.text("token");
    Site.Account a = null;
    for (Site.Account x : s.accounts.values())
      if (!token.isEmpty() && token.equals(x.renameToken) && x.renameTokenExpires != null
              && Instant.now().isBefore(x.renameTokenExpires)) a = x;
    if (a == null)
      throw Site.Fail.of(401, "invalid_token", "زمان این فرم تمام شد؛ دوباره وارد حسابت شو و نامت را بفرست.", null);
    if (!"name".equals(a.blockKind))
      throw Site.Fail.of(409, "state_changed", "وضعیت حسابت عوض شده است؛ دوباره وارد حسابت شو.", null);
    String first = r.text("firstName"), last = r.text("lastName");
    checkName(first, last);
    a.pendingFirst = first;
    a.pendingLast = last;
    return blockBody(a);
  }

  // ------------------------------------------------------------------------------------------
  // Helpers

  static void checkName(String first, String last) throws Site.Fail {
    if (first.isEmpty() || first.length() > 50)
      throw Site.Fail.of(400, "invalid_first_name", first.isEmpty() ? "نامت را بنویس." : "نام حداکثر ۵۰ حرف است.", "firstName");
    if (last.isEmpty() || last.length() > 50)
      throw Site.Fail.of(400, "invalid_last_name", last.isEmpty() ? "نام خانوادگی را بنویس." : "نام خانوادگی حداکثر ۵۰ حرف است.", "lastName");
  }

  private static void checkPassword(String password) throws Site.Fail {
    if (password.length() < 8 || password.length() > 128)
      throw Site.Fail.of(400, "invalid_password", "رمز باید بین ۸ تا ۱۲۸ کاراکتر باشد.", "password");
  }

  private static Site.Fail tooSoon(long seconds) {
    return Site.Fail.of(429, "rate_limited", "کمی صبر کن؛ تا " + SiteKit.fa(seconds) + " ثانیه‌ی دیگر می‌توانی دوباره کد بگیری.", null)
            .header("Retry-After", Long.toString(seconds));
  }

  private static long secondsUntil(Instant t) {
    if (t == null) return 0;
    long ms = t.toEpochMilli() - System.currentTimeMillis();
    return ms <= 0 ? 0 : (ms + 999) / 1000;
  }

  static String mask(String phone) {
    return phone.length() == 11 ? phone.substring(0, 4) + "***" + phone.substring(7) : phone;
  }

  private static String cut(String v, int max) {
    String t = v == null ? "" : v.trim();
    return t.length() > max ? t.substring(0, max) : t;
  }

  /** A JSONObject from key/value pairs; null values become JSON null. */
  static JSONObject json(Object... kv) {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
    return o;
  }

  static void put(JSONObject o, String key, Object value) {
    try {
      o.put(key, value == null ? JSONObject.NULL : value);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
