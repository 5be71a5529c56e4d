/*
 * Checks and decodes 44-character padded base64 keys with its own decoder over the standard
 * alphabet, and shows the decoded bytes as lowercase hex.
 */
package com.evvizo.app;

/** Checks and decodes keys written in base64. */
public final class Keys {

  private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  private Keys() {}

  /** A string that could be a key: 44 characters ending in "=", all base64 before it,
   * and the second-to-last character carries no leftover bits so decoding is reversible.
   */
  public static boolean isKey(String s) {
    if (s == null) return false;
    s = s.trim();
    // Forty-three symbols carry 258 bits: 256 of them make 32 bytes, and the last symbol's 2 low
    // bits are left over.
    if (s.length() != 44 || s.charAt(43) != '=') return false;
    for (int i = 0; i < 43; i++) if (B64.indexOf(s.charAt(i)) < 0) return false;
    // charAt(42) is the last symbol, and its two low bits must be zero or decoding would drop set
    // bits.
    return (B64.indexOf(s.charAt(42)) & 3) == 0;
  }

  public static byte[] decode(String s) {
    s = s.trim();
    int end = s.length();
    while (end > 0 && s.charAt(end - 1) == '=') end--;
    // Rounds down to whole bytes: 43 symbols times 6 bits, divided by 8, gives 32.
    byte[] out = new byte[end * 6 / 8];
    int bits = 0;
    int buf = 0;
    int o = 0;
    for (int i = 0; i < end; i++) {
      int v = B64.indexOf(s.charAt(i));
      // Unlike isKey, this throws on a character outside the alphabet, and any number of trailing
      // '=' signs are stripped first.
      if (v < 0) throw new IllegalArgumentException("bad base64");
      buf = (buf << 6) | v;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        if (o < out.length) out[o++] = (byte) (buf >> bits);
        // Only the bits not yet written are kept, so buf never holds more than 12 bits.
        buf &= (1 << bits) - 1;
      }
    }
    return out;
  }

  /** The same bytes as lowercase hex, for reading them by eye. */
  public static String hex(String channelKey) {
    byte[] key = decode(channelKey);
    StringBuilder sb = new StringBuilder(key.length * 2);
    for (byte b : key) {
      sb.append(Character.forDigit((b >> 4) & 0xf, 16))
          .append(Character.forDigit(b & 0xf, 16));
    }
    return sb.toString();
  }
}
