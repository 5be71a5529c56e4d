/*
 * Keeps the cellular radio busy by running one daemon thread that sends a 20-byte STUN request to
 * a host:port target every EVERY_MS milliseconds. start parses the target and replaces any running
 * worker, and stop clears the shared thread field and interrupts it. The loop runs only while that
 * field still points at its own thread, so a replaced worker exits even if it misses the
 * interrupt. The socket is bound to a non-VPN cellular network when one is found, and otherwise
 * stays on the default route.
 */
package com.evvizo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.SecureRandom;

/**
 * گرم نگه داشتن آنتن: یک رشتهٔ پس‌زمینه که بسته‌های STUN را پشت‌سرهم روی
 * شبکهٔ سلولی به مقصد می‌فرستد.
 */
final class Warmup {
    /** فاصلهٔ پرتاب‌ها. */
    static final long EVERY_MS = 60L;

    static final long MAX_MS = 180000L;

    private final Context ctx;
    /**
     * This field is volatile so the worker sees writes from start and stop without locking.
     */
    private volatile Thread thread;
    private volatile String dst;

    Warmup(Context c) {
        ctx = c.getApplicationContext();
    }

    boolean on() {
        return thread != null;
    }

    static boolean want(boolean connected, String peer, boolean lost, boolean off, long spent, long asserted) {
        return Radio.warmWant(connected, peer, lost, off, spent, asserted);
    }

    /** یک درخواست STUN بیست‌بایتی با شناسهٔ تراکنش تصادفی. */
    static byte[] stun(SecureRandom r) {
        // Bytes 2 and 3, the message length, stay zero because no attributes follow the header.
        // The 12 random bytes copied to offsets 8 to 19 are the transaction id.
        byte[] b = new byte[20];
        b[0] = 0;
        b[1] = 1; // نوعِ پیام: درخواست
        b[4] = 0x21;
        b[5] = 0x12;
        b[6] = (byte) 0xA4;
        b[7] = 0x42; // کوکی جادویی
        byte[] t = new byte[12];
        r.nextBytes(t);
        System.arraycopy(t, 0, b, 8, 12);
        return b;
    }

    synchronized void start(String target) {
        if (target == null) return;
        // A running worker with the same target is left alone, while a new target stops the old
        // worker first.
        if (thread != null && target.equals(dst)) return; // همان مقصد — ریست لازم نیست
        stop();
        int i = target.lastIndexOf(':');
        // A target with no colon or an empty host is rejected, so "h:3478" gives host "h" and port
        // 3478.
        if (i <= 0) return;
        String host = target.substring(0, i);
        int port;
        try {
            port = Integer.parseInt(target.substring(i + 1));
        } catch (NumberFormatException e) {
            // A bad port leaves everything stopped, because stop has already run.
            return;
        }
        dst = target;
        Thread t = new Thread(() -> run(host, port), "warmup");
        t.setDaemon(true);
        // The field is set before the thread starts, so its first loop check already sees itself.
        thread = t;
        t.start();
    }

    synchronized void stop() {
        Thread t = thread;
        thread = null;
        dst = null;
        if (t != null) t.interrupt();
    }

    /** شبکهٔ سلولی غیر VPN را پیدا می‌کند؛ اول شبکهٔ فعال، بعد هر شبکهٔ سلولی با اینترنت. */
    private Network cellular() {
        ConnectivityManager cm =
                ctx.getSystemService(ConnectivityManager.class);
        if (cm == null) return null;
        Network active = cm.getActiveNetwork();
        NetworkCapabilities ac = active == null ? null : cm.getNetworkCapabilities(active);
        // The active network is used only if it is cellular and not a VPN.
        if (ac != null && ac.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && !ac.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return active;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc == null || !nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            // The fallback also requires internet capability, which the active-network check does
            // not.
            if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return n;
        }
        return null;
    }

    private void run(String host, int port) {
        SecureRandom r = new SecureRandom();
        try (DatagramSocket s = new DatagramSocket()) {
            Network cell = cellular();
            if (cell != null) cell.bindSocket(s); // مودم را گرم نگه دار، نه وای‌فای را
            InetSocketAddress peer = new InetSocketAddress(host, port);
            while (thread == Thread.currentThread()) {
                byte[] request = stun(r);
                try {
                    s.send(new DatagramPacket(request, request.length, peer));
                } catch (IOException ignored) { // گرم‌نگه‌دار بی‌سروصداست
                }
                // Interrupting the sleep throws, which ends the loop, and the catch below restores
                // the interrupt flag.
                Thread.sleep(EVERY_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException e) {
            // Failures while creating or binding the socket end the worker with a log line, while
            // failed sends inside the loop are ignored so sending continues.
            Log.w("گرم نگه داشتن آنتن انجام نشد: " + e.getMessage());
            // The dead worker lets go of its place, so a later start runs again.
            synchronized (this) { if (thread == Thread.currentThread()) stop(); }
        }
    }
}
