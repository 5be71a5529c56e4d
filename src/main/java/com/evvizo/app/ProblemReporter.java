/*
 * Records connection problems in a shared queue and sends them to the server on one background
 * thread. report tags each event with the underlying non-VPN network type and, on mobile data, the
 * operator name. It skips the event when no usable network exists, then queues it and triggers a
 * flush. flush sends batches until the queue is empty, drops reports the server refuses for good,
 * and schedules a one-minute retry on temporary failures. Every flush and every access to the
 * retry field runs on the single SENDER thread, so flushes never overlap.
 */
package com.evvizo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** قطعی اینترنت کاربر در برنامه تنها در گوشی او دیده می‌شود؛ سایت از آن خبر
 *  ندارد. بنابراین لحظه‌ی نرسیدن یا قطع شدن جواب سرور همین‌جا در صف ثبت
 *  و برای سایت فرستاده می‌شود. */
final class ProblemReporter {
    private ProblemReporter() {}

    private static final ProblemQueue QUEUE = new ProblemQueue();
    /**
     * One thread serialises all flushes; as a daemon it does not keep the process alive.
     */
    private static final ScheduledExecutorService SENDER =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread worker = new Thread(runnable, "problems");
                worker.setDaemon(true);
                return worker;
            });
    /**
     * The pending retry, if any; each flush cancels it first, since the running flush already does
     * its work.
     */
    private static ScheduledFuture<?> retry;

    /** گزارش را با نوع شبکه و اپراتور در صف ارسال برای سایت می‌گذارد. */
    static void report(Context context, String serverId, String kind, String detail) {
        String network = null, carrier = null;
        try {
            Context app = context.getApplicationContext();
            network = network(app);
            // With no ConnectivityManager, network is null but hasUplink returns true, so the
            // report is still queued with an unknown network.
            if (network == null && !hasUplink(app)) {
                /* بدون هیچ شبکه‌ی دارای اینترنت، گزارشی ساخته نمی‌شود. */
                Log.w("گزارش قطعی فرستاده نشد: گوشی به اینترنت وصل نیست");
                return;
            }
            // The operator name is looked up only for a cellular link.
            if ("mobile".equals(network)) carrier = carrier(app);
        } catch (RuntimeException ignored) {
        }
        // If a system-service call throws, the fields found so far are kept and the report is
        // still queued.
        long now = System.currentTimeMillis();
        // False on an invalid id or kind, or on a duplicate within the dedupe window; nothing is
        // logged or sent then.
        if (!QUEUE.add(serverId, kind, now, network, carrier, detail)) return;
        Log.w("گزارش " + (ProblemQueue.CONNECT.equals(kind) ? "نرسیدن جواب هنگام اتصال"
                        : "قطع شدن جواب سرور")
                + " در صف ارسال به سایت (اینترنت: "
                + (network == null ? "نامشخص" : network)
                + (carrier == null ? "" : "، " + carrier) + ")");
        // The application context is captured so the queued task holds no Activity.
        Context app = context.getApplicationContext();
        SENDER.execute(() -> flush(app));
    }

    private static void flush(Context context) {
        if (retry != null) {
            retry.cancel(false);
            retry = null;
        }
        Store store = App.store(context);
        String token = store.token();
        if (token == null || !"account".equals(store.mode())) {
            /* بدون حساب، گزارش‌ها فرستاده نمی‌شوند و صف پاک می‌شود. */
            QUEUE.clear();
            return;
        }
        // Each pass sends up to 10 reports; the loop ends when batch is empty or on a temporary
        // error.
        while (true) {
            List<ProblemQueue.Report> batch = QUEUE.batch(System.currentTimeMillis());
            if (batch.isEmpty()) return;
            try {
                Api.call(store, "POST", "/api/v1/client/problems",
                        ProblemQueue.body(batch), token);
                // Only the sent objects are removed; reports added during the call stay for the
                // next pass.
                QUEUE.remove(batch);
                Log.w("گزارش قطعی به سایت رسید (" + batch.size() + " مورد)");
            } catch (Api.Error e) {
                if (ProblemQueue.dropOnError(e.status)) {
                    /* در 401/404 کل صف پاک می‌شود؛ در دیگر خطاهای قطعی فقط همین دسته. */
                    if (e.status == 404 || e.status == 401) QUEUE.clear();
                    else QUEUE.remove(batch);
                    Log.w("سایت گزارش قطعی را نپذیرفت ("
                            + e.status + " " + e.code + ")؛ دور ریخته شد");
                    // Moves on to the next batch at once, with no wait.
                    continue;
                }
                /* خطای موقت: همان داده پس از یک دقیقه دوباره فرستاده می‌شود. */
                Log.w("گزارش قطعی فرستاده نشد (" + e.getMessage()
                        + ")؛ یک دقیقه\u200cی دیگر دوباره");
                // Ends this flush; the retry reuses the same context, and a new report before then
                // cancels it and flushes at once.
                retry = SENDER.schedule(() -> flush(context), ProblemQueue.RETRY_MS,
                        TimeUnit.MILLISECONDS);
                return;
            } catch (Exception e) {
                /* هر خطای دیگر: همین دسته دور ریخته می‌شود. */
                QUEUE.remove(batch);
                // Drops only this batch and ends; the remaining reports wait for the next report
                // to trigger a flush.
                return;
            }
        }
    }

    /** نوع شبکه‌ی زیرین دارای اینترنت؛ VPN در نظر گرفته نمی‌شود. */
    static String network(Context context) {
        ConnectivityManager cm =
                context.getSystemService(ConnectivityManager.class);
        if (cm == null) return null;
        // The active network is used unless it is a VPN or lacks internet; otherwise all networks
        // are scanned.
        NetworkCapabilities best = usable(cm, cm.getActiveNetwork());
        if (best == null) {
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities candidate = usable(cm, network);
                if (candidate == null) continue;
                // Example: cellular (not validated) and then Wi-Fi (validated) gives cellular
                // first, then Wi-Fi replaces it and the scan stops.
                if (best == null || candidate.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    best = candidate;
                if (candidate.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) break;
            }
        }
        if (best == null) return null;
        // When a network has several transports, Wi-Fi wins over cellular, and cellular over
        // ethernet.
        if (best.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (best.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
        if (best.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        return "other";
    }

    private static NetworkCapabilities usable(
            ConnectivityManager cm, Network network) {
        if (network == null) return null;
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        // VPNs are excluded so the report describes the physical link under any tunnel.
        if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            return null;
        return capabilities;
    }

    /** True وقتی شبکه‌ای غیر از VPN با قابلیت اینترنت وجود دارد
     *  (یا ConnectivityManager در دسترس نیست). */
    private static boolean hasUplink(Context context) {
        ConnectivityManager cm =
                context.getSystemService(ConnectivityManager.class);
        // A missing manager is treated as connected, so it never blocks a report.
        if (cm == null) return true;
        for (Network network : cm.getAllNetworks())
            if (usable(cm, network) != null) return true;
        return false;
    }

    static String carrier(Context context) {
        TelephonyManager telephony =
                context.getSystemService(TelephonyManager.class);
        if (telephony == null) return null;
        // Empty or whitespace-only operator names become null through clip.
        return ProblemQueue.clip(telephony.getNetworkOperatorName(),
                ProblemQueue.MAX_CARRIER);
    }
}
