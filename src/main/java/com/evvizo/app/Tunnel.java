/*
 * Builds the VPN interface so that only installed game and extra app packages go through it,
 * starts the native engine behind a local control socket, and tries connection ways in order until
 * one passes a handshake and a flow test. start runs three steps in a fixed order: it sets cfg,
 * then establish creates the TUN, then startEngine launches the engine and passes it the TUN
 * descriptor. After that, connectWays walks the FlowMode plan. For FEC ways it starts a speeder
 * process, and the speeder's loopback port becomes the engine endpoint. The fields fec, port and
 * mode record the way that connected, and heal and restartEngine reuse connectWays on the existing
 * TUN. Most other methods send text commands over the socket file and turn IO failures into null,
 * 0, false or an "err" string instead of throwing.
 */
package com.evvizo.app;

import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The VPN tunnel: builds the TUN interface, runs the AWG engine and the
 * optional FEC speeder, and picks a way to the server that keeps working.
 */
final class Tunnel {

    /** Package name of the game. */
    static final String GAME_PACKAGE = "jp.konami.pesam";

    /** Persistent keepalive interval in seconds. */
    static final int KEEPALIVE = 10;

    /** Google Play services and Play Store. */
    static final String[] GOOGLE_PACKAGES = {
            "com.google.android.gms",
            "com.android.vending",
    };

    /**
     * Apps allowed into the tunnel besides the games: Google Play services,
     * Play Store, and the PlayStation, Xbox and Steam apps. Apps that are not
     * installed are skipped.
     */
    static final String[] EXTRA_PACKAGES = {
            "com.google.android.gms",
            "com.android.vending",
            // PlayStation
            "com.scee.psxandroid",
            "com.playstation.remoteplay",
            // Xbox
            "com.microsoft.xboxone.smartglass",
            "com.gamepass",
            // Steam
            "com.valvesoftware.android.steam.community",
            "com.valvesoftware.android.steam.friendsui",
            // Steam Link
            "com.valvesoftware.steamlink",
    };

    /** Collects the allowed packages, skipping any that are not installed. */
    static final class Apps {
        /**
         * The builder that allowed packages are registered on; once any app is allowed, only
         * allowed apps use the VPN.
         */
        private final VpnService.Builder b;
        /**
         * Names this builder has accepted, so a package that is both a game and in EXTRA_PACKAGES
         * is registered and counted once across calls.
         */
        private final Set<String> added = new HashSet<>();

        Apps(VpnService.Builder b) {
            this.b = b;
        }

        /** @return how many of these packages were newly allowed */
        int add(Iterable<String> packages) {
            // Counts only packages the builder accepted, so establish can tell that no game was
            // installed when this returns 0.
            int n = 0;
            for (String pkg : packages) {
                // Already allowed: don't count it twice.
                if (!added.add(pkg)) continue;
                // The name goes into the set before the call and is removed on
                // NameNotFoundException, so a missing package can be retried later. For example,
                // games [a, b] with b not installed returns 1 and leaves only a recorded.
                try {
                    b.addAllowedApplication(pkg);
                    n++;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not installed on this phone: skip it.
                    added.remove(pkg);
                }
            }
            return n;
        }

        /**
         * Array form used for EXTRA_PACKAGES; establish ignores its count.
         */
        int add(String[] packages) {
            return add(Arrays.asList(packages));
        }
    }

    private final VpnTunnelService svc;
    /**
     * Control socket file in the app's files directory; every engine command goes through it, and
     * stop deletes it.
     */
    private final File sock;

    /**
     * Set by start; many methods dereference it without a null check, so start must run first.
     * directEndpoint is the only method here that checks for null.
     */
    private TunnelConfig cfg;
    /**
     * The TUN descriptor from establish; startEngine passes it to the engine, and only stop closes
     * it.
     */
    private ParcelFileDescriptor tun;
    /**
     * Engine process handle; it is null before startEngine and after stopEngineOnly, which
     * waitHandshake, heal and engineAlive all check.
     */
    private Native.Proc awg;
    /** FEC speeder process; null when not in use. */
    private Native.Proc speeder;
    /** Loopback port AWG dials when the speeder is in the way. */
    private int speederLocal;
    /** Whether the connected way goes through the speeder. */
    boolean fec;
    /** Port of the way that connected. */
    int port;
    /** {@link FlowMode} name of the way in use. */
    String mode = "stun";
    /** Description of the chosen ways for reports; null until known. */
    String wayWords;
    /** When the tunnel came up (epoch ms). */
    long since;

    Tunnel(VpnTunnelService svc) {
        this.svc = svc;
        // Only fixes the socket path; nothing is started until start.
        this.sock = new File(svc.getFilesDir(), "awg.sock");
    }

    TunnelConfig config() {
        // Null until start has run.
        return cfg;
    }

    // ============================ quality metrics ============================

    /** When the quality targets were last handed to the engine (epoch ms); 0 forces a resend. */
    private volatile long targetsAt;

