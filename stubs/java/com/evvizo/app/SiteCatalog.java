/*
 * STAND-IN, not part of the app: the connection-data part of the stand-in site (see Site.java).
 * It stands in for the site's location list, per-location tunnel configs, gates, games catalogue,
 * auto-route policy and latest-app-version endpoints, and for the speed-test host's /__down and
 * /__up. The "VPN servers" and gates it hands out are 127.0.0.1 ports where it answers: every
 * location has a UDP port that echoes each datagram back, and every gate has a UDP and a TCP
 * echo on one port, so probes measure real round trips on this machine.
 */
package com.evvizo.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.evvizo.app.SiteAuth.json;
import static com.evvizo.app.SiteAuth.put;

public final class SiteCatalog {

  /** One stand-in VPN server of a location. */
  public static final class Server {
    public final String id = UUID.randomUUID().toString();
    public final String label;
    public final String role;
    public final String publicKey;     // base64 of a real X25519 public key
    public final String fecKey;
    public final Map<String, Object> awg = new LinkedHashMap<>();

    Server(String label, String role, String publicKey, String fecKey) {
      this.label = label;
      this.role = role;
      this.publicKey = publicKey;
      this.fecKey = fecKey;
    }
  }

  public static final class Location {
    public final String id = UUID.randomUUID().toString();
    public final String countryCode;
    public String name;
    public String minTier;            // null = every subscription
    public boolean online = true;
    public boolean auto = true;
    public final int port;            // UDP echo on 127.0.0.1
    public final List<Server> servers = new ArrayList<>();
    /** The ports of its configs' paths (alternative endpoints), in the order handed out. */
    public final List<Integer> paths = new ArrayList<>();

    Location(String countryCode, String name, String minTier, int port) {
      this.countryCode = countryCode;
      this.name = name;
      this.minTier = minTier;
      this.port = port;
      paths.add(port);
    }
  }

  public static final class Gate {
    public final String id = UUID.randomUUID().toString();
    public final String kind;         // gate | download
    public final String protocol;     // vless | vmess
    public final String name;
    public final String countryCode;
    public final int port;            // UDP and TCP echo on 127.0.0.1

    Gate(String kind, String protocol, String name, String countryCode, int port) {
      this.kind = kind;
      this.protocol = protocol;
      this.name = name;
      this.countryCode = countryCode;
      this.port = port;
    }
  }

  public static final class Game {
    public final String id = UUID.randomUUID().toString();
    public final String name;
    public final List<String> android;

    Game(String name, String... android) {
      this.name = name;
      this.android = Arrays.asList(android);
    }
  }

  private final Site s;
  public final List<Location> locations = new ArrayList<>();
  public final List<Gate> gates = new ArrayList<>();
  public final List<Game> games = new ArrayList<>();
  /** (account id + "|" + device public key) -> {tunnel address, preshared key}. */
  private final Map<String, String[]> peers = new HashMap<>();
  private int nextPeer = 2;

  // Auto-route policy (api.md §9.5); tests may change these.
  public int policyVersion = 1;
  public boolean downloadEnabled = true;
  public int startKbps = 2000, startSeconds = 8, quietKbps = 200, quietSeconds = 30;
  public List<String> gameKinds = new ArrayList<>(Arrays.asList("location", "gate"));
  public List<String> dnsServers = new ArrayList<>(Arrays.asList("127.0.0.53", "127.0.0.54"));
  /** The newest app version the site offers (GET /api/v1/app/latest, GET /app.apk). */
  public String latestVersion = "5.13.0";
  public String tunnelDns = "10.66.0.1";
  public int mtu = 1280;

