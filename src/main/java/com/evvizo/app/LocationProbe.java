/*
 * Runs one location test at a time on a background thread. start marks the location as running,
 * and a daemon worker fetches the location's configs from the API. The worker then probes each
 * config through the flow modes until one answers. Static state (running, cancelled, PROC,
 * version) is shared between the caller, the worker and cancel, and observers poll version to
 * repaint. Each result is stored with the network it was taken on, and result returns it only
 * while netNow, cached for five seconds, still reports that network. onDone runs once right after
 * start and again, posted to the main thread, when the worker ends.
 */
package com.evvizo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * A location row's test: fetches the location's configs and tries each one, through every
 * flow mode, until one answers. Results are kept per location and read back only on the
 * network they were taken on.
 */
final class LocationProbe {
  /** The running location's id, or null. A row showing the busy state matches against this. */
  private static volatile String running;
  /**
   * Set by cancel and cleared by start. The worker checks it between configs and modes and passes
   * it to the probe as its stop check, so a cancelled test stops early and its result is dropped.
   */
  private static volatile boolean cancelled;
  /** Completions and starts both bump this, so observers repaint. */
  private static volatile int version;
  /** Results by location id. Entries from another network are never read ({@link #result}). */
  private static final Map<String, LocationTest.Result> RESULTS = new HashMap<>();
  /** The running test's current process: {@link #cancel} destroys it outright. */
  private static final AtomicReference<Process> PROC = new AtomicReference<>();
  /**
   * Carries the worker's final onDone call back to the main thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /** The cached current network and when it was looked up. */
  private static String net;
  /**
   * Milliseconds of the last lookup; netNow refreshes once more than 5000 ms have passed.
   */
  private static long netAt;

  private LocationProbe() {
  }

  static String running() {
    return running;
  }

  static int version() {
    return version;
  }

  /**
   * The current network, cached for five seconds.
   */
  static synchronized String netNow(Context context) {
    long now = System.currentTimeMillis();
    // Refreshes on first use or when stale. For example, after a lookup at t=10000, a call at
    // 14000 reuses it and a call at 15001 looks up again. Synchronizing keeps net and netAt in
    // step.
    if (net == null || now - netAt > 5000) {
      net = VpnTunnelService.flowNet(context);
      netAt = now;
    }
    return net;
  }

  /**
   * A location's stored result, only if it was taken on the current network; otherwise null.
   */
  static LocationTest.Result result(Context context, String locationId) {
    LocationTest.Result r;
    synchronized (RESULTS) {
      r = RESULTS.get(locationId);
    }
    // After a network change, every stored result reads as null but is never removed; a result
    // whose net is null never matches.
    return r != null && r.net != null && r.net.equals(netNow(context)) ? r : null;
  }

  private static void put(String locationId, LocationTest.Result r) {
    synchronized (RESULTS) {
      RESULTS.put(locationId, r);
    }
    // Bumped after the map write, so an observer that sees the new version also finds the entry.
    version++;
  }

  /**
   * Stops the running test, if any: its current process is destroyed, it starts no further
   * config, and its result is not stored.
   */
  static void cancel() {
    // The flag is only raised while a test runs, and start clears it for the next test.
    if (running == null) return;
    cancelled = true;
    Process p = PROC.get();
    // Destroying the process ends the worker's current probe instead of waiting out its 30000 ms
    // limit.
    if (p != null) p.destroyForcibly();
  }

  /**
   * Starts (or immediately answers) one location's test; no network work for a locked row.
   *
   * @param onDone  called on the main thread when the test settles or gives up.
   * @return whether a test started or answered: false while another location is running or
   *         when the server is locked.
   */
  static boolean start(Context context, Models.Server server, boolean locked, Runnable onDone) {
    // Only one location test runs at a time across the app.
    if (running != null) return false;
    if (server.locked()) return false;
    final Context app = context.getApplicationContext();
    final String startNet = netNow(app);
    // A locked row answers at once with a LOCKED result on the current network, calls onDone on
    // the caller's thread and never sets running.
    if (locked) {
      LocationTest.Result r = new LocationTest.Result(LocationTest.Kind.LOCKED, null, -1, startNet);
      put(server.id, r);
      Log.w(LocationTest.logLine(server.name, r));
      onDone.run();
      return true;
    }
    // Set before the worker starts, so the onDone call below already paints this row as busy.
    running = server.id;
    cancelled = false;
    version++;
    Thread worker = new Thread(() -> {
      LocationTest.Result result;
      try {
        // The result is tagged with startNet, the network the test began on, even if the network
        // changes mid-test.
        result = run(app, server, startNet);
      } catch (Exception e) {
        // An unexpected throw is recorded as a failed test.
        Log.w("تست لوکیشن " + server.name + ": " + e.getMessage());
        result = new LocationTest.Result(LocationTest.Kind.FAILED, null, -1, startNet);
      }
      // A cancelled run's result is not stored.
      if (!cancelled) {
        put(server.id, result);
        Log.w(LocationTest.logLine(server.name, result));
      } else {
        Log.w("تست لوکیشن " + server.name + ": با شروع اتصال کنار گذاشته شد");
      }
      // Cleared whether or not the result was kept, so the next start is accepted once the worker
      // ends.
      running = null;
      version++;
      MAIN.post(onDone);
    }, "location-test");
    worker.setDaemon(true);
    worker.start();
    // This first call runs synchronously on the caller's thread; the final one is posted to the
    // main thread by the worker.
    onDone.run(); // show the busy row now
    return true;
  }

