/*
 * Runs one traffic simulation across many locations. start filters the searchable candidates, then
 * a coordinator thread feeds each location to a fixed pool of at most MAX_PARALLEL workers while
 * it enforces the shared deadline. Each worker fetches its location's configs and probes up to
 * MAX_SERVERS of them on separate threads through their flow modes. It keeps the lowest-cost
 * usable grade, or else the worst failure kind, with one retry when every config got no answer.
 * Every probe process sits in a slot registered on the Run, so a cancel or timeout can destroy
 * them all. Settled entries land in the Run's map, and onComplete is posted to the main thread at
 * start, after each location and at the end.
 */
package com.evvizo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Simulates traffic over several locations at once (see {@link SimScore}): each location's
 * configs are fetched and up to {@link #MAX_SERVERS} of them are probed in parallel through
 * {@link Native#probe}, walking the flow modes of {@link FlowMode#order}.
 *
 * <p>Up to {@link #MAX_PARALLEL} locations are tested at once, and the whole run shares one
 * deadline. A run keeps every result it collected, so the caller always gets a result set
 * ({@link Run#finishedInOrder}), even after a cancel or timeout.
 */
final class LocationSim {
  /**
   * Upper bound on pool threads; the pool takes the smaller of this and the eligible count, so
   * three locations get three threads.
   */
  static final int MAX_PARALLEL = 8;
  /** At most this many configs are probed per location, in the order the backend returned them. */
  static final int MAX_SERVERS = 3;
  /**
   * Every onComplete call is posted through this handler, never run on a worker thread.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /** At most one simulation at a time: a second start while one runs is refused. */
  private static volatile Run current;

  private LocationSim() {
  }

  /** The current (or most recently finished) run, null when none ever started
   * in this process. */
  static Run current() {
    return current;
  }

  /**
   * A run counts as active until finished or cancelled. A timed-out run still counts until the
   * coordinator sets finished.
   */
  static boolean running() {
    Run r = current;
    return r != null && !r.finished && !r.cancelled;
  }

  /** Stops the running simulation, if any: every in-flight probe process is destroyed,
   * and no further results are recorded. */
  static void cancel() {
    // Reads current once and hands it on, so a run swapped in meanwhile is not affected.
    cancel(current);
  }

  static void cancel(Run r) {
    // Only a live run is cancelled, so repeated cancels log once. The coordinator sees the flag on
    // its next poll and finishes the run.
    if (r != null && !r.finished && !r.cancelled) {
      r.cancelled = true;
      r.killAll();
      Log.w("شبیه‌سازی مسابقه: متوقف شد");
    }
  }

  /**
   * Starts one simulation over the searchable ones of {@code candidates}. Calls
   * {@code onComplete} on the main thread right away, once per settled location, and once
   * more when the whole run ends — on deadline, cancellation, or everything having finished.
   *
   * @return the new {@link Run}, or null (and no callbacks) when there is
   *         nothing eligible or a run is already active.
   */
  static Run start(Context context, List<Models.Server> candidates, long deadlineMs, Runnable onComplete) {
    final List<Models.Server> eligible = Models.Server.searchable(candidates);
    // Refused before creating a Run, so current keeps pointing at the previous run and no callback
    // fires.
    if (eligible.isEmpty() || running()) return null;
    final Context app = context.getApplicationContext();
    // The network is fixed here; every flowRecall and flowRemember in the run uses r.net.
    final Run r = new Run(LocationProbe.netNow(app), eligible.size());
    // Set before the worker starts, so running() is already true when start returns.
    current = r;
    Thread worker = new Thread(() -> {
      ExecutorService pool = Executors.newFixedThreadPool(
        Math.min(MAX_PARALLEL, eligible.size()), task -> {
          Thread t = new Thread(task, "location-sim-worker");
          t.setDaemon(true);
          return t;
        });
      for (Models.Server s : eligible) {
        pool.execute(() -> {
          SimScore.Entry e;
          try {
            // Each location settles on a pool thread, and each settled location posts onComplete
            // once.
            e = testOne(app, r, s);
          } catch (Exception ex) {
            // An unexpected throw still settles this location as failed.
            Log.w("شبیه‌سازی مسابقه " + s.name + ": " + ex.getMessage());
            e = new SimScore.Entry(s.id, s.name, s.countryCode, LocationTest.Kind.FAILED, null, null);
          }
          if (r.stopped()) return; // cancelled/timed out since: discard entirely
          r.put(s.id, e);
          Log.w("شبیه‌سازی مسابقه " + s.name + ": " + SimScore.line(e)
            + (e.usable() ? " · " + LocationTest.modeName(e.mode) : ""));
          MAIN.post(onComplete);
        });
      }
      // This thread is the deadline: it waits for the pool until the run is cancelled or
      // out of time.
      pool.shutdown();
      try {
        long stopAt = r.startedAt + deadlineMs;
        // Polls every 300 ms. With deadlineMs 60000, the stop fires on the first poll at or after
        // startedAt + 60000; if every location finishes first, awaitTermination ends the loop.
        do {
          if (r.cancelled || System.currentTimeMillis() >= stopAt) {
            if (!r.cancelled) {
              // Set before killAll, so workers whose probes die already see stopped() and discard
              // their results.
              r.timedOut = true;
              Log.w("شبیه‌سازی مسابقه: وقت تمام شد؛ "
                + r.finishedCount() + " از " + r.total + " لوکیشن نتیجه داشت");
            }
            r.killAll();
            pool.shutdownNow();
            // Gives interrupted workers up to 3 s to exit; whether they did is not checked.
            pool.awaitTermination(3, TimeUnit.SECONDS);
            break;
          }
        } while (!pool.awaitTermination(300, TimeUnit.MILLISECONDS));
      } catch (InterruptedException ignored) {
        // An interrupted wait is treated like a timeout, which makes stopped() true for the
        // workers.
        r.timedOut = true;
      }
      // Also covers the interrupted path, which skips the killAll inside the loop.
      r.killAll();
      // Set only after the final killAll, so running() turns false once no probe remains tracked
      // as alive.
      r.finished = true;
      if (r.cancelled) Log.w("شبیه‌سازی مسابقه: کنار گذاشته شد");
      MAIN.post(onComplete);
    }, "location-sim");
    worker.setDaemon(true);
    worker.start();
    // This first call shows the running state; the last one comes from the coordinator.
    MAIN.post(onComplete); // show the "running" UI immediately
    return r;
  }

  /** One location from start to its verdict: its first configs are tested in parallel and the
   * cheapest usable one wins; if none is usable, the worst failure kind is reported. */
  private static SimScore.Entry testOne(Context context, Run r, Models.Server s) throws Exception {
    String id = Models.Server.locationIdOf(s.id);
    Store store = App.store(context);
    String token = store.token();
    // Without an id or token, the location fails without network work.
    if (id == null || token == null) {
      return new SimScore.Entry(s.id, s.name, s.countryCode, LocationTest.Kind.FAILED, null, null);
    }
    String[] keys = VpnTunnelService.keyPair(context, store);
    LocationPlan plan;
    try {
      JSONObject body = new JSONObject().put("publicKey", keys[1]);
      JSONObject resp = Api.call(store, "POST",
        "/api/v1/client/locations/" + id + "/configs", body, token);
      plan = LocationPlan.fromApi(resp, keys[0]);
      store.setCachedConfig("loc_" + id, plan.toJson().toString());
    } catch (Api.Error e) {
      if (Models.Access.refusal(e.status, e.code)) s.lockHere(e.getMessage());
      Log.w("شبیه‌سازی مسابقه " + s.name + ": فهرست سرورها گرفته نشد (" + e.getMessage() + ")");
      return new SimScore.Entry(s.id, s.name, s.countryCode,
        e.status == 403 ? LocationTest.Kind.LOCKED : LocationTest.Kind.FAILED, null, null);
    }

    // Only the first MAX_SERVERS configs, in the backend's own order.
    List<TunnelConfig> configs = new ArrayList<>(
      plan.configs.subList(0, Math.min(MAX_SERVERS, plan.configs.size())));

    // done holds each config's usable entry (null if none) and fail its worst failure kind, both
    // indexed like configs. Each thread writes only its own index, and join makes those writes
    // visible here.
    SimScore.Entry[] done = new SimScore.Entry[configs.size()];
    LocationTest.Kind[] fail = new LocationTest.Kind[configs.size()];
    // Prefilled, so a server thread that throws still counts as FAILED.
    Arrays.fill(fail, LocationTest.Kind.FAILED);
    // A single config runs on this worker thread, and an exception there reaches the pool task,
    // which settles the location as FAILED.
    if (configs.size() == 1) {
      testServer(context, r, s, configs.get(0), 0, done, fail);
    } else {
      List<Thread> ts = new ArrayList<>();
      for (int i = 0; i < configs.size(); i++) {
        final int idx = i;
        Thread t = new Thread(() -> {
          try {
            testServer(context, r, s, configs.get(idx), idx, done, fail);
          } catch (Exception ex) {
            Log.w("شبیه‌سازی مسابقه " + s.name + " · سرور " + configs.get(idx).label() + ": " + ex.getMessage());
          }
        }, "location-sim-server");
        t.setDaemon(true);
        ts.add(t);
        t.start();
      }
      // The joins have no time limit; a cancel or timeout ends the probes through killAll.
      for (Thread t : ts) t.join();
    }

    // After a stop the per-config results are ignored. The pool task discards this entry anyway
    // through its own stopped check.
    if (r.stopped()) {
      return new SimScore.Entry(s.id, s.name, s.countryCode, LocationTest.Kind.FAILED, null, null);
    }
    // Best by cost, never by completion order.
    int best = -1;
    for (int i = 0; i < done.length; i++) {
      if (done[i] == null) continue;
      // Strict less-than keeps the earlier index on ties: costs 40, 25, 25 pick index 1.
      if (best < 0 || done[i].stats.cost < done[best].stats.cost) best = i;
    }
    if (best >= 0) {
      if (configs.size() > 1) {
        // Every server's grade goes into one log line, with the chosen one last.
        StringBuilder grades = new StringBuilder();
        for (int i = 0; i < configs.size(); i++) {
          if (grades.length() > 0) grades.append(" · ");
          SimScore.Entry e = done[i] != null ? done[i]
            : new SimScore.Entry(s.id, s.name, s.countryCode, fail[i], null, null);
          grades.append(configs.get(i).label()).append(' ').append(SimScore.line(e));
        }
        Log.w("شبیه‌سازی مسابقه " + s.name + ": " + grades + " → بهترین " + configs.get(best).label());
      }
      return done[best];
    }
    LocationTest.Kind k = LocationTest.Kind.FAILED;
    // Starts from FAILED (rank 1). For example, fails of NO_ANSWER, CUT and FAILED give CUT; an
    // empty config list leaves FAILED.
    for (LocationTest.Kind f : fail) k = worse(k, f);
    // A no-answer across the whole location gets exactly one more try on its first config,
    // with the first mode of the order.
    if (k == LocationTest.Kind.NO_ANSWER && !r.stopped() && !plan.configs.isEmpty()) {
      TunnelConfig c = plan.configs.get(0);
      String[] modes = FlowMode.order(VpnTunnelService.flowRecall(context, r.net, c.host));
      Log.w("شبیه‌سازی مسابقه " + s.name + ": یک بار دیگر امتحان می‌شود (شاید سرور تازه این گوشی را هنوز نشناخته)");
      // The retry gets a fresh registered slot, so killAll can still reach its process.
      SimScore.Entry e = tryOnce(context, r, s, c, modes[0], r.newSlot());
      // withServer attaches the config's serverId, as testServer does for its own results.
      if (e.usable()) return e.withServer(c.serverId);
      k = worse(k, e.kind);
    }
    return new SimScore.Entry(s.id, s.name, s.countryCode, k, null, null);
  }

  /** One server through its flow modes on its own process slot. The usable grade lands in
   * {@code done[index]} with its serverId attached; the worst failure in {@code fail[index]}. */
  private static void testServer(Context context, Run r, Models.Server s, TunnelConfig c, int index,
      SimScore.Entry[] done, LocationTest.Kind[] fail) throws Exception {
    // One slot per server, reused across its modes, so at most one of this server's processes is
    // tracked at a time.
    AtomicReference<Process> slot = r.newSlot();
    LocationTest.Kind k = LocationTest.Kind.FAILED;
    for (String mode : FlowMode.order(VpnTunnelService.flowRecall(context, r.net, c.host))) {
      if (r.stopped()) break;
      SimScore.Entry e = tryOnce(context, r, s, c, mode, slot);
      if (e.usable()) {
        done[index] = e.withServer(c.serverId);
        // fail keeps the worst kind seen before the usable mode; testOne looks at done first.
        fail[index] = k;
        return;
      }
      // Remembered so that, if no mode works, fail[index] reports the worst of all of them.
      k = worse(k, e.kind);
    }
    fail[index] = k;
  }

  /** One simulated round in one flow mode; a usable mode is remembered for the host on the
   * run's network, any other verdict is logged. */
  private static SimScore.Entry tryOnce(Context context, Run r, Models.Server s,
      TunnelConfig c, String mode, AtomicReference<Process> slot) throws Exception {
    // Same fields as the single location test, plus sim set to 20. The probe gets 47000 ms and
    // r::stopped as its stop check.
    JSONObject req = new JSONObject()
      .put("uapi", c.probeUapi("plain".equals(mode)))
      .put("src", c.address)
      .put("first", 15)
      .put("sim", 20);
    SimScore.Entry e;
    try {
      e = SimScore.judge(s.id, s.name, s.countryCode,
        Native.probe(context, req.toString(), 47000, slot, r::stopped), mode);
    } catch (IOException io) {
      e = new SimScore.Entry(s.id, s.name, s.countryCode, LocationTest.Kind.FAILED, null, mode);
    }
    // After a stop, the mode is neither remembered nor logged; the caller discards the result.
    if (r.stopped()) return e;
    if (e.usable()) {
      VpnTunnelService.flowRemember(context, r.net, c.host, mode);
    } else {
      Log.w("شبیه‌سازی مسابقه " + s.name + " · سرور " + c.label() + " · "
        + FlowMode.name(mode) + ": " + SimScore.line(e));
    }
    return e;
  }

  /** The worse of two failure kinds, by {@link #rank}. */
  private static LocationTest.Kind worse(LocationTest.Kind a, LocationTest.Kind b) {
    // On equal rank a is kept.
    return rank(b) > rank(a) ? b : a;
  }

  private static int rank(LocationTest.Kind k) {
    // LOCKED outranks CUT, which outranks NO_ANSWER. Every other kind, FAILED included, ranks 1,
    // so worse(FAILED, x) returns x for any of those three.
    switch (k) {
      case CUT:
        return 3;
      case NO_ANSWER:
        return 2;
      case LOCKED:
        return 4;
      default:
        return 1;
    }
  }

  /** One simulation's state. A run keeps every result it collected, so the caller always
   * gets a result set to pick from (see {@link #finishedInOrder}).
   */
  static final class Run {
    /**
     * Entries by location id in settlement order; access is guarded by synchronizing on the map
     * itself.
     */
    private final Map<String, SimScore.Entry> done = new LinkedHashMap<>();
    /** Every process slot of the run, across all servers; the list only grows. */
    private final List<AtomicReference<Process>> procs = new ArrayList<>();
    /** The network this run measured on, fixed at start. */
    final String net;
    /** Locations being measured. */
    final int total;
    /** When the run began; the deadline counts from here. */
    final long startedAt = System.currentTimeMillis();
    /** The run's deadline passed (or its wait was interrupted) before every location settled. */
    volatile boolean timedOut;
    /**
     * Set only through LocationSim.cancel, and only while the run is neither finished nor already
     * cancelled.
     */
    volatile boolean cancelled;
    /**
     * Written only by the coordinator, after its wait and the final killAll.
     */
    volatile boolean finished;

    Run(String net, int total) {
      this.net = net;
      this.total = total;
    }

    /**
     * True on cancel or timeout. Workers check it before recording, logging or starting another
     * mode.
     */
    boolean stopped() {
      return cancelled || timedOut;
    }

    /**
     * Locations settled so far.
     */
    int finishedCount() {
      synchronized (done) {
        return done.size();
      }
    }

    /** Settled entries in {@code servers} order, leaving out locations that have not
     * settled. */
    List<SimScore.Entry> finishedInOrder(List<Models.Server> servers) {
      // Walking servers rather than the map gives the caller's order, not settlement order.
      List<SimScore.Entry> out = new ArrayList<>();
      synchronized (done) {
        for (Models.Server s : servers) {
          SimScore.Entry e = done.get(s.id);
          if (e != null) out.add(e);
        }
      }
      return out;
    }

    private void put(String id, SimScore.Entry e) {
      synchronized (done) {
        done.put(id, e);
      }
    }

    /** A fresh process slot, registered so {@link #killAll} can reach it. */
    private AtomicReference<Process> newSlot() {
      AtomicReference<Process> slot =
        new AtomicReference<>();
      // Guarded by the list's own lock, which killAll also holds while it iterates.
      synchronized (procs) {
        procs.add(slot);
      }
      return slot;
    }

    /** Called on cancellation/timeout so blocked probe threads unblock and
     * exit quickly instead of lingering until their own deadline. */
    void killAll() {
      // A slot with no process yet is skipped. Because killAll holds the lock, newSlot waits until
      // the loop ends.
      synchronized (procs) {
        for (AtomicReference<Process> p : procs) {
          Process q = p.get();
          if (q != null) q.destroyForcibly();
        }
      }
    }
  }
}