  SiteCatalog(Site site) throws IOException {
    s = site;
    location("DE", "آلمان، فرانکفورت", null, 2);
    location("NL", "هلند، آمستردام", null, 2);
    location("TR", "ترکیه، استانبول", null, 1);
    location("AE", "امارات، دبی", "gold", 1);
    location("FI", "فنلاند، هلسینکی", null, 1);
    location("FR", "فرانسه، پاریس", null, 1);
    location("GB", "انگلیس، لندن", null, 1);
    location("SE", "سوئد، استکهلم", null, 1);
    gates.add(new Gate("gate", "vless", "دروازه‌ی آلمان", "DE", SiteKit.openEcho(true)));
    gates.add(new Gate("download", "vmess", "دانلود سریع هلند", "NL", SiteKit.openEcho(true)));
    gates.add(new Gate("download", "vless", "دانلود سریع آلمان", "DE", SiteKit.openEcho(true)));
    games.add(new Game("eFootball", "jp.konami.pesam"));
    games.add(new Game("PUBG Mobile", "com.tencent.ig", "com.pubg.imobile", "com.pubg.krmobile"));
    games.add(new Game("Call of Duty: Mobile", "com.activision.callofduty.shooter"));
    games.add(new Game("Clash Royale", "com.supercell.clashroyale"));
    games.add(new Game("Clash of Clans", "com.supercell.clashofclans"));
    games.add(new Game("Free Fire", "com.dts.freefireth"));
    games.add(new Game("Mobile Legends", "com.mobile.legends"));

    s.route("GET", "/api/v1/client/locations", this::locationList);
    s.route("POST", "/api/v1/client/locations/{id}/configs", this::configs);
    s.route("GET", "/api/v1/client/gates", this::gateList);
    s.route("GET", "/api/v1/games", this::gameList);
    s.route("GET", "/api/v1/client/policy", this::policy);
    s.route("GET", "/api/v1/app/latest", this::latest);
    s.route("GET", "/app.apk", r -> new Site.Reply(200, "application/vnd.android.package-archive", apk()));
  }

  void location(String cc, String name, String minTier, int servers) throws IOException {
    Location l = new Location(cc, name, minTier, SiteKit.openEcho(false));
    for (int i = 1; i <= servers; i++) {
      byte[] fec = new byte[16];
      s.random.nextBytes(fec);
      Server v = new Server(cc + "-" + i, i == 1 ? "primary" : "backup", x25519PublicKey(), hex(fec));
      v.awg.put("Jc", 4);
      v.awg.put("Jmin", 40);
      v.awg.put("Jmax", 70);
      v.awg.put("S1", 15 + s.random.nextInt(100));
      v.awg.put("S2", 15 + s.random.nextInt(100));
      for (int h = 1; h <= 4; h++) v.awg.put("H" + h, 5 + s.random.nextInt(Integer.MAX_VALUE - 5));
      l.servers.add(v);
    }
    locations.add(l);
  }

  String locationId(String countryCode) {
    for (Location l : locations) if (l.countryCode.equalsIgnoreCase(countryCode)) return l.id;
    return null;
  }

  /** Is the location closed to this account (null = a guest)? */
  private static boolean locked(Location l, Site.Account a) {
    return l.minTier != null && SiteKit.tierRank(Site.effectiveTier(a)) < SiteKit.tierRank(l.minTier);
  }

  private static String lockedNote(Location l) {
    String tier = "diamond".equals(l.minTier) ? "الماس" : "gold".equals(l.minTier) ? "طلایی"
            : "silver".equals(l.minTier) ? "نقره‌ای" : "برنزی";
    return "این لوکیشن ویژه‌ی اشتراک " + tier + " و بالاتر است؛ برای استفاده از آن، اشتراکت را ارتقا بده.";
  }

  // ------------------------------------------------------------------------------------------
  // Endpoints

  private Object locationList(Site.Req r) throws Site.Fail {
    Site.Session session = r.optionalSession();
    Site.Account a = session == null ? null : s.accounts.get(session.accountId);
    JSONArray rows = new JSONArray();
    for (Location l : locations) {
      JSONArray members = new JSONArray();
      for (Server v : l.servers) members.put(v.id);
      JSONObject row = json("id", l.id, "name", l.name, "countryCode", l.countryCode, "host", Site.HOST,
              "online", l.online, "auto", l.auto, "servers", members);
      if (l.minTier != null) {
        boolean locked = locked(l, a);
        put(row, "access", json("minTier", l.minTier, "locked", locked, "lockedNote", locked ? lockedNote(l) : null));
      }
      rows.put(row);
    }
    return json("locations", rows);
  }