    /**
     * Hand the router, the app's API host and the server to the engine as
     * quality-measurement targets; at most once every 5 minutes unless forced.
     */
    void refreshQualityTargets(boolean force) {
        long now = System.currentTimeMillis();
        // For example, targets sent at time t make a call at t+4 min return early, while a call at
        // t+5 min sends again; a zero timestamp always sends.
        if (!force && targetsAt != 0 && now - targetsAt < 5 * 60_000L) return;
        // Stamped before the work, so calls within the window skip while this one runs; the catch
        // resets it to 0 so a failure is retried.
        targetsAt = now;
        try {
            String router = MatchReports.routerOf(svc);
            String iran = MatchReports.resolve(MatchQueue.hostOf(Api.base(App.store(svc))));
            String server = MatchReports.resolve(cfg.host);
            // Each address goes through MatchQueue.dash before it is put into the key=value
            // command. A NullPointerException from a missing cfg is also caught here, because the
            // catch takes any Exception.
            Native.awgCommand(sock, "quality-targets"
                    + " router=" + MatchQueue.dash(router)
                    + " iran=" + MatchQueue.dash(iran)
                    + " server=" + MatchQueue.dash(server));
        } catch (Exception e) {
            // Engine gone or command rejected: try again next time.
            targetsAt = 0;
        }
    }

