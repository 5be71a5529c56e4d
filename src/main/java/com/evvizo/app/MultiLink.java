/*
 * Holds the shared state and plain helpers for sending game traffic over wifi or ethernet and over
 * cellular at once. want and allowed decide whether the feature applies, and the text helpers
 * build status lines and the per-match cellular usage line. echo and isReply build and recognise
 * ICMP packets, and reach turns two lists of ping times into either null or a reason for the
 * player. Status parses a JSON status body, and toMake turns its need into a count capped at POOL.
 * The mutable state (state, lastMatchBytes, usage) is volatile or final-shared, and resetUsage
 * clears the usage figures together.
 */
package com.evvizo.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * قابلیت «دو اینترنت هم‌زمان»: متن‌های وضعیت، حجم مصرف اینترنت همراه و رأی رسیدن به سرور بازی.
 */
final class MultiLink {

    private MultiLink() {}

    /**
     * volatile so that a write from one thread is seen by others without locking.
     */
    static volatile MultiState state = MultiState.OFF;
    /**
     * -1 means no match figure is recorded; resetUsage puts it back to -1.
     */
    static volatile long lastMatchBytes = -1;

    static final MultiUsage usage = new MultiUsage();

    static final String OFF = "دو اینترنت هم‌زمان خاموش شد";
    static final String ON = "دو اینترنت هم‌زمان روشن شد: بسته‌های بازی از وای‌فای و هم‌زمان از اینترنت همراه می‌روند؛ هر کدام زودتر برسد، همان حساب می‌شود";
    static final String WAIT = "دو اینترنت هم‌زمان: منتظر اینترنت همراه (اگر داده‌ی همراه خاموش است، این کار انجام نمی‌شود)";
    /**
     * Five minutes in milliseconds (300000), the same window the usage(long) text names.
     */
    static final long LOG_EVERY_MS = 5 * 60 * 1000L;

    static final String TEST_OFF_FILE = "no-multi-link";

    /**
     * Upper bound for the count returned by toMake.
     */
    static final int POOL = 4;

    /**
     * All four conditions must hold. The literal-first equals makes a null network give false, and
     * cellular-only or any other network never qualifies.
     */
    static boolean want(boolean enabled, boolean cellReady, String network, boolean preboosting) {
        return enabled && cellReady && preboosting
                && ("wifi".equals(network) || "ethernet".equals(network));
    }

    /**
     * Clears the accumulated counters and the last-match figure together, so a new session does
     * not show an old match line.
     */
    static void resetUsage() {
        MultiLink.usage.clear();
        MultiLink.lastMatchBytes = -1;
    }

    /** حجم را به مگابایت و با حداکثر یک رقم اعشار می‌نویسد. */
    static String megabytes(long bytes) {
        // Zero or negative sizes show as 0.
        if (bytes <= 0) return Fmt.fa(0L);
        double mb = (double) bytes / (1024 * 1024);
        // Rounds to tenths first, so every branch below uses the shown precision. For example,
        // 1,572,864 bytes is 1.5 MB, giving tenths 15 and the text 1.5; exactly 2 MB gives tenths
        // 20 and rem 0, so it shows 2.
        long tenths = Math.round(mb * 10);
        // From 10 MB up (tenths ≥ 100), only whole megabytes are shown: 10,485,760 bytes shows 10.
        if (tenths >= 100) return Fmt.fa(Math.round(mb));
        // A positive size under 0.05 MB rounds to 0 tenths, so it is shown as "less than 0.1"
        // rather than 0.
        if (tenths == 0) return L.f("کمتر از {0}", Fmt.fa("0.1"));
        long rem = tenths % 10;
        return rem == 0 ? Fmt.fa(tenths / 10)
                : Fmt.fa((tenths / 10) + "." + rem);
    }

    static String matchLine(long bytes) {
        return L.f("این مسابقه با دو اینترنت بازی شد · {0} مگابایت از اینترنت همراه",
                megabytes(bytes));
    }

    static String lastMatchLine(long bytes) {
        return L.f("آخرین مسابقه: با دو اینترنت بازی شد · {0} مگابایت از اینترنت همراه",
                megabytes(bytes));
    }

    /**
     * Clamps need into [0, POOL], and a null status gives POOL. need 7 gives 4; need -1 gives 0.
     */
    static int toMake(Status st) {
        return Math.max(0, Math.min(POOL, st == null ? POOL : st.need));
    }

