/*
 * Brings up an Android VPN interface and hands its file descriptor to a native engine process,
 * which it then controls through a socket file in the app's files directory. start records the
 * gate, builds a JSON request, establishes the interface with a per-app allow list, launches the
 * engine and polls it with probes until it answers. The socket path, tun descriptor and process
 * handle are shared by every command method, so probe, stats and reset only reach an engine
 * between startEngine and stop. restartEngine replaces the engine process while the interface
 * stays open, and stop tears down engine, interface and socket file in that order.
 */
package com.evvizo.app;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;

import org.json.JSONObject;

final class GateTunnel {

    /**
     * Used both for the interface in establish and for the engine's "mtu" field, so both sides
     * agree on packet size.
     */
    static final int MTU = 9000;
    static final String ADDRESS = "172.19.0.1";

    static final String APP_DNS = "172.19.0.2";
    static final int PREFIX = 30;
    /**
     * Sent to the engine as its "dns" value, separate from the in-tunnel address apps are told to
     * use.
     */
    static final String UPSTREAM_DNS = "1.1.1.1";

    private final VpnTunnelService svc;
    /**
     * Path shared by every Native call for this tunnel; stop deletes it.
     */
    private final File sock;
    private ParcelFileDescriptor tun;
    private Native.Proc proc;
    private Models.Gate gate;
    /**
     * Kept after start so restartEngine can resend the same JSON without resolving the server
     * again.
     */
    private String request;

    /**
     * Epoch millis set only after start's probes succeed; lastOk is set by each successful probe
     * and lastProbe by every probe attempt. All stay 0 until first set.
     */
    long since;
    long lastOk;
    long lastProbe;

    boolean autoLeg;

    GateTunnel(VpnTunnelService svc) {
        this.svc = svc;
        this.sock = new File(svc.getFilesDir(), "gate.sock");
    }

    Models.Gate gate() {
        return gate;
    }

    /**
     * gate must be assigned first because establish reads gate.download(), gate.name and
     * gate.protocol. The share block is built only when the store's shareProxy setting is on.
     */
    void start(Models.Gate g) throws Exception {
        gate = g;
        Store st = App.store(svc);
        JSONObject share = null;
        if (st.shareProxy()) {
            share = ShareProxy.gateShare(svc, st.cachedGames());
        }
        request = buildRequest(g, false, share);
        establish();
        startEngine();
        // Gives the new engine up to about 20 seconds to answer; a failure surfaces as an
        // IOException with a localized message.
        if (!probeFor(20)) {
            throw new IOException(L.t(
                    "\u0633\u0631\u0648\u0631 \u062c\u0648\u0627\u0628 \u0646\u062f\u0627\u062f\u061b \u0686\u0646\u062f \u0644\u062d\u0638\u0647 \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646 \u06cc\u0627 \u0633\u0631\u0648\u0631 \u062f\u06cc\u06af\u0631\u06cc \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646"));
        }
        since = System.currentTimeMillis();
    }

    /**
     * Builds the same request with noTun set and never a share block.
     */
    static String measureRequest(Models.Gate g) throws Exception {
        return buildRequest(g, true, null);
    }

    /**
     * Parses a fresh JSONObject from g.outbound, so pinning the server below never changes the
     * gate's stored string. A value that is neither dotted IPv4 nor contains a colon (an IPv6
     * literal) is treated as a hostname. For a name resolving to both IPv6 and IPv4 addresses, the
     * first IPv4 one is used; an IPv6-only name or a failed lookup leaves pinned null and throws.
     */
    private static String buildRequest(Models.Gate g, boolean noTun, JSONObject share) throws Exception {
        JSONObject outbound = new JSONObject(g.outbound);
        String server = outbound.getString("server").trim();
        // Hostnames are resolved to an IPv4 address up front; the original name is kept as TLS SNI.
        if (!Net4.isIPv4(server) && server.indexOf(':') < 0) {
            InetAddress pinned = null;
            try {
                for (InetAddress a : InetAddress.getAllByName(server)) {
                    if (a instanceof Inet4Address) { pinned = a; break; }
                }
            } catch (IOException ignored) {
            }
            if (pinned == null) {
                throw new IOException(L.t(
                        "\u0633\u0631\u0648\u0631 \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f\u061b \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646"));
            }
            outbound.put("server", pinned.getHostAddress());
            JSONObject tls = outbound.optJSONObject("tls");
            // An explicit server_name is never overwritten, and nothing is added when TLS is
            // absent or disabled.
            if (tls != null && tls.optBoolean("enabled", false)
                    && tls.optString("server_name", "").isEmpty()) {
                tls.put("server_name", server);
            }
        }
        JSONObject req = new JSONObject()
                .put("outbound", outbound)
                .put("address", ADDRESS + "/30")
                .put("mtu", MTU)
                .put("dns", UPSTREAM_DNS)
                .put("verbose", false)
                .put("noTun", noTun);
        // Even if a share object is passed, a noTun request never carries it.
        if (share != null && !noTun) {
            req.put("share", share);
        }
        return req.toString();
    }

