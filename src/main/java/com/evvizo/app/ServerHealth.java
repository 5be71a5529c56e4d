/*
 * Runs an on-demand reachability test of server endpoints when the match payload announces a
 * pending run. after() checks the pending id, the busy flag and TunnelState.inMatch, then starts
 * runOnce on a background daemon thread. runOnce fetches the run and its targets, probes each
 * target with testOne in a small pool, and posts the combined results along with the phone's
 * network type. The pending id is stored in done only after a successful post or an empty run, so
 * a failed run is tried again on a later call.
 */
package com.evvizo.app;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * When the server asks for a health run, the phone measures the reachability
 * of every listed endpoint itself: ICMP echoes and, optionally, TCP connect on
 * the declared ports, then posts the results back.
 */
final class ServerHealth {

    /**
     * True while a run thread is alive; it is cleared in finally so a failure never blocks later
     * runs.
     */
    private static volatile boolean busy;
    /** Last pending run already handled in this process. */
    private static volatile String done;

    /**
     * At most six targets are probed at once, and fewer threads are used when there are fewer
     * targets.
     */
    static final int PARALLEL = 6;
    /**
     * Echoes sent per target, also reported as the sent count.
     */
    static final int ECHOES = 10;
    static final int TCP_TIMEOUT_MS = 4000;

    private ServerHealth() {
    }

    /** Starts a health run in the background if one is pending and none is busy. */
    static void after(Context ctx, JSONObject match, String token) {
        JSONObject health = match == null ? null : match.optJSONObject("health");
        // A missing key and an explicit JSON null both mean there is no run.
        final String pending = health == null || health.isNull("pending")
                ? null : health.optString("pending", null);
        // Nothing starts during a match, for an id already handled, or while another run is going.
        if (pending == null || pending.isEmpty() || pending.equals(done)
                || busy || TunnelState.inMatch) return;
        // busy is set before the thread starts, so a later call sees it even before the thread
        // begins.
        busy = true;
        final Context app = ctx.getApplicationContext();
        Thread t = new Thread(() -> {
            try {
                runOnce(app, token, pending);
            } catch (Exception e) {
                Log.w("تست سلامت سرورها انجام نشد: " + e.getMessage());
            } finally {
                busy = false;
            }
        }, "server-health");
        t.setDaemon(true);
        t.start();
    }

    private static void runOnce(Context ctx, String token, String pending) throws Exception {
        Store store = App.store(ctx);
        // The same token authorises this GET and the later POST.
        JSONObject mine = Api.call(store, "GET", "/api/v1/client/health", null, token);
        JSONObject run = mine.optJSONObject("run");
        JSONArray targets = mine.optJSONArray("targets");
        if (run == null || targets == null || targets.length() == 0) {
            done = pending; // don't ask again for this one
            return;
        }

        // For example, 14 targets give 6 threads and 3 targets give 3; zero targets returned
        // above, so the pool size is at least one.
        ExecutorService workers = Executors.newFixedThreadPool(
                Math.min(PARALLEL, targets.length()));
        List<Future<JSONObject>> futures = new ArrayList<>();
        try {
            for (int i = 0; i < targets.length(); i++) {
                final JSONObject t = targets.getJSONObject(i);
                futures.add(workers.submit(() -> testOne(t)));
            }
            JSONArray results = new JSONArray();
            int answered = 0;
            for (Future<JSONObject> f : futures) {
                // Results are gathered in submission order, so they line up with the targets. A
                // target taking over 60 s throws, which aborts the run without posting and without
                // marking it done.
                JSONObject r = f.get(60, TimeUnit.SECONDS);
                results.put(r);
                // Counted only for the log line.
                if (reachable(r)) answered++;
            }
            // How the phone is connected; the carrier is attached only for a
            // mobile uplink
            String nw = ProblemReporter.network(ctx);
            // runId echoes the run's id, and a missing network type is sent as "other".
            JSONObject body = new JSONObject()
                    .put("runId", run.optString("id"))
                    .put("network", nw == null ? "other" : nw)
                    .put("results", results);
            if ("mobile".equals(nw)) {
                String carrier = ProblemReporter.carrier(ctx);
                if (carrier != null && !carrier.isEmpty()) body.put("carrier", carrier);
            }
            Api.call(store, "POST", "/api/v1/client/health", body, token);
            done = pending;
            Log.w("تست سلامت سرورها برای پنل فرستاده شد: "
                    + results.length() + " مقصد، " + answered + " در دسترس"
                    + " (" + body.optString("network") + ")");
        } finally {
            // shutdownNow interrupts probes still running after a timeout or error.
            workers.shutdownNow();
        }
    }

