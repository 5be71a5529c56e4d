/*
 * Measures download and upload throughput by running STREAMS worker threads that keep opening
 * HTTPS connections and add every byte read or written to one shared counter. measure owns that
 * counter, an abort flag and a shared list of open connections. It samples the counter every 250
 * ms, takes a baseline at the first tick past WARMUP_MS and reports rates to Progress. At
 * DURATION_MS it sets the flag and disconnects whatever is still open so blocked threads wake.
 * Connections use the Sockets factories, which set SO_LINGER to zero and, for upload, size the
 * send buffer.
 */
package com.evvizo.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/*
 * سنجش سرعت دانلود و آپلود با چند اتصال موازی HTTPS؛ حجم بایت‌های همهٔ اتصال‌ها جمع می‌شود
 * و هر ۲۵۰ میلی‌ثانیه نرخ به مگابیت بر ثانیه محاسبه می‌شود. بایت‌های دورهٔ گرم‌شدن در نرخ
 * حساب نمی‌شوند.
 */
final class SpeedTest {

    /**
     * Called on the thread running measure, once for each tick that yields a rate, with the rate
     * in Mbit/s.
     */
    interface Progress {
        void rate(double mbps);
    }

    static final String DOWN_URL = "https://speed.cloudflare.com/__down?bytes=25000000";
    static final String UP_URL = "https://speed.cloudflare.com/__up";

    /** تعداد اتصال‌های موازی. */
    static final int STREAMS = 4;

    /**
     * کل زمان هر مرحله (میلی‌ثانیه).
     */
    static final long DURATION_MS = 6_000;
    /** زمان گرم‌شدن؛ بایت‌های پیش از آن در نرخ حساب نمی‌شوند. */
    static final long WARMUP_MS = 1_000;

    /** حجم بدنهٔ هر درخواست آپلود (۴ مگابایت). */
    private static final int UP_BODY = 4 * 1024 * 1024;

    /** بلوک داده‌های تصادفی که در آپلود فرستاده می‌شود. */
    private static final byte[] BLOCK = new byte[64 * 1024];

    static {
        // Filled once when the class loads and only read after that, so all upload threads share
        // the same bytes.
        new SecureRandom().nextBytes(BLOCK);
    }

    /**
     * A send buffer of 0 leaves the platform default in place, so only SO_LINGER is changed.
     */
    private static final Sockets DOWN_SOCKETS = new Sockets(0);

    /**
     * سوکت‌های آپلود با بافر ارسال به اندازهٔ یک بلوک.
     */
    private static final Sockets UP_SOCKETS = new Sockets(BLOCK.length);

    private final String userAgent;

    SpeedTest(String userAgent) {
        this.userAgent = userAgent;
    }