  /** Fetches the location's configs and tests each one until one answers. */
  private static LocationTest.Result run(Context context, Models.Server server, String net) throws Exception {
    String id = Models.Server.locationIdOf(server.id);
    Store store = App.store(context);
    String token = store.token();
    // Without a location id or a login token nothing can be fetched, so the test fails without
    // network work.
    if (id == null || token == null) return new LocationTest.Result(LocationTest.Kind.FAILED, null, -1, net);
    // keys[1] is sent as publicKey, and keys[0] is handed to LocationPlan.fromApi together with
    // the response.
    String[] keys = VpnTunnelService.keyPair(context, store);
    LocationPlan plan;
    try {
      JSONObject body = new JSONObject().put("publicKey", keys[1]);
      JSONObject r = Api.call(store, "POST", "/api/v1/client/locations/" + id + "/configs", body, token);
      plan = LocationPlan.fromApi(r, keys[0]);
      // The fetched plan is cached under "loc_" plus the location id.
      store.setCachedConfig("loc_" + id, plan.toJson().toString());
    } catch (Api.Error e) {
      // A refusal locks the server here; a 403 answers as locked, anything else as failed.
      if (Models.Access.refusal(e.status, e.code)) server.lockHere(e.getMessage());
      Log.w("تست لوکیشن " + server.name + ": فهرست سرورها گرفته نشد (" + e.getMessage() + ")");
      return new LocationTest.Result(
          e.status == 403 ? LocationTest.Kind.LOCKED : LocationTest.Kind.FAILED, null, -1, net);
    }

    List<LocationTest.Result> tried = new ArrayList<>();
    for (TunnelConfig cfg : plan.configs) {
      if (cancelled) break;
      // The config the running tunnel is using is tested inside that tunnel.
      String liveId = TunnelState.awgServerId, addr = TunnelState.awgAddress,
        liveMode = TunnelState.awgMode;
      // Only when the tunnel phase is ON and it carries this very server. The mode defaults to
      // stun when unknown. A failed live test moves on to the next config without trying other
      // modes.
      if (liveId != null && liveId.equals(cfg.serverId) && addr != null
        && TunnelState.phase == TunnelState.Phase.ON) {
        LocationTest.Result live = live(context, addr, liveMode != null ? liveMode : "stun");
        tried.add(live);
        if (live.kind == LocationTest.Kind.OK) return live.on(net);
        Log.w("تست لوکیشن " + server.name + " · سرور " + cfg.label()
          + " (اتصال در حال استفاده): " + LocationTest.text(live));
        continue;
      }
      // The mode order is built by FlowMode.order from what flowRecall holds for this host on this
      // network.
      String[] modes = FlowMode.order(VpnTunnelService.flowRecall(context, net, cfg.host));
      for (String mode : modes) {
        if (cancelled) break;
        // The request carries the config's probe uapi (its plain form in plain mode), its address
        // as src and first set to 15.
        JSONObject req = new JSONObject()
          .put("uapi", cfg.probeUapi("plain".equals(mode)))
          .put("src", cfg.address)
          .put("first", 15);
        LocationTest.Result r;
        try {
          // Waits up to 30000 ms. PROC is passed in and is what cancel destroys, and the lambda
          // hands over the cancel flag.
          r = LocationTest.judge(Native.probe(context, req.toString(), 30000, PROC, () -> cancelled), mode);
        } catch (IOException e) {
          // An I/O failure counts as FAILED for this mode only, and the loop goes on to the next
          // mode.
          r = new LocationTest.Result(LocationTest.Kind.FAILED, mode, -1, null);
        }
        tried.add(r);
        if (r.kind == LocationTest.Kind.OK) {
          // Remember the mode that worked for this host on this network.
          VpnTunnelService.flowRemember(context, net, cfg.host, mode);
          // on(net) tags the result with the test's network before it is stored.
          return r.on(net);
        }
        Log.w("تست لوکیشن " + server.name + " · سرور " + cfg.label() + " · "
          + FlowMode.name(mode) + ": " + (r.kind == LocationTest.Kind.CUT ? FlowTest.why(FlowTest.Result.CUT)
          : r.kind == LocationTest.Kind.NO_ANSWER ? FlowTest.why(FlowTest.Result.NO_ANSWER) : "تست انجام نشد"));
      }
    }
    // Reached when nothing answered or the test was cancelled. overall combines every tried
    // result, even an empty list, into one verdict on net.
    return LocationTest.overall(tried, net);
  }

  /** Tests a config through the running tunnel's own flow test instead of a separate probe. */
  private static LocationTest.Result live(Context context, String addr, String mode) {
    try {
      // Asks the running tunnel through the awg.sock file in the app's files directory, with a
      // 9000 ms limit.
      FlowTest.Probe p = FlowTest.Probe.parse(
        Native.awgCommand(new File(context.getFilesDir(), "awg.sock"), "flow test " + addr, 9000));
      // An unparseable answer fails, a wake that does not hold counts as CUT, and anything else is
      // OK with the median RTT. These results carry no network; run tags an OK one with on(net).
      if (p == null) return new LocationTest.Result(LocationTest.Kind.FAILED, mode, -1, null);
      if (p.wake && !p.holds()) return new LocationTest.Result(LocationTest.Kind.CUT, mode, -1, null);
      return new LocationTest.Result(LocationTest.Kind.OK, mode, LocationTest.medianRtt(p), null);
    } catch (IOException e) {
      return new LocationTest.Result(LocationTest.Kind.FAILED, mode, -1, null);
    }
  }

}
