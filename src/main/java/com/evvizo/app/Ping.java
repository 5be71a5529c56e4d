/*
 * Measures round trips. sample runs the phone's ping command and reads the answer times from its
 * output with NetScore.parseTimes; stats and measure reduce one sample to the numbers their
 * callers show. tcp times a plain TCP connect. Nothing here throws: a missing ping command gives
 * an unanswered sample, and an interrupt stops the command and gives null.
 */
package com.evvizo.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Ping and TCP round trips. */
final class Ping {

    private Ping() {}

    /** count echoes 0.2 s apart; null when the waiting thread is interrupted. */
    static NetScore.Sample sample(String host, int count) {
        // -w ends the run in any case: 24 echoes take about 5 s and get 8 s, inside NetCheck's 14.
        Process p = null;
        try {
            p = new ProcessBuilder("ping", "-c", String.valueOf(count), "-i", "0.2", "-W", "1",
                    "-w", String.valueOf(2 + count / 4), host).redirectErrorStream(true).start();
            // The output of a few dozen lines fits the pipe, so waiting before reading is safe;
            // waitFor is what an interrupt can stop.
            p.waitFor();
            StringBuilder out = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) out.append(line).append('\n');
            }
            return new NetScore.Sample(count, NetScore.parseTimes(out.toString()));
        } catch (IOException e) {
            return new NetScore.Sample(count, null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            if (p != null) p.destroy();
        }
    }

    /** {average ms or -1, loss percent}, or null when interrupted. */
    static double[] stats(String host, int count) {
        NetScore.Sample s = sample(host, count);
        return s == null ? null : new double[]{s.answered() ? s.avg() : -1, s.loss()};
    }

    /** Average of three echoes in whole ms; -1 without an answer. */
    static int measure(String host) {
        NetScore.Sample s = sample(host, 3);
        return s != null && s.answered() ? (int) Math.round(s.avg()) : -1;
    }

    /** Milliseconds a TCP connect takes; -1 when it fails or times out. */
    static int tcp(String host, int port, int timeoutMs) {
        long start = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return (int) ((System.nanoTime() - start) / 1_000_000);
        } catch (IOException e) {
            return -1;
        }
    }
}