    /**
     * آیا به این سرور بازی می‌توان با دو اینترنت هم‌زمان وصل شد؟
     * null = بله (یا هنوز سنجیده نشده)؛ وگرنه علت («به این سرور نمی‌رسد» / «برای بازی خیلی کند است»).
     */
    static String reach(List<Double> wifi, List<Double> cell) {
        // Only non-negative samples are real times. LOST entries are dropped from both lists, and
        // UNMEASURED is counted for the wifi list only.
        List<Double> onWifi = new ArrayList<>();
        List<Double> onCell = new ArrayList<>();
        int unmeasured = 0;
        for (double ms : wifi)
            if (ms >= 0) onWifi.add(ms);
            else if (ms == UNMEASURED) unmeasured++;
        for (double ms : cell) if (ms >= 0) onCell.add(ms);
        // When every wifi sample is UNMEASURED, no ping could be attempted, so there is no
        // verdict. An empty wifi list skips this test.
        if (unmeasured == wifi.size() && !wifi.isEmpty()) return null;
        // With no wifi replies, the host is blamed only if cellular did reply; if neither side
        // replied, the result is null.
        if (onWifi.isEmpty()) {
            if (!onCell.isEmpty())
                return "به این سرور نمی‌رسد (هیچ جوابی نیامد؛ احتمالاً اپراتورش این سرور را بسته است)";
            return null;
        }
        // Fewer than 3 replies counts as poor reach. The message text assumes five attempts,
        // matching PINGS in MultiProbe.
        if (onWifi.size() < 3)
            return "به این سرور خوب نمی‌رسد (" + Fmt.fa(onWifi.size()) + " جواب از ۵)";
        // Compares the wifi median against the cellular median plus MAX_SLOWER_MS. For example,
        // wifi 300 against cellular 150 gives 300 > 270, so "too slow". The comparison is skipped
        // when cellular had no replies.
        if (!onCell.isEmpty() && median(onWifi) > median(onCell) + MAX_SLOWER_MS)
            return "برای بازی خیلی کند است ("
                    + Fmt.fa(Math.round(median(onWifi))) + " میلی‌ثانیه، اینترنت اصلی "
                    + Fmt.fa(Math.round(median(onCell))) + ")";
        return null;
    }

    /**
     * Picks the upper middle value for even counts: [30,31,32,40] gives index 2, which is 32. It
     * sorts a copy so the caller's list keeps its order. reach only calls it with non-empty lists.
     */
    private static double median(List<Double> values) {
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        return sorted.get(sorted.size() / 2);
    }

    /** بستهٔ echo request پروتکل ICMP با شمارهٔ ترتیب [seq] و ۱۶ بایت داده. */
    static byte[] echo(int seq) {
        // An 8-byte ICMP header followed by 16 payload bytes. Code, checksum and identifier are
        // left zero; on the datagram ICMP socket that MultiProbe.ping opens, the kernel fills in
        // the identifier and checksum. The sequence is big-endian in bytes 6–7 and keeps only its
        // low 16 bits: seq 258 gives 0x01, 0x02.
        byte[] packet = new byte[24];
        packet[0] = 8; // نوع: echo request
        packet[6] = (byte) (seq >> 8);
        packet[7] = (byte) seq;
        // Fixed filler payload; isReply does not look at it.
        for (int i = 8; i < 24; i++) packet[i] = (byte) (i + 89);
        return packet;
    }

    /** پاسخ echo reply (نوع ۰) با دست‌کم سرآیند کامل. */
    static boolean isReply(byte[] packet, int length) {
        // Datagram ICMP sockets deliver the ICMP message without the IP header, so byte 0 is the
        // type. The sequence is not compared, so any echo reply of at least 8 bytes counts.
        return length >= 8 && (packet[0] & 0xff) == 0;
    }

    /**
     * Both are negative so they cannot clash with real times, which are ≥ 0; reach tells them
     * apart by exact value.
     */
    static final double UNMEASURED = -2;
    static final double LOST = -1;
    /**
     * Milliseconds the wifi median may exceed the cellular median before reach rejects the host.
     */
    static final double MAX_SLOWER_MS = 120;

    /**
     * Only one tunnel host maps to a fixed relay; any other host, including null, gets null.
     */
    static Relay relayFor(String tunnelHost) {
        if ("203.0.113.10".equals(tunnelHost)) return new Relay("203.0.113.20", 27030);
        return null;
    }

    static final class Relay {
        final String host;
        final int port;
        Relay(String host, int port) { this.host = host; this.port = port; }
    }

    /**
     * The window length is fixed in the text and corresponds to LOG_EVERY_MS.
     */
    static String usage(long sentThisWindow) {
        return "دو اینترنت هم‌زمان: در ۵ دقیقه\u200cی گذشته "
                + Fmt.bytes(sentThisWindow) + " از اینترنت همراه فرستاده شد";
    }

    /**
     * The feature is allowed only when the flag is on and the network is not metered.
     */
    static boolean allowed(boolean flagOn, boolean metered) {
        return flagOn && !metered;
    }

    /** وضعیت تانل چندشبکه‌ای که از یک متن JSON خوانده می‌شود. */
    static final class Status {
        final boolean on;
        final int pool;
        final int need;
        final long sentBytes;
        final long sentPackets;
        final long recvPackets;
        /**
         * Not final, because parse fills these after construction; a Status built directly leaves
         * them at 0.
         */
        long limited;
        long recvBytes;

        Status(boolean on, int pool, int need, long sentBytes, long sentPackets, long recvPackets) {
            this.on = on;
            this.pool = pool;
            this.need = need;
            this.sentBytes = sentBytes;
            this.sentPackets = sentPackets;
            this.recvPackets = recvPackets;
        }

        static Status parse(String body) {
            // Null, empty or whitespace-led bodies are rejected before any JSON parsing.
            if (body == null || !body.startsWith("{")) return null;
            try {
                JSONObject o = new JSONObject(body);
                // need is the only required key; missing keys default to false or 0 through the
                // opt calls. Without need the result is null, so toMake falls back to POOL.
                if (!o.has("need")) return null;
                Status s = new Status(o.optBoolean("on"), o.optInt("pool"), o.optInt("need"),
                        o.optLong("sentBytes"), o.optLong("sentPackets"), o.optLong("recvPackets"));
                s.limited = o.optLong("limited");
                s.recvBytes = o.optLong("recvBytes");
                return s;
            } catch (JSONException e) {
                // Malformed JSON is treated the same as having no status.
                return null;
            }
        }
    }
}
