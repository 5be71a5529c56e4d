/*
 * Samples the phone's radio on one daemon thread once a second while a tunnel is attached. read()
 * collects the signal level, per-technology strengths and the registered cell. Radio.ratOf decides
 * the network type from the display-info callback values and from which kinds of signal reports
 * were valid. arm() attaches a tunnel and starts the repeating tick, and disarm() detaches it and
 * cancels the tick. Each tick stores its sample for latest(), feeds it to rules.step, forwards
 * cell and RAT warnings to MatchReports and, when spaced resending is allowed, pushes warnings to
 * the tunnel and logs the on/off changes the daemon reports; disarm() or matchEnded() seal and log
 * flap episodes.
 */
package com.evvizo.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * While armed, reads the radio once a second: the network type (RAT), the
 * signal of the serving cell and which cell that is. Each read is fed to
 * {@code rules}; cell and RAT changes are reported to the match, and when
 * allowed, warnings switch the tunnel's spaced resending on.
 */
final class RadioWatch {

    /**
     * Wall-clock millis of the last sealed flap episode, written by tellFlap and readable from
     * other classes without locking.
     */
    static volatile long flapSeenAt;

    /**
     * The single process-wide watcher, built lazily by get().
     */
    private static volatile RadioWatch instance;

    private final Context ctx;
    /**
     * One daemon thread runs every tick, so ticks never overlap and this thread does not keep the
     * process alive.
     */
    private final ScheduledExecutorService ex =
            Executors.newSingleThreadScheduledExecutor(
                    r -> {
                        Thread t = new Thread(r, "radio");
                        t.setDaemon(true);
                        return t;
                    });
    /**
     * Non-null exactly while armed; tick copies it into a local once, so a concurrent disarm
     * cannot null it halfway through a tick.
     */
    private volatile Tunnel tunnel;
    /**
     * Handle of the repeating tick, touched only inside the synchronized arm and disarm.
     */
    private ScheduledFuture<?> task;
    /**
     * Per-sample warning logic; its flap state is reset on the first arm and whenever an episode
     * is sealed.
     */
    private final Radio.Rules rules = new Radio.Rules();
    /** On R and later a listener keeps this current. */
    private volatile int displayType = -1;

    /**
     * Override type from the same display callback; it stays NONE until a callback arrives, and
     * before Android R it never changes.
     */
    private volatile int displayOverride = TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE;
    /** The last sample taken by the tick, and when. */
    private volatile Radio.Sample latest;
    /**
     * Wall-clock time of that sample, checked against a two-second window in latest().
     */
    private volatile long latestAt;
    /**
     * Whether the last tick saw the daemon report spaced resending as on; it exists so each on/off
     * change is logged once. Both the tick thread and disarm write it.
     */
    private boolean spacedOn;
    /** Decided on each arm. */
    private volatile boolean spacedAllowed;

    /**
     * Double-checked locking: the volatile read skips the lock once the instance exists, and the
     * second check under the lock stops two first callers from building two watchers. The
     * application context is kept so no Activity is held.
     */
    static RadioWatch get(Context c) {
        RadioWatch w = instance;
        if (w == null) {
            synchronized (RadioWatch.class) {
                if (instance == null) {
                    instance = new RadioWatch(c.getApplicationContext());
                }
                w = instance;
            }
        }
        return w;
    }

    /**
     * The display listener is registered here, once, because the singleton is only constructed
     * once.
     */
    private RadioWatch(Context c) {
        ctx = c;
        listenDisplay();
    }

