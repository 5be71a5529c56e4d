/*
 * Holds one server's tunnel settings and moves them between three forms: fromApi parses a server
 * entry and binds this device's private key, toJson and fromJson store and restore it, and
 * deviceUapi renders the UAPI text a tunnel device is configured with. Both parsers end in
 * validate, which rejects bad keys, addresses or ports and resets DNS, MTU, a malformed FEC key
 * and a blank name in place. withPath and withResolvedHostname make their copies by a
 * toJson/fromJson round trip, so no map or list of a copy aliases the original. expand turns one
 * config into one per distinct path endpoint.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tunnel configuration for one server: parsing, validation, JSON form and
 * UAPI generation.
 */
public final class TunnelConfig {

    /**
     * Written as persistent_keepalive_interval by deviceUapi.
     */
    public static final int KEEPALIVE = 10;
    /**
     * Parsers fall back to this when awgPort is absent; the range check happens later in validate.
     */
    public static final int DEFAULT_AWG_PORT = 27016;
    /**
     * Shared array; each instance takes a clone, so editing one config's altPorts never changes
     * this default.
     */
    public static final int[] DEFAULT_ALT_PORTS = {3478, 40000};
    /** Used when the MTU is missing or out of range. */
    public static final int DEFAULT_MTU = 1160;
    /**
     * Also the value validate puts back when dns is not an IPv4 string.
     */
    public static final String DEFAULT_DNS = "10.66.0.1";
    /**
     * serverId, host and awgPort together make pathKey; server, when set, is preferred over name
     * by label.
     */
    public String serverId, name, host, server;
    /**
     * Keys are checked with Keys.isKey in validate and converted with Keys.hex for UAPI; a null
     * fecKey means FEC is off.
     */
    public String serverPublicKey, presharedKey, privateKey, fecKey;
    /**
     * address must be IPv4 or validate throws, while a bad dns is only reset.
     */
    public String address, dns = DEFAULT_DNS;
    /**
     * validate resets an mtu outside 576..1500 but throws for an awgPort outside 1..65535.
     */
    public int mtu = DEFAULT_MTU, awgPort = DEFAULT_AWG_PORT;
    public int[] altPorts = DEFAULT_ALT_PORTS.clone();
    /** plain hostname of the server, or null */
    public String hostname;
    /** clamped to 0..120 by fromApi */
    public int readyInSeconds;
    /** server reported as busy */
    public boolean busy;
    /**
     * Only counts together with a non-empty fecKey; hasFec needs both.
     */
    public int fecPort = 27015;
    /**
     * Both parsers force this back to "game" whatever the input says.
     */
    public String routing = "game";
    /**
     * Anything other than "backup" parses as "primary".
     */
    public String role = "primary";
    /**
     * LinkedHashMap keeps the order entries were put in, which is the order awgUapi writes their
     * lines; fromApi puts them in AWG_KEYS order.
     */
    public final LinkedHashMap<String, String> awg = new LinkedHashMap<>();
    /** alternative endpoints of this server, each "direct" or "transit" */
    public final List<Path> paths = new ArrayList<>();
    /** How this config's host reaches the server: "direct" or "transit". */
    public String via = "direct";
    /** Extra latency in ms beyond this host (unknown when negative). */
    public double beyondMs = -1;
    /**
     * A key with fecPort 0 counts as off, and toJson then leaves the whole fec object out.
     */
    public boolean hasFec() { return fecKey != null && !fecKey.isEmpty() && fecPort > 0; }