    private void establish() throws Exception {
        VpnService.Builder b = svc.newBuilder();
        b.setSession("evviZo");
        b.setMtu(MTU);
        b.addAddress(ADDRESS, PREFIX);
        b.addDnsServer(APP_DNS);
        b.addRoute("0.0.0.0", 0);
        if (gate.download()) {
            Tunnel.Apps apps = new Tunnel.Apps(b);
            int games = apps.add(Tunnel.gamePackages(App.store(svc)));
            int dl = apps.add(Download.PACKAGES);
            if (games + dl == 0) {
                throw new IOException(L.t(
                        "\u0628\u0631\u0627\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639 \u0622\u067e\u062f\u06cc\u062a\u200c\u0647\u0627\u060c \u06af\u0648\u06af\u0644\u200c\u067e\u0644\u06cc \u06cc\u0627 \u06cc\u06a9\u06cc \u0627\u0632 \u0628\u0627\u0632\u06cc\u200c\u0647\u0627 \u0628\u0627\u06cc\u062f \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0646\u0635\u0628 \u0628\u0627\u0634\u062f"));
            }
            apps.add(Tunnel.EXTRA_PACKAGES);
        } else {
            Tunnel.Apps apps = new Tunnel.Apps(b);
            int games = apps.add(Tunnel.gamePackages(App.store(svc)));
            if (games == 0) {
                throw new IOException(L.t(
                        "\u0647\u06cc\u0686\u200c\u06a9\u062f\u0627\u0645 \u0627\u0632 \u0628\u0627\u0632\u06cc\u200c\u0647\u0627\u06cc\u06cc \u06a9\u0647 \u0627\u06cc \u0628\u0648\u0633\u062a\u0631 \u0628\u0631\u0627\u06cc\u0634\u0627\u0646 \u0628\u0647\u06cc\u0646\u0647 \u0634\u062f\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0646\u0635\u0628 \u0646\u06cc\u0633\u062a"));
            }
            apps.add(Tunnel.EXTRA_PACKAGES);
        }
        // VpnService.Builder.setMetered exists only from API 29 (Q), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            b.setMetered(false);
        }
        b.setConfigureIntent(svc.openAppIntent());
        // VpnService.Builder.establish returns null when the app is not prepared for VPN, for
        // example when the user has not granted or has revoked consent.
        tun = b.establish();
        if (tun == null) {
            throw new IOException(L.t(
                    "\u0627\u062c\u0627\u0632\u0647\u200c\u06cc \u0627\u062a\u0635\u0627\u0644 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u0647\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u06a9\u0645\u0647 \u0631\u0627 \u0628\u0632\u0646 \u0648 \u062f\u0631 \u067e\u0646\u062c\u0631\u0647\u200c\u06cc \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u00ab\u062a\u0623\u06cc\u06cc\u062f\u00bb \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646"));
        }
        // Promotes the service to the foreground with text that depends on whether this is a
        // download gate.
        svc.foregroundNow(gate.download()
                ? L.t("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f \u0633\u0631\u06cc\u0639 \u0622\u067e\u062f\u06cc\u062a\u2026")
                : L.f("\u062f\u0631 \u062d\u0627\u0644 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 {0}\u2026", gate.name));
    }

    /**
     * Any engine still bound to the socket path is stopped first, then a new process is spawned
     * and handed the tun descriptor together with the saved request. tun and request must already
     * be set, so this runs only after establish and buildRequest.
     */
    private void startEngine() throws IOException {
        Native.stopGate(sock);
        proc = Native.startGate(svc, sock);
        String reply = Native.startGateOn(sock, tun.getFileDescriptor(), request);
        Log.w("\u0645\u0648\u062a\u0648\u0631 gate \u0622\u0645\u0627\u062f\u0647 \u0634\u062f (" + reply + ", "
                + gate.protocol + ")"
                + (request.contains("\"share\"") ? "\u061b \u0627\u0634\u062a\u0631\u0627\u06a9 \u0628\u0627 \u0622\u06cc\u0641\u0648\u0646 \u0648 \u06a9\u0646\u0633\u0648\u0644 \u0631\u0648\u0634\u0646 (\u067e\u0648\u0631\u062a 8080)" : ""));
    }

    /**
     * lastProbe is stamped before the call, so it records attempts even when they fail or time out
     * after 12 seconds. Only a reply beginning with "ok" counts; anything else, and any
     * IOException, is logged and returns false.
     */
    boolean probe() {
        lastProbe = System.currentTimeMillis();
        try {
            String reply = Native.gateCommand(sock, "probe", 12000).trim();
            if (reply.startsWith("ok")) {
                lastOk = System.currentTimeMillis();
                return true;
            }
            Log.w("gate probe: " + reply);
            return false;
        } catch (IOException e) {
            Log.w("gate probe: " + e.getMessage());
            return false;
        }
    }

    /**
     * The deadline is checked only before each attempt, so a probe that blocks for its full 12
     * seconds can push the total past sec. It stops early once the engine process has died, and
     * waits one second between failed attempts.
     */
    boolean probeFor(int sec) throws InterruptedException {
        long deadline = System.currentTimeMillis() + sec * 1000L;
        while (System.currentTimeMillis() < deadline) {
            if (probe()) {
                return true;
            }
            if (!alive()) {
                return false;
            }
            Thread.sleep(1000);
        }
        return false;
    }

    /**
     * Whole seconds since the last successful probe, or -1 if none has succeeded. For example,
     * lastOk 3,500 ms ago gives 3; max(0, …) keeps a clock stepping backwards from yielding a
     * negative age.
     */
    long age() {
        return lastOk == 0 ? -1 : Math.max(0, (System.currentTimeMillis() - lastOk) / 1000);
    }

    /**
     * Parses key=value lines into {rx, tx, gameAgeMs, matchAgeMs}; each substring offset equals
     * its prefix length, e.g. "gameAgeMs=" is 10 characters. Missing keys leave rx and tx at 0 and
     * the ages at -1, and unparsable numbers are skipped. Returns null when the command fails, so
     * callers must check.
     */
    long[] stats() {
        try {
            String reply = Native.gateCommand(sock, "stats", 4000);
            long rx = 0;
            long tx = 0;
            long gameAge = -1;
            long matchAge = -1;
            for (String line : reply.split("\n")) {
                try {
                    if (line.startsWith("rx=")) {
                        rx = Long.parseLong(line.substring(3).trim());
                    } else if (line.startsWith("tx=")) {
                        tx = Long.parseLong(line.substring(3).trim());
                    } else if (line.startsWith("gameAgeMs=")) {
                        gameAge = Long.parseLong(line.substring(10).trim());
                    } else if (line.startsWith("matchAgeMs=")) {
                        matchAge = Long.parseLong(line.substring(11).trim());
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            return new long[]{rx, tx, gameAge, matchAge};
        } catch (IOException e) {
            return null;
        }
    }

    boolean alive() {
        // Reads proc once so a concurrent stopEngineOnly setting it to null cannot cause a
        // NullPointerException between the check and the call.
        Native.Proc p = proc;
        return p != null && p.alive();
    }

    /**
     * Best effort: the reply and any failure are ignored.
     */
    void reset() {
        try {
            Native.gateCommand(sock, "reset", 4000);
        } catch (IOException ignored) {
        }
    }

    /**
     * Keeps the existing tun and request and allows 15 seconds for the new engine to answer.
     */
    void restartEngine() throws Exception {
        stopEngineOnly();
        startEngine();
        if (!probeFor(15)) {
            throw new IOException(L.t("\u0633\u0631\u0648\u0631 \u062c\u0648\u0627\u0628 \u0646\u062f\u0627\u062f"));
        }
    }

    /**
     * Does nothing when no process is recorded, so repeated calls are harmless.
     */
    private void stopEngineOnly() {
        if (proc != null) {
            Native.stopGate(sock);
            proc.stop();
            proc = null;
        }
    }

    /**
     * After the first call proc and tun are null, so later calls only attempt to delete the socket
     * file again.
     */
    void stop() {
        stopEngineOnly();
        ParcelFileDescriptor t = tun;
        if (t != null) {
            try {
                t.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
        sock.delete();
    }
}
