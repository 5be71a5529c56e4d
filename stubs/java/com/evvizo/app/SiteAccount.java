/*
 * STAND-IN, not part of the app: the account-screen part of the stand-in site (see Site.java). It
 * stands in for the site's profile photo (GET, PUT and DELETE /api/v1/client/avatar: it keeps the
 * bytes and a version per account), the name change, the email check (the code it would send by
 * email is kept in Site.sentCodes), the account's DNS IPs (the requester's address as this server
 * sees it), the requester's ISP (GET /api/v1/client/isp: the key and name its table of address
 * ranges gives the requester's address) and the inbox (GET /api/v1/client/inbox, api.md §8.2),
 * served from the items it holds per account. It also keeps the notice and the name warning the
 * account object carries (accountJson passes through carry). Tests add inbox items, notices and
 * warnings with its hooks.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import static com.evvizo.app.SiteAuth.json;

final class SiteAccount {

  static final int PHOTO_MAX = 100_000;

  private final Site s;
  /** Per account id: the photo's bytes, its version (kept after a delete, so versions grow). */
  private final Map<String, byte[]> photos = new HashMap<>();
  private final Map<String, Long> versions = new HashMap<>();
  private final Map<String, String[]> emailChecks = new HashMap<>(); // {email, code}
  final Map<String, List<String>> ips = new HashMap<>();
  private final Map<String, List<JSONObject>> inbox = new HashMap<>();
  private final Map<String, JSONObject> notices = new HashMap<>();
  private final Map<String, JSONObject> nameWarnings = new HashMap<>();
  /** The ISPs' address ranges as {address prefix, key, name}: ranges of this machine stand in (a
   * phone's network N connects from 127.0.N.1, ShadowPhoneNetwork). */
  private static final String[][] ISPS = {{"127.0.0.", "tci", "مخابرات"}, {"127.0.1.", "shatel", "شاتل"}, {"127.0.2.", "mci", "همراه اول"}};
  /** The cadence the inbox asks for (everyMinutes). */
  public int inboxMinutes = 60;

  SiteAccount(Site site) {
    s = site;
    s.route("GET", "/api/v1/client/avatar", this::photo);
    s.route("PUT", "/api/v1/client/avatar", this::putPhoto);
    s.route("DELETE", "/api/v1/client/avatar", this::deletePhoto);
    s.route("POST", "/api/v1/client/account/name", this::name);
    s.route("POST", "/api/v1/client/account/email/start", this::emailStart);
    s.route("POST", "/api/v1/client/account/email/verify", this::emailVerify);
    for (String method : new String[]{"GET", "POST", "DELETE"}) s.route(method, "/api/v1/client/dns/ips", this::dnsIps);
    s.route("GET", "/api/v1/client/inbox", this::inbox);
    s.route("GET", "/api/v1/client/isp", this::isp);
  }

  /** Adds what the account object carries from here: the photo's version, notice, name warning. */
  JSONObject carry(Site.Account a, JSONObject account) {
    SiteAuth.put(account, "avatar", photos.containsKey(a.id) ? json("version", versions.get(a.id)) : null);
    if (notices.containsKey(a.id)) SiteAuth.put(account, "notice", notices.get(a.id));
    if (nameWarnings.containsKey(a.id)) SiteAuth.put(account, "nameWarning", nameWarnings.get(a.id));
    return account;
  }

  // ------------------------------------------------------------------------------------------
  // Profile photo

  private Object photo(Site.Req r) throws Site.Fail {
    byte[] b = photos.get(r.account().id);
    if (b == null) throw Site.Fail.of(404, "not_found", "عکسی نیست.", null);
    return new Site.Reply(200, b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
  }

  private Object putPhoto(Site.Req r) throws Site.Fail {
    Site.Account a = r.account();
    byte[] b;
    try {
      b = Base64.getDecoder().decode(r.text("image"));
    } catch (IllegalArgumentException e) {
      b = new byte[0];
    }
    boolean jpeg = b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF;
    boolean png = b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    if (!jpeg && !png || b.length >= PHOTO_MAX)
      throw Site.Fail.of(400, "invalid_image", "این عکس پذیرفته نشد؛ عکس دیگری انتخاب کن.", "image");
    long version = versions.merge(a.id, 1L, Long::sum);
    photos.put(a.id, b);
    return json("avatar", json("version", version));
  }

  private Object deletePhoto(Site.Req r) throws Site.Fail {
    if (photos.remove(r.account().id) == null) throw Site.Fail.of(404, "not_found", "عکسی نیست.", null);
    return json("avatar", null);
  }

  // ------------------------------------------------------------------------------------------
  // Name and email

  private Object name(Site.Req r) throws Site.Fail {
    Site.Account a = r.account();
    String first = r.text("firstName"), last = r.text("lastName");
    SiteAuth.checkName(first, last);
    a.firstName = first;
    a.lastName = last;
    nameWarnings.remove(a.id);
    return json("user", json("firstName", first, "lastName", last));
  }

  private Object emailStart(Site.Req r) throws Site.Fail {
    Site.Account a = r.account();
    String email = SiteKit.normEmail(r.text("email"));
    if (email == null) throw Site.Fail.of(400, "invalid_email", "ایمیل درست نیست.", "email");
    Site.Account other = s.accountByIdentifier(email);
    if (other != null && other != a)
      throw Site.Fail.of(409, "email_taken", "این ایمیل برای حساب دیگری ثبت شده است.", "email");
    String code = s.digits(6);
    emailChecks.put(a.id, new String[]{email, code});
    s.sentCodes.add(new Site.SentCode(email, "email", "email", code));
    return json("channel", "email");
  }

  private Object emailVerify(Site.Req r) throws Site.Fail {
    Site.Account a = r.account();
    String[] check = emailChecks.get(a.id);
    if (check == null || !check[0].equals(SiteKit.normEmail(r.text("email"))))
      throw Site.Fail.of(400, "code_expired", "اول برای این ایمیل کد بگیر.", "code");
    if (!check[1].equals(SiteKit.latin(r.text("code")).replaceAll("\\D", "")))
      throw Site.Fail.of(400, "invalid_code", "کد درست نیست.", "code");
    emailChecks.remove(a.id);
    a.email = check[0];
    return json("email", a.email);
  }

  // ------------------------------------------------------------------------------------------
  // DNS IPs and inbox

  /** GET lists, POST adds the requester's address, DELETE removes {"ip"}; each answers the list. */
  private Object dnsIps(Site.Req r) throws Site.Fail {
    List<String> list = ips.computeIfAbsent(r.account().id, k -> new ArrayList<>());
    if ("POST".equals(r.method) && !list.contains(r.remote)) list.add(r.remote);
    if ("DELETE".equals(r.method) && !list.remove(r.text("ip")))
      throw Site.Fail.of(404, "not_found", "این آیپی ثبت نشده است.", "ip");
    List<JSONObject> rows = new ArrayList<>();
    for (String ip : list) rows.add(json("ip", ip));
    return json("current", r.remote, "ips", SiteKit.array(rows), "servers", SiteKit.array(s.catalog.dnsServers));
  }

  /** The requester's ISP by its address ("unknown" outside the table). */
  private Object isp(Site.Req r) throws Site.Fail {
    r.session();
    for (String[] isp : ISPS) if (r.remote.startsWith(isp[0])) return json("isp", json("key", isp[1], "name", isp[2]));
    return json("isp", json("key", "unknown", "name", ""));
  }

  /** The account's items (none without a bearer). */
  private Object inbox(Site.Req r) throws Site.Fail {
    Site.Session session = r.optionalSession();
    List<JSONObject> items = session == null ? null : inbox.get(session.accountId);
    return json("everyMinutes", inboxMinutes, "items", SiteKit.array(items == null ? new ArrayList<>() : items));
  }

  // ------------------------------------------------------------------------------------------
  // Test hooks

  /** Puts an item in the account's inbox (ids as api.md §8.2: ann-…, note-…, ticket-…, update-…). */
  public void addInboxItem(String accountId, String id, String type, String title, String body) {
    synchronized (s) {
      inbox.computeIfAbsent(accountId, k -> new ArrayList<>()).add(json("id", id, "type", type, "title", title, "body", body));
    }
  }

  /** Gives the account a notice (api.md §3.4); returns its id ("note-…", as the inbox names it). */
  public String setNotice(String accountId, String kind, String title, String message) {
    synchronized (s) {
      String id = "note-" + UUID.randomUUID();
      notices.put(accountId, json("id", id, "kind", kind, "title", title, "message", message));
      return id;
    }
  }

  /** Gives the account a name warning (api.md §3.2); a name change clears it. */
  public void warnName(String accountId, String title, String message) {
    synchronized (s) {
      nameWarnings.put(accountId, json("at", SiteKit.iso(SiteKit.now()), "title", title, "message", message));
    }
  }

  /** The account's photo bytes, or null. */
  public byte[] photo(String accountId) {
    synchronized (s) {
      return photos.get(accountId);
    }
  }

  /** The account's registered DNS IPs. */
  public List<String> dnsIps(String accountId) {
    synchronized (s) {
      return new ArrayList<>(ips.getOrDefault(accountId, new ArrayList<>()));
    }
  }
}
