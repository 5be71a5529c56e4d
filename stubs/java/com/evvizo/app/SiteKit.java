/*
 * STAND-IN, not part of the app: small shared helpers of the stand-in site (see Site.java): the
 * UDP/TCP echo ports that stand in for VPN servers and gates, identifier normalization (Iranian
 * mobiles and emails), digits, hashing and time formatting.
 */
package com.evvizo.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

final class SiteKit {

  private SiteKit() {}

  static byte[] readBody(InputStream in, int max) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[16384];
    for (int n; (n = in.read(buf)) > 0; ) {
      if (out.size() + n > max) throw new IOException("body too large");
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  static java.util.concurrent.ThreadFactory daemon(String name) {
    return r -> {
      Thread t = new Thread(r, name);
      t.setDaemon(true);
      return t;
    };
  }

  /** Opens a UDP echo on a free 127.0.0.1 port, plus a TCP echo on the same port when asked. */
  static int openEcho(boolean tcpToo) throws IOException {
    InetAddress lo = InetAddress.getByName(Site.HOST);
    for (int attempt = 0; ; attempt++) {
      DatagramSocket udp = new DatagramSocket(new InetSocketAddress(lo, 0));
      int port = udp.getLocalPort();
      ServerSocket tcp = null;
      if (tcpToo) {
        try {
          tcp = new ServerSocket();
          tcp.bind(new InetSocketAddress(lo, port));
        } catch (IOException taken) {
          udp.close();
          if (tcp != null) tcp.close();
          if (attempt > 50) throw taken;
          continue;
        }
      }
      daemon("site-udp-" + port).newThread(() -> udpEcho(udp)).start();
      if (tcp != null) {
        ServerSocket listener = tcp;
        daemon("site-tcp-" + port).newThread(() -> tcpAccept(listener)).start();
      }
      return port;
    }
  }

  /** Test hook: echo ports (a location's or a gate's port) that stay silent, as a server that stopped answering. */
  static final java.util.Set<Integer> SILENT = java.util.concurrent.ConcurrentHashMap.newKeySet();

  private static void udpEcho(DatagramSocket s) {
    byte[] buf = new byte[65535];
    while (!s.isClosed()) {
      try {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        s.receive(p);
        if (!SILENT.contains(s.getLocalPort())) s.send(new DatagramPacket(p.getData(), p.getOffset(), p.getLength(), p.getSocketAddress()));
      } catch (IOException e) {
        if (s.isClosed()) return;
      }
    }
  }

  private static void tcpAccept(ServerSocket listener) {
    while (!listener.isClosed()) {
      try {
        Socket c = listener.accept();
        daemon("site-tcp-echo").newThread(() -> {
          try (Socket s = c; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) {
              out.write(buf, 0, n);
              out.flush();
            }
          } catch (IOException ignored) {
          }
        }).start();
      } catch (IOException e) {
        if (listener.isClosed()) return;
      }
    }
  }

  static Instant now() {
    return Instant.now().truncatedTo(ChronoUnit.SECONDS);
  }

  static String iso(Instant t) {
    return t == null ? null : t.truncatedTo(ChronoUnit.SECONDS).toString();
  }

  static String decode(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  static String sha256Hex(byte[] data) {
    try {
      StringBuilder b = new StringBuilder();
      for (byte x : MessageDigest.getInstance("SHA-256").digest(data)) b.append(String.format("%02x", x));
      return b.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  static String hashPassword(String salt, String password) {
    return sha256Hex((salt + "\u0000" + password).getBytes(StandardCharsets.UTF_8));
  }

  /** Latin digits for text someone may have typed with Persian or Arabic-Indic digits. */
  static String latin(String s) {
    StringBuilder b = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + c - '\u06F0'));
      else if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + c - '\u0660'));
      else b.append(c);
    }
    return b.toString();
  }

  /** Persian digits, for numbers inside Persian messages. */
  static String fa(long n) {
    StringBuilder b = new StringBuilder();
    for (char c : Long.toString(n).toCharArray()) b.append(c >= '0' && c <= '9' ? (char) ('\u06F0' + c - '0') : c);
    return b.toString();
  }

  private static final Pattern PHONE = Pattern.compile("^(?:\\+98|0098|98|0)?(9\\d{9})$");

  private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");

  /** An Iranian mobile in any accepted form, as 09xxxxxxxxx; null if it is not one. */
  static String normPhone(String raw) {
    if (raw == null) return null;
    Matcher m = PHONE.matcher(latin(raw).trim().replaceAll("[\\s\\-()]", ""));
    return m.matches() ? "0" + m.group(1) : null;
  }

  /** An email in lower case; null if it is not one. */
  static String normEmail(String raw) {
    if (raw == null) return null;
    String s = latin(raw).trim().toLowerCase(Locale.ROOT);
    return s.length() <= 254 && EMAIL.matcher(s).matches() ? s : null;
  }

  /** A phone or an email, normalized; null if it is neither. */
  static String normIdentifier(String raw) {
    if (raw == null) return null;
    return raw.indexOf('@') >= 0 ? normEmail(raw) : normPhone(raw);
  }

  static int tierRank(String tier) {
    if ("bronze".equals(tier)) return 1;
    if ("silver".equals(tier)) return 2;
    if ("gold".equals(tier)) return 3;
    if ("diamond".equals(tier)) return 4;
    return 0;
  }

  static JSONArray array(Iterable<?> items) {
    JSONArray out = new JSONArray();
    for (Object o : items) out.put(o);
    return out;
  }
}
