/*
 * Checks whether a game host answers ICMP echo over both wifi and cellular, and caches the verdict
 * from MultiLink.reach per host and network pair. get never blocks: it returns any cached Result
 * and queues a probe on one daemon worker. The worker runs ping five times per network through
 * run, passes both lists to reach, and stores the result in kept under the same lock get uses.
 */
package com.evvizo.app;

import android.net.Network;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * در پس‌زمینه می‌سنجد که سرور بازی از هر دو شبکه با پینگ ICMP می‌رسد یا نه؛ رأی هر سنجش با زمانش
 * در [kept] نگه داشته می‌شود.
 */
final class MultiProbe {

    /** یک رأیِ زمان‌دار: [reason] null به معنای «می‌رسد» و متن یعنی دلیل خطاب‌به‌بازیکن. */
    static final class Result {
        final String reason; // null = به این سرور می‌رسد
        final long at;
        Result(String reason, long at) {
            this.reason = reason;
            this.at = at;
        }
    }

    /**
     * A single thread, so probes run one after another; it is a daemon so it does not keep the
     * process alive.
     */
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor(r -> {
                Thread th = new Thread(r, "multi-reach");
                th.setDaemon(true);
                return th;
            });
    private final Map<String, Result> kept = new HashMap<>();
    /**
     * Per-key in-flight flag that stops the same probe from being queued twice.
     */
    private final Map<String, Boolean> running = new HashMap<>();

    private static final int PINGS = 5;
    private static final int TIMEOUT_MS = 1500;
    /**
     * A reachable verdict lasts 15 minutes; a verdict with a reason lasts 5.
     */
    private static final long KEEP_GOOD_MS = 15 * 60 * 1000L;
    private static final long KEEP_BAD_MS = 5 * 60 * 1000L;

    /** یک پینگ ICMP با سوکت ICMP و poll. برمی‌گرداند: مدت به میلی‌ثانیه (≥۰)، [MultiLink.LOST] اگر
     *  جوابی نیامد، یا [MultiLink.UNMEASURED] اگر سوکت ICMP ساخته نشد. اگر [network] داده شود، سوکت به آن bind می‌شود. */
    static double ping(Network network, String host, int seq) {
        FileDescriptor fd;
        try {
            fd = Os.socket(OsConstants.AF_INET,
                    OsConstants.SOCK_DGRAM,
                    OsConstants.IPPROTO_ICMP);
        } catch (ErrnoException no) {
            // Failing to create the socket gives UNMEASURED, not LOST, so reach can tell "cannot
            // ping" from "no answer".
            return MultiLink.UNMEASURED;
        }
        try {
            // A null network leaves the socket on default routing.
            if (network != null) network.bindSocket(fd);
            byte[] echo = MultiLink.echo(seq);
            InetAddress target = InetAddress.getByName(host);
            long sent = System.nanoTime();
            Os.sendto(fd, echo, 0, echo.length, 0, target, 0);
            StructPollfd pfd = new StructPollfd();
            pfd.fd = fd;
            pfd.events = (short) OsConstants.POLLIN;
            byte[] buf = new byte[128];
            long budgetMs = TIMEOUT_MS;
            // A non-reply packet does not end the wait; the budget is recomputed from send time,
            // so after 400 ms, 1100 ms remain. When poll times out it returns 0, which ends the
            // loop with LOST.
            while (budgetMs > 0
                    && Os.poll(new StructPollfd[] {pfd}, (int) budgetMs) > 0) {
                int n = Os.recvfrom(fd, buf, 0, buf.length, 0, null);
                if (MultiLink.isReply(buf, n)) {
                    // Converts nanoseconds to fractional milliseconds.
                    return (System.nanoTime() - sent) / 1e6;
                }
                budgetMs = TIMEOUT_MS - (System.nanoTime() - sent) / 1_000_000;
            }
            return MultiLink.LOST;
        } catch (ErrnoException | IOException | RuntimeException e) {
            // Bind, lookup, send or receive failures count as lost, not unmeasured.
            return MultiLink.LOST;
        } finally {
            try {
                // Runs on every path once the socket exists.
                Os.close(fd);
            } catch (ErrnoException ignored) {
            }
        }
    }

    /** [PINGS] پینگ پیاپی با شمارهٔ ترتیب ۱ تا [PINGS]. */
    private static List<Double> run(Network network, String host) {
        List<Double> samples = new ArrayList<>();
        // Pings run in sequence. The worst case is 5 × 1500 = 7.5 s per network, so one probe of
        // both networks can take up to 15 s.
        for (int i = 1; i <= PINGS; i++) {
            samples.add(ping(network, host, i));
        }
        return samples;
    }

    /**
     * رأی نگه‌داشته برای این سرور و این دو شبکه را برمی‌گرداند (حتی اگر کهنه باشد، یا null)؛ اگر رأی تازه‌ای
     * نیست و سنجشی در جریان نیست، سنجش تازه‌ای در پس‌زمینه شروع می‌شود.
     */
    synchronized Result get(Network wifi, Network cell, String host, long now) {
        // Network handles are in the key, so a change of wifi or cellular network starts a new
        // probe; a null network counts as 0.
        String probeKey = host + "|" + (wifi == null ? 0 : wifi.getNetworkHandle())
                + "|" + (cell == null ? 0 : cell.getNetworkHandle());
        Result hit = kept.get(probeKey);
        // For example, a reachable verdict 10 minutes old is returned at once, while a reason 6
        // minutes old is stale and falls through.
        if (hit != null && now - hit.at < (hit.reason == null ? KEEP_GOOD_MS : KEEP_BAD_MS)) return hit;
        if (!Boolean.TRUE.equals(running.get(probeKey))) {
            running.put(probeKey, true);
            worker.execute(() -> {
                String reason = null;
                try {
                    reason = MultiLink.reach(run(wifi, host), run(cell, host));
                } catch (RuntimeException ignored) {
                    // بدون رأی، «می‌رسد» ثبت می‌شود
                }
                // Inside the lambda, this is the MultiProbe, so it is the same lock that get and
                // clear hold.
                synchronized (this) {
                    kept.put(probeKey, new Result(reason, System.currentTimeMillis()));
                    running.put(probeKey, false);
                }
            });
        }
        // May return a stale Result or null while a probe is pending; the new verdict appears on a
        // later call.
        return hit;
    }

    /**
     * Only verdicts are dropped; running is untouched, so a probe already in flight still stores
     * its result after clear.
     */
    synchronized void clear() {
        kept.clear();
    }
}