    /** نرخ دانلود بر حسب مگابیت بر ثانیه؛ در صورت شکست کامل، {@code -1}. */
    double download(Progress progress) {
        // Each call reads one response until end of stream, abort or error, and measure calls it
        // again at once, so a finished 25,000,000-byte response is followed by a new request;
        // bytes count as they arrive.
        return measure(progress, (bytes, aborted, connections) -> {
            HttpURLConnection connection = open(DOWN_URL, connections);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                while (!aborted.get()) {
                    int read = in.read(buffer);
                    // read returns -1 at end of stream; a 0 also ends the loop.
                    if (read <= 0) break;
                    bytes.addAndGet(read);
                }
            } finally {
                close(connection, connections);
            }
        });
    }

    /** نرخ آپلود بر حسب مگابیت بر ثانیه؛ در صورت شکست کامل، {@code -1}. */
    double upload(Progress progress) {
        return measure(progress, (bytes, aborted, connections) -> {
            HttpURLConnection connection = open(UP_URL, connections);
            try {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Fixed-length streaming sends the body as it is written instead of buffering all
                // 4 MB first, so the counter tracks bytes handed to the connection.
                connection.setFixedLengthStreamingMode(UP_BODY);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = connection.getOutputStream()) {
                    int remaining = UP_BODY;
                    // On abort the loop stops short of UP_BODY, and closing a fixed-length stream
                    // early can throw IOException, which measure's retry loop ignores once aborted
                    // is set.
                    while (remaining > 0 && !aborted.get()) {
                        int chunk = Math.min(remaining, BLOCK.length);
                        out.write(BLOCK, 0, chunk);
                        bytes.addAndGet(chunk);
                        remaining -= chunk;
                    }
                }
                // درخواست با خواندن کد پاسخ کامل می‌شود.
                if (!aborted.get()) connection.getResponseCode();
            } finally {
                close(connection, connections);
            }
        });
    }

    /**
     * Registering each connection lets measure disconnect it from outside; the upload URL selects
     * the factory with the tuned send buffer, and any other URL gets the download factory.
     */
    private HttpURLConnection open(String url, List<HttpURLConnection> connections) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection https) {
            https.setSSLSocketFactory(url.equals(UP_URL) ? UP_SOCKETS : DOWN_SOCKETS);
        }
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(5_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", userAgent);
        // connections is a plain ArrayList, so every add, every remove and the final sweep in
        // measure lock on it.
        synchronized (connections) {
            connections.add(connection);
        }
        return connection;
    }

    private static void close(HttpURLConnection connection, List<HttpURLConnection> connections) {
        synchronized (connections) {
            connections.remove(connection);
        }
        // The connection is removed under the list's lock, and disconnect is called outside that
        // lock.
        connection.disconnect();
    }

    /**
     * چند رشته کار را تا پایان زمان تکرار می‌کنند؛ نرخ هر ۲۵۰ میلی‌ثانیه گزارش می‌شود و
     * آخرین نرخ برمی‌گردد.
     */
    private static double measure(Progress progress, Worker worker) {
        AtomicLong total = new AtomicLong();
        AtomicBoolean aborted = new AtomicBoolean();
        List<HttpURLConnection> connections = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < STREAMS; i++) {
            // A failed attempt waits 200 ms before retrying, so a failing host is retried at most
            // every 200 ms per thread; after abort the loop exits without waiting.
            Thread thread = new Thread(() -> {
                while (!aborted.get()) {
                    try {
                        worker.run(total, aborted, connections);
                    } catch (IOException | RuntimeException e) {
                        if (!aborted.get()) pause(200);
                    }
                }
            }, "speed-test");
            // Daemon threads cannot keep the process alive if one is still blocked after its join
            // timeout.
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }

        long start = System.nanoTime();
        long warmMs = 0;
        // A warmBytes of -1 means no baseline has been taken yet.
        long warmBytes = -1;
        double lastRate = -1;
        while (!Thread.currentThread().isInterrupted()) {
            pause(250);
            long now = (System.nanoTime() - start) / 1_000_000;
            long bytes = total.get();
            // The first tick at or past WARMUP_MS records the baseline and reports nothing;
            // earlier ticks report the rate since start, and later ticks the rate since the
            // baseline.
            if (warmBytes < 0 && now >= WARMUP_MS) {
                warmBytes = bytes;
                warmMs = now;
            } else {
                double rate = rate(bytes, now, warmBytes, warmMs);
                if (rate >= 0) {
                    if (progress != null) progress.rate(rate);
                    // lastRate holds the latest reported rate, not the highest one.
                    lastRate = rate;
                }
            }
            // Ticks come every 250 ms plus scheduling delay, so the last sample is taken at or
            // just after DURATION_MS.
            if (now >= DURATION_MS) break;
        }

        // The flag is set before the sweep so threads woken by the disconnects see it and stop
        // instead of reopening.
        aborted.set(true);
        synchronized (connections) {
            for (HttpURLConnection connection : connections) connection.disconnect();
        }
        for (Thread thread : threads) {
            try {
                // Each join waits at most 2 s; an interrupt here restores the flag and stops
                // waiting for the remaining threads.
                thread.join(2_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // A run that moved no bytes returns -1 even though post-warm-up ticks may have reported 0.
        return total.get() > 0 ? lastRate : -1;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets measure's loop condition see it and finish early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * نرخ به مگابیت بر ثانیه؛ پس از گرم‌شدن فقط بایت‌های بعد از آن حساب می‌شوند، وگرنه از
     * ابتدا. اگر داده‌ای نباشد {@code -1}.
     */
    static double rate(long bytes, long now, long warmBytes, long warmMs) {
        // Bits per millisecond divided by 1000 gives Mbit/s: with a baseline of 2,000,000 bytes at
        // 1000 ms, 4,500,000 bytes at 2000 ms gives 2,500,000 × 8 / 1000 / 1000 = 20 Mbit/s.
        if (warmBytes >= 0 && now > warmMs) return (bytes - warmBytes) * 8.0 / (now - warmMs) / 1_000;
        // Without a baseline, or when now has not moved past it, the rate runs from the start;
        // with no elapsed time or no bytes it is -1, which measure does not report.
        return now > 0 && bytes > 0 ? bytes * 8.0 / now / 1_000 : -1;
    }

    private interface Worker {
        void run(AtomicLong total, AtomicBoolean aborted, List<HttpURLConnection> connections)
                throws IOException;
    }

    /**
     * کارخانهٔ سوکت TLS که روی هر سوکت SO_LINGER صفر و در صورت نیاز اندازهٔ بافر ارسال را تنظیم می‌کند.
     */
    private static final class Sockets extends SSLSocketFactory {
        /**
         * Every socket is created by the platform default factory and only tuned afterwards.
         */
        private final SSLSocketFactory base = HttpsURLConnection.getDefaultSSLSocketFactory();
        private final int sendBuffer;

        Sockets(int sendBuffer) {
            this.sendBuffer = sendBuffer;
        }

        private Socket tune(Socket socket) {
            try {
                // Lingering with a timeout of 0 makes close reset the connection at once instead
                // of draining unsent data, so the disconnects at the end of a phase return
                // quickly.
                socket.setSoLinger(true, 0);
                if (sendBuffer > 0) socket.setSendBufferSize(sendBuffer);
            } catch (Exception ignore) {
                // تنظیم اختیاری است؛ در صورت شکست سوکت بدون تغییر استفاده می‌شود.
            }
            return socket;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean close)
                throws IOException {
            // In the layered form the plain socket is tuned before TLS is wrapped around it.
            return base.createSocket(tune(socket), host, port, close);
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return tune(base.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return tune(base.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return tune(base.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                                   InetAddress localAddress, int localPort) throws IOException {
            return tune(base.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suite queries go straight to the default factory.
            return base.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return base.getSupportedCipherSuites();
        }
    }
}
