/*
 * Keeps a file-backed queue of per-match quality reports and posts it to the site in batches.
 * collect snapshots the session timeline that event fills, adds network, carrier, link and route
 * details to each finished match, appends the reports to the queue file and hands a flush to the
 * single sender thread. flush reloads the file on every pass, sends a batch, removes what was sent
 * by localId, and reschedules itself after a failure. All reads and writes of the queue file hold
 * the MatchReports class lock. routerOf and resolve are standalone network lookups.
 */
package com.evvizo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-match quality reports for the website.
 *
 * <p>Each finished match is completed with the network, carrier, link and session timeline,
 * queued in a file, and sent in batches to the site. Reports are only sent in account mode;
 * otherwise the queue is cleared.
 */
final class MatchReports {

    /**
     * Name of the queue file inside the app's files directory, holding a JSON array of report
     * objects.
     */
    private static final String FILE = "match-reports.json";
    /**
     * Delay before a failed flush runs again: 120000 ms, that is two minutes.
     */
    static final long RETRY_MS = 120_000;

    // The open session's timeline: written by the tunnel, copied when matches are collected.
    private static final ArrayDeque<Object[]> EVENTS = new ArrayDeque<>();
    /**
     * Set once a POST returns 404; nothing shown clears it, so every later flush returns at once.
     */
    private static volatile boolean siteLacksPath;

    private MatchReports() {}