  private Object configs(Site.Req r) throws Site.Fail {
    Site.Session session = r.session();
    Site.Account a = s.accounts.get(session.accountId);
    Location l = null;
    for (Location x : locations) if (x.id.equals(r.param(0))) l = x;
    if (l == null) throw Site.Fail.of(404, "not_found", "این لوکیشن پیدا نشد.", null);
    String publicKey = r.text("publicKey");
    if (!isKey(publicKey))
      throw Site.Fail.of(400, "invalid_input", "کلید این دستگاه معتبر نیست.", "publicKey");
    if (locked(l, a)) throw Site.Fail.of(403, "location_locked", lockedNote(l), null);
    String status = Site.trafficStatus(a);
    if (!"active".equals(status)) throw noTraffic(a, status);
    String[] peer = peer(a.id, publicKey);
    JSONArray configs = new JSONArray();
    for (Server v : l.servers) {
      JSONArray alt = new JSONArray().put(l.port), paths = new JSONArray();
      for (int p : l.paths) paths.put(json("via", "direct", "host", Site.HOST, "awgPort", p,
              "altPorts", new JSONArray().put(p), "fecPort", p, "beyondMs", null));
      JSONObject awg = new JSONObject();
      for (Map.Entry<String, Object> e : v.awg.entrySet()) put(awg, e.getKey(), e.getValue());
      // Each config points at the location's UDP echo. The echo sends the client's handshake
      // packets back unchanged, where an AmneziaWG server would answer them, so probes see round
      // trips but no tunnel ever comes up.
      configs.put(json("serverId", v.id, "name", l.name, "server", v.label, "host", Site.HOST,
              "publicKey", v.publicKey, "presharedKey", peer[1], "address", peer[0], "dns", tunnelDns, "mtu", mtu,
              "awgPort", l.port, "altPorts", alt, "fec", json("port", l.port, "key", v.fecKey), "awg", awg,
              "readyInSeconds", 0, "role", v.role, "busy", false, "via", "direct", "paths", paths));
    }
    return json("location", json("id", l.id, "name", l.name, "countryCode", l.countryCode),
            "primaryRetrySeconds", 300, "configs", configs);
  }

  /** 403 for an account without a usable package, with the package alert (api.md §3.3). */
  static Site.Fail noTraffic(Site.Account a, String status) {
    String code, kind, title, message;
    if ("exhausted".equals(status)) {
      code = "traffic_exhausted";
      kind = "exhausted";
      title = "حجم بسته‌ات تمام شد";
      message = "حجم بسته‌ی اشتراکت تمام شده است؛ برای وصل شدن، بسته‌ی تازه بخر.";
    } else if ("expired".equals(status)) {
      code = "traffic_expired";
      kind = "expired";
      title = "زمان اشتراکت تمام شد";
      message = "مدت اشتراکت به پایان رسیده است؛ برای وصل شدن، اشتراکت را تمدید کن.";
    } else {
      code = "no_traffic";
      kind = "none";
      title = "هنوز اشتراکی نداری";
      message = "برای وصل شدن، اول یک اشتراک بخر.";
    }
    String id = "pkg-" + kind + "-" + (a.periodStartsAt == null ? a.id : a.periodStartsAt.getEpochSecond());
    return Site.Fail.of(403, code, message, null).with("packageAlert",
            json("id", id, "kind", kind, "title", title, "message", message, "action", "خرید اشتراک"));
  }

  /** The tunnel address and preshared key of one (account, device key), made on first use. */
  private String[] peer(String accountId, String publicKey) {
    return peers.computeIfAbsent(accountId + "|" + publicKey, k -> {
      int n;
      do {
        n = nextPeer++;
      } while ((n & 0xFF) == 0 || (n & 0xFF) == 255 || n == 1);
      return new String[]{"10.66." + ((n >> 8) & 0xFF) + "." + (n & 0xFF), s.randomKey()};
    });
  }

  private Object gateList(Site.Req r) throws Site.Fail {
    Site.Session session = r.session();
    JSONArray rows = new JSONArray();
    for (Gate g : gates) {
      String user = UUID.nameUUIDFromBytes((session.accountId + "|" + g.id).getBytes(StandardCharsets.UTF_8)).toString();
      // The outbound names an echo port, not a VLESS or VMess server: nothing on that port reads
      // the request or connects onward, so no traffic passes through it beyond this machine.
      JSONObject outbound = "vless".equals(g.protocol)
              ? json("type", "vless", "server", Site.HOST, "server_port", g.port, "uuid", user, "flow", "",
                      "packet_encoding", "xudp")
              : json("type", "vmess", "server", Site.HOST, "server_port", g.port, "uuid", user, "security", "auto",
                      "alter_id", 0);
      rows.put(json("id", g.id, "kind", g.kind, "protocol", g.protocol, "name", g.name, "countryCode", g.countryCode,
              "host", Site.HOST, "port", g.port, "outbound", outbound));
    }
    return json("enabled", true, "gates", rows);
  }

