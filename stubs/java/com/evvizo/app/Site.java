/*
 * STAND-IN, not part of the app. It stands in for the site's HTTPS API at https://api.example
 * (Api.BASE), which cannot be reached here, and for the speed-test host that SpeedTest measures
 * against. It is one small working server on the JDK's com.sun.net.httpserver, bound to port 443
 * of the address api.example has in stubs/hosts (127.0.0.1), with the TLS key in stubs/site.p12,
 * that keeps all of its state in memory on this instance and computes every reply from what it
 * was sent and what it stored. The hosts file
 * stubs/hosts sends api.example here; stubs/site.p12 is also the JVM's trust store.
 *
 * This file holds the server itself: start-up, TLS, the routing table (one dispatch on method and
 * path), the request and error helpers, the in-memory records, and the public hooks that tests
 * use. The endpoints live in SiteAuth (sign-in, account) and SiteCatalog (locations, configs,
 * gates, games, policy, app version, speed test); SiteKit holds the echo ports and small helpers.
 * Later parts add their own Site*.java file and register routes the same way, with
 * site.route(method, path, handler) in their constructor, made in Site's constructor.
 */
package com.evvizo.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import static com.evvizo.app.SiteKit.*;

/** The stand-in site: start it with {@link #start()}; the public methods are test hooks. */
public final class Site {

  static {
    // The captcha is drawn with java.awt; there is no display here.
    System.setProperty("java.awt.headless", "true");
  }

  public static final String BASE = "https://api.example";
  public static final String HOST = "127.0.0.1";
  static final String STORE_PASS = "evvizo-stand-in";
  /** System property that names a different key store file. */
  public static final String KEYSTORE_PROPERTY = "evvizo.site.keystore";
  /** Cross-class-loader slot (in System properties) holding a Runnable that frees port 443. */
  private static final String OWNER_KEY = "evvizo.site.owner";

  private static Site instance;

  /**
   * Starts the stand-in once per class loader and returns it; later calls return the same one.
   * If another class loader's copy holds port 443 (Robolectric may make more than one sandbox),
   * that copy is told to let go, and this one takes the port over, keeping its own state.
   */
  public static synchronized Site start() {
    try {
      if (instance == null) instance = new Site();
      if (!instance.live) instance.bind();
      return instance;
    } catch (Exception e) {
      throw new IllegalStateException("stand-in site did not start: " + e, e);
    }
  }

  // ------------------------------------------------------------------------------------------
  // Records (all state lives on the instance)

  public static final class Account {
    public final String id = UUID.randomUUID().toString();
    public String phone;          // 09xxxxxxxxx, or null
    public String email;          // lower case, or null
    String salt;
    String passwordHash;
    public String firstName = "";
    public String lastName = "";
    public String tier;           // bronze|silver|gold|diamond, null = never subscribed
    public String planId;
    public String planName;
    public long totalBytes;
    public long usedBytes;
    public boolean unlimited;
    public Instant periodStartsAt;
    public Instant expiresAt;
    public int maxDevices = 2;
    public long downloadBytes;    // the download package paid for with a plan; 0 = none
    public Instant downloadExpiresAt;
    public String referralCode;
    public String referredBy;     // account id
    public String blockKind;      // null = not blocked; "name" or "other"
    public String blockMessage;
    public String renameToken;
    public Instant renameTokenExpires;
    public String pendingFirst;
    public String pendingLast;
    public final Instant createdAt = now();

    public String identifier() { return phone != null ? phone : email; }
  }

  public static final class Device {
    public final String id = UUID.randomUUID().toString();
    public final String accountId;
    public String name = "";
    public String platform = "other";
    public String appVersion = "";
    public String installId = "";
    public final Instant createdAt = now();
    public Instant lastSeenAt = now();

    Device(String accountId) { this.accountId = accountId; }
  }

  public static final class Session {
    public final String token;
    public final String accountId;
    public final String deviceId;

