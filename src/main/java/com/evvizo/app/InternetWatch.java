/*
 * Polls reachability. tick() feeds the platform's network flag into a shared InternetState. When
 * the network is up and the state's interval has passed since lastTest, it starts a daemon thread
 * that runs test() and feeds the result back through tested(). All reads and writes of state
 * happen under the InternetWatch class lock. The volatile busy and lastTest fields are read
 * outside that lock and decide when a new test may start.
 */
package com.evvizo.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Watches whether normal internet works.
 *
 * <p>Android's flag only tells whether there is a network at all (for the network-off
 * message). Whenever there is one, the internet itself is measured by pinging.
 */
final class InternetWatch {

  /**
   * Pinged in parallel with the API host, and any single answer counts as working internet.
   */
  static final String[] ALWAYS = {"8.8.8.8", "1.1.1.1", "4.2.2.4"};

  private static final InternetState state = new InternetState();

  private static volatile boolean busy;

  private static volatile long lastTest;

  /** What the network is, for Log lines. */
  static volatile String network;

  private InternetWatch() {}

  static synchronized InternetState.Kind kind() {
    return state.kind();
  }

  /** Updates the state from Android's network flag and, when due, starts a background internet test. */
  static InternetState.Kind tick(Context ctx) {
    boolean hasNetwork = PhoneNet.hasInternet(ctx);
    InternetState.Kind kind;
    long every;
    synchronized (InternetWatch.class) {
      kind = state.network(hasNetwork);
      every = state.every();
    }

    long now = System.currentTimeMillis();
    // Example: in state OK with no failures, every is 10000, so a tick 4 s after the last test
    // only returns the kind. After one failed test every drops to 3000.
    if (!hasNetwork || busy || now - lastTest < every) return kind;

    busy = true;
    lastTest = now;
    Context app = ctx.getApplicationContext();
    Thread thread = new Thread(
            () -> {
              try {
                boolean home = test(app);
                InternetState.Kind before;
                InternetState.Kind after;
                synchronized (InternetWatch.class) {
                  before = state.kind();
                  after = state.tested(home);
                }
                if (before != after) {
                  Log.w("وضعیت اینترنت: "
                      + (after == InternetState.Kind.OK ? "برقرار شد" : "اینترنت نمی‌رسد")
                      + " (" + network + ")");
                }
              } finally {
                // lastTest is stamped again here, so the interval counts from when a test finished
                // rather than when it started.
                lastTest = System.currentTimeMillis();
                busy = false;
              }
            },
            "internet-watch");
    thread.setDaemon(true);
    thread.start();
    return kind;
  }

  /** True if any of the public addresses or the API host answers. */
  private static boolean test(Context ctx) {
    network = ProblemReporter.network(ctx);
    // One thread per task, so the three pings and the TCP probe all run at once.
    ExecutorService pool = Executors.newFixedThreadPool(ALWAYS.length + 1);
    try {
      List<Future<Boolean>> result = new ArrayList<>();
      for (String host : ALWAYS) {
        result.add(pool.submit(() -> {
          NetScore.Sample s = Ping.sample(host, 2);
          return s != null && s.answered();
        }));
      }
      result.add(pool.submit(() -> {
        String h = MatchReports.resolve(MatchQueue.hostOf(Api.base(App.store(ctx))));
        // The API host is resolved first, and a failed resolve or a negative Ping.tcp result
        // counts as no answer.
        return h != null && Ping.tcp(h, 443, 2500) >= 0;
      }));
      // Futures are awaited in submit order, each for up to 7 s. The first true returns at once,
      // and shutdownNow in the finally interrupts the rest. A timeout or exception counts as no
      // answer from that host.
      for (Future<Boolean> r : result) {
        try {
          if (Boolean.TRUE.equals(r.get(7, TimeUnit.SECONDS))) return true;
        } catch (Exception ignored) {
        }
      }
      return false;
    } finally {
      pool.shutdownNow();
    }
  }
}