  private Object gameList(Site.Req r) {
    JSONArray rows = new JSONArray();
    for (Game g : games) rows.put(json("id", g.id, "name", g.name, "android", SiteKit.array(g.android)));
    return json("games", rows);
  }

  private Object policy(Site.Req r) {
    return json("policy", policyVersion,
            "download", json("enabled", downloadEnabled, "startKbps", startKbps, "startSeconds", startSeconds,
                    "quietKbps", quietKbps, "quietSeconds", quietSeconds),
            "game", json("kinds", SiteKit.array(gameKinds)),
            "dns", json("servers", SiteKit.array(dnsServers)));
  }

  private Object latest(Site.Req r) {
    return json("android", json("version", latestVersion, "url", Site.BASE + "/app.apk", "sha256", SiteKit.sha256Hex(apk())));
  }

  /** The package the site offers: a small zip naming the version (the same bytes every time). */
  byte[] apk() {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (ZipOutputStream zip = new ZipOutputStream(out)) {
        ZipEntry e = new ZipEntry("stand-in.txt");
        e.setTime(0);
        zip.putNextEntry(e);
        zip.write(("stand-in package, version " + latestVersion + "\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  // ------------------------------------------------------------------------------------------
  // Speed test host (speed.cloudflare.com): raw bytes, served outside the JSON lock

  void speedContexts(HttpsServer server) {
    server.createContext("/__down", this::down);
    server.createContext("/__up", this::up);
  }

  private void down(HttpExchange ex) {
    try {
      long n = 0;
      String q = ex.getRequestURI().getRawQuery();
      if (q != null) for (String pair : q.split("&"))
        if (pair.startsWith("bytes=")) try {
          n = Long.parseLong(pair.substring(6));
        } catch (NumberFormatException ignored) {
        }
      n = Math.max(0, Math.min(n, 200L << 20));
      ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
      ex.sendResponseHeaders(200, n == 0 ? -1 : n);
      if (n > 0) try (OutputStream o = ex.getResponseBody()) {
        byte[] chunk = new byte[65536];
        for (long left = n; left > 0; left -= chunk.length) o.write(chunk, 0, (int) Math.min(chunk.length, left));
      }
    } catch (IOException ignored) {
      // The client stopped reading.
    } finally {
      ex.close();
    }
  }

  private void up(HttpExchange ex) {
    try {
      long n = 0;
      byte[] buf = new byte[65536];
      try (InputStream in = ex.getRequestBody()) {
        for (int k; (k = in.read(buf)) > 0; ) n += k;
      }
      byte[] reply = json("received", n).toString().getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      ex.sendResponseHeaders(200, reply.length);
      try (OutputStream o = ex.getResponseBody()) {
        o.write(reply);
      }
    } catch (IOException ignored) {
    } finally {
      ex.close();
    }
  }

  // ------------------------------------------------------------------------------------------

  /** A real X25519 public key from the JDK: the raw 32 bytes, in standard base64. */
  private static String x25519PublicKey() {
    try {
      // The private half is thrown away at once, so no handshake with this key can ever complete,
      // unlike a real server, which keeps the private key that matches its public one.
      byte[] der = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
      return Base64.getEncoder().encodeToString(Arrays.copyOfRange(der, der.length - 32, der.length));
    } catch (java.security.GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A device key as the app writes one: standard base64 of 32 bytes (44 characters, one "="). */
  static boolean isKey(String k) {
    if (k == null || k.length() != 44 || !k.endsWith("=") || k.endsWith("==")) return false;
    try {
      byte[] raw = Base64.getDecoder().decode(k);
      return raw.length == 32 && Base64.getEncoder().encodeToString(raw).equals(k);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  private static String hex(byte[] b) {
    StringBuilder out = new StringBuilder();
    for (byte x : b) out.append(String.format(Locale.ROOT, "%02x", x));
    return out.toString();
  }
}
