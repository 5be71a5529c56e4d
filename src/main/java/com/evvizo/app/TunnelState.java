/*
 * Process-wide board for the current tunnel: components write its phase, error, chosen server and
 * live counters into static volatile fields, and others read them without locks. Each single write
 * is visible across threads, but related fields are set one by one, so a reader may see a mix of
 * old and new values. reset returns the connection-specific fields to their idle values.
 */
package com.evvizo.app;

/** Process-wide tunnel state shared between components. */
public final class TunnelState {

    public enum Phase { OFF, CONNECTING, ON, DISCONNECTING }

    public static volatile String testing;
    public static volatile String awgServerId;
    public static volatile String awgAddress;
    public static volatile String awgMode;

    public static volatile String errorCode;

    public static volatile Phase phase = Phase.OFF;
    public static volatile String error;
    public static volatile int noticeSeq;
    public static volatile String wayWords;
    public static volatile String notice;
    public static volatile PackageAlert packageAlert;
    public static volatile boolean switched;
    public static volatile String lockedSelection;
    public static volatile String busy = "";
    public static volatile String serverName = "";
    public static volatile String serverHost = "";
    public static volatile String serverId = null;
    public static volatile long since = 0;
    public static volatile boolean fec = false;
    public static volatile boolean gate = false;
    public static volatile boolean auto = false;
    public static volatile String routing = "game";
    public static volatile int port = 0;
    public static volatile String via = "direct";
    /**
     * -1 means no handshake age is known; reset restores it.
     */
    public static volatile long handshakeAge = -1;
    public static volatile long rx = 0, tx = 0;         // tunnel byte counters
    public static volatile boolean inMatch = false;

    private TunnelState() {}

    /**
     * Leaves phase, error, errorCode, notice, noticeSeq, wayWords, packageAlert, lockedSelection,
     * busy, routing and via untouched; callers set those separately.
     */
    static void reset() {
        fec = gate = auto = inMatch = false;
        testing = null;
        awgServerId = awgAddress = awgMode = null;
        switched = false;
        rx = tx = 0; handshakeAge = -1; port = 0;
        serverId = null; serverName = ""; serverHost = ""; since = 0;
    }
}
