/*
 * Runs at most one background ping measurement at a time, only while the tunnel is off and
 * internet is reachable, and stores the newest result in before as the reference. maybe checks
 * busy, the tunnel phase, connectivity and timing, picks abroad hosts through abroadHosts, then
 * starts a daemon thread that calls measure. measure pings the home host and the abroad hosts at
 * once on a fixed pool, keeps the best abroad sample according to better, and builds a
 * NetScore.Raw. The volatile statics busy, lastAt, firstAsk and before are shared between the
 * caller and the worker thread.
 */
package com.evvizo.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Measures internet quality while the tunnel is off: the home server and up to
 * {@link #ABROAD_MAX} abroad game servers are pinged in parallel, and the result is kept
 * in {@link #before} as the "without tunnel" reference.
 */
final class NetCheck {
    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private NetCheck() {}

    /** Maximum number of abroad hosts that are measured. */
    static final int ABROAD_MAX = 3;

    /** Minimum interval between routine measurements. */
    static final long EVERY_MS = 15 * 60 * 1000L;

    /** Last measurement taken without the tunnel. */
    static volatile NetScore.Raw before;
    /**
     * Time when the last measurement was launched, not when it finished; it is 0 until the first
     * launch and drives both the 15-minute throttle and the 20-second retry.
     */
    private static volatile long lastAt;
    /**
     * Set on the calling thread before the worker starts and cleared in the worker's finally
     * block, so a measurement that throws never leaves it set.
     */
    static volatile boolean busy;

    /**
     * Starts one background measurement when none is running, the tunnel is off and the
     * internet is reachable. Without {@code force} it runs at most every {@link #EVERY_MS} ms,
     * except that a dead result is retried after 20 seconds.
     */
    static void maybe(Context ctx, List<Models.Server> servers, boolean force,
                      Runnable onDone) {
        long now = System.currentTimeMillis();
        if (busy) return;
        if (TunnelState.phase != TunnelState.Phase.OFF) return;
        if (InternetWatch.kind() != InternetState.Kind.OK) return;
        // Example: if before is dead and lastAt was 25 s ago, stale is true and the next check
        // lets the call through even though EVERY_MS is 900000 ms.
        boolean stale = before != null && before.dead() && now - lastAt >= 20_000;
        // Because lastAt is 0 until the first launch, the very first call always passes this
        // throttle.
        if (!force && !stale && lastAt > 0 && now - lastAt < EVERY_MS) return;

        List<String> abroad = abroadHosts(servers);
        // The server list may still be empty right after the first request; wait up to
        // 60 seconds for abroad hosts unless forced.
        if (firstAsk == 0) firstAsk = now;
        // firstAsk is set once and never reset, so after 60 s an empty abroad list no longer
        // blocks and the measurement runs against the home host only.
        if (abroad.isEmpty() && !force && now - firstAsk < 60_000) return;
        busy = true;
        // lastAt is stamped at launch, so an attempt that yields no sample still counts toward the
        // throttle.
        lastAt = now;

        // Only the application context goes to the worker, so the thread does not keep the
        // caller's context.
        Context app = ctx.getApplicationContext();
        Thread t = new Thread(() -> {
            try {
                NetScore.Raw raw = measure(app, abroad);
                // A null result keeps the previous reference, but a Raw in which nothing answered
                // is stored and later makes the result stale.
                if (raw != null) before = raw;
            } finally {
                busy = false;
                // onDone runs on the net-check thread, not on the caller's thread, and it also
                // runs when measure throws.
                if (onDone != null) onDone.run();
            }
        }, "net-check");
        t.setDaemon(true);
        t.start();
    }

    /** Abroad hosts: IPv4, not locked, online first and then by lowest latency. */
    static List<String> abroadHosts(List<Models.Server> servers) {
        ArrayList<Models.Server> usable = new ArrayList<>();
        // A null server list gives an empty result.
        if (servers != null) for (Models.Server s : servers)
            if (Net4.isIPv4(s.host) && !s.locked()) usable.add(s);
        // Online servers come first, then lower latency; a negative latency counts as
        // Integer.MAX_VALUE. Example: online latencies 80, -1 and 40 sort to 40, 80, -1.
        Collections.sort(usable, (a, b) -> a.online != b.online
                ? (a.online ? -1 : 1)
                : Integer.compare(a.latency < 0 ? Integer.MAX_VALUE : a.latency,
                b.latency < 0 ? Integer.MAX_VALUE : b.latency));
        ArrayList<String> hosts = new ArrayList<>();
        for (Models.Server s : usable) {
            if (hosts.size() >= ABROAD_MAX) break;
            // Servers that share a host are measured once, so the list holds up to ABROAD_MAX
            // distinct hosts.
            if (!hosts.contains(s.host)) hosts.add(s.host);
        }
        return hosts;
    }

    /**
     * Pings the home server and all abroad hosts at the same time and keeps the best
     * abroad sample. Returns null when neither side gave a sample.
     */
    private static NetScore.Raw measure(Context ctx, List<String> abroad) {
        // When homeHost is null, no home ping is submitted and the home sample stays null.
        String homeHost = MatchReports.resolve(MatchQueue.hostOf(Api.base(App.store(ctx))));
        java.util.concurrent.ExecutorService ex =
                java.util.concurrent.Executors.newFixedThreadPool(abroad.size() + 1);
        try {
            // All hosts in parallel, so the total time is that of the slowest one.
            java.util.concurrent.Future<NetScore.Sample> homeFuture = homeHost == null ? null
                    : ex.submit(() -> Ping.sample(homeHost, NetScore.COUNT));
            List<java.util.concurrent.Future<NetScore.Sample>> af = new ArrayList<>();
            // The futures keep the order of abroad, so index i maps back to the host name used in
            // the log.
            for (String h : abroad) af.add(ex.submit(() -> Ping.sample(h, NetScore.COUNT)));
            // Each get waits up to 14 s from the moment it is called; a timeout or failure gives
            // null, the same as a missing home host.
            NetScore.Sample home = get(homeFuture);
            NetScore.Sample bestA = null;
            String bestHost = null;
            for (int i = 0; i < af.size(); i++) {
                NetScore.Sample s = get(af.get(i));
                if (s == null) continue;
                // better is strict, so on a tie the earlier host in the sorted list is kept.
                if (bestA == null || better(s, bestA)) {
                    bestA = s;
                    bestHost = abroad.get(i);
                }
            }
            if (home == null && bestA == null) return null; // no sample at all
            NetScore.Raw raw = new NetScore.Raw(home, bestA, System.currentTimeMillis());
            // The log line shows the score or a no-answer marker, both samples, and the chosen
            // abroad host.
            Log.w("کیفیت اینترنت (بدون ای بوستر): امتیاز "
                    + (raw.dead() ? "بدون پاسخ" : raw.score())
                    + " · داخل ایران " + (home == null ? "-" : home)
                    + " · سرور بازی " + (bestA == null ? "-" : bestA + " (" + bestHost + ")")
                    + " · پیشنهاد " + ("dns".equals(raw.suggest()) ? "فقط DNS" : "خودکار"));
            return raw;
        } finally {
            // Interrupts any ping still running after a timeout, whichever way the method exits.
            ex.shutdownNow();
        }
    }

    /** Prefers an answered sample, then fewer lost packets, then lower avg + 2 × jitter. */
    private static boolean better(NetScore.Sample a, NetScore.Sample b) {
        if (a.answered() != b.answered()) return a.answered();
        if (a.lost() != b.lost()) return a.lost() < b.lost();
        // A negative jitter, which comes from fewer than two times, counts as 0. Example: avg 60
        // with jitter 5 gives 70, and avg 50 with jitter 12 gives 74, so the first sample wins.
        return a.avg() + Math.max(0, a.jitter()) * 2
                < b.avg() + Math.max(0, b.jitter()) * 2;
    }

    private static NetScore.Sample get(java.util.concurrent.Future<NetScore.Sample> f) {
        if (f == null) return null;
        try {
            // A timeout, an interruption or an exception inside the task all end up as null.
            return f.get(14L, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Time of the first call that got past the gating checks, or 0 before that; it bounds the
     * 60-second wait for abroad hosts.
     */
    private static volatile long firstAsk;
}
