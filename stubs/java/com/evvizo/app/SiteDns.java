/*
 * STAND-IN, not part of the app: the site's DNS, a part of the stand-in site (see Site.java). The
 * resolvers its policy lists (SiteCatalog.dnsServers, 127.x addresses of this machine) answer real
 * DNS queries on UDP port 53: an A record for a name in the table it holds (names), no record for
 * other names or types, and only to a source address registered on some account's DNS card
 * (SiteAccount's DNS IPs); any other source gets REFUSED. Site opens and frees the ports with 443.
 */
package com.evvizo.app;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SiteDns {

  private final Site s;
  /** Name -> IPv4 address: the A records it answers; tests may add. */
  public final Map<String, String> names = new ConcurrentHashMap<>(Map.of("game.example", "127.0.0.2"));
  private final List<DatagramSocket> sockets = new ArrayList<>();

  SiteDns(Site site) {
    s = site;
  }

  /** Opens port 53 on each resolver address of the policy. */
  void open() throws IOException {
    for (String ip : s.catalog.dnsServers) {
      DatagramSocket sock = new DatagramSocket(new InetSocketAddress(ip, 53));
      sockets.add(sock);
      SiteKit.daemon("site-dns-" + ip).newThread(() -> serve(sock)).start();
    }
  }

  void close() {
    for (DatagramSocket sock : sockets) sock.close();
    sockets.clear();
  }

  private void serve(DatagramSocket sock) {
    byte[] buf = new byte[512];
    while (!sock.isClosed()) {
      try {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        sock.receive(p);
        byte[] r = answer(Arrays.copyOf(buf, p.getLength()), p.getAddress().getHostAddress());
        sock.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
      } catch (IOException | RuntimeException e) {
        if (sock.isClosed()) return;
      }
    }
  }

  /** The reply to one query: its header and question, the code, then the A record when there is one. */
  private byte[] answer(byte[] q, String from) throws IOException {
    int end = 12;
    StringBuilder name = new StringBuilder();
    for (int n; (n = q[end] & 0xFF) != 0; end += n + 1) {
      name.append(name.length() == 0 ? "" : ".").append(new String(q, end + 1, n, StandardCharsets.US_ASCII));
    }
    boolean registered;
    synchronized (s) {
      registered = s.profile.ips.values().stream().anyMatch(ips -> ips.contains(from));
    }
    String ip = names.get(name.toString().toLowerCase(Locale.ROOT));
    boolean a = registered && ip != null && q[end + 1] == 0 && q[end + 2] == 1;
    ByteBuffer r = ByteBuffer.allocate(end + 21).put(q, 0, end + 5);
    // QR, the query's opcode and RD; RA and REFUSED (5), NXDOMAIN (3) or NOERROR (0).
    r.put(2, (byte) (0x80 | q[2] & 0x79)).put(3, (byte) (0x80 | (!registered ? 5 : ip == null ? 3 : 0)));
    r.putShort(6, (short) (a ? 1 : 0)).putShort(8, (short) 0).putShort(10, (short) 0);
    if (a) r.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4)
        .put(InetAddress.getByName(ip).getAddress());
    return Arrays.copyOf(r.array(), r.position());
  }
}