    Session(String token, String accountId, String deviceId) {
      this.token = token;
      this.accountId = accountId;
      this.deviceId = deviceId;
    }
  }

  /** A code the site would have sent by SMS or email. */
  public static final class SentCode {
    public final String to;       // normalized phone or email
    public final String purpose;  // "register" or "reset"
    public final String channel;  // "sms" or "email"
    public final String code;
    public final Instant at = now();

    SentCode(String to, String purpose, String channel, String code) {
      this.to = to;
      this.purpose = purpose;
      this.channel = channel;
      this.code = code;
    }
  }

  // ------------------------------------------------------------------------------------------
  // State

  final SecureRandom random = new SecureRandom();
  public final Map<String, Account> accounts = new LinkedHashMap<>();
  public final Map<String, Device> devices = new LinkedHashMap<>();
  public final Map<String, Session> sessions = new HashMap<>();
  public final List<SentCode> sentCodes = new ArrayList<>();
  /** Plan id per tier, used in account.subscription.plan. */
  final Map<String, String> tierPlans = new HashMap<>();

  final SiteShop shop;
  final SiteSupport support;
  final SiteMedia media;
  final SiteAuth auth;
  final SiteCatalog catalog;
  final SiteAccount profile;
  final SiteDns dns;
  public final SiteTelemetry telemetry;

  private final List<Route> routes = new ArrayList<>();
  private HttpsServer server;
  private volatile boolean live;
  private final Runnable releaser = this::release;

  private Site() throws IOException {
    for (String t : new String[]{"bronze", "silver", "gold", "diamond"})
      tierPlans.put(t, UUID.randomUUID().toString());
    shop = new SiteShop(this);
    support = new SiteSupport(this);
    media = new SiteMedia(this);
    auth = new SiteAuth(this);
    catalog = new SiteCatalog(this);
    profile = new SiteAccount(this);
    dns = new SiteDns(this);
    telemetry = new SiteTelemetry(this);
  }

  // ------------------------------------------------------------------------------------------
  // Routing

  /** One endpoint: returns a JSONObject (sent as 200 JSON) or a {@link Reply}. */
  interface Handler {
    Object handle(Req r) throws Fail;
  }

  private static final class Route {
    final String method;
    final Pattern path;
    final Handler handler;

    Route(String method, Pattern path, Handler handler) {
      this.method = method;
      this.path = path;
      this.handler = handler;
    }
  }

  /** Adds a route; "{name}" in the path matches one path segment, read with Req.param(i). */
  void route(String method, String path, Handler handler) {
    String regex = Pattern.quote(path).replaceAll("\\{[a-zA-Z]+\\}", "\\\\E([^/]+)\\\\Q");
    routes.add(new Route(method, Pattern.compile(regex), handler));
  }

  /** A request as the handlers see it. */
  final class Req {
    final String method;
    final String path;
    final List<String> params = new ArrayList<>();
    final Map<String, String> query = new HashMap<>();
    final JSONObject body;
    final String bearer;
    final String remote;
    private Session session;

    Req(HttpExchange ex, Matcher m, byte[] raw) throws Fail {
      method = ex.getRequestMethod();
      path = ex.getRequestURI().getRawPath();
      for (int i = 1; i <= m.groupCount(); i++) params.add(decode(m.group(i)));
      String q = ex.getRequestURI().getRawQuery();
      if (q != null) for (String pair : q.split("&")) {
        if (pair.isEmpty()) continue;
        int eq = pair.indexOf('=');
        query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
      }
      String header = ex.getRequestHeaders().getFirst("Authorization");
      bearer = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
      remote = ex.getRemoteAddress().getAddress().getHostAddress();
      String text = new String(raw, StandardCharsets.UTF_8).trim();
      try {
        body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
      } catch (JSONException e) {
        throw Fail.of(400, "invalid_input", "درخواست نامعتبر است.", null);
      }
    }

    String param(int i) { return params.get(i); }