    /**
     * A single thread means flushes never overlap. As a daemon thread it does not keep the process
     * alive.
     */
    private static final ScheduledExecutorService SENDER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "match-reports");
        t.setDaemon(true);
        return t;
    });

    /**
     * Read and written only inside flush, which always runs on SENDER, so no lock guards it.
     */
    private static ScheduledFuture<?> retry;

    /** Appends a timeline event, keeping only the latest 200. */
    static void event(String what, String detail) {
        // The same lock guards the copy in collect, so a snapshot never sees a half-trimmed deque.
        // The 201st event polls the oldest one off.
        synchronized (EVENTS) {
            EVENTS.add(new Object[]{System.currentTimeMillis(), what, detail});
            while (EVENTS.size() > 200) EVENTS.poll();
        }
    }

    /** Queues one report per match, each carrying the whole timeline, and starts a send. */
    static void collect(Context ctx, Tunnel tunnel, JSONArray matches) {
        // Nothing to queue for a null or empty array, and no send is started.
        if (matches == null || matches.length() == 0) return;
        Context appCtx = ctx.getApplicationContext();
        TunnelConfig cfg = tunnel.config();

        String net = null, sim = null;
        // Failed lookups leave net and sim null in the reports. A carrier is only looked up on a
        // mobile network.
        try {
            net = ProblemReporter.network(appCtx);
            if ("mobile".equals(net)) sim = ProblemReporter.carrier(appCtx);
        } catch (RuntimeException ignored) {}

        // One copy of the timeline, shared by every match in this call.
        List<Object[]> timeline;
        // Taken once, so events the tunnel adds later do not change reports already built.
        synchronized (EVENTS) { timeline = new ArrayList<>(EVENTS); }

        // Link details, plus the radio generation on mobile and the route taken.
        JSONObject link = LinkSampler.link(appCtx, tunnel.port);
        // The link object is created lazily, so it stays null when the sampler returns null and
        // neither rat nor via is added.
        if ("mobile".equals(net)) {
            try {
                String rat = RadioWatch.get(appCtx).latest().rat;
                if (rat != null) {
                    if (link == null) link = new JSONObject();
                    link.put("rat", rat);
                }
            } catch (JSONException | RuntimeException ignored) {}
        }
        if (cfg != null) {
            try {
                if (link == null) link = new JSONObject();
                link.put("via", "transit".equals(cfg.via) ? "transit" : "direct");
            } catch (JSONException ignored) {}
        }

        List<JSONObject> added = new ArrayList<>();
        for (int i = 0; i < matches.length(); i++) {
            JSONObject m = matches.optJSONObject(i);
            // Without a config every match is skipped, added stays empty and the method returns
            // before touching the file.
            if (m == null || cfg == null) continue;
            // Bytes the tunnel carried between the match's start and end.
            long bytes = MultiLink.usage.during(m.optString("start"), m.optString("end"));
            if (bytes > 0) Log.w(MultiLink.matchLine(bytes));
            // -1 marks a match for which no bytes were counted.
            MultiLink.lastMatchBytes = bytes > 0 ? bytes : -1;
            try {
                // Each report gets its own copy of link through a string round trip, so edits to
                // one report do not reach the others. The timeline list is shared.
                JSONObject report = MatchQueue.complete(m, cfg.serverId, tunnel.fec, net, sim,
                        link == null ? null : new JSONObject(link.toString()), timeline);
                added.add(report);
            } catch (JSONException ignored) {}
        }
        if (added.isEmpty()) return;

        // Load, append, trim and save run under the class lock, which flush and remove also take.
        // Without it a concurrent remove could overwrite the new reports.
        synchronized (MatchReports.class) {
            List<JSONObject> pending = load(appCtx);
            pending.addAll(added);
            save(appCtx, MatchQueue.trim(pending, System.currentTimeMillis()));
        }
        Log.w("گزارش کیفیت " + added.size() + " مسابقه در صف ارسال به سایت");
        // The send runs on the sender thread, not on the caller's.
        SENDER.execute(() -> flush(appCtx));
    }

    /** Sends the queue in batches; retries later on failure, stops for good if the site lacks the path. */
    private static void flush(Context ctx) {
        // Cancels any pending retry, so a scheduled flush and this one do not both send. false
        // means a running one is not interrupted.
        if (retry != null) { retry.cancel(false); retry = null; }
        if (siteLacksPath) return;

        Store store = App.store(ctx);
        String bearer = store.token();
        // With no token or outside account mode the queue is emptied instead of kept.
        if (bearer == null || !"account".equals(store.mode())) {
            // No account to send them to: drop the queue.
            synchronized (MatchReports.class) { save(ctx, new ArrayList<>()); }
            return;
        }

        // Each pass reloads the file, so reports that collect added in the meantime go out in the
        // same run. The loop ends when a batch comes back empty.
        while (true) {
            List<JSONObject> batch;
            synchronized (MatchReports.class) {
                List<JSONObject> pending = MatchQueue.trim(load(ctx), System.currentTimeMillis());
                batch = MatchQueue.batch(pending);
            }
            if (batch.isEmpty()) return;
            try {
                ServerHealth.after(ctx, Api.call(store, "POST", "/api/v1/client/matches",
                        new JSONObject().put("matches", new JSONArray(batch)), bearer), bearer);
                // Removal by localId leaves reports queued during the POST in place.
                remove(ctx, batch);
                Log.w("گزارش کیفیت " + batch.size() + " مسابقه به سایت رسید");
            } catch (Api.Error e) {
                if (e.status == 404) { siteLacksPath = true; return; }
                // A rejected or oversized batch is dropped rather than left to block the queue.
                if (e.status == 400 || e.status == 413) { remove(ctx, batch); continue; }
                // Any other HTTP error keeps the batch and tries the whole queue again after
                // RETRY_MS.
                retry = SENDER.schedule(() -> flush(ctx), RETRY_MS, TimeUnit.MILLISECONDS);
                return;
            } catch (Exception e) {
                // Network and JSON failures are handled the same way as other HTTP errors.
                retry = SENDER.schedule(() -> flush(ctx), RETRY_MS, TimeUnit.MILLISECONDS);
                return;
            }
        }
    }

    /**
     * static synchronized locks MatchReports.class, the same lock as the blocks in collect and
     * flush.
     */
    private static synchronized void remove(Context ctx, List<JSONObject> sent) {
        List<String> ids = new ArrayList<>();
        for (JSONObject m : sent) ids.add(m.optString("localId"));
        List<JSONObject> rest = load(ctx);
        for (Iterator<JSONObject> it = rest.iterator(); it.hasNext(); ) {
            if (ids.contains(it.next().optString("localId"))) it.remove();
        }
        save(ctx, rest);
    }

    /**
     * A missing file gives an empty list. So do unreadable or malformed contents, and entries that
     * are not objects are skipped.
     */
    private static List<JSONObject> load(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        File f = new File(ctx.getFilesDir(), FILE);
        if (!f.exists()) return out;
        try {
            JSONArray a = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        } catch (IOException | JSONException ignored) {}
        return out;
    }

    /**
     * An IOException while writing returns early and leaves the old queue file untouched. The sync
     * pushes the bytes to disk before the rename makes them the queue.
     */
    private static void save(Context ctx, List<JSONObject> list) {
        File dest = new File(ctx.getFilesDir(), FILE);
        File tmp = new File(ctx.getFilesDir(), FILE + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(new JSONArray(list).toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        } catch (IOException e) { return; } // keep what was
        // Write to a temp file, then rename over the queue; a failed rename drops the temp file.
        if (!tmp.renameTo(dest)) tmp.delete();
    }

    /** The IPv4 default gateway of a non-VPN Wi-Fi or Ethernet network, or null. */
    static String routerOf(Context ctx) {
        // Returns the gateway of the first qualifying network, in the order getAllNetworks lists
        // them, that has an IPv4 default route.
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        if (cm == null) return null;
        for (Network net : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
            LinkProperties lp = cm.getLinkProperties(net);
            if (lp == null) continue;
            for (RouteInfo r : lp.getRoutes()) {
                if (r.isDefaultRoute() && r.getGateway() instanceof Inet4Address) {
                    return r.getGateway().getHostAddress();
                }
            }
        }
        return null;
    }

    /** The first IPv4 address the host resolves to locally, or null. */
    static String resolve(String host) {
        // getAllByName may block on a DNS lookup. A host with only IPv6 addresses gives null.
        if (host == null || host.isEmpty()) return null;
        try {
            for (InetAddress a : InetAddress.getAllByName(host)) {
                if (a instanceof Inet4Address) return a.getHostAddress();
            }
        } catch (IOException | RuntimeException e) {
            // Resolution failed: no address.
        }
        return null;
    }
}