    /** awgPort followed by the valid alternate ports, without duplicates. */
    public int[] directPorts() {
        // One slot per alternate port plus awgPort; copyOf trims it to the filled count.
        int[] out = new int[altPorts.length + 1];
        out[0] = awgPort;
        int n = 1;
        for (int p : altPorts) {
            boolean dup = false;
            // Only the first n slots hold ports kept so far.
            for (int i = 0; i < n; i++) if (out[i] == p) dup = true;
            // E.g. awgPort 27016 with altPorts {3478, 27016, 0, 40000} gives {27016, 3478, 40000}:
            // the repeat and the out-of-range 0 are skipped.
            if (!dup && p > 0 && p < 65536) out[n++] = p;
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * One config per distinct host:port among the paths, or just this one
     * when there are none.
     */
    public List<TunnelConfig> expand() {
        List<TunnelConfig> out = new ArrayList<>();
        // With no paths the config itself, not a copy, is returned, so edits to the result reach
        // this object.
        if (paths.isEmpty()) { out.add(this); return out; }
        Set<String> seen = new HashSet<>();
        for (Path p : paths) {
            // Deduplicated by host:awgPort only; paths differing just in via, alternate ports or
            // fecPort yield only the first.
            if (!seen.add(p.host + ":" + p.awgPort)) continue;
            // A JSONException while cloning skips that path instead of ending the expansion.
            try { out.add(withPath(p)); } catch (JSONException ignored) {}
        }
        // If every path was skipped, this config stands in so the list is never empty.
        if (out.isEmpty()) out.add(this);
        return out;
    }

    /** This config aimed at one of the host's paths. */
    public TunnelConfig withPath(Path p) throws JSONException {
        // Deep clone through the JSON form so nothing, such as the awg map, is shared.
        TunnelConfig c = fromJson(toJson());
        // readyInSeconds is not in the JSON form, so it must be copied by hand.
        c.readyInSeconds = readyInSeconds;
        c.host = p.host;
        c.awgPort = p.awgPort;
        // Cloned so later edits to the copy's altPorts do not write into the Path's array.
        c.altPorts = p.altPorts.clone();
        // When both the path and this config have FEC, the copy uses the path's FEC port. When
        // this config has no FEC, or the path has none and there are no ways, the copy's fecKey is
        // cleared. A path without a FEC port but with ways present keeps this config's fecPort.
        if (p.fecPort > 0 && hasFec()) c.fecPort = p.fecPort; else if (!hasFec() || ways.isEmpty()) c.fecKey = null;
        c.via = p.via;
        c.beyondMs = p.beyondMs;
        return c;
    }

    /**
     * Accepts a dotted lower-case name of at most 253 characters, with labels of 1..63 characters
     * drawn from a-z, 0-9 and '-', none starting or ending with '-'. E.g. "eu1.example.net"
     * passes, "Eu1.example.net" fails on the capital and "localhost" fails for lack of a dot. The
     * IPv4 check is needed because an address such as four digit labels would otherwise pass the
     * label rules.
     */
    public static boolean isPlainName(String h) {
        if (h == null || h.isEmpty() || h.length() > 253 || Net4.isIPv4(h)) return false;
        // Limit -1 keeps trailing empty strings, so a trailing dot or ".." yields an empty label
        // that the loop rejects.
        String[] labels = h.split("\\.", -1);
        if (labels.length < 2) return false;       // needs at least one dot
        for (String l : labels) {
            if (l.isEmpty() || l.length() > 63 || l.charAt(0) == '-' || l.charAt(l.length() - 1) == '-') return false;
            for (int i = 0; i < l.length(); i++) {
                char c = l.charAt(i);
                // Upper case fails here; cleanName lower-cases before calling.
                if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-')) return false;
            }
        }
        return true;
    }

    /** Trimmed, lower-cased hostname, or null if it is not a plain name. */
    private static String cleanName(String h) {
        // A null input stays null and is then rejected by isPlainName.
        h = h == null ? null : h.trim().toLowerCase(Locale.ROOT);
        return isPlainName(h) ? h : null;
    }

    /** Resolves a hostname to an IPv4 string, or null. */
    public interface HostnameResolver { String resolve(String hostname); }
    /**
     * fromApi reads this once per call; with none installed, configs keep the raw host. volatile
     * so a resolver set on one thread is seen by parsers on others.
     */
    public static volatile HostnameResolver hostnameResolver;

    /**
     * A copy aimed at the resolved IPv4 of the hostname, with the raw-IP path
     * kept right behind it. Returns this config when the name is missing,
     * unresolved or unchanged.
     */
    public TunnelConfig withResolvedHostname(HostnameResolver resolver) throws JSONException {
        // Nothing to do without a valid name and a resolver.
        if (hostname == null || !isPlainName(hostname) || resolver == null) return this;
        String ip = resolver.resolve(hostname);
        // A non-IPv4 answer, or one equal to the current host, returns this config itself rather
        // than a copy.
        if (ip == null || !Net4.isIPv4(ip) || ip.equals(host)) return this;
        TunnelConfig r = TunnelConfig.fromJson(toJson());   // full deep clone
        r.readyInSeconds = readyInSeconds;
        // raw is the address the entry gave; direct paths to it are the ones the resolved address
        // doubles.
        String raw = host;
        List<Path> paths = new ArrayList<>(this.paths);
        // With no paths, a direct path to the raw address is built first so the raw IP still
        // survives as a fallback; fecPort 0 means no FEC port and -1 leaves latency unknown.
        if (paths.isEmpty()) paths.add(new Path("direct", raw, awgPort, altPorts.clone(), hasFec() ? fecPort : 0, -1));
        r.paths.clear();
        for (Path p : paths) {
            // Only direct paths at the raw host are doubled; all others keep their place. E.g.
            // with raw R resolving to N, paths [direct R, transit T] become [direct N, direct R,
            // transit T].
            if ("direct".equals(p.via) && p.host.equals(raw)) {
                // Same ports at the resolved address first, the raw-IP path
                // right behind it as a fallback.
                r.paths.add(new Path(p.via, ip, p.awgPort, p.altPorts, p.fecPort, p.beyondMs));
                r.paths.add(p);
            } else r.paths.add(p);
        }
        // The copy's own endpoint moves to the resolved address too, so pathKey and probeUapi use
        // it.
        r.host = ip;
        return r;
    }

    /** Key identifying this server endpoint. */
    public String pathKey() { return serverId + "|" + host + ":" + awgPort; }

    /** The first direct path's host, else this config's host. */
    public String serverAddress() {
        // The first direct path wins; after withResolvedHostname that is the resolved address.
        for (Path p : paths) if ("direct".equals(p.via)) return p.host;
        return host;
    }

    /**
     * One endpoint of the server from the "paths" array, kept as final fields.
     */
    public static final class Path {
        public final String via, host;
        public final int awgPort, fecPort;
        public final int[] altPorts;
        /** Extra latency in ms beyond this host (unknown when negative). */
        public final double beyondMs;
        /**
         * Stores the altPorts array as given, without copying it.
         */
        Path(String via, String host, int awgPort, int[] altPorts, int fecPort, double beyondMs) {
            this.via = via; this.host = host; this.awgPort = awgPort; this.altPorts = altPorts; this.fecPort = fecPort;
            this.beyondMs = beyondMs;
        }
        /**
         * Returns null instead of throwing for anything unusable, so readPaths can simply skip it.
         */
        static Path fromJson(JSONObject o) {
            if (o == null) return null;
            String v = o.optString("via", ""), h = o.optString("host", "");
            int awgPort = o.optInt("awgPort", 0);
            // A path needs via "direct" or "transit", an IPv4 host and an awgPort in 1..65535;
            // failing any of these drops the whole path.
            if (!("direct".equals(v) || "transit".equals(v)) || !Net4.isIPv4(h)
                    || awgPort <= 0 || awgPort > 65535) return null;
            JSONArray alt = o.optJSONArray("altPorts");
            // Sized for every entry, then trimmed by copyOf; e.g. [3478, 0, 70000, 40000] gives
            // {3478, 40000}.
            int[] ports = new int[alt == null ? 0 : alt.length()];
            int n = 0;
            for (int i = 0; alt != null && i < alt.length(); i++) {
                int p = alt.optInt(i, 0); if (p > 0 && p < 65536) ports[n++] = p;
            }
            // isNull covers an absent key and an explicit JSON null alike; a fecPort outside
            // 1..65535 becomes 0, meaning none.
            int fecPort = o.isNull("fecPort") ? 0 : o.optInt("fecPort", 0);
            // beyondMs must lie in [0, 60000); anything else, null included, becomes -1.
            double beyond = o.isNull("beyondMs") ? -1 : o.optDouble("beyondMs", -1);
            return new Path(v, h, awgPort, Arrays.copyOf(ports, n), fecPort > 0 && fecPort < 65536 ? fecPort : 0,
                    beyond >= 0 && beyond < 60000 ? beyond : -1);
        }
        /**
         * A fecPort of 0 and a negative beyondMs are written as JSON null, which fromJson reads
         * back as 0 and -1.
         */
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("via", via); o.put("host", host); o.put("awgPort", awgPort);
            JSONArray a = new JSONArray(); for (int x : altPorts) a.put(x);
            o.put("altPorts", a);
            // The cast lets the conditional yield either the boxed int or JSONObject.NULL.
            o.put("fecPort", fecPort > 0 ? (Object) fecPort : JSONObject.NULL);
            o.put("beyondMs", beyondMs >= 0 ? (Object) beyondMs : JSONObject.NULL);
            return o;
        }
    }

    /** Ways as "kind=host:port", kind one of d, i, v, s; at most 12 are kept. */
    public final List<String> ways = new ArrayList<>();
    /** 0 unless the server sent a value from 2 to 5. */
    public int waysAtOnce;
    /**
     * Appends to t.ways, so it expects a freshly built config.
     */
    private static void readWays(TunnelConfig t, JSONObject o) {
        int r = o.optInt("waysAtOnce", 0);
        // E.g. 3 is kept, while 1 or 6 become 0.
        t.waysAtOnce = r < 2 || r > 5 ? 0 : r;
        JSONArray arr = o.optJSONArray("ways");
        // Stops once 12 ways are kept; rejected entries do not count toward that cap.
        for (int i = 0; arr != null && i < arr.length() && t.ways.size() < 12; i++) {
            JSONObject w = arr.optJSONObject(i);
            if (w == null) continue;
            String kind = w.optString("kind"), host = w.optString("host");
            int port = w.optInt("port", 0);
            // matches needs the whole string, so kind must be exactly one of d, i, v, s; "dd"
            // fails.
            if (kind.matches("[divs]") && Net4.isIPv4(host) && port > 0 && port < 65536)
                t.ways.add(kind + "=" + host + ":" + port);
        }
    }
    /**
     * Splits each "kind=host:port" back apart: kind is the first character, host runs from index 2
     * to the last colon. E.g. "v=H:443" gives kind v, host H, port 443.
     */
    private JSONArray waysToJson() throws JSONException {
        JSONArray a = new JSONArray();
        for (String w : ways) {
            int colon = w.lastIndexOf(':');
            a.put(new JSONObject().put("kind", w.substring(0, 1))
                    .put("host", w.substring(2, colon)).put("port", Integer.parseInt(w.substring(colon + 1))));
        }
        return a;
    }

    /** UAPI form of the awg basket. junkZero forces Jc=0.
     *  hideSignatures leaves out the I1..I5 values and writes blank
     *  i1..i5 lines instead. */
    public String awgUapi(boolean junkZero) { return awgUapi(junkZero, false); }
    /**
     * Keys are written lower-cased, e.g. the entry Jmin with value 10 becomes the line "jmin=10".
     */
    public String awgUapi(boolean junkZero, boolean hideSignatures) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : awg.entrySet()) {
            if (hideSignatures && isSignature(e.getKey())) continue;
            // junkZero replaces only the Jc value; Jmin and Jmax are written as stored.
            String v = junkZero && "Jc".equals(e.getKey()) ? "0" : e.getValue();
            b.append(e.getKey().toLowerCase(Locale.ROOT)).append('=').append(v).append('\n');
        }
        // Blank i1..i5 lines in place of the real signatures.
        if (hideSignatures) b.append(signatureUapi(true));
        return b.toString();
    }

    /** Full device UAPI for a given endpoint. */
    public String deviceUapi(String endpoint, boolean junkZero, boolean hideSignatures) {
        // Device-level lines come before public_key, which opens the peer section that the
        // following lines describe; replace_peers=true drops any earlier peers first.
        StringBuilder b = new StringBuilder()
                .append("private_key=").append(Keys.hex(privateKey)).append("\n")
                .append("replace_peers=true\n")
                .append(awgUapi(junkZero, hideSignatures))
                .append("public_key=").append(Keys.hex(serverPublicKey)).append("\n");
        // The preshared_key line is left out entirely when there is none.
        if (presharedKey != null) b.append("preshared_key=").append(Keys.hex(presharedKey)).append("\n");
        b.append("endpoint=").append(endpoint).append("\n")
         .append("persistent_keepalive_interval=").append(KEEPALIVE).append("\n")
         .append("replace_allowed_ips=true\n")
         .append("allowed_ip=0.0.0.0/0\n");
        return b.toString();
    }

    /** Device UAPI aimed at host:awgPort, junk count left as configured. */
    public String probeUapi(boolean hideSignatures) {
        // Always the config's own host and awgPort, never an alternate port or path.
        return deviceUapi(host + ":" + awgPort, false, hideSignatures);
    }

    /** The i1..i5 lines; blank writes them with empty values. */
    public String signatureUapi(boolean blank) {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            String s = blank ? null : awg.get("I" + i);
            b.append('i').append(i).append('=').append(s != null ? s : "").append('\n');
        }
        return b.toString();
    }

    /**
     * Matches I1..I5 in either case, e.g. "I3" and "i3", but not "I6" or "I10".
     */
    private static boolean isSignature(String k) {
        return k.length() == 2 && (k.charAt(0) == 'I' || k.charAt(0) == 'i')
                && k.charAt(1) >= '1' && k.charAt(1) <= '5';
    }

    /** Jc value (null when unset), "0" when forced. */
    public String junkCount(boolean junkZero) {
        // When Jc is unset the result stays null even if junkZero is true.
        String jc = awg.get("Jc");
        return jc == null ? null : junkZero ? "0" : jc;
    }

    /**
     * Only these keys are taken from an API awg object; fromJson, by contrast, keeps every key it
     * finds.
     */
    public static final String[] AWG_KEYS = {"Jc","Jmin","Jmax","S1","S2","S3","S4","H1","H2","H3","H4","I1","I2","I3","I4","I5"};

    /** Parse an API server entry, binding this device's private key. */
    public static TunnelConfig fromApi(JSONObject j, String privateKey) throws JSONException {
        TunnelConfig t = new TunnelConfig();
        // serverId, host, publicKey and address are required; getString throws JSONException when
        // one is absent.
        t.serverId = j.getString("serverId");
        t.name = j.optString("name", j.getString("host"));
        t.host = j.getString("host");
        t.serverPublicKey = j.getString("publicKey");
        t.presharedKey = emptyToNull(j.optString("presharedKey", null));
        t.address = j.getString("address");
        // dns and mtu are taken unchecked here; validate replaces bad values.
        t.dns = j.optString("dns", DEFAULT_DNS);
        t.mtu = j.optInt("mtu", DEFAULT_MTU);
        t.awgPort = j.optInt("awgPort", DEFAULT_AWG_PORT);
        JSONArray alt = j.optJSONArray("altPorts");
        if (alt != null) {
            t.altPorts = new int[alt.length()];
            // getInt throws on a non-numeric entry; ports are not range-checked here, directPorts
            // filters them.
            for (int i = 0; i < alt.length(); i++) t.altPorts[i] = alt.getInt(i);
        }
        JSONObject fec = j.optJSONObject("fec");
        if (fec != null) {
            // A fec object without a port uses 27015; without a key FEC stays off.
            t.fecPort = fec.optInt("port", 27015);
            t.fecKey = emptyToNull(fec.optString("key", null));
        }
        JSONObject a = j.optJSONObject("awg");
        if (a != null) for (String k : AWG_KEYS) {
            // JSON nulls are skipped; numbers and other values are stored in their string form.
            Object v = a.opt(k); if (v != null && v != JSONObject.NULL) t.awg.put(k, String.valueOf(v));
        }
        t.routing = "game";                                   // the only policy
        // E.g. 300 becomes 120 and -5 becomes 0.
        t.readyInSeconds = Math.max(0, Math.min(120, j.optInt("readyInSeconds", 0)));
        t.role = "backup".equals(j.optString("role", "")) ? "backup" : "primary";
        t.server = emptyToNull(j.optString("server", null));
        t.privateKey = privateKey;
        // An invalid hostname becomes null, which disables resolution for this config.
        t.hostname = cleanName(j.optString("hostname", null));
        readPaths(t, j);
        readWays(t, j);
        // A rejected entry throws here, before any resolved copy is made.
        t.validate();
        // With a resolver installed, aim at the hostname's current address;
        // an unresolved or unchanged hostname keeps the config as it is.
        HostnameResolver resolver = hostnameResolver;
        return resolver != null ? t.withResolvedHostname(resolver) : t;
    }

    /**
     * Also reads busy, via and beyondMs, so both parsers pick them up in one place.
     */
    private static void readPaths(TunnelConfig t, JSONObject j) {
        JSONArray a = j.optJSONArray("paths"); // optional
        // Unusable paths are dropped one at a time; the rest keep their order.
        for (int i = 0; a != null && i < a.length(); i++) {
            Path p = Path.fromJson(a.optJSONObject(i));
            if (p != null) t.paths.add(p);
        }
        t.busy = j.optBoolean("busy", false);
        // Any via other than "transit" means direct.
        t.via = "transit".equals(j.optString("via", "direct")) ? "transit" : "direct";
        // Unlike Path.fromJson, this value is not range-checked.
        t.beyondMs = j.isNull("beyondMs") ? -1 : j.optDouble("beyondMs", -1);
    }

    /** label for lists: server label, falling back to the name */
    public String label() { return server != null ? server : name; }

    /**
     * Throws IllegalArgumentException for fields a tunnel cannot work without, and repairs dns,
     * mtu, fecKey and name in place.
     */
    public void validate() {
        if (!Keys.isKey(privateKey)) throw new IllegalArgumentException(L.t("کلید خصوصی این دستگاه معتبر نیست"));
        if (!Keys.isKey(serverPublicKey)) throw new IllegalArgumentException(L.t("کلید عمومی سرور معتبر نیست"));
        if (presharedKey != null && !Keys.isKey(presharedKey)) throw new IllegalArgumentException(L.t("PresharedKey معتبر نیست"));
        if (!Net4.isIPv4(host)) throw new IllegalArgumentException(L.t("آدرس سرور باید یک آیپی IPv4 باشد"));
        if (!Net4.isIPv4(address)) throw new IllegalArgumentException(L.t("آدرس این دستگاه در سرور معتبر نیست"));
        // router fields get SAFE defaults instead of rejecting the whole peer
        if (!Net4.isIPv4(dns)) dns = DEFAULT_DNS;
        // E.g. 9000 or 0 become 1160.
        if (mtu < 576 || mtu > 1500) mtu = DEFAULT_MTU;
        if (awgPort <= 0 || awgPort > 65535) throw new IllegalArgumentException(L.t("پورت سرور معتبر نیست"));
        // Values must fit on one UAPI line.
        for (Map.Entry<String, String> e : awg.entrySet()) {
            String v = e.getValue();
            // A line break would end a UAPI line early and begin a new key, so such values are
            // rejected.
            if (v.indexOf('\n') >= 0 || v.indexOf('\r') >= 0 || v.length() > 2000)
                throw new IllegalArgumentException(L.f("پارامتر {0} معتبر نیست", e.getKey()));
        }
        // A malformed FEC key only turns FEC off.
        if (fecKey != null && (fecKey.indexOf('\n') >= 0 || fecKey.indexOf(' ') >= 0 || fecKey.length() > 200)) {
            fecKey = null;
        }
        // A blank name falls back to host.
        if (name == null || name.trim().isEmpty()) name = host;
    }

    /**
     * readyInSeconds is not written, which is why the copy helpers set it by hand.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject j = new JSONObject();
        // A null serverId becomes JSON null, which fromJson's isNull turns back into null.
        j.put("serverId", serverId == null ? JSONObject.NULL : serverId);
        j.put("name", name); j.put("host", host); j.put("publicKey", serverPublicKey);
        j.put("presharedKey", presharedKey == null ? JSONObject.NULL : presharedKey);
        j.put("privateKey", privateKey); j.put("address", address); j.put("dns", dns);
        j.put("mtu", mtu); j.put("awgPort", awgPort);
        JSONArray alt = new JSONArray(); for (int p : altPorts) alt.put(p); j.put("altPorts", alt);
        if (hasFec()) {
            JSONObject f = new JSONObject(); f.put("port", fecPort); f.put("key", fecKey); j.put("fec", f);
        }
        JSONObject a = new JSONObject();
        for (Map.Entry<String, String> e : awg.entrySet()) a.put(e.getKey(), e.getValue());
        j.put("awg", a); j.put("routing", routing); j.put("role", role);
        if (server != null) j.put("server", server);
        if (!paths.isEmpty()) {
            JSONArray pa = new JSONArray();
            for (Path p : paths) pa.put(p.toJson());
            j.put("paths", pa);
        }
        // Optional fields are written only when set; absent keys read back as their defaults.
        if (busy) j.put("busy", true);
        if (hostname != null) j.put("hostname", hostname);
        if (!ways.isEmpty()) j.put("ways", waysToJson());
        if (waysAtOnce > 0) j.put("waysAtOnce", waysAtOnce);
        j.put("via", via);
        if (beyondMs >= 0) j.put("beyondMs", beyondMs);
        return j;
    }

    /**
     * Reads what toJson writes; unlike fromApi it takes privateKey from the JSON and keeps every
     * awg key, not just AWG_KEYS.
     */
    public static TunnelConfig fromJson(JSONObject j) throws JSONException {
        TunnelConfig t = new TunnelConfig();
        t.serverId = j.isNull("serverId") ? null : j.optString("serverId", null);
        t.name = j.optString("name", null);
        t.host = j.getString("host");
        t.serverPublicKey = j.getString("publicKey");
        t.presharedKey = j.isNull("presharedKey") ? null : emptyToNull(j.optString("presharedKey", null));
        t.privateKey = j.getString("privateKey");
        t.address = j.getString("address");
        t.dns = j.optString("dns", DEFAULT_DNS);
        t.mtu = j.optInt("mtu", DEFAULT_MTU);
        t.awgPort = j.optInt("awgPort", DEFAULT_AWG_PORT);
        JSONArray alt = j.optJSONArray("altPorts");
        if (alt != null) {
            t.altPorts = new int[alt.length()];
            for (int i = 0; i < alt.length(); i++) { t.altPorts[i] = alt.getInt(i); }
        }
        JSONObject fec = j.optJSONObject("fec");
        if (fec != null) { t.fecPort = fec.optInt("port", 27015); t.fecKey = emptyToNull(fec.optString("key", null)); }
        JSONObject a = j.optJSONObject("awg");
        if (a != null) { for (Iterator<String> it = a.keys(); it.hasNext();) { String k = it.next(); t.awg.put(k, a.getString(k)); } }
        // routing is forced to "game" here as in fromApi.
        t.routing = "game";
        t.role = "backup".equals(j.optString("role", "")) ? "backup" : "primary";
        t.server = j.isNull("server") ? null : emptyToNull(j.optString("server", null));
        t.hostname = cleanName(j.optString("hostname", null));
        // Same checks as fromApi but no hostname resolution, so a stored config keeps its host.
        readPaths(t, j); readWays(t, j); t.validate();
        return t;
    }

    /**
     * Blank strings and the text "null" become null, others are trimmed; e.g. "  abc " gives
     * "abc".
     */
    static String emptyToNull(String s) {
        return s == null || s.trim().isEmpty() || "null".equals(s) ? null : s.trim();
    }
}
