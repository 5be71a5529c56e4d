/*
 * Runs one best-location search at a time as a small IDLE, RUNNING and RESULT state machine kept
 * in static volatile fields that every caller shares. start bumps a generation counter and pings
 * the searchable servers on a worker thread. It then hands the servers to LocationSim, whose
 * callbacks run on the main thread and compare that generation, so a cancelled or replaced search
 * cannot overwrite newer state. finish or broke move to RESULT, and showCached can jump there from
 * a saved result. cancel, again, reset and dropIfStale lead back to IDLE, and every visible change
 * bumps version so screens re-render.
 */
package com.evvizo.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The "find-best-location" search: its state machine, result and chosen selection.
 * It pings the searchable servers on a background thread, then drives LocationSim;
 * screens re-render on MAIN when {@link #version()} changes.
 */
final class BestSearch {

  enum State { IDLE, RUNNING, RESULT }

  /**
   * Every callback from the worker thread and from the simulation is posted through this handler,
   * so state changes from finish and broke happen on the main looper.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private static volatile State state = State.IDLE;
  /** Bumped on every search to discard stale callbacks. */
  private static volatile int gen = 0;
  private static volatile BestPick.Result result = null;
  private static volatile long startedAt = 0L;
  private static volatile String pick = null;
  private static volatile boolean vpnAccepted = false;
  private static volatile boolean interrupted = false;

  /**
   * Only ever incremented; screens compare it with the value they last drew instead of diffing the
   * other fields.
   */
  private static volatile int version = 0;

  private BestSearch() {}

  static State state() { return state; }

  static boolean running() { return state == State.RUNNING; }

  static int version() { return version; }

  /** When the active search began. */
  static long startedAt() { return startedAt; }

  private static volatile int total = 0;

  static int done() {
    LocationSim.Run run = LocationSim.current();
    // Progress is read live from the current simulation run, so it reports 0 in IDLE or RESULT,
    // and also while pings are still running and only an earlier search's run exists.
    return state == State.RUNNING && run != null && run.startedAt >= startedAt ? run.finishedCount() : 0;
  }

  static int total() { return total; }

  static BestPick.Result result() { return result; }

  static String pick() { return pick; }

  static boolean vpnAccepted() { return vpnAccepted; }

  static void acceptVpn() { vpnAccepted = true; }

  /** Reads and clears the user-interrupted flag. */
  static boolean takeInterrupted() {
    boolean value = interrupted;
    interrupted = false;
    return value;
  }

  /** True when the running search has lasted longer than it could normally take. */
  static boolean stuck(long now) {
    // The limit is measured from startedAt, which start sets; for example, a search started at t=0
    // counts as stuck from t=143001 ms while it is still RUNNING.
    return state == State.RUNNING && now - startedAt > 143000L;
  }

  private static List<BestPick.Cand> cands(List<Models.Server> eligible, Map<String, Integer> measured) {
    List<BestPick.Cand> c = new ArrayList<>();
    for (Models.Server s : eligible) {
      // Three cases: with no measured map (showCached) the server's own latency is used; with a
      // map, a server in it gets its measured ping, and one missing from it gets -2. For example,
      // with measured {a=40}, server a gets 40 and server b gets -2.
      int ping = measured != null && measured.containsKey(s.id) ? measured.get(s.id) : (measured != null ? -2 : s.latency);
      c.add(new BestPick.Cand(s.id, s.name, s.countryCode, ping));
    }
    return c;
  }

  /** Shows the last saved result again if it still fits the current network and servers. */
  static boolean showCached(Context ctx, List<Models.Server> servers) {
    BestPick.Result cached = BestPick.reuse(SimScore.fromJson(App.store(ctx).simLast()), LocationProbe.netNow(ctx),
            System.currentTimeMillis(), cands(Models.Server.searchable(servers), null));
    if (cached == null) return false;
    // The cached result replaces any old one and clears the pick, and bumping version tells
    // screens to show RESULT without running a search.
    result = cached; pick = null; state = State.RESULT; version++;
    Log.w("جستجوی بهترین لوکیشن: نتیجه‌ی " + Fmt.ago(cached.atMs, System.currentTimeMillis(), TimeZone.getDefault()) + " دوباره نشان داده شد: " + cached.name);
    return true;
  }

  /** Pings every searchable server, then runs the location simulation on them.
   *  `onChanged` re-renders the screen on MAIN. */
  static void start(Context ctx, List<Models.Server> servers, Runnable onChanged) {
    Context app = ctx.getApplicationContext();
    // The captured g is what every later check compares with gen; any start or cancel in between
    // makes this search's callbacks return without effect.
    final int g = ++gen;
    List<Models.Server> eligible = Models.Server.searchable(servers);
    // These fields are set on the caller's thread before the worker starts, so the first render,
    // posted at the end of start, already sees RUNNING with the new total.
    state = State.RUNNING; startedAt = System.currentTimeMillis(); total = eligible.size(); result = null; pick = null; interrupted = false; version++;
    LocationProbe.cancel();
    LocationSim.cancel();
    // The network is sampled once at start, and the saved and shown result is tied to it even if
    // the network changes during the search.
    final String netAtStart = LocationProbe.netNow(app);
    Log.w("جستجوی بهترین لوکیشن شروع شد: " + eligible.size() + " لوکیشن");
    Thread worker = new Thread(() -> {
      try {
        Map<String, Integer> measured = pingAll(eligible);
        // The search may have been cancelled or restarted while the pings ran, which can take up
        // to 8 s; in that case the worker stops before starting a simulation.
        if (gen != g) return;
        Log.w("جستجوی بهترین لوکیشن: پینگ‌ها " + describe(eligible, measured));
        MAIN.post(onChanged);
        LocationSim.cancel();
        // The completion callback classifies whichever Run is current.
        LocationSim.Run run = LocationSim.start(app, eligible, 90_000L,
                () -> onSim(app, g, eligible, measured, netAtStart, onChanged));
        // gen can change between LocationSim.start and this check, so the run just created is
        // cancelled here. A null run means no simulation started, and finish then ranks with an
        // empty measurement list.
        if (gen != g) { if (run != null) LocationSim.cancel(run); return; }
        if (run == null) MAIN.post(() -> finish(app, g, eligible, measured, netAtStart, null, onChanged));
      } catch (Throwable t) {
        Log.w("جستجوی بهترین لوکیشن: " + t);
        // Any failure, including one thrown by LocationSim.start, ends in broke so the screen does
        // not stay RUNNING forever.
        MAIN.post(() -> broke(g, onChanged));
      }
    }, "best-search");
    worker.setDaemon(true);
    worker.start();
    MAIN.post(onChanged);
  }

  /** On MAIN: classify only a finished run; otherwise keep the RUNNING view fresh. */
  private static void onSim(Context app, int g, List<Models.Server> eligible,
                            Map<String, Integer> pings, String netAtStart, Runnable onChanged) {
    if (gen != g || state != State.RUNNING) return;
    LocationSim.Run run = LocationSim.current();
    // The same callback fires for progress and for completion, so an unfinished run only triggers
    // a re-render.
    if (run == null || !run.finished) { onChanged.run(); return; }
    finish(app, g, eligible, pings, netAtStart, run, onChanged);
  }

  /** On MAIN: ranks the Run's measurements, persists them keyed to the network, and
   *  moves to RESULT. */
  private static void finish(Context app, int g, List<Models.Server> eligible,
                             Map<String, Integer> pings, String netAtStart,
                             LocationSim.Run run, Runnable onChanged) {
    if (gen != g || state != State.RUNNING) return;
    long at = System.currentTimeMillis();
    List<SimScore.Entry> measured = run == null ? new ArrayList<>() : run.finishedInOrder(eligible);
    BestPick.Result next = BestPick.choose(cands(eligible, pings), measured);
    // A run that could not execute is never persisted, so a previously saved result survives for
    // showCached; a null payload is skipped in the same way.
    if (!SimScore.couldNotRun(measured)) {
      String payload = SimScore.toJson(netAtStart, at, measured, pings);
      if (payload != null) App.store(app).setSimLast(payload);
    }
    if (next.kind == BestPick.Kind.NONE)
      next = next.withText(L.t(PhoneNet.hasInternet(app)
              ? "هیچ لوکیشنی جواب نداد؛ اینترنت را بررسی کن و دوباره امتحان کن"
              : "اینترنت گوشی وصل نیست؛ وای‌فای یا اینترنت همراه را روشن کن و دوباره امتحان کن"));
    // The result is stamped with the start-time network and the finish time, and dropIfStale later
    // checks freshness against exactly these two values.
    result = next.on(netAtStart, at, false);
    pick = null; state = State.RESULT; version++;
    // Integer division truncates, so 12,900 ms since startedAt is logged as 12 seconds.
    long seconds = (at - startedAt) / 1000L;
    String outcome;
    if (next.kind == BestPick.Kind.NONE)
      outcome = "هیچ لوکیشنی انتخاب نشد";
    else
      outcome = (next.kind == BestPick.Kind.BEST ? "هر دو آزمون: " : "فقط پینگ: ") + next.name + " (" + describe(next) + ")";
    Log.w("جستجوی بهترین لوکیشن تمام شد (" + seconds + " ثانیه، " + measured.size() + " از " + eligible.size() + " لوکیشن تست شد): " + outcome);
    onChanged.run();
  }

  /** On MAIN: the search worker failed; show an empty result instead of staying RUNNING. */
  private static void broke(int g, Runnable onChanged) {
    if (gen != g || state != State.RUNNING) return;
    // This result carries a null network, so dropIfStale returns early for it and it stays shown
    // until again, reset or a new search.
    result = new BestPick.Result(BestPick.Kind.NONE, null, null, null, null,
            -1, L.t("هیچ لوکیشنی جواب نداد؛ اینترنت را بررسی کن و دوباره امتحان کن"),
            null, 0L, false);
    state = State.RESULT; version++;
    onChanged.run();
  }

  private static String describe(BestPick.Result r) {
    if (r.kind == BestPick.Kind.BEST)
      return "هزینه " + Math.round(r.entry.stats.cost) + "، پینگ ساده " + r.pingMs + "ms";
    return "پینگ " + r.pingMs + "ms";
  }

  /** Each server's name with its measured ping, for the log. */
  private static String describe(List<Models.Server> eligible, Map<String, Integer> pings) {
    StringBuilder msg = new StringBuilder();
    for (Models.Server s : eligible) {
      if (msg.length() > 0) msg.append("، ");
      msg.append(s.name).append(' ');
      msg.append(pings.containsKey(s.id) ? String.valueOf(pings.get(s.id)) + "ms" : "بدون پاسخ");
    }
    return msg.toString();
  }

  /** Pings the servers in parallel (at most 8 at a time, 8s overall) and returns the
   *  servers that answered with their latency. */
  private static Map<String, Integer> pingAll(List<Models.Server> eligible) {
    // The thread count is the server count clamped to 1..8: 3 servers give 3 threads, 20 give 8,
    // and an empty list still gets 1.
    ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(8, eligible.size())), r -> {
      Thread t = new Thread(r, "best-search-ping");
      t.setDaemon(true);
      return t;
    });
    // Each latency is cleared first, so a ping that is cut short or never runs leaves no answer
    // from an earlier search.
    for (Models.Server s : eligible) {
      s.latency = -1;
      pool.execute(() -> s.latency = Ping.measure(s.host));
    }
    pool.shutdown();
    try {
      // The 8 s limit covers all pings together; any still running afterwards are interrupted
      // through shutdownNow, and interrupting this thread does the same.
      if (!pool.awaitTermination(8000, TimeUnit.MILLISECONDS)) pool.shutdownNow();
    } catch (InterruptedException ignored) { pool.shutdownNow(); }
    Map<String, Integer> measured = new LinkedHashMap<>();
    // Only non-negative latencies count as answers; the map keeps the eligible-list order because
    // it is a LinkedHashMap.
    for (Models.Server s : eligible) if (s.latency >= 0) measured.put(s.id, s.latency);
    return measured;
  }

  /** Cancels an in-flight search and clears the pick and the VPN acceptance. */
  static void cancel() {
    // Bumping gen orphans the worker and every pending callback; only a RUNNING search drops to
    // IDLE, so a shown RESULT stays while its pick and VPN acceptance are cleared.
    gen++; if (state == State.RUNNING) state = State.IDLE;
    LocationSim.cancel();
    pick = null;
    vpnAccepted = false;
    version++;
  }

  /** Drops a RESULT that is no longer fresh for the current network, together with
   *  any chosen pick. */
  static void dropIfStale(Context ctx) {
    BestPick.Result r = result;
    if (state != State.RESULT || r == null || r.net == null) return;
    // A result that is still fresh, or one with no network (see broke), is left as is.
    if (BestPick.fresh(r.net, r.atMs, LocationProbe.netNow(ctx), System.currentTimeMillis())) return;

    state = State.IDLE;
    result = null;
    pick = null;
    version++;
  }

  static void again() {
    boolean accepted = vpnAccepted;
    if (state == State.RUNNING) cancel();
    // Unlike reset, this keeps vpnAccepted, so a user who already accepted is not asked again on
    // the next search.
    state = State.IDLE; result = null; pick = null; vpnAccepted = accepted; version++;
  }

  /** Cancels a running search and remembers that it was interrupted. */
  static void interrupt() {
    if (state != State.RUNNING) return;
    cancel();
    // Set after cancel so the flag survives until takeInterrupted reads and clears it.
    interrupted = true;
  }

  static void reset() {
    if (state == State.RUNNING) cancel();
    state = State.IDLE; result = null; pick = null; vpnAccepted = false; version++;
  }

  static void choose() {
    BestPick.Result r = result;
    // A pick is recorded only from a shown RESULT that reports itself chosen; otherwise any
    // earlier pick is left unchanged.
    if (state == State.RESULT && r != null && r.chosen())
      pick = r.selection;
  }

  static void connecting() { reset(); }

  /** Drops the chosen pick. */
  static void dropPick() { pick = null; }
}
