/*
 * Starts helper executables shipped in the app's native library directory as child processes, and
 * talks to them either through stdin/stdout or through filesystem Unix control sockets. Each
 * launcher builds an argument list and wraps the process in Proc. Proc's reader thread forwards
 * output to the log and releases a latch when it sees a ready line. The launcher waits on that
 * latch within a time budget and stops the child on failure. Each socket helper opens a fresh
 * connection via connect, writes one request (optionally with file descriptors attached), reads a
 * reply and always closes the socket, so the run-mode process must already be ready before these
 * helpers can reach its socket path.
 */
package com.evvizo.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Launches the bundled executables (libawg.so, libspeeder.so, libgate.so)
 * from the app's native library dir and talks to them over their control
 * sockets.
 */
public final class Native {

    private Native() {}

    /**
     * Resolves a helper binary by file name inside nativeLibraryDir; existence is not checked
     * here, so callers such as hasSpeeder test canExecute themselves.
     */
    public static File exe(Context c, String name) {
        return new File(c.getApplicationInfo().nativeLibraryDir, name);
    }

    /**
     * True only when the speeder binary exists and the app may execute it; startSpeeder does not
     * make this check itself.
     */
    public static boolean hasSpeeder(Context c) {
        return exe(c, "libspeeder.so").canExecute();
    }

    /** Generates a key pair with libawg; returns {private, public}. */
    public static String[] genkey(Context c) throws java.io.IOException {
        // stderr is merged into stdout so the JSON parsed below comes from one stream; any stray
        // stderr text makes the parse fail and surfaces as "bad output".
        Process p = new ProcessBuilder(exe(c, "libawg.so").getAbsolutePath(), "genkey")
                .redirectErrorStream(true).start();
        try {
            // Reads until the child closes stdout, so this blocks before the 10-second wait below
            // starts counting.
            String out = readAll(p.getInputStream()).trim();
            // A timeout and a non-zero exit both count as failure; exitValue is only reached after
            // waitFor returned true, so it cannot throw for a running process.
            if (!p.waitFor(10, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new java.io.IOException("genkey failed");
            }
            // Expects an object with string fields "private" and "public"; a missing field throws
            // JSONException, which is reported as bad output.
            org.json.JSONObject o = new org.json.JSONObject(out);
            String priv = o.getString("private");
            String pub = o.getString("public");
            // Both keys must pass Keys.isKey, so well-formed JSON carrying malformed keys is still
            // rejected.
            if (!Keys.isKey(priv) || !Keys.isKey(pub)) {
                throw new java.io.IOException("genkey: bad key");
            }
            return new String[]{priv, pub};
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see it after the checked exception.
            Thread.currentThread().interrupt();
            throw new java.io.IOException("interrupted");
        } catch (org.json.JSONException e) {
            throw new java.io.IOException("genkey: bad output");
        } finally {
            // Runs on every path; after a normal exit, destroy has nothing left to kill.
            p.destroy();
        }
    }

    /**
     * Probes a candidate server. config is written to the process stdin - never
     * placed in argv. Returns the last JSON line emitted on stdout. IOException
     * on timeout/crash. The running process is registered in `current` so
     * probes can be stopped; {@code stopped} makes a just-started probe exit
     * immediately.
     */
    public static String probe(Context c, String config, long timeoutMs,
                               java.util.concurrent.atomic.AtomicReference<Process> current,
                               java.util.function.BooleanSupplier stopped)
            throws java.io.IOException {
        // stderr is not redirected here, so it is drained on its own thread below to keep the
        // child from blocking on a full pipe.
        Process p = new ProcessBuilder(exe(c, "libawg.so").getAbsolutePath(), "probe")
                .start();
        // Publishing before the stopped check closes the race with a thread that stops probes
        // right after start: either that thread sees this process in current, or this thread sees
        // stopped.
        current.set(p);
        if (stopped.getAsBoolean()) {
            // compareAndSet clears only this probe's entry, leaving a newer probe registered by
            // another caller untouched.
            current.compareAndSet(p, null);
            p.destroyForcibly();
            throw new java.io.IOException("probe: stopped");
        }
        try {
            Thread err = new Thread(() -> { // drain stderr
                try { readAll(p.getErrorStream()); } catch (java.io.IOException ignored) {}
            }, "probe-err");
            err.setDaemon(true);
            err.start();
            // Watchdog: if the child hasn't exited within timeoutMs it is killed, which closes its
            // stdout and unblocks readAll below; the output then usually lacks a result and ends
            // in "probe: no result".
            Thread watch = new Thread(() -> { // hard timeout
                try {
                    if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) p.destroyForcibly();
                } catch (InterruptedException e) {
                    p.destroyForcibly();
                }
            }, "probe-timeout");
            watch.setDaemon(true);
            watch.start();
            // Closing stdin after the write tells the child the config is complete.
            try (java.io.OutputStream in = p.getOutputStream()) {
                in.write(config.getBytes(StandardCharsets.UTF_8));
            }
            String out = readAll(p.getInputStream());
            String result = null;
            // Keeps the last line that starts with "{" after trimming: for output "log\n{a}\n{b}"
            // the result is "{b}", and non-JSON lines are ignored.
            for (String line : out.split("\\n")) {
                if (line.trim().startsWith("{")) result = line.trim();
            }
            if (result == null) {
                throw new java.io.IOException("probe: no result");
            }
            return result;
        } finally {
            // compareAndSet again, so a newer probe that replaced this one in current stays
            // registered.
            current.compareAndSet(p, null);
            p.destroy(); // no-op when it already exited
        }
    }