    static JSONObject testOne(JSONObject t) throws Exception {
        // Every target yields an object with key, icmp and tcp, whatever happens during probing.
        JSONObject out = new JSONObject().put("key", t.optString("key"));
        String host = t.optString("host", "");
        // IPv4 literals skip DNS; host names resolve to their first IPv4 address.
        String ip = Net4.isIPv4(host) ? host : resolve(host);
        JSONArray tcpTargets = t.optJSONArray("tcp");
        JSONArray tcp = new JSONArray();
        if (ip == null) {
            // An unresolvable host is still reported, as unanswered on every probe
            out.put("icmp", new JSONObject().put("sent", ECHOES).put("recv", 0));
            if (tcpTargets != null) {
                for (int j = 0; j < tcpTargets.length(); j++) {
                    // Here every declared port is listed, while the probing path below stops at
                    // five.
                    tcp.put(new JSONObject().put("port", tcpTargets.optInt(j)).put("ok", false));
                }
            }
            return out.put("tcp", tcp);
        }
        // A null sample is reported as zero replies.
        NetScore.Sample s = Ping.sample(ip, ECHOES);
        JSONObject icmp = new JSONObject()
                .put("sent", ECHOES)
                .put("recv", s == null ? 0 : s.recv());
        // Times are added only when at least one reply came. For example, times 20.4, 35.6 and 28
        // give minMs 20 and maxMs 36, with avgMs rounded from s.avg().
        if (s != null && s.answered()) {
            double min = Double.MAX_VALUE;
            double max = 0;
            for (double ms : s.times) {
                min = Math.min(min, ms);
                max = Math.max(max, ms);
            }
            icmp.put("avgMs", Math.round(s.avg()))
                    .put("minMs", Math.round(min))
                    .put("maxMs", Math.round(max));
        }
        out.put("icmp", icmp);
        if (tcpTargets != null) {
            // Only the first five ports are tried, and optInt gives 0 for an entry that is not a
            // number.
            for (int j = 0; j < tcpTargets.length() && j < 5; j++) {
                int port = tcpTargets.optInt(j);
                // A negative result means no connection was made within TCP_TIMEOUT_MS.
                int ms = Ping.tcp(ip, port, TCP_TIMEOUT_MS);
                JSONObject r = new JSONObject().put("port", port).put("ok", ms >= 0);
                if (ms >= 0) r.put("ms", ms);
                tcp.put(r);
            }
        }
        return out.put("tcp", tcp);
    }

    /**
     * A target counts as reachable if any echo came back or any TCP port connected.
     */
    private static boolean reachable(JSONObject r) {
        JSONObject icmp = r.optJSONObject("icmp");
        if (icmp != null && icmp.optInt("recv") > 0) return true;
        JSONArray tcp = r.optJSONArray("tcp");
        if (tcp != null) {
            for (int i = 0; i < tcp.length(); i++) {
                if (tcp.optJSONObject(i) != null && tcp.optJSONObject(i).optBoolean("ok")) return true;
            }
        }
        return false;
    }

    /** First IPv4 address of a host name, or null. */
    private static String resolve(String host) {
        if (host == null || host.isEmpty()) return null;
        try {
            // A name with only IPv6 addresses returns null, and lookup failures also become null.
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a instanceof Inet4Address) return a.getHostAddress();
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
