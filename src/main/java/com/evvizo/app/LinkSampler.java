/*
 * Keeps a once-a-second sampling job running on a single daemon thread while keep() keeps being
 * called, and for 30 seconds after the last call. Each tick works out the network kind and a
 * signal score, reads the device-wide byte total, and hands them to the active Tunnel. When
 * Tunnel.link returns a positive value, a toast is posted to the main thread. keep() and stop()
 * share task and the deadline under the object lock. The static helpers probe device state one at
 * a time and fall back to -1, null or false when a probe fails.
 */
package com.evvizo.app;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Samples the link once a second while a tunnel stays active plus a short tail.
 */
final class LinkSampler {
  private static final long TAIL_MS = 30_000L;
  private static final long NET_EVERY_MS = 5_000L;
  private final Context ctx;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "link");
    t.setDaemon(true);
    return t;
  });
  private volatile Tunnel tunnel;
  /**
   * Deadline in epoch milliseconds. Each keep() moves it 30 seconds past the call, and stop() sets
   * it to zero so the next tick cancels itself.
   */
  private volatile long until;
  private ScheduledFuture<?> task;
  /**
   * The cached network kind and the time it was read. Only the executor thread touches them, so
   * they need no locking.
   */
  private String net;
  private long netAt;

  LinkSampler(Context context) {
    ctx = context.getApplicationContext();
  }

  /**
   * A new task is scheduled only when no live one exists, so repeated calls just refresh the
   * tunnel and the deadline. A task that cancelled itself after its tail reports isDone, and a new
   * one that starts at once takes its place.
   */
  synchronized void keep(Tunnel t) {
    tunnel = t;
    until = System.currentTimeMillis() + TAIL_MS;
    if (task == null || task.isDone())
      task = ex.scheduleWithFixedDelay(this::sample, 0, 1, TimeUnit.SECONDS);
  }

  synchronized void stop() {
    tunnel = null;
    until = 0;
    if (task != null) {
      // cancel(false) lets a tick that is already running finish instead of interrupting it.
      task.cancel(false);
      task = null;
    }
  }

  void shutdown() {
    stop();
    ex.shutdownNow();
  }

  private void sample() {
    Tunnel active = tunnel;
    long now = System.currentTimeMillis();
    if (active == null || now > until) {
      synchronized (this) {
        // The deadline is read again under the lock. If keep() extended it after this tick
        // captured now, the check fails and the task is left running.
        if (now > until && task != null) {
          task.cancel(false);
          task = null;
        }
      }
      return;
    }
    // The network kind is refreshed at most every 5 seconds. A failed lookup leaves net null,
    // which forces a retry on the next tick.
    if (net == null || now - netAt > NET_EVERY_MS) {
      netAt = now;
      try {
        net = ProblemReporter.network(ctx);
      } catch (RuntimeException e) {
        net = null;
      }
    }
    int signal;
    int rsrp = -1;
    if ("mobile".equals(net)) {
      Radio.Sample radio = RadioWatch.get(ctx).latest();
      signal = Radio.quality(radio);
      // A negative radio quality means there is no usable reading, so the system signal level is
      // tried instead. rsrp stays -1 when the network is not mobile.
      if (signal < 0) signal = signal(ctx, net);
      rsrp = radio.rsrpReport();
    } else signal = signal(ctx, net);
    int heavy = active.link(signal, total(), rsrp);
    // Toasts must be shown on the main looper, so the call is posted there and any failure is
    // swallowed.
    if (heavy > 0) {
      String text = MatchQueue.heavyText(heavy);
      main.post(() -> {
        try {
          Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
        } catch (RuntimeException ignored) {
        }
      });
    }
  }

  /**
   * Returns the received plus sent bytes for the whole device, or -1 when either counter is
   * unsupported.
   */
  static long total() {
    long rx = TrafficStats.getTotalRxBytes(), tx = TrafficStats.getTotalTxBytes();
    return rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED ? -1 : rx + tx;
  }

  /**
   * Returns -1 for any network other than Wi-Fi. It also returns -1 for mobile below Android P,
   * and whenever a probe throws or yields nothing.
   */
  static int signal(Context context, String network) {
    try {
      if ("wifi".equals(network)) {
        WifiInfo info = wifi(context);
        return info == null ? -1 : MatchQueue.signalOfRssi(info.getRssi());
      }
      if ("mobile".equals(network) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        SignalStrength ss = tm == null ? null : tm.getSignalStrength();
        return ss == null ? -1 : MatchQueue.signalOfLevel(ss.getLevel());
      }
    } catch (RuntimeException ignored) {
    }
    return -1;
  }

  private static WifiInfo wifi(Context context) {
    WifiManager wm = context.getApplicationContext().getSystemService(WifiManager.class);
    return wm == null ? null : wm.getConnectionInfo();
  }

  /**
   * Each probe has its own try block, so a failing service leaves only its own field null while
   * the rest are still reported. A null field therefore means unknown, not false.
   */
  static JSONObject link(Context context, int port) {
    String band = null;
    Boolean locationOn = null, headset = null, saver = null, ignoring = null, notif = null;
    try {
      if ("wifi".equals(ProblemReporter.network(context))) {
        WifiInfo w = wifi(context);
        if (w != null) band = MatchQueue.bandOf(w.getFrequency());
      }
    } catch (RuntimeException ignored) {
    }
    try {
      LocationManager lm = context.getSystemService(LocationManager.class);
      locationOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && lm != null
          ? lm.isLocationEnabled()
          : Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
              Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    } catch (RuntimeException ignored) {
    }
    try {
      AudioManager am = context.getSystemService(AudioManager.class);
      if (am != null) {
        // Once outputs can be listed, false means no listed wireless output type is connected.
        // Null means there is no AudioManager.
        headset = false;
        // Wireless audio outputs (Bluetooth classic, hearing aid, BLE headset/speaker).
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
          if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
              || d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
              || d.getType() == AudioDeviceInfo.TYPE_HEARING_AID
              || d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
              || d.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER)
            headset = true;
      }
    } catch (RuntimeException ignored) {
    }
    try {
      PowerManager pm = context.getSystemService(PowerManager.class);
      saver = pm == null ? null : pm.isPowerSaveMode();
    } catch (RuntimeException ignored) {
      saver = null;
    }
    try {
      PowerManager pm = context.getSystemService(PowerManager.class);
      ignoring = pm == null ? null : pm.isIgnoringBatteryOptimizations(context.getPackageName());
    } catch (RuntimeException ignored) {
    }
    try {
      NotificationManager nm = context.getSystemService(NotificationManager.class);
      notif = nm == null ? null : nm.areNotificationsEnabled();
    } catch (RuntimeException ignored) {
    }
    try {
      return MatchQueue.link(band, locationOn, headset, saver, port, ignoring, notif);
    } catch (JSONException ignored) {
      return null;
    }
  }

  static long own() {
    int uid = android.os.Process.myUid();
    long rx = TrafficStats.getUidRxBytes(uid), tx = TrafficStats.getUidTxBytes(uid);
    return rx == TrafficStats.UNSUPPORTED || tx == TrafficStats.UNSUPPORTED ? -1 : rx + tx;
  }

  static String wifiBand(Context context) {
    try {
      if (!"wifi".equals(ProblemReporter.network(context))) return null;
      WifiInfo w = wifi(context);
      return w == null ? null : MatchQueue.bandOf(w.getFrequency());
    } catch (RuntimeException e) {
      return null;
    }
  }

  static boolean bluetoothOn(Context context) {
    try {
      // The default of -1 means the setting is absent. Only then is the Bluetooth adapter asked,
      // and a failure there reports Bluetooth as off.
      int v = Settings.Global.getInt(context.getContentResolver(), "bluetooth_on", -1);
      if (v >= 0) return v != 0;
    } catch (RuntimeException ignored) {
    }
    try {
      BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
      return a != null && a.isEnabled();
    } catch (RuntimeException e) {
      return false;
    }
  }
}
