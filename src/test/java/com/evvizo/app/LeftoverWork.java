/*
 * Test host setup, not part of the app: before Robolectric sets up the next test, waits until the
 * background threads of the last test's activities ("main-bg") have finished the task in hand, so
 * that what they post to the main thread lands while Robolectric still empties that queue, and
 * not in the next test's setup, where no application exists yet. A new process sees none of it.
 */
package com.evvizo.app;

import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class LeftoverWork implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        long until = System.currentTimeMillis() + 20_000;
        try {
            while (busy() && System.currentTimeMillis() < until) Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Whether a main-bg thread runs a task: an idle one waits in ThreadPoolExecutor.getTask. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (!"main-bg".equals(t.getKey().getName())) continue;
            boolean idle = false;
            for (StackTraceElement frame : t.getValue()) idle |= "getTask".equals(frame.getMethodName());
            if (!idle) return true;
        }
        return false;
    }
}