    /** The engine's quality measurement, or null when it cannot answer. */
    JSONObject quality() {
        try {
            // A non-JSON reply throws in the JSONObject constructor and also ends up as null.
            return new JSONObject(Native.awgCommand(sock, "quality"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Report the link's signal and total bytes (-1 = unknown) to the engine. */
    int link(int signal, long total) {
        // An RSRP of -1 is sent as unknown.
        return link(signal, total, -1);
    }

    /**
     * Same, with the mobile RSRP (-1 = unknown). Returns the engine's
     * "heavy" flag, 0 when it cannot answer.
     */
    int link(int signal, long total, int rsrp) {
        try {
            // Negative values are sent as "-": signal 3, total -1 and rsrp -1 give "quality-link
            // signal=3 total=- rsrp=-". An RSRP of 0 is sent as the number 0.
            JSONObject r = new JSONObject(Native.awgCommand(sock,
                    "quality-link signal=" + (signal < 0
                            ? "-" : signal)
                    + " total=" + (total < 0 ? "-" : total)
                    + " rsrp=" + (rsrp >= 0 ? rsrp : "-")));
            // optInt returns 0 when the reply has no "heavy" key.
            return r.optInt("heavy", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** Send a command to the spaced engine. */
    String spaced(String cmd) {
        try {
            // Returns "err " plus the message instead of throwing, so callers must check that
            // prefix.
            return Native.awgCommand(sock, "spaced " + cmd);
        } catch (IOException e) {
            return "err " + e.getMessage();
        }
    }

    /** Spaced status JSON, or null when the engine has none. */
    String spacedStatus() {
        try {
            String r = Native.awgCommand(sock, "spaced-status");
            // Only a reply starting with "{" counts as status; null or anything else gives null.
            return r != null && r.startsWith("{") ? r : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Establish the TUN interface, start the engine and connect a way.
     * Throws when no way answers.
     */
    void start(TunnelConfig c, boolean wantFec) throws Exception {
        start(c, wantFec, false);
    }

    /**
     * @param fastFailover try only the AWG port, with a shorter deadline
     */
    void start(TunnelConfig c, boolean wantFec, boolean fastFailover) throws Exception {
        // cfg must be set before establish, which reads mtu, address and dns from it. establish
        // must come before startEngine, which sends the TUN descriptor.
        this.cfg = c;
        establish();
        startEngine();
        // Fast failover gives FEC ways 6 seconds instead of 8, tries only the AWG port, and tags
        // the failure detail "quick try". The config's ready time is added only for the first way
        // tested.
        connectWays(wantFec, fastFailover ? 6 : 8, fastFailover,
                c.readyInSeconds, fastFailover ? "quick try" : null);
        // Only set after a way connected; if connectWays throws, since keeps its old value.
        since = System.currentTimeMillis();
    }

    /**
     * Connect a way again on the running engine and TUN.
     *
     * @return true when a way came up; false when the engine is dead or no
     *     way answered
     */
    boolean heal() throws InterruptedException {
        // Without a live engine there is nothing to reconnect on, and the caller has to restart
        // instead.
        if (awg == null || !awg.alive()) return false;
        // Captured before connectWays, because connectWays clears fec first; the value is compared
        // afterwards to notice a fall back from FEC to direct.
        boolean viaFec = this.fec;
        try {
            // A 6-second FEC deadline and no extra ready time; "heal" ends up in the failure
            // detail.
            connectWays(viaFec, 6, false, 0, "heal");
        } catch (InterruptedException e) {
            // Interrupts are rethrown so cancellation reaches the caller rather than turning into
            // false.
            throw e;
        } catch (Exception e) {
            Log.w("ترمیم: " + e.getMessage());
            return false;
        }
        if (viaFec && !this.fec) {
            Log.w("FEC موقتاً خاموش شد (AmneziaWG مستقیم)");
        }
        return true;
    }

    /**
     * Try the ways in turn (FEC when available, then the direct ports) until
     * one passes the flow test. Sets {@code fec}/{@code port}/{@code mode} on
     * success.
     *
     * @param toldReason appended to the failure detail when nothing answered
     */
    private void connectWays(boolean viaFec, int deadline,
                             boolean fastFailover, int readyBaseSeconds,
                             String toldReason) throws Exception {
        // Cleared first, so the finally block below stops the speeder on every path where no FEC
        // way connected.
        fec = false;
        // A transit line with ways needs the FEC path even when FEC is off.
        boolean viaBridge = "transit".equals(cfg.via)
                && cfg.hasFec() && !cfg.ways.isEmpty();
        // A null avoid means FEC ways may be tried; a non-null value both skips them and is added
        // to the failure detail. The first matching reason wins: with FEC wanted and configured
        // but no speeder binary, it is "FEC no engine".
        String avoid;
        if (!viaFec && !viaBridge) {
            avoid = "FEC off";
        } else if (!cfg.hasFec()) {
            avoid = "FEC none";
        } else if (!Native.hasSpeeder(svc)) {
            avoid = "FEC no engine";
        } else {
            avoid = null;
        }
        // The mode that last worked on this network for this server goes first.
        String net = svc.flowNet();
        // Remembered modes are keyed by network and server host, and the recalled mode is handed
        // to FlowMode.ways to order the plan.
        String recalled = svc.flowRecall(net, cfg.host);
        if (recalled != null) {
            Log.w("روی این اینترنت برای این سرور اول «" + FlowMode.name(recalled)
                    + "» امتحان می‌شود");
        }
        // Fast failover tries only the AWG port; otherwise the config's direct ports are used.
        int[] ports = fastFailover ? new int[]{cfg.awgPort} : cfg.directPorts();
        // The FEC port is passed as 0 when FEC is avoided.
        List<FlowMode.Way> plan = FlowMode.ways(avoid == null ? cfg.fecPort : 0, ports, recalled);
        boolean sawCut = false;
        StringBuilder tried = new StringBuilder();
        try {
            for (int i = 0; i < plan.size(); i++) {
                FlowMode.Way w = plan.get(i);
                // Also catches FEC ways after avoid was set during the loop by a failed speeder
                // start.
                if (w.fec && avoid != null) continue;
                // A speeder left over from an earlier FEC attempt is stopped before any direct way
                // is tried.
                if (!w.fec && speeder != null) {
                    stopSpeeder();
                    Log.w("از مسیر FEC (UDP " + cfg.fecPort
                            + ") وصل نشد؛ AmneziaWG مستقیم امتحان می‌شود");
                }
                // A 1-based progress text for the UI, cleared in the finally block.
                TunnelState.testing = FlowTest.busyText(
                        w.mode, i + 1, plan.size());
                // Time budget in seconds. FEC ways get the caller's deadline, the AWG port gets 7
                // and other direct ports 6, plus readyBaseSeconds for the first way tested. With
                // start and a ready time of 5, a first FEC way gets 8+5=13 and the AWG port after
                // it gets 7.
                int slot = w.fec ? deadline
                        : w.port == cfg.awgPort ? FlowTest.FIRST_MAIN_S : FlowTest.FIRST_ALT_S;
                FlowTest.Result verdict;
                try {
                    verdict = tryWay(w, slot + readyBaseSeconds);
                } catch (IOException e) {
                    // An IOException on a direct way ends the whole attempt. On an FEC way it sets
                    // avoid, so the remaining FEC ways are skipped and the loop moves on. That
                    // continue also skips the readyBaseSeconds reset, so the next way still gets
                    // the extra ready time.
                    if (!w.fec) throw e;
                    avoid = "FEC " + cfg.fecPort + " start failed";
                    Log.w("FEC: " + e.getMessage());
                    stopSpeeder();
                    continue;
                }
                String name = (w.fec ? "FEC (UDP " + w.port + ")"
                        : "UDP " + w.port) + " " + FlowMode.name(w.mode);
                // On success the way is recorded and its mode remembered for this network and
                // host. The return leaves a connected FEC speeder running, because the finally
                // block only stops it when fec is false.
                if (verdict == FlowTest.Result.OK) {
                    fec = w.fec;
                    port = w.port;
                    mode = w.mode;
                    svc.flowRemember(net, cfg.host, w.mode);
                    // A direct way on a port other than the AWG port gets a log line about the
                    // alternate port.
                    if (!w.fec && w.port != cfg.awgPort) {
                        Log.w("UDP " + cfg.awgPort
                                + " جواب نداد؛ وصل شد از پورت جایگزین UDP " + w.port);
                    }
                    return;
                }
                // Any CUT across the plan makes the failure a Cut instead of a plain NoAnswer.
                boolean cut = verdict == FlowTest.Result.CUT;
                sawCut |= cut;
                // lastProbe is only non-null when tryWay reached the flow test, so the reply
                // summary is added only then.
                Log.w(name + ": " + FlowTest.why(verdict)
                        + (cut && lastProbe != null
                                ? " (پاسخ‌ها " + lastProbe.brief() + ")" : ""));
                // Builds the detail, for example "w1 silent, w2 cut ..." using each Way's text
                // form.
                tried.append(tried.length() == 0 ? "" : ", ")
                        .append(w).append(cut && lastProbe != null
                                ? " cut " + lastProbe.brief()
                                : " silent");
                // Only the first tested way gets the extra ready time.
                readyBaseSeconds = 0;
            }
        } finally {
            // Runs on success, on failure and when an exception escapes.
            TunnelState.testing = null;
            // The speeder only stays up for an FEC way that connected.
            if (!fec) stopSpeeder();
        }
        Log.w(sawCut
                ? "هیچ مسیری پایدار نماند: این اینترنت راه این سرور را بعد از چند لحظه می‌بندد"
                : "از هیچ پورتی جوابی نیامد (UDP " + joinPorts(ports) + ")");
        // What was tried and why each way failed.
        String why = tried + (avoid != null ? "; " + avoid : "")
                + (toldReason != null ? "; " + toldReason : "");
        // Cut extends NoAnswer, so callers that catch NoAnswer receive both kinds.
        if (sawCut)
            throw new Cut(why);
        // The exception message is advice for the user, while the detail carries the tried ways
        // and the reasons.
        throw new NoAnswer(
                L.t("سرور جواب نداد؛ چند لحظه بعد دوباره امتحان کن یا سرور دیگری را انتخاب کن"),
                why);
    }

    /** Last flow-test answer, for the failure breadcrumb. */
    private FlowTest.Probe lastProbe;

    /**
     * Test one way: set its mode, point the engine at it, wait for a
     * handshake, then run the flow test.
     */
    private FlowTest.Result tryWay(FlowMode.Way w, int deadline)
            throws IOException, InterruptedException {
        // Cleared so a probe from an earlier way is never reported for this one.
        lastProbe = null;
        // Must come before startSpeeder, which reads the mode field to decide whether plain mode
        // applies.
        applyMode(w.mode);
        String endpoint;
        // Each FEC attempt gets a new speeder, and the engine is pointed at its loopback port.
        if (w.fec) {
            // A fresh speeder for each FEC attempt.
            stopSpeeder();
            startSpeeder();
            endpoint = speederEndpoint();
        } else {
            endpoint = cfg.host + ":" + w.port;
            // A reply that does not start with "ok" becomes an IOException, which connectWays
            // rethrows for direct ways.
            String reply = Native.awgCommand(sock, "flow move " + endpoint);
            if (!reply.startsWith("ok")) throw new IOException("libawg: " + reply);
        }
        configure(endpoint, w.fec);
        // Without a handshake the way counts as silent and the flow test is skipped.
        if (!waitHandshake(deadline)) return FlowTest.Result.NO_ANSWER;
        return flowTest();
    }

    /** Set the engine's signature and flow mode. */
    private void applyMode(String m) throws IOException {
        // The field is updated before the engine confirms, so a failed command still leaves the
        // new mode recorded.
        mode = m;
        // A UAPI "set" block ending in a blank line; the signature depends on whether the mode is
        // "plain".
        Native.uapi(sock, "set=1\n" + cfg.signatureUapi(
                "plain".equals(m)) + "\n");
        String r = Native.awgCommand(sock, "flow " + m);
        if (!r.startsWith("ok")) throw new IOException("libawg: " + r);
    }

    /**
     * Run the engine's flow test: OK when the path holds, CUT when it stops
     * carrying after the first answers.
     */
    private FlowTest.Result flowTest() {
        String answer;
        try {
            // Asks the engine to test the flow to the tunnel's own address; a socket failure
            // counts as no answer.
            answer = Native.awgCommand(sock, "flow test " + cfg.address,
                    FlowTest.COMMAND_TIMEOUT_MS);
        } catch (IOException e) {
            Log.w("آزمون پایداری مسیر انجام نشد: " + e.getMessage());
            return FlowTest.Result.NO_ANSWER;
        }
        // parse returns null for an unreadable reply, which is logged cut to 80 characters.
        FlowTest.Probe p = FlowTest.Probe.parse(answer);
        lastProbe = p;
        if (p == null) {
            Log.w("آزمون پایداری مسیر جواب درستی نداد: "
                    + (answer.length() > 80 ? answer.substring(0, 80) : answer));
            return FlowTest.Result.NO_ANSWER;
        }
        // When the probe says the test could not wake, the handshake alone is accepted.
        if (!p.wake) {
            // The test could not run here; trust the handshake.
            Log.w("آزمون پایداری مسیر روی این گوشی ممکن نشد؛ با جواب اول سرور وصل می‌شود");
            return FlowTest.Result.OK;
        }
        // After a handshake, any probe that doesn't hold counts as CUT, never as silent.
        if (p.holds()) return FlowTest.Result.OK;
        return FlowTest.Result.CUT;
    }

    // ============================================================ bypass

    /** Packages of the supported games, read from the cached game list. */
    static List<String> gamePackages(Store store) {
        // With an empty or missing cache, establish finds no games and fails.
        return Games.packages(Games.fromCache(store.cachedGames()));
    }

    private static String joinPorts(int[] ports) {
        // For example, {1000, 2000} becomes "1000 / 2000".
        StringBuilder sb = new StringBuilder();
        for (int p : ports) {
            sb.append(sb.length() == 0 ? "" : " / ").append(p);
        }
        return sb.toString();
    }

    // ============================================================ interface

    private void establish() throws Exception {
        // One /32 address and a default IPv4 route, so all IPv4 traffic of the allowed apps enters
        // the TUN.
        VpnService.Builder b = svc.newBuilder()
                .setSession("evviZo")
                .setMtu(cfg.mtu)
                .addAddress(cfg.address, 32)
                .addDnsServer(cfg.dns)
                .addRoute("0.0.0.0", 0);

        // Only the games and the extra apps go through the tunnel.
        Apps apps = new Apps(b);
        // Only games count here: with no game installed the tunnel is refused even if extra apps
        // are present.
        int added = apps.add(gamePackages(App.store(svc)));
        if (added == 0) {
            throw new IOException(L.t(
                    "هیچ‌کدام از بازی‌هایی که ای بوستر برایشان بهینه شده روی این گوشی نصب نیست"));
        }
        apps.add(EXTRA_PACKAGES);
        // setMetered exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            b.setMetered(false);
        }
        b.setConfigureIntent(svc.openAppIntent());

        // establish returns null when the user has not granted VPN consent or has revoked it.
        tun = b.establish();
        if (tun == null) {
            throw new IOException(L.t(
                    "اجازه‌ی اتصال داده نشده؛ دوباره دکمه را بزن و در پنجره‌ی اندروید «تأیید» را انتخاب کن"));
        }
        // Moves the service to the foreground with a "connecting" notification once the interface
        // exists.
        svc.foregroundNow(L.f(
                "در حال اتصال به {0}…", cfg.name));
    }

    // ============================================================== engine

    private void startEngine() throws IOException {
        // Stops any engine still on this socket before starting a fresh one.
        Native.stopAwg(sock);
        awg = Native.startAwg(svc, sock);
        // Sharing is set up only when the stored setting asks for it, and the reply "ok" is the
        // only one logged as on.
        if (App.store(svc).shareProxy()) {
            try {
                File list = ShareProxy.writeList(svc,
                        App.store(svc).cachedGames(),
                        ShareProxy.phoneDns(svc));
                String r = Native.awgCommand(sock, ShareProxy.command(
                        cfg.address, cfg.mtu, cfg.dns, list));
                Log.w("اشتراک با آیفون و کنسول: "
                        + ("ok".equals(r) ? "روشن (پورت 8080)" : r));
            } catch (IOException e) {
                // Sharing is optional; the tunnel goes on without it.
                Log.w("اشتراک با آیفون و کنسول روشن نشد: " + e.getMessage());
            }
        }
        // The TUN descriptor goes to the engine last; tun is non-null here because establish
        // already threw when it was null.
        Log.w("کارت شبکه‌ی تونل آماده شد (" + Native.sendTun(sock, tun.getFileDescriptor()) + ")");
    }

    /**
     * Start the FEC speeder for this server: the multi-way line FEC when the
     * server lists ways, else the line FEC on port 27017, else the plain
     * speeder on the server's FEC port.
     */
    private void startSpeeder() throws IOException {
        // Every speeder kind below listens on this loopback port, which speederEndpoint hands to
        // the engine.
        speederLocal = freeUdpPort();
        // Cleared so reports never describe the ways of a previous speeder.
        wayWords = null;
        // True only when ProblemReporter.network reports "mobile".
        boolean onMobile = "mobile".equals(
                ProblemReporter.network(svc));
        // When ways are listed, the multi-way line FEC is tried first. If it fails on mobile or on
        // a transit line this throws; otherwise it falls through to the plain speeder.
        if (!cfg.ways.isEmpty()
                && !new File(svc.getFilesDir(), "no-linefec").exists()) {
            if (startWays()) return;
            if (onMobile || "transit".equals(cfg.via)) {
                throw new IOException(L.t("ضد گم‌شدن بسته از هیچ راهی جواب نداد"));
            }
        } else {
            // Without ways, the line FEC is tried on mobile or in a non-plain mode, and a mobile
            // failure throws.
            if ((onMobile || !"plain".equals(mode)) && startLineFec()) return;
            if (onMobile) {
                throw new IOException(L.t("اینترنت همراه: ضد گم‌شدن بسته‌ی تازه از این سرور جواب نداد"));
            }
        }
        // Plain mode uses a fresh unused port; other modes first send a packet to the server from
        // the port. Either can give 0 on failure, which is passed on unchanged.
        int inbound = "plain".equals(mode)
                ? freshPort() : openFlow(cfg.host, cfg.fecPort);
        speeder = Native.startSpeeder(svc, speederLocal, cfg.host, cfg.fecPort,
                cfg.fecKey, inbound);
    }

    /**
     * Start the line FEC over the server's ways.
     *
     * @return false when it is not worth asking now or the speeder didn't start
     */
    private boolean startWays() throws IOException {
        // The "no-iran-help" file turns this flag off; it is passed to LineFec.waysArg.
        boolean iranHelp = !new File(svc.getFilesDir(),
                "no-iran-help").exists();
        String memo = "ways " + cfg.host;
        // The memo key is per host; noAnswer records a failure so worthAsking can decline later
        // attempts.
        if (!LineFec.worthAsking(memo, System.currentTimeMillis())) {
            return false;
        }
        speeder = Native.startLineFecWays(svc, speederLocal,
                LineFec.waysArg(cfg.ways, iranHelp), cfg.waysAtOnce, cfg.fecKey);
        if (speeder == null) {
            LineFec.noAnswer(memo, System.currentTimeMillis());
            return false;
        }
        // A new speeder: forget the old helper and second-network state.
        helperWords = null;
        helperState = -1;
        phoneIran = false;
        phoneNet = null;
        applyChosen(false);
        // A helper that is present counts as already "both", so helperForMatch only sends a
        // command when it wants "solo".
        if (helperWords != null) helperState = 1;
        // The first re-measure comes 2 minutes after the start, and later ones every
        // REMEASURE_PERIOD_MS, which is 4 minutes.
        remeasureAt = System.currentTimeMillis() + 120_000L;
        return true;
    }

    /** Interval between re-measurements of the ways (ms). */
    private static final long REMEASURE_PERIOD_MS = 240_000L;

    /** Next time the speeder is asked to re-measure its ways (epoch ms). */
    private volatile long remeasureAt = Long.MAX_VALUE;

    /** The speeder's last applied choice of ways. */
    private volatile String lastChosen;

    /** The helper ways' description; null when there is no helper. */
    private String helperWords;

    /** Read the speeder's choice of ways and log it. */
    private void applyChosen(boolean raceChanged) {
        String ch = speeder == null ? null : speeder.chosen;
        // Stored even when it can't be parsed, so helperForMatch only reacts to a value that
        // actually changed.
        lastChosen = ch;
        // Null means nothing to report; otherwise parts[0] is the main way and parts[1] the
        // helper, which is null when no helper answered.
        String[] parts = LineFec.chosen(ch);
        if (parts == null) return;
        String extras = LineFec.extras(ch);
        // For example, {"A", null} gives helperWords null and wayWords "A", while {"A", "B"} with
        // empty extras gives "B" and "A + B".
        helperWords = parts[1] != null ? parts[1] + extras : null;
        wayWords = parts[1] == null ? parts[0]
                : parts[0] + " + " + helperWords;
        Log.w((raceChanged ? "راه‌ها دوباره سنجیده شد و عوض شد" : "راه‌ها سنجیده شد")
                + "؛ اصلی: " + parts[0]
                + (parts[1] == null ? " · کمکی: هیچ‌کدام جواب نداد"
                        : " · کمکی: " + parts[1]
                          + (extras.isEmpty() ? "" : " · کمکی دیگر:" + extras.replace(" + ", " "))));
    }

    /** Helper way state last told to the speeder: -1 unknown, 0 solo, 1 both. */
    private int helperState = -1;

    /**
     * Keep the helper way in step: on when {@code firstOfThisId} is set or the
     * "helper-always" file exists, off otherwise. Without
     * {@code firstOfThisId} the speeder is also asked to re-measure
     * periodically.
     */
    void helperForMatch(boolean firstOfThisId) {
        // Works on one snapshot of the speeder field throughout.
        Native.Proc sp = this.speeder;
        if (sp == null) return;
        String live = sp.chosen;
        // The speeder picked new ways. If a helper appeared that wasn't there before, helperState
        // is reset to -1 so the wanted state is sent below.
        if (live != null && !live.equals(lastChosen)) {
            // The speeder chose new ways.
            boolean had = helperWords != null;
            applyChosen(true);
            if (!had && helperWords != null)
                helperState = -1;
        }
        long now = System.currentTimeMillis();
        // Periodic re-measure only happens outside the first call for an id and once the scheduled
        // time has passed.
        if (!firstOfThisId && now >= remeasureAt) {
            remeasureAt = now + REMEASURE_PERIOD_MS;
            sp.tell("remeasure");
        }
        // With no helper there is nothing to switch on or off.
        if (helperWords == null) return;
        File opt = new File(svc.getFilesDir(), "helper-always");
        int want = (firstOfThisId || opt.exists()) ? 1 : 0;
        if (helperState == want) return;
        // helperState only changes when tell succeeds, so a failed command is retried on the next
        // call.
        if (!sp.tell(want == 1 ? "both" : "solo")) return;
        helperState = want;
        // Rebuilt from the main way: "A + B" becomes "A + " plus the helper words when on, or "A"
        // plus a note about the match start when off.
        String head = wayWords == null ? "" : wayWords.split(" \\+ ")[0];
        wayWords = head + (want == 1 ? " + " + helperWords
                : " · کمکی از شروع مسابقه");
        Log.w(want == 1 ? "مسیر کمکی روشن شد (مسابقه)"
                : "مسیر کمکی تا شروع مسابقه کنار رفت (جست‌وجو فقط از مسیر اصلی)");
    }

    /** Whether the speeder carries a way over the second network. */
    private boolean phoneIran;
    /** The second network in use. */
    private Network phoneNet;
    /** Until when a refused second network is not tried again (epoch ms). */
    private long phoneRefusedUntil;

    /**
     * Let the speeder measure its ways over a second network too.
     *
     * @return true when the second network carries a way
     */
    boolean phoneViaIran(Network net, long now) {
        Native.Proc sp = speeder;
        // Without a speeder, a control channel, server ways, or when the "no-phone-iran" file
        // exists, the second network is dropped.
        if (sp == null || sp.ctl == null || cfg.ways.isEmpty()
                || new File(svc.getFilesDir(), "no-phone-iran").exists()) {
            phoneIranOff();
            return false;
        }
        // The same network is already carrying a way, so there is nothing to do.
        if (phoneIran && net.equals(phoneNet)) return true;
        // A refused network is not retried for 5 minutes.
        if (now < phoneRefusedUntil) return false;
        List<ParcelFileDescriptor> socks =
                MultiNet.sockets(net, Math.min(cfg.ways.size(), 12) + 1);
        String r;
        try {
            if (socks.size() < 2) return false;
            FileDescriptor[] fds =
                    new FileDescriptor[socks.size()];
            for (int i = 0; i < fds.length; i++)
                fds[i] = socks.get(i).getFileDescriptor();
            // Passes the socket descriptors to the speeder's control channel with the "second
            // measure" command.
            r = Native.awgCommandFds(sp.ctl, "second measure", fds, 15000);
        } catch (IOException e) {
            // Turned into a reply string so that it takes the refusal path below.
            r = "failed: " + e.getMessage();
        } finally {
            // The speeder has its own copies; ours are closed either way.
            for (ParcelFileDescriptor s : socks) {
                try { s.close(); } catch (IOException ignored) {}
            }
        }
        // Success is recognised by this prefix, and the rest of the reply is logged as the way
        // used.
        if (r.startsWith("linefec second up")) {
            phoneIran = true;
            phoneNet = net;
            Log.w("اینترنت دوم جدا سنجیده شد؛ راه آن: "
                    + r.substring("linefec second up".length()).trim());
            return true;
        }
        // Any other reply blocks this feature for 5 minutes and turns the second network off.
        phoneRefusedUntil = now + 5 * 60_000L;
        phoneIranOff();
        Log.w("روی اینترنت همراه هیچ راهی جواب نداد ("
                + r + ")؛ نسخه‌های آن مثل قبل مستقیم می‌روند");
        return false;
    }

    /** Stop using the second network (best-effort, silent). */
    void phoneIranOff() {
        Native.Proc sp = speeder;
        // The flags are cleared first, and "second 0" is sent only if the second network was on;
        // errors are ignored.
        boolean was = phoneIran;
        phoneIran = false;
        phoneNet = null;
        if (was && sp != null && sp.ctl != null) {
            try {
                Native.awgCommandFds(sp.ctl, "second 0", null);
            } catch (IOException ignored) {}
        }
    }

    /** @return false when the line FEC is disabled, not worth asking, or didn't start */
    private boolean startLineFec() throws IOException {
        if (new File(svc.getFilesDir(), "no-linefec").exists()) return false;
        // The line FEC always uses port 27017, and its failure memo is keyed by host and that
        // port.
        String memo = cfg.host + ":27017";
        if (!LineFec.worthAsking(memo, System.currentTimeMillis())) {
            return false;
        }
        speeder = Native.startLineFec(svc, speederLocal, cfg.host, 27017,
                null, cfg.fecKey);
        if (speeder == null) {
            LineFec.noAnswer(memo, System.currentTimeMillis());
            return false;
        }
        Log.w("ضد گم‌شدن بسته‌ی evviZo روشن شد");
        return true;
    }

    /** A free local UDP port, or 0 on failure. */
    private static int freshPort() {
        // The port is released when the socket closes, so it was only known to be free a moment
        // ago.
        try (DatagramSocket s = new DatagramSocket(0)) {
            return s.getLocalPort();
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Open a UDP flow to the server's FEC port by sending a STUN Binding
     * request header (random transaction ID) and return the local port used,
     * or 0 on failure.
     */
    private static int openFlow(String host, int serverPort) {
        try (DatagramSocket s = new DatagramSocket(0)) {
            byte[] magic = new byte[20];
            // The whole 20-byte header starts random; the lines below overwrite bytes 0-7, and
            // bytes 8-19 stay random as the transaction ID.
            new SecureRandom().nextBytes(magic);
            // type 0x0001 (Binding request), length 0 (no attributes)
            magic[0] = 0x00; magic[1] = 0x01; magic[2] = 0x00; magic[3] = 0x00;
            // magic cookie 0x2112A442
            magic[4] = 0x21; magic[5] = 0x12; magic[6] = (byte) 0xA4; magic[7] = 0x42;
            InetAddress to = InetAddress.getByName(host);
            s.send(new DatagramPacket(magic, magic.length, to, serverPort));
            // The socket closes on return, so only the port number is handed on.
            return s.getLocalPort();
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** The speeder's local endpoint for AWG. */
    private String speederEndpoint() {
        return "127.0.0.1:" + speederLocal;
    }

    private void stopSpeeder() {
        // Does nothing when no speeder is running, so it can be called repeatedly.
        if (speeder != null) {
            speeder.stop();
            speeder = null;
        }
    }

    /** A free loopback UDP port. */
    private static int freeUdpPort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0,
                InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private void configure(String endpoint, boolean viaFec) throws IOException {
        // Points the engine's device at the endpoint, either the server port or the speeder's
        // loopback port.
        Native.uapi(sock, "set=1\n" + cfg.deviceUapi(endpoint, viaFec,
                "plain".equals(mode)) + "\n");
        // Failing to tell the engine the path is logged, not fatal.
        try {
            // Tells the engine whether the line is "transit" or "direct", based on cfg.via.
            Native.awgCommand(sock, "path "
                    + ("transit".equals(cfg.via)
                            ? "transit" : "direct"));
        } catch (IOException e) {
            Log.w("مسیر اتصال به موتور نرسید: " + e.getMessage());
        }
    }

    /**
     * Make the engine send a keepalive to the server now, by resetting the
     * persistent keepalive interval.
     */
    void kick() {
        try {
            // update_only limits the change to the existing server peer. IO failures are ignored,
            // and cfg must already be set.
            Native.uapi(sock, "set=1\n"
                    + "public_key=" + Keys.hex(cfg.serverPublicKey) + "\n"
                    + "update_only=true\n"
                    + "persistent_keepalive_interval=0\n"
                    + "persistent_keepalive_interval=" + KEEPALIVE + "\n"
                    + "\n");
        } catch (IOException e) {
            // Engine gone; nothing to do.
        }
    }

    /** The server's IP and AWG port the tunnel uses, or null. */
    String directEndpoint() {
        if (cfg == null) return null;
        String ip = MatchReports.resolve(cfg.host);
        // When FEC is used, port holds the FEC port, so the AWG port is reported instead. Without
        // FEC, port 2000 gives "ip:2000".
        int directPort = fec ? cfg.awgPort : port;
        // Null when the host does not resolve or no way has connected yet.
        return ip == null || directPort <= 0 ? null : ip + ":" + directPort;
    }

    // ======================================================== multi-internet

    MultiLink.Status multiStatus() {
        try {
            // Any IO failure gives null.
            return MultiLink.Status.parse(Native.awgCommand(sock, "multi-status"));
        } catch (IOException e) {
            return null;
        }
    }

    /** Hand sockets bound to a second network to the engine. Closes them either way. */
    boolean multiFds(List<ParcelFileDescriptor> socks) {
        // An empty list returns false without sending a command.
        if (socks.isEmpty()) return false;
        try {
            FileDescriptor[] fds = new FileDescriptor[socks.size()];
            for (int i = 0; i < fds.length; i++)
                fds[i] = socks.get(i).getFileDescriptor();
            // Only a reply starting with "ok" counts as success.
            return Native.awgCommandFds(sock, "multi-fd", fds).startsWith("ok");
        } catch (IOException e) {
            return false;
        } finally {
            for (ParcelFileDescriptor s : socks) {
                try { s.close(); } catch (IOException ignored) {}
            }
        }
    }

    String multiOn(String params) {
        try {
            // Returns "err " plus the message instead of throwing.
            return Native.awgCommand(sock, "multi on " + params);
        } catch (IOException e) {
            return "err " + e.getMessage();
        }
    }

    void multiOff() {
        try {
            // Failures are ignored.
            Native.awgCommand(sock, "multi off");
        } catch (IOException ignored) {}
    }

    // ============================================================== progress

    /**
     * Engine progress as {secondsSinceHandshake (-1 if none), rxBytes,
     * txBytes}; null when the engine doesn't answer.
     */
    long[] stats() {
        String get;
        try {
            // A UAPI get request, ended by a blank line.
            get = Native.uapi(sock, "get=1\n\n");
        } catch (IOException e) {
            return null;
        }
        long handshakeAt = 0, rx = 0, tx = 0;
        // Parses key=value lines. Lines without a key, unknown keys and bad numbers are skipped,
        // and a later line with the same key overwrites the earlier one.
        for (String line : get.split("\n")) {
            int i = line.indexOf('=');
            if (i <= 0) continue;
            String k = line.substring(0, i), v = line.substring(i + 1);
            try {
                if (k.equals("last_handshake_time_sec")) handshakeAt = Long.parseLong(v);
                else if (k.equals("rx_bytes")) rx = Long.parseLong(v);
                else if (k.equals("tx_bytes")) tx = Long.parseLong(v);
            } catch (NumberFormatException ignored) {}
        }
        // Seconds since the last handshake, clamped at 0, or -1 if there was none: at now=1000 s
        // with a handshake at 990 s it is 10.
        long quiet = handshakeAt == 0 ? -1 : Math.max(0,
                System.currentTimeMillis() / 1000 - handshakeAt);
        return new long[] { quiet, rx, tx };
    }

    /**
     * Wait up to {@code deadlineSeconds} for a recent handshake; false early
     * when the engine dies.
     */
    boolean waitHandshake(int deadlineSeconds) throws InterruptedException {
        // Polls every 300 ms. A handshake counts when it is under 30 s old, and stats are checked
        // before liveness so a handshake seen just before the engine died still counts.
        long deadline = System.currentTimeMillis() + deadlineSeconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            long[] s = stats();
            if (s != null && s[0] >= 0 && s[0] < 30) return true;
            if (awg == null || !awg.alive()) return false;
            Thread.sleep(300);
        }
        return false;
    }

    // =============================================================== health

    boolean engineAlive() {
        // The speeder only matters when one is running.
        return awg != null && awg.alive()
                && (speeder == null || speeder.alive());
    }

    static class NoAnswer extends IOException {
        /** What was tried and why each way failed. */
        final String detail;

        /**
         * The message is the user-facing advice; the detail lists the tried ways for the log.
         */
        NoAnswer(String advice, String detail) {
            super(advice);
            this.detail = detail;
        }
    }

    /** A way answered, then this internet cut it. */
    static final class Cut extends NoAnswer {
        Cut(String detail) {
            // Uses its own advice text about the internet closing the line, keeping the detail
            // from connectWays.
            super(L.t("این اینترنت راه این لوکیشن را بعد از چند لحظه می‌بندد؛ "
                + "برای همین وصل نشد. کمی بعد دوباره امتحان کن یا لوکیشن دیگری را انتخاب کن"),
                    detail);
        }
    }

    // ================================================================ stop

    void stop() {
        // Stops the speeder and engine first, then closes the TUN, then removes the socket file.
        stopEngineOnly();
        if (tun != null) {
            try { tun.close(); } catch (IOException ignored) {}
            tun = null;
        }
        sock.delete();
    }

    /** Restart the engine on the same TUN and connect a way again. */
    void restartEngine(boolean viaFec) throws Exception {
        // Keeps the TUN; only the speeder and engine are restarted.
        stopEngineOnly();
        startEngine();
        // The new engine needs the quality targets again.
        targetsAt = 0;
        // An 8-second FEC deadline with no extra ready time, and "restart" in the failure detail.
        connectWays(viaFec, 8, false, 0, "restart");
    }

    private void stopEngineOnly() {
        // The speeder is stopped before the engine. The engine is told to stop over the socket
        // before its process handle is stopped and cleared.
        stopSpeeder();
        if (awg != null) {
            Native.stopAwg(sock);
            awg.stop();
            awg = null;
        }
    }
}
