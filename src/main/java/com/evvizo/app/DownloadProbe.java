/*
 * Chooses a download gate for the current network, either reusing a recently remembered winner or
 * timing candidates one by one. find keys everything on networkKey, gets a candidate order from
 * DownloadBest and calls measure for each. measure starts a throwaway gate on a fixed socket file,
 * sends it a speed request and tears it down again. The winner is remembered per network, and
 * slower candidates may be marked in the shared Download.Bad list.
 */
package com.evvizo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Measures download-route candidates through a temporary gate and picks the
 * fastest one for the current network.
 */
final class DownloadProbe {
    /**
     * Index counts from 1 up to total, which is the number of candidates in this run.
     */
    interface Progress {
        void step(int index, int total, DownloadBest.Result result);
    }

    private DownloadProbe() {}

    /**
     * The key is the transport plus the network handle, so a new network of the same type gets its
     * own key; "any" covers no active network or an error, and "net" replaces a missing transport
     * name.
     */
    static String networkKey(Context context) {
        try {
            ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
            Network network = connectivity == null ? null : connectivity.getActiveNetwork();
            if (network == null) return "any";
            String transport = typeOf(connectivity, network);
            return (transport == null ? "net" : transport) + ":" + network.getNetworkHandle();
        } catch (RuntimeException ignored) {
            return "any";
        }
    }

    private static String typeOf(ConnectivityManager connectivity, Network network) {
        try {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            // A VPN gives null even if it also reports Wi-Fi or cellular.
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return null;
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        } catch (RuntimeException ignored) {}
        return null;
    }

    /**
     * Starts a temporary gate on a local socket, asks it to measure the given
     * gate candidate, then stops it and removes the socket. Returns -1 values
     * when the measurement fails.
     */
    static DownloadBest.Result measure(Context context, Models.Gate gate, int seconds, int requestTimeout) {
        String selection = gate.selection();
        if (!Native.hasGate(context)) {
            return new DownloadBest.Result(selection, -1, -1, -1);
        }

        // stopGate runs first, so a gate left on this fixed path is shut before a new one starts.
        File socket = new File(context.getFilesDir(), "gate-probe.sock");
        Native.Proc gateProcess = null;
        try {
            Native.stopGate(socket);
            gateProcess = Native.startGate(context, socket);
            // find passes 3 and 0, so the reply timeout is (3 + 0 + 25) * 1000 = 28000 ms.
            String reply = Native.gateSpeed(socket, seconds, requestTimeout,
                    GateTunnel.measureRequest(gate), (seconds + requestTimeout + 25) * 1000);
            String[] fields = reply.trim().split("\\s+");
            // Only "ok" followed by three numbers counts; a non-numeric field throws into the
            // catch, so both failure paths end in the -1 result.
            if (fields.length >= 4 && "ok".equals(fields[0])) {
                return new DownloadBest.Result(selection,
                        Double.parseDouble(fields[1]),
                        Double.parseDouble(fields[2]),
                        Double.parseDouble(fields[3]));
            }
            Log.w("آزمون دانلود سریع: " + reply);
        } catch (Exception error) {
            Log.w("آزمون دانلود سریع: " + error.getMessage());
        } finally {
            // This runs on every path, so no gate process or socket file outlives the probe.
            try {
                Native.stopGate(socket);
            } catch (RuntimeException ignored) {
            }
            if (gateProcess != null) gateProcess.stop();
            socket.delete();
        }
        return new DownloadBest.Result(selection, -1, -1, -1);
    }

    static Models.Gate find(Context context, List<Models.Gate> gates, boolean retry, Progress progress) {
        String network = networkKey(context);
        long now = System.currentTimeMillis();
        String remembered = DownloadBest.fresh(network, now);
        // Without retry, a fresh winner is returned unmeasured, provided it is still listed and
        // marked for download.
        if (!retry && remembered != null) {
            for (Models.Gate gate : gates) {
                if (gate.download() && gate.selection().equals(remembered)) return gate;
            }
        }

        // If leaving out the shared bad list gives no candidates, the order is rebuilt without it.
        List<Models.Gate> candidates = DownloadBest.order(gates, remembered,
                retry ? null : Download.Bad.SHARED, network, now);
        if (candidates.isEmpty()) {
            candidates = DownloadBest.order(gates, remembered, null, network, now);
        }
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1 && !retry) return candidates.get(0);

        List<DownloadBest.Result> results = new ArrayList<>();
        int tested = 0;
        for (Models.Gate candidate : candidates) {
            tested++;
            DownloadBest.Result result = measure(context, candidate, 3, 0);
            results.add(result);
            Log.w("آزمون دانلود سریع " + tested + " از " + candidates.size() + ": " + DownloadBest.describe(result));
            if (progress != null) progress.step(tested, candidates.size(), result);
            // Without retry, the first candidate reaching 8.0 ends the loop, and later ones are
            // never timed.
            if (!retry && result.down >= 8.0) break;
        }

        DownloadBest.Result best = DownloadBest.best(results);
        if (best == null) {
            Log.w("هیچ\u200cکدام از مسیرهای دانلود سریع جواب نداد؛ اولین مسیر فهرست امتحان می\u200cشود");
            return candidates.get(0);
        }
        DownloadBest.remember(best.selection, network, System.currentTimeMillis());
        // Others are marked bad only when the winner reaches 2.0: results of 5.1, 1.4 and -1 mark
        // the last two, while a best of 1.6 marks nothing and only logs.
        if (best.down >= 2.0) {
            for (DownloadBest.Result result : results) {
                if (result.down < 2.0) {
                    Download.Bad.SHARED.mark(result.selection, network, System.currentTimeMillis());
                }
            }
        } else {
            Log.w(String.format(Locale.US,
                    "سرعت همه\u200cی مسیرهای دانلود سریع روی این اینترنت پایین است (بهترین: %.1f Mbps)", best.down));
        }

        for (Models.Gate candidate : candidates) {
            if (candidate.selection().equals(best.selection)) return candidate;
        }
        return candidates.get(0);
    }
}