    /** The body's value as trimmed text, or "" (JSON null and non-strings count as missing). */
    String text(String key) {
      Object v = body.opt(key);
      return v instanceof String ? ((String) v).trim() : "";
    }

    /** The body's value as text exactly as sent (not trimmed), or "". */
    String raw(String key) {
      Object v = body.opt(key);
      return v instanceof String ? (String) v : "";
    }

    /** The signed-in session; 401 without a valid bearer, 403 account_disabled when blocked. */
    Session session() throws Fail {
      Session s = sessionAllowBlocked();
      Account a = accounts.get(s.accountId);
      if (a.blockKind != null) throw auth.blockedFail(a);
      return s;
    }

    /** Like session() but lets a blocked account through (logout). */
    Session sessionAllowBlocked() throws Fail {
      if (session != null) return session;
      Session s = bearer == null ? null : sessions.get(bearer);
      if (s == null || !accounts.containsKey(s.accountId) || !devices.containsKey(s.deviceId))
        throw Fail.of(401, "unauthorized", "ورودت منقضی شده است؛ دوباره وارد حسابت شو.", null);
      devices.get(s.deviceId).lastSeenAt = now();
      return session = s;
    }

    /** The session when a bearer is sent (a bad one still gives 401), or null without one. */
    Session optionalSession() throws Fail {
      return bearer == null ? null : session();
    }

    Account account() throws Fail { return accounts.get(session().accountId); }
  }

  /** An error reply: {"error","message","field",...extra} with a status and optional headers. */
  static final class Fail extends Exception {
    private static final long serialVersionUID = 1L;
    final int status;
    final JSONObject body = new JSONObject();
    final Map<String, String> headers = new LinkedHashMap<>();

    private Fail(int status, String error, String message, String field) {
      super(error);
      this.status = status;
      try {
        body.put("error", error).put("message", message).put("field", field == null ? "" : field);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
    }

    static Fail of(int status, String error, String message, String field) {
      return new Fail(status, error, message, field);
    }

    Fail with(String key, Object value) {
      try {
        body.put(key, value);
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      return this;
    }

    Fail header(String name, String value) {
      headers.put(name, value);
      return this;
    }
  }

  /** A non-JSON reply (bytes with a content type). */
  static final class Reply {
    final int status;
    final String type;
    final byte[] bytes;

    Reply(int status, String type, byte[] bytes) {
      this.status = status;
      this.type = type;
      this.bytes = bytes;
    }
  }

  private void serve(HttpExchange ex) {
    try {
      Object out;
      Map<String, String> headers = new LinkedHashMap<>();
      int status = 200;
      try {
        byte[] raw = readBody(ex.getRequestBody(), 16 << 20);
        String path = ex.getRequestURI().getRawPath();
        Route match = null;
        Matcher found = null;
        boolean knownPath = false;
        for (Route r : routes) {
          Matcher m = r.path.matcher(path);
          if (!m.matches()) continue;
          knownPath = true;
          if (r.method.equals(ex.getRequestMethod())) {
            match = r;
            found = m;
            break;
          }
        }
        if (match == null) {
          throw knownPath ? Fail.of(405, "method_not_allowed", "این درخواست پشتیبانی نمی‌شود.", null)
                  : Fail.of(404, "not_found", "پیدا نشد.", null);
        }
        synchronized (this) {
          out = match.handler.handle(new Req(ex, found, raw));
        }
      } catch (Fail f) {
        status = f.status;
        out = f.body;
        headers.putAll(f.headers);
      } catch (RuntimeException e) {
        status = 500;
        out = Fail.of(500, "server_error", "خطای سرور؛ کمی بعد دوباره امتحان کن.", null).body;
      }
      for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
      byte[] bytes;
      if (out instanceof Reply) {
        Reply r = (Reply) out;
        status = r.status;
        bytes = r.bytes;
        ex.getResponseHeaders().set("Content-Type", r.type);
      } else {
        bytes = String.valueOf(out == null ? new JSONObject() : out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      }
      ex.getResponseHeaders().set("Cache-Control", "no-store");
      ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      if (bytes.length > 0) try (OutputStream o = ex.getResponseBody()) {
        o.write(bytes);
      }
    } catch (IOException ignored) {
      // The client went away.
    } finally {
      ex.close();
    }
  }

  // ------------------------------------------------------------------------------------------
  // Server start and port hand-over

  private void bind() throws Exception {
    Object other = System.getProperties().get(OWNER_KEY);
    if (other instanceof Runnable && other != releaser) ((Runnable) other).run();
    SSLContext tls = SSLContext.getInstance("TLS");
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStoreFile())) {
      ks.load(in, STORE_PASS.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, STORE_PASS.toCharArray());
    tls.init(kmf.getKeyManagers(), null, null);
    HttpsServer s = null;
    for (int attempt = 0; s == null; attempt++) {
      try {
        s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 64);
      } catch (java.net.BindException busy) {
        // A freed port can take a moment to come back.
        if (attempt >= 20) throw busy;
        Thread.sleep(100);
      }
    }
    s.setHttpsConfigurator(new HttpsConfigurator(tls));
    ExecutorService pool = Executors.newCachedThreadPool(daemon("site-http"));
    s.setExecutor(pool);
    s.createContext("/", this::serve);
    catalog.speedContexts(s);
    server = s;
    // The server's dispatcher thread inherits daemon status from the thread that starts it, so a
    // daemon thread starts it and the stand-in never keeps the JVM alive.
    HttpsServer started = s;
    Thread t = daemon("site-start").newThread(started::start);
    t.start();
    t.join();
    dns.open();
    live = true;
    System.getProperties().put(OWNER_KEY, releaser);
  }

