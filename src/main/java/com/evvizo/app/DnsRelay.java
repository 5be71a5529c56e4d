/*
 * Reads the user's DNS-only resolver line and carries DNS-only. parseAddrs splits the text on
 * spaces or commas and keeps the tokens that are strict IPv4 addresses, in order, without repeats
 * and at most two, which is what the two DNS boxes and the site's policy allow. start establishes
 * a VPN interface whose DNS servers, and only routes, are the resolvers; each DNS query that
 * arrives on it goes to the resolver it was addressed to over a socket the service protects, and
 * the answer goes back into the interface as the reply to that query.
 */
package com.evvizo.app;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** DNS-only resolvers, and the relay that carries DNS-only. */
final class DnsRelay {

    /** How long a resolver has to answer; the phone's own resolver asks again after that. */
    private static final int ANSWER_MS = 5000;

    private final VpnTunnelService svc;
    private ParcelFileDescriptor tun;
    private Thread reader;

    DnsRelay(VpnTunnelService svc) {
        this.svc = svc;
    }

    /** " 1.1.1.1  x 8.8.8.8 1.1.1.1 9.9.9.9" gives [1.1.1.1, 8.8.8.8]; null gives []. */
    static List<String> parseAddrs(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String token : text.split("[\\s,]+")) {
            if (out.size() < 2 && Net4.isIPv4(token) && !out.contains(token)) out.add(token);
        }
        return out;
    }

    /** Establishes the interface for the space-separated resolvers and starts relaying its queries. */
    void start(String addrs) throws IOException {
        VpnService.Builder b = svc.newBuilder().setSession("evviZo").addAddress(GateTunnel.ADDRESS, GateTunnel.PREFIX);
        for (String a : addrs.split(" ")) b.addDnsServer(a).addRoute(a, 32);
        b.setConfigureIntent(svc.openAppIntent());
        // establish returns null when the user has not granted VPN consent or has revoked it.
        tun = b.establish();
        if (tun == null) {
            throw new IOException(L.t(
                    "اجازه‌ی اتصال داده نشده؛ دوباره دکمه را بزن و در پنجره‌ی اندروید «تأیید» را انتخاب کن"));
        }
        FileChannel in = new FileInputStream(tun.getFileDescriptor()).getChannel();
        FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
        reader = new Thread(() -> relay(in, out), "dns");
        reader.start();
    }

    /** Each IPv4 UDP packet to port 53 is a query, answered on its own thread; ends when interrupted. */
    private void relay(FileChannel in, FileOutputStream out) {
        ByteBuffer buf = ByteBuffer.allocate(65535);
        try {
            while (true) {
                buf.clear();
                // The interface is non-blocking unless set otherwise: 0 means no packet yet.
                if (in.read(buf) <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                byte[] q = Arrays.copyOf(buf.array(), buf.position());
                int ihl = (q[0] & 15) * 4;
                if ((q[0] & 0xF0) == 0x40 && q[9] == 17 && buf.getShort(ihl + 2) == 53) {
                    new Thread(() -> answer(q, ihl, out), "dns-query").start();
                }
            }
        } catch (IOException | InterruptedException stopped) {
            // Interrupted by stop, which closed the interface.
        }
    }

    /** Sends the query to its resolver and writes the answer into the interface, addresses and ports swapped. */
    private void answer(byte[] q, int ihl, FileOutputStream out) {
        try (DatagramSocket s = new DatagramSocket()) {
            svc.protect(s);
            s.setSoTimeout(ANSWER_MS);
            s.send(new DatagramPacket(q, ihl + 8, q.length - ihl - 8, InetAddress.getByAddress(Arrays.copyOfRange(q, 16, 20)), 53));
            DatagramPacket a = new DatagramPacket(new byte[65535 - ihl - 8], 65535 - ihl - 8);
            s.receive(a);
            byte[] r = Arrays.copyOf(q, ihl + 8 + a.getLength());
            System.arraycopy(a.getData(), 0, r, ihl + 8, a.getLength());
            System.arraycopy(q, 16, r, 12, 4);
            System.arraycopy(q, 12, r, 16, 4);
            System.arraycopy(q, ihl + 2, r, ihl, 2);
            System.arraycopy(q, ihl, r, ihl + 2, 2);
            // New lengths, no UDP checksum (allowed over IPv4), and the IPv4 header's checksum.
            ByteBuffer h = ByteBuffer.wrap(r).putShort(2, (short) r.length).putShort(10, (short) 0)
                    .putShort(ihl + 4, (short) (8 + a.getLength())).putShort(ihl + 6, (short) 0);
            int sum = 0;
            for (int i = 0; i < ihl; i += 2) sum += h.getShort(i) & 0xFFFF;
            sum = (sum & 0xFFFF) + (sum >>> 16);
            h.putShort(10, (short) ~(sum + (sum >>> 16)));
            synchronized (out) {
                out.write(r);
            }
        } catch (IOException noAnswer) {
            // The phone's resolver asks again.
        }
    }

    /** Ends the relay and closes the interface. */
    void stop() {
        if (reader != null) reader.interrupt();
        try {
            if (tun != null) tun.close();
        } catch (IOException ignored) {
        }
        tun = null;
    }
}