    /**
     * Reads until read returns a non-positive count, then decodes the whole buffer as UTF-8 at
     * once, so multibyte characters split across 4096-byte chunks stay intact.
     */
    static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Starts libawg in "run" mode with its control socket at {@code sockPath}
     * and waits for its READY line. The TUN fd is sent over the control socket
     * via {@link #sendTun}.
     */
    public static Proc startAwg(Context c, File sockPath) throws java.io.IOException {
        // The TUN fd is not passed at launch; it arrives later over the socket through sendTun.
        List<String> args = new ArrayList<>();
        args.add(exe(c, "libawg.so").getAbsolutePath());
        args.add("run");
        args.add("-sock");
        args.add(sockPath.getAbsolutePath());
        args.add("-rotate");
        args.add("12-17");
        Proc p = new Proc("awg", args);
        try {
            // Waits up to 6 s for READY from Proc's reader thread and also requires the process to
            // still be alive; on failure the child is stopped before throwing, so nothing stays
            // running.
            if (!p.awaitReady(6000) || !p.alive()) {
                p.stop();
                throw new java.io.IOException(L.t("موتور اتصال اجرا نشد"));
            }
            return p;
        } catch (InterruptedException e) {
            p.stop();
            Thread.currentThread().interrupt();
            throw new java.io.IOException("interrupted");
        }
    }

    /**
     * Starts the linefec client over several ways, listening on
     * {@code 127.0.0.1:listenPort}, with a control socket at
     * {files}/linefec.sock. A "two-ways" marker file forces two ways;
     * {@code n <= 0} means three. Null if it never reports ready.
     */
    public static Proc startLineFecWays(Context c, int listenPort, String ways, int n, String msg)
            throws java.io.IOException {
        // Same linefec mode as startLineFec, but with a -ways list instead of a single -r remote,
        // and with a control socket.
        List<String> args = new ArrayList<>();
        args.add(exe(c, "libawg.so").getAbsolutePath());
        args.add("linefec");
        args.add("-l"); args.add("127.0.0.1:" + listenPort);
        args.add("-ways"); args.add(ways);
        // The marker file wins over n: with "two-ways" present -n is 2; otherwise n=4 gives 4, and
        // n=0 or -1 gives 3.
        args.add("-n"); args.add(String.valueOf(new File(c.getFilesDir(), "two-ways").exists() ? 2 : (n > 0 ? n : 3)));
        File ctl = new File(c.getFilesDir(), "linefec.sock");
        args.add("-ctl"); args.add(ctl.getAbsolutePath());
        // Gets a 9 s budget, twice the single-remote variant's 4.5 s.
        Proc p = awaitLineFec(new Proc("fec", args), msg, 9000);
        // ctl is recorded only on success; a null return leaves nothing to clean up.
        if (p != null) p.ctl = ctl;
        return p;
    }

    /** Starts the linefec client towards one remote; {@code via1}, if set, is passed as -also. */
    public static Proc startLineFec(Context c, int listenPort, String serverIP, int wayPort, String via1, String msg)
            throws java.io.IOException {
        List<String> args = new ArrayList<>();
        args.add(exe(c, "libawg.so").getAbsolutePath());
        args.add("linefec");
        args.add("-l"); args.add("127.0.0.1:" + listenPort);
        args.add("-r"); args.add(serverIP + ":" + wayPort);
        // A null via1 omits the -also pair entirely.
        if (via1 != null) { args.add("-also"); args.add(via1); }
        return awaitLineFec(new Proc("fec", args), msg, 4500);
    }

    /** Writes the config line to linefec's stdin and waits for its ready line; stops it and returns null otherwise. */
    private static Proc awaitLineFec(Proc p, String msg, long budgetMs) {
        try {
            // stdin stays open after this write, so later lines can still reach the child through
            // Proc.tell.
            java.io.OutputStream in = p.p.getOutputStream();
            in.write((msg + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMs);
            // Polls in 50 ms slices instead of one long await, so a child that dies early ends the
            // loop at once; a crash after 200 ms returns null after roughly 200-250 ms, not after
            // the full budget.
            while (System.nanoTime() < deadline && p.alive()) {
                if (p.awaitReady(50)) return p;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.io.IOException e) {
            Log.w("ضد گم\u200cشدن بسته: " + e.getMessage());
        }
        // Reached on timeout, death, interrupt or write failure; stopping here means a null return
        // never leaves a running child.
        p.stop();
        return null;
    }

    /**
     * Starts UDPspeeder in client mode on {@code 127.0.0.1:localPort} towards
     * {@code serverHost:serverPort}. {@code outPort > 0} binds its outgoing
     * socket to that port.
     */
    public static Proc startSpeeder(Context c, int localPort, String serverHost,
                                    int serverPort, String key, int outPort) throws java.io.IOException {
        // Runs libspeeder.so with its own option syntax: some flags are joined to their values
        // (-l, -r, -q1), others are separate arguments.
        List<String> args = new ArrayList<>();
        args.add(exe(c, "libspeeder.so").getAbsolutePath());
        args.add("-c");
        args.add("-l127.0.0.1:" + localPort);
        args.add("-r" + serverHost + ":" + serverPort);
        args.add("--mode"); args.add("0");
        args.add("-q1");
        args.add("-f");  args.add("1:2");
        args.add("--timeout"); args.add("0");
        args.add("-i");  args.add("10");
        args.add("-k");  args.add(key);
        // An outPort of zero or below adds no --out-addr option.
        if (outPort > 0) {
            args.add("--out-addr");
            args.add("0.0.0.0:" + outPort);
        }
        // The "fec" tag is shared with the linefec launchers, so their log lines look alike.
        Proc p = new Proc("fec", args);
        // UDPspeeder prints no ready line: boot success means it is still
        // alive after a short delay.
        p.ready.countDown();
        // This 400 ms pause is the only readiness test; an interrupt cuts it short but keeps the
        // flag set, and the liveness check still runs.
        try { Thread.sleep(400); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        if (!p.alive()) throw new java.io.IOException(L.t("UDPspeeder اجرا نشد"));
        return p;
    }

    /** Connects to a filesystem-namespace control socket. */
    private static android.net.LocalSocket connect(File ipcPath) throws java.io.IOException {
        // Uses the FILESYSTEM namespace, so the path must be the same absolute socket file the
        // child was given with -sock.
        android.net.LocalSocket s = new android.net.LocalSocket();
        s.connect(new android.net.LocalSocketAddress(
                ipcPath.getAbsolutePath(),
                android.net.LocalSocketAddress.Namespace.FILESYSTEM));
        // 6 s is the default read timeout; most callers then override it with their own value.
        s.setSoTimeout(6000);
        return s;
    }

    /**
     * Hands the TUN fd to the waiting run process (SCM_RIGHTS with the "tun"
     * command) and waits for "ok". Returns the text after "ok " ("" if none).
     */
    public static String sendTun(File ipcPath, FileDescriptor tun) throws java.io.IOException {
        android.net.LocalSocket s = connect(ipcPath);
        try {
            // The fd travels as ancillary data on the next write, so it is attached before the
            // "tun" command is written.
            s.setFileDescriptorsForSend(new FileDescriptor[]{tun});
            java.io.OutputStream out = s.getOutputStream();
            out.write("tun\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String reply = new java.io.BufferedReader(
                    new java.io.InputStreamReader(s.getInputStream(),
                            StandardCharsets.UTF_8)).readLine();
            // EOF, or any reply not starting with "ok", becomes an IOException carrying the reply
            // text.
            if (reply == null || !reply.startsWith("ok")) {
                throw new java.io.IOException("libawg: " + (reply == null ? "no reply" : reply));
            }
            // Drops the first three characters ("ok "): "ok abc" gives "abc", and a bare "ok"
            // gives "".
            return reply.length() > 3 ? reply.substring(3).trim() : "";
        } finally {
            s.close();
        }
    }

    /**
     * Sends a UAPI request over the control socket and returns the reply lines
     * up to the first blank one. Fails unless the reply carries errno=0.
     */
    public static String uapi(File ipcPath, String request) throws java.io.IOException {
        android.net.LocalSocket s = connect(ipcPath);
        try {
            java.io.OutputStream out = s.getOutputStream();
            // Nothing is appended to request, so the caller must include the line endings and the
            // terminating blank line the peer expects.
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            java.io.BufferedReader in = new java.io.BufferedReader(
                    new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder buf = new StringBuilder();
            int errno = -1; // a reply without an errno line counts as failure
            String l;
            // Reading stops at the first blank line or at EOF, whichever comes first.
            while ((l = in.readLine()) != null && !l.isEmpty()) {
                if (l.startsWith("errno=")) {
                    // An unparsable value leaves errno unchanged, so a reply whose only errno line
                    // is "errno=x" still fails with -1.
                    try { errno = Integer.parseInt(l.substring(6).trim()); } catch (NumberFormatException ignored) {}
                }
                buf.append(l).append('\n');
            }
            // For example, a reply "errno=0" followed by a blank line passes, "errno=2" throws
            // with 2, and a reply with no errno line throws with -1.
            if (errno != 0) {
                throw new java.io.IOException(L.f("تنظیمات اتصال پذیرفته نشد (errno {0})", Integer.valueOf(errno)));
            }
            return buf.toString();
        } finally {
            s.close();
        }
    }

    public static String awgCommand(File ipcPath, String line) throws java.io.IOException {
        // Three-second default reply timeout.
        return awgCommand(ipcPath, line, 3000);
    }

    /** One-line request/reply over the control socket; "" if EOF before a reply. */
    public static String awgCommand(File ipcPath, String line, int timeoutMs) throws java.io.IOException {
        android.net.LocalSocket s = connect(ipcPath);
        try {
            // Overrides connect's 6 s default; a timeout in readLine surfaces as an IOException
            // from the socket.
            s.setSoTimeout(timeoutMs);
            java.io.OutputStream out = s.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String reply = new java.io.BufferedReader(
                    new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // Only the first reply line is returned; any later lines are dropped when the socket
            // closes.
            return reply == null ? "" : reply;
        } finally {
            s.close();
        }
    }

    public static String awgCommandFds(File ipcPath, String line, FileDescriptor[] fds) throws java.io.IOException {
        // Three-second default reply timeout.
        return awgCommandFds(ipcPath, line, fds, 3000);
    }

    /** Like {@link #awgCommand(File, String, int)}, passing {@code fds} along (SCM_RIGHTS). */
    public static String awgCommandFds(File ipcPath, String line, FileDescriptor[] fds, int timeoutMs)
            throws java.io.IOException {
        android.net.LocalSocket s = connect(ipcPath);
        try {
            s.setSoTimeout(timeoutMs);
            // Attached before the write so the descriptors travel with the command bytes.
            s.setFileDescriptorsForSend(fds);
            java.io.OutputStream out = s.getOutputStream();
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String reply = new java.io.BufferedReader(
                    new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            return reply == null ? "" : reply;
        } finally {
            s.close();
        }
    }

    /** Sends `start` + cfg with the TUN fd (SCM_RIGHTS) to libgate and waits for "ok". */
    public static String startGateOn(File ipcPath, FileDescriptor tun, String cfg) throws java.io.IOException {
        android.net.LocalSocket s = connect(ipcPath);
        try {
            // Allows up to 20 s for the reply, far longer than the 3 s default of the command
            // helpers.
            s.setSoTimeout(20000);
            s.setFileDescriptorsForSend(new FileDescriptor[]{tun});
            java.io.OutputStream out = s.getOutputStream();
            out.write(("start\n" + cfg).getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Half-closes the write side so the child sees EOF after cfg; no length is sent, so
            // this EOF alone marks the end of the config.
            s.shutdownOutput();
            String reply = new java.io.BufferedReader(
                    new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (reply == null || !reply.startsWith("ok")) {
                throw new java.io.IOException("libgate: " + (reply == null ? "no reply" : reply));
            }
            return reply.length() > 3 ? reply.substring(3).trim() : "";
        } finally {
            s.close();
        }
    }

    /** Request over the control socket; returns the reply lines up to the
     *  first blank one ("" if EOF before any). */
    public static String gateCommand(File ipcPath, String line, int timeoutMs) throws java.io.IOException {
        android.net.LocalSocket s = connect(ipcPath);
        try {
            s.setSoTimeout(timeoutMs);
            java.io.OutputStream out = s.getOutputStream();
            // Encoded as US-ASCII, so any non-ASCII character in line is sent as a replacement
            // byte.
            out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            java.io.BufferedReader in = new java.io.BufferedReader(
                    new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder buf = new StringBuilder();
            String l;
            while ((l = in.readLine()) != null && !l.isEmpty()) buf.append(l).append('\n');
            return buf.toString();
        } finally {
            s.close();
        }
    }

    /** `speed STAGE MODE` + config over the control socket; returns the single reply line. */
    public static String gateSpeed(File ipcPath, int stage, int mode, String cfg, int timeoutMs)
            throws java.io.IOException {
        android.net.LocalSocket s = connect(ipcPath);
        try {
            s.setSoTimeout(timeoutMs);
            java.io.OutputStream out = s.getOutputStream();
            // For stage 2 and mode 1 the header is "speed 2 1\n", followed directly by the cfg
            // bytes.
            out.write(("speed " + stage + " " + mode + "\n" + cfg).getBytes(StandardCharsets.UTF_8));
            out.flush();
            s.shutdownOutput();
            String reply = new java.io.BufferedReader(
                    new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // EOF without a line is an error here, unlike awgCommand, which returns "".
            if (reply == null) throw new java.io.IOException("libgate: no reply");
            return reply;
        } finally {
            s.close();
        }
    }

    /** Asks the process behind the control socket to stop. Best-effort. */
    public static void stopAwg(File sockPath) {
        // A connect failure (for example, the socket file is already gone) is swallowed, so
        // teardown code can call this unconditionally.
        try {
            android.net.LocalSocket s = connect(sockPath);
            // No reply is read; the socket is closed right after the write, or after it fails.
            try {
                s.getOutputStream().write("stop\n".getBytes(StandardCharsets.US_ASCII));
            } finally {
                s.close();
            }
        } catch (java.io.IOException ignored) {
            // already gone: nothing to stop
        }
    }

    public static boolean hasGate(Context c) { return exe(c, "libgate.so").canExecute(); }

    /** Starts libgate in "run" mode with its control socket at {@code sockPath} and waits for READY. */
    public static Proc startGate(Context c, File sockPath) throws java.io.IOException {
        List<String> args = new ArrayList<>();
        args.add(exe(c, "libgate.so").getAbsolutePath());
        args.add("run");
        args.add("-sock");
        args.add(sockPath.getAbsolutePath());
        // startGate gives libgate 8 s to report READY, compared with 6 s for libawg.
        Proc p = new Proc("gate", args);
        try {
            if (!p.awaitReady(8000) || !p.alive()) {
                p.stop();
                throw new java.io.IOException(L.t("موتور اتصال اجرا نشد"));
            }
            return p;
        } catch (InterruptedException e) {
            p.stop();
            Thread.currentThread().interrupt();
            throw new java.io.IOException("interrupted");
        }
    }

    public static void stopGate(File ipcPath) {
        // libgate takes the same "stop" line, so this delegates to stopAwg.
        stopAwg(ipcPath);
    }

    /** A running child process whose output is forwarded to the log. */
    public static final class Proc {
        /**
         * Prefixes every forwarded log line and names the reader thread.
         */
        final String tag;
        final Process p;
        /**
         * Released once, either by the reader thread on a ready line or directly by startSpeeder.
         */
        final CountDownLatch ready = new CountDownLatch(1);
        /** Last "linefec chosen " value read from the output. */
        volatile String chosen;
        /** linefec control socket; null if none. */
        File ctl;

        Proc(String tag, List<String> cmd) throws java.io.IOException {
            this.tag = tag;
            // Merging stderr lets the single reader thread see both streams, so no undrained
            // stderr pipe can block the child.
            this.p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            Thread out = new Thread(() -> {
                try (java.io.BufferedReader r = new java.io.BufferedReader(
                        new java.io.InputStreamReader(p.getInputStream(),
                                StandardCharsets.UTF_8))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        // 15 is the length of "linefec chosen ", so "linefec chosen 2" stores "2";
                        // each new such line overwrites the previous value.
                        if (line.startsWith("linefec chosen ")) chosen = line.substring(15);
                        // ready signals are not forwarded to the log
                        if (line.equals("READY") || line.equals("linefec ready")) { ready.countDown(); continue; }
                        if (!line.isEmpty()) Log.w(tag + ": " + line);
                    }
                } catch (java.io.IOException ignored) {}
            }, tag + "-out");
            // Daemon, so it never keeps the VM alive; the thread ends when the child's stdout
            // closes.
            out.setDaemon(true);
            out.start();
        }

        public boolean alive() { return p.isAlive(); }

        /** Sends one line to the child's stdin; false if it is gone or the write fails. */
        synchronized boolean tell(String line) {
            // The method is synchronized so two threads calling tell cannot interleave their bytes
            // on the shared stdin stream.
            try {
                if (!p.isAlive()) return false;
                java.io.OutputStream in = p.getOutputStream();
                in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                in.flush();
                return true;
            } catch (java.io.IOException ignored) {
                return false; // child died between the check and the write
            }
        }

        boolean awaitReady(long timeoutMs) throws InterruptedException {
            // Returns true immediately once a ready line has been seen, however long ago.
            return ready.await(timeoutMs, TimeUnit.MILLISECONDS);
        }

        public void stop() {
            // Closing stdin first gives a child that reads stdin an EOF. After that comes up to
            // 1.5 s for a normal exit, then destroy, then another 1.5 s before destroyForcibly, so
            // stop can block for about 3 s.
            try { p.getOutputStream().close(); } catch (java.io.IOException ignored) {}
            try {
                if (!p.waitFor(1500, TimeUnit.MILLISECONDS)) p.destroy();
                if (!p.waitFor(1500, TimeUnit.MILLISECONDS)) p.destroyForcibly();
            } catch (InterruptedException e) {
                p.destroyForcibly();
                Thread.currentThread().interrupt(); // restore the interrupt for callers
            }
        }
    }
}