  /** Frees port 443 (another class loader's copy is taking over); the state stays. */
  private synchronized void release() {
    if (server != null) server.stop(0);
    dns.close();
    server = null;
    live = false;
  }

  static File keyStoreFile() {
    String named = System.getProperty(KEYSTORE_PROPERTY);
    if (named != null && !named.isEmpty()) return new File(named);
    for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
      File f = new File(dir, "stubs/site.p12");
      if (f.isFile()) return f;
    }
    throw new IllegalStateException("stubs/site.p12 not found; set -D" + KEYSTORE_PROPERTY);
  }

  // ------------------------------------------------------------------------------------------
  // Small helpers shared by the Site* parts

  String digits(int n) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++) b.append((char) ('0' + random.nextInt(10)));
    return b.toString();
  }

  String token() {
    byte[] b = new byte[32];
    random.nextBytes(b);
    return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
  }

  String randomKey() {
    byte[] b = new byte[32];
    random.nextBytes(b);
    return java.util.Base64.getEncoder().encodeToString(b);
  }

  Account accountByIdentifier(String normalized) {
    if (normalized == null) return null;
    for (Account a : accounts.values())
      if (normalized.equals(a.phone) || normalized.equals(a.email)) return a;
    return null;
  }

  List<Device> devicesOf(String accountId) {
    List<Device> out = new ArrayList<>();
    for (Device d : devices.values()) if (d.accountId.equals(accountId)) out.add(d);
    return out;
  }

  /** Removes a device and every token issued to it. */
  void removeDevice(String deviceId) {
    devices.remove(deviceId);
    sessions.values().removeIf(s -> s.deviceId.equals(deviceId));
  }

  String newReferralCode() {
    String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    while (true) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < 8; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
      String code = b.toString();
      boolean used = false;
      for (Account a : accounts.values()) used |= code.equals(a.referralCode);
      if (!used) return code;
    }
  }

  /** Gives an account a package of the tier: the traffic, 30 days from now. */
  void subscribe(Account a, String tier, long totalBytes, long usedBytes) {
    a.tier = tierRank(tier) > 0 ? tier : null;
    a.planId = a.tier == null ? null : tierPlans.get(a.tier);
    a.planName = null;
    for (SiteShop.Plan p : shop.plans) if (p.tier.equals(a.tier)) a.planName = p.name;
    a.totalBytes = Math.max(0, totalBytes);
    a.usedBytes = Math.max(0, usedBytes);
    a.periodStartsAt = a.tier == null && totalBytes <= 0 ? null : now();
    a.expiresAt = a.periodStartsAt == null ? null : a.periodStartsAt.plus(30, ChronoUnit.DAYS);
  }

  /** "active", "exhausted", "expired" or "none", from the account's package. */
  static String trafficStatus(Account a) {
    if (a.tier == null && a.totalBytes <= 0 && !a.unlimited) return "none";
    if (a.expiresAt != null && !Instant.now().isBefore(a.expiresAt)) return "expired";
    if (!a.unlimited && a.usedBytes >= a.totalBytes) return "exhausted";
    return "active";
  }

  /** The tier that opens locations: the plan's tier while the package is active, else none. */
  static String effectiveTier(Account a) {
    return a != null && "active".equals(trafficStatus(a)) ? a.tier : null;
  }

  // ------------------------------------------------------------------------------------------
  // Test hooks

  /** Creates an account; returns its id. tier null = no subscription; phone or email may be null. */
  public synchronized String createAccount(String phone, String email, String password, String firstName,
                                           String lastName, String tier, long totalBytes, long usedBytes,
                                           int maxDevices) {
    Account a = new Account();
    a.phone = normPhone(phone);
    a.email = normEmail(email);
    if (a.phone == null && a.email == null) throw new IllegalArgumentException("needs a phone or an email");
    if (accountByIdentifier(a.phone) != null || accountByIdentifier(a.email) != null)
      throw new IllegalArgumentException("identifier already used");
    a.salt = token();
    a.passwordHash = hashPassword(a.salt, password);
    a.firstName = firstName == null ? "" : firstName;
    a.lastName = lastName == null ? "" : lastName;
    a.maxDevices = Math.max(1, maxDevices);
    a.referralCode = newReferralCode();
    subscribe(a, tier, totalBytes, usedBytes);
    accounts.put(a.id, a);
    return a.id;
  }

  /** An account with no package (nobody paid), two devices, names علی رضایی. */
  public synchronized String createAccount(String phoneOrEmail, String password) {
    boolean mail = phoneOrEmail.indexOf('@') >= 0;
    return createAccount(mail ? null : phoneOrEmail, mail ? phoneOrEmail : null, password,
            "علی", "رضایی", null, 0, 0, 2);
  }

  /** The account with this id, phone or email (any accepted form), or null. */
  public synchronized Account account(String idOrIdentifier) {
    Account a = accounts.get(idOrIdentifier);
    return a != null ? a : accountByIdentifier(normIdentifier(idOrIdentifier));
  }

  public synchronized String accountIdOf(String identifier) {
    Account a = account(identifier);
    return a == null ? null : a.id;
  }

  /** Disables the account: kind "name" (rename form) or anything else (plain block). */
  public synchronized void disableAccount(String accountId, String kind) {
    disableAccount(accountId, kind, null);
  }

  public synchronized void disableAccount(String accountId, String kind, String message) {
    Account a = must(accountId);
    a.blockKind = "name".equals(kind) ? "name" : "other";
    a.blockMessage = message;
    a.pendingFirst = null;
    a.pendingLast = null;
    a.renameToken = null;
    if ("name".equals(a.blockKind)) auth.renameTokenFor(a);
  }

  /** Lifts the block (a rename form still open then gets 409 state_changed). */
  public synchronized void enableAccount(String accountId) {
    Account a = must(accountId);
    a.blockKind = null;
    a.blockMessage = null;
  }

  /** The admin accepts the name sent with the rename form: it becomes the name, the block lifts. */
  public synchronized void approvePendingName(String accountId) {
    Account a = must(accountId);
    if (a.pendingFirst == null) throw new IllegalStateException("no name is pending");
    a.firstName = a.pendingFirst;
    a.lastName = a.pendingLast;
    a.pendingFirst = null;
    a.pendingLast = null;
    enableAccount(accountId);
  }

  /** The current rename token of a name-blocked account (minted if needed), or null. */
  public synchronized String renameToken(String accountId) {
    Account a = must(accountId);
    return "name".equals(a.blockKind) ? auth.renameTokenFor(a) : null;
  }

  public synchronized void setTier(String accountId, String tier) {
    Account a = must(accountId);
    subscribe(a, tier, a.totalBytes, a.usedBytes);
  }

  public synchronized void setTraffic(String accountId, long totalBytes, long usedBytes) {
    Account a = must(accountId);
    a.totalBytes = Math.max(0, totalBytes);
    a.usedBytes = Math.max(0, usedBytes);
  }

  public synchronized void setExpiresAt(String accountId, Instant expiresAt) {
    must(accountId).expiresAt = expiresAt;
  }

  public synchronized void setMaxDevices(String accountId, int maxDevices) {
    must(accountId).maxDevices = Math.max(1, maxDevices);
  }

  public synchronized List<Device> devices(String accountId) {
    return devicesOf(must(accountId).id);
  }

  /** Signs an account in on a new device without the login form; returns the bearer token. */
  public synchronized String issueToken(String accountId, String deviceName) {
    Account a = must(accountId);
    Device d = new Device(a.id);
    d.name = deviceName == null ? "" : deviceName;
    d.platform = "android";
    d.appVersion = "5.13.0";
    devices.put(d.id, d);
    Session s = new Session(token(), a.id, d.id);
    sessions.put(s.token, s);
    return s.token;
  }

  /** Revokes every token of the account (its devices stay listed); returns how many. */
  public synchronized int revokeTokens(String accountId) {
    String id = must(accountId).id;
    int before = sessions.size();
    sessions.values().removeIf(s -> s.accountId.equals(id));
    return before - sessions.size();
  }

  public synchronized int tokenCount(String accountId) {
    String id = must(accountId).id;
    int n = 0;
    for (Session s : sessions.values()) if (s.accountId.equals(id)) n++;
    return n;
  }

  /** The answer of the captcha with this id (null once used or unknown). */
  public synchronized String captchaAnswer(String captchaId) {
    return auth.captchaAnswer(captchaId);
  }

  /** The answer of the most recently issued captcha. */
  public synchronized String lastCaptchaAnswer() {
    return auth.lastCaptchaAnswer;
  }

  /** The last code "sent" to this phone or email (any purpose), or null. */
  public synchronized String lastCodeSentTo(String identifier) {
    String to = normIdentifier(identifier);
    for (int i = sentCodes.size() - 1; i >= 0; i--)
      if (sentCodes.get(i).to.equals(to)) return sentCodes.get(i).code;
    return null;
  }

  public synchronized String lastRegistrationCode() {
    return lastCode("register");
  }

  public synchronized String lastResetCode() {
    return lastCode("reset");
  }

  private String lastCode(String purpose) {
    for (int i = sentCodes.size() - 1; i >= 0; i--)
      if (sentCodes.get(i).purpose.equals(purpose)) return sentCodes.get(i).code;
    return null;
  }

  /** The location id for a country code (DE, NL, TR, AE, FI, FR, GB, SE), or null. */
  public synchronized String locationId(String countryCode) {
    return catalog.locationId(countryCode);
  }

  public List<SiteCatalog.Location> locations() {
    return catalog.locations;
  }

  public List<SiteCatalog.Gate> gates() {
    return catalog.gates;
  }

  public SiteCatalog catalog() {
    return catalog;
  }

  private Account must(String accountId) {
    Account a = account(accountId);
    if (a == null) throw new IllegalArgumentException("no such account: " + accountId);
    return a;
  }
}