    /** Network-type changes arrive by callback. */
    private void listenDisplay() {
        // Display info exists only from Android R; on older versions nothing is registered and
        // displayType stays -1.
        TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
        if (tm == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From S on, TelephonyCallback is used instead of PhoneStateListener, with
                // callbacks delivered on the main executor.
                tm.registerTelephonyCallback(ctx.getMainExecutor(), new DisplayCallback());
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                // listen() is posted to the main looper so the listener is built there; the inner
                // catch is needed because the outer one cannot see failures inside the posted
                // task.
                new Handler(Looper.getMainLooper())
                        .post(() -> {
                            try {
                                tm.listen(new PhoneStateListener() {
                                    @Override
                                    public void onDisplayInfoChanged(TelephonyDisplayInfo t) {
                                        displayType = t.getNetworkType();
                                        displayOverride = t.getOverrideNetworkType();
                                    }
                                }, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                            } catch (RuntimeException ignored) {
                            }
                        });
            }
        } catch (RuntimeException ignored) {
            // No permission to watch is no reason to fail the service
        }
    }

    /**
     * The S-and-later form of the listener; it writes the same two volatile fields the tick reads.
     */
    private final class DisplayCallback extends TelephonyCallback
            implements TelephonyCallback.DisplayInfoListener {
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo t) {
            displayType = t.getNetworkType();
            displayOverride = t.getOverrideNetworkType();
        }
    }

    /** Reads the radio once. */
    Radio.Sample read() {
        // An early return leaves every field at Radio.Sample's defaults; before Android P
        // getSignalStrength is unavailable, so an empty sample is returned.
        Radio.Sample s = new Radio.Sample();
        TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return s;
        }
        try {
            SignalStrength ss = tm.getSignalStrength();
            if (ss == null) return s;
            s.level = ss.getLevel();
            // Per-technology strengths exist only from Q. On P the list is empty, so only level is
            // filled and rat rests on display info alone.
            List<CellSignalStrength> cells =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? ss.getCellSignalStrengths() : Collections.<CellSignalStrength>emptyList();
            boolean hasLte = false, hasNr = false, has3g = false, hasGsm = false;
            // The last valid report of each kind wins; a 3G reading replaces a
            // GSM one, while GSM only fills an empty slot
            int lteRsrp = Integer.MIN_VALUE, lteSinr = Integer.MIN_VALUE;
            // One dBm slot is shared by 3G and GSM readings.
            int wide = Integer.MIN_VALUE;
            for (CellSignalStrength c : cells) {
                if (c instanceof CellSignalStrengthLte) {
                    CellSignalStrengthLte l = (CellSignalStrengthLte) c;
                    // valid() rejects Integer.MAX_VALUE and out-of-range readings, so such a
                    // report is skipped without marking its kind present; for example an RSRP of
                    // -150 fails the -140..-43 range.
                    if (!valid(l.getRsrp(), -140, -43)) continue;
                    hasLte = true;
                    lteRsrp = l.getRsrp();
                    // SINR is kept only when it is in range, and a missing SINR does not discard
                    // the RSRP.
                    if (valid(l.getRssnr(), -23, 40)) lteSinr = l.getRssnr();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && c instanceof CellSignalStrengthNr) {
                    CellSignalStrengthNr n = (CellSignalStrengthNr) c;
                    if (!valid(n.getSsRsrp(), -140, -44)) continue;
                    hasNr = true;
                    s.nrRsrp = n.getSsRsrp();
                    if (valid(n.getSsSinr(), -23, 40)) s.nrSinr = n.getSsSinr();
                } else if (c instanceof CellSignalStrengthWcdma
                        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        && c instanceof CellSignalStrengthTdscdma) {
                    if (!valid(c.getDbm(), -130, -20)) continue;
                    has3g = true;
                    wide = c.getDbm();
                } else if (c instanceof CellSignalStrengthGsm) {
                    if (!valid(c.getDbm(), -130, -20)) continue;
                    hasGsm = true;
                    if (wide == Integer.MIN_VALUE) wide = c.getDbm();
                }
            }
            // The decided RAT chooses which signal backs rsrp/sinr: "nr" uses the NR values, "lte"
            // and "nr_nsa" use the LTE values, and every other RAT gets only the 3G/GSM dBm.
            s.rat = Radio.ratOf(displayType, displayOverride, hasLte, hasNr, has3g, hasGsm);
            if ("nr".equals(s.rat)) {
                s.rsrp = s.nrRsrp;
                s.sinr = s.nrSinr;
            } else if ("lte".equals(s.rat) || "nr_nsa".equals(s.rat)) {
                s.rsrp = lteRsrp;
                s.sinr = lteSinr;
            } else {
                s.dbm = wide;
            }
        } catch (RuntimeException ignored) {
        }
        // The cell is queried even when the signal read threw, since it is a separate lookup.
        s.cell = cell(tm);
        return s;
    }

    /** Without location access the cell identity is simply not reported. */
    boolean canSeeCell() {
        // Checked on every read, so a permission granted later takes effect on the next tick.
        return ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The serving cell as `l<ci>/<pci>` (LTE), `n<nci>/<pci>` (NR) or similar. */
    private String cell(TelephonyManager tm) {
        // Returns null rather than querying when the permission is missing.
        if (!canSeeCell()) return null;
        try {
            List<CellInfo> infos = tm.getAllCellInfo();
            if (infos == null) return null;
            // Only the first registered entry of a known type is used; entries are tested as LTE,
            // NR, WCDMA, then GSM. For example, a registered CellInfoLte with CI 1234 and PCI 56
            // gives l1234/56, and null results when nothing matches.
            for (CellInfo ci : infos) {
                if (!ci.isRegistered()) continue;
                if (ci instanceof CellInfoLte) {
                    CellIdentityLte id = ((CellInfoLte) ci).getCellIdentity();
                    return "l" + id.getCi() + "/" + id.getPci();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ci instanceof CellInfoNr) {
                    // The cast is needed because CellInfoNr declares the general CellIdentity
                    // type.
                    CellIdentityNr id = (CellIdentityNr) ((CellInfoNr) ci).getCellIdentity();
                    return "n" + id.getNci() + "/" + id.getPci();
                }
                if (ci instanceof CellInfoWcdma) {
                    return "w" + ((CellInfoWcdma) ci).getCellIdentity().getCid();
                }
                if (ci instanceof CellInfoGsm) {
                    return "g" + ((CellInfoGsm) ci).getCellIdentity().getCid();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /** The tick's last sample if under two seconds old, else a fresh read. */
    Radio.Sample latest() {
        // The field is read once so the null check and the return see the same sample. For
        // example, a sample taken at t=10000 is reused through 11999 and a fresh read happens from
        // 12000; while disarmed no tick runs, so this falls back to read().
        Radio.Sample s = latest;
        if (s == null || System.currentTimeMillis() - latestAt >= 2000) return read();
        return s;
    }

    /** Starts watching and turns the tunnel's spaced resending on or off. */
    synchronized void arm(Tunnel t, boolean spacedRequested) {
        // Flap state is reset only on the step from disarmed to armed; re-arming with another
        // tunnel keeps any open episode.
        boolean firstArm = tunnel == null;
        tunnel = t;
        // A file named no-spaced in the app's files directory vetoes spaced resending whatever was
        // requested.
        spacedAllowed = spacedRequested && !new File(ctx.getFilesDir(), "no-spaced").exists();
        // The decision is sent on every arm, so a re-arm can also switch resending off.
        t.spaced(spacedAllowed ? "arm" : "disarm");
        if (firstArm) rules.resetFlap();
        // A repeat arm keeps the running tick instead of scheduling a second one; the zero initial
        // delay yields a sample at once.
        if (task == null || task.isDone()) {
            task = ex.scheduleWithFixedDelay(this::tick, 0, 1, TimeUnit.SECONDS);
        }
    }

    /** Stops watching and switches spaced resending off. */
    synchronized void disarm() {
        Tunnel t = tunnel;
        tunnel = null;
        if (task != null) {
            // cancel(false) lets a running tick finish; tunnel is already null, so any later tick
            // returns immediately.
            task.cancel(false);
            task = null;
        }
        if (t != null) {
            t.spaced("disarm");
            // The off change is logged only if the tick had seen resending on.
            if (spacedOn) {
                spacedOn = false;
                Log.w("ارسال دوباره با فاصله خاموش شد");
            }
        }
        // An open flap episode is sealed only when this call actually detached a tunnel.
        if (t != null && rules.flapped()) {
            rules.resetFlap();
            tellFlap();
        }
    }

    boolean armed() {
        return tunnel != null;
    }

    /** Called when the match ends: seal any open flap episode. */
    synchronized void matchEnded() {
        // Does nothing while disarmed, because disarm already sealed any episode.
        if (tunnel != null && rules.flapped()) {
            rules.resetFlap();
            tellFlap();
        }
    }

    private void tellFlap() {
        // Records the seal time in flapSeenAt before logging the warning.
        flapSeenAt = System.currentTimeMillis();
        Log.w("۵G و ۴G وسط بازی پشت سر هم جابه\u200cجا شدند: "
                + "(به بازیکن چیزی گفته نمی\u200cشود)");
    }

    private void tick() {
        // Exits when disarmed, so a tick that runs after disarm does nothing.
        Tunnel t = tunnel;
        if (t == null) return;
        Radio.Sample s = read();
        long now = System.currentTimeMillis();
        latest = s;
        latestAt = now;
        // A null warning means nothing to report for this sample.
        Radio.Warning w = rules.step(s, now);
        // Only cell and RAT warnings go to the match report; other reasons only drive spaced
        // resending.
        if (w != null && ("cell".equals(w.reason) || "rat".equals(w.reason))) {
            MatchReports.event(w.reason, w.detail);
            if ("rat".equals(w.reason) && (Radio.is5g(s.rat)
                    || w.detail != null && w.detail.contains("nr"))) {
                // Only a network change involving 5G is logged, with the 5G
                // signal when known
                Log.w("شبکه\u200cی گوشی عوض شد: " + Radio.ratWords(w.detail)
                        + (s.nrRsrp != Integer.MIN_VALUE
                        ? " (سیگنال ۵G: " + Fmt.fa(s.nrRsrp) + " dBm)" : ""));
            }
        }
        // When resending is not allowed, the daemon status is not polled and spacedOn is left
        // unchanged.
        if (!spacedAllowed) return;
        // Every warning, whatever its reason, sends the tunnel "on 15" plus that reason; the
        // daemon's reply is read back through spacedStatus.
        if (w != null) t.spaced("on 15 " + w.reason);
        String status = t.spacedStatus();
        if (status == null) return;
        // The status is matched as text rather than parsed: it counts as on only if the exact
        // substring "on":true appears.
        boolean on = status.contains("\"on\":true");
        if (on && !spacedOn) {
            // The daemon echoes its own reason: this tick's warning may carry a
            // different impairment than the one that actually triggered the ON
            String reason = reasonOf(status);
            Log.w("ارسال دوباره با فاصله روشن شد: "
                    + Radio.why(new Radio.Warning(reason,
                    w != null && reason.equals(w.reason) ? w.detail : null)));
        } else if (!on && spacedOn) {
            Log.w("ارسال دوباره با فاصله خاموش شد");
        }
        // Stored so the next tick logs only when the state changes; a tick that disarm overtook
        // leaves disarm's reset in place.
        synchronized (this) { if (tunnel == t) spacedOn = on; }
    }

    /** The `reason` field out of the daemon's one-line status ("" if absent). */
    private static String reasonOf(String status) {
        // For example, for {"on":true,"reason":"rat"} the key is found, its 10 characters are
        // skipped, and rat is returned up to the next quote.
        int i = status.indexOf("\"reason\":\"");
        if (i < 0) {
            return "";
        }
        // 10 is the length of the searched prefix "reason":".
        int from = i + 10;
        int to = status.indexOf('"', from);
        return to >= 0 ? status.substring(from, to) : "";
    }

    /**
     * Shutting down is the same as disarming.
     */
    void shutdown() {
        disarm();
    }

    /**
     * Inclusive range check that also rejects Integer.MAX_VALUE, which Android uses for an
     * unavailable reading.
     */
    private static boolean valid(int v, int min, int max) {
        return v != Integer.MAX_VALUE && v >= min && v <= max;
    }
}
