/*
 * Finds the cellular and main networks and keeps a live cellular Network for the second path.
 * request registers a ConnectivityManager callback that sets cell, cellular() reads it, and
 * release unregisters and resets everything. request and release are synchronized, while cell is
 * volatile because the callback writes it. The static helpers query current networks and settings
 * and turn RuntimeException into false, null or "". sockets binds UDP sockets to a given network
 * and hands out their descriptors.
 */
package com.evvizo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

/** پیدا کردن و نگه داشتن شبکهٔ اینترنت همراه. */
final class MultiNet {

    private final ConnectivityManager cm;
    /**
     * Non-null means a request is registered; request uses this to avoid registering twice.
     */
    private ConnectivityManager.NetworkCallback callback;
    /**
     * volatile because the system callback thread writes it and cellular() reads it without the
     * lock.
     */
    private volatile Network cell;
    /**
     * Set when requestNetwork throws; it blocks retries until release clears it.
     */
    private boolean refused;

    MultiNet(Context context) {
        cm = context.getSystemService(ConnectivityManager.class);
    }

    /** شبکهٔ همراه با اینترنت را از سیستم درخواست می‌کند؛ اگر سیستم نپذیرد، تا release دوباره تلاش نمی‌شود. */
    synchronized void request() {
        // Does nothing if a callback is already registered, there is no service, or an earlier
        // request was refused, so repeated calls register at most one callback.
        if (callback != null || cm == null || refused) return;
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network n) { cell = n; }

            @Override
            public void onLost(Network n) {
                // Clears only when the lost network is the one held, so a stale loss cannot undo a
                // newer onAvailable.
                if (n.equals(cell)) cell = null;
            }
        };
        try {
            cm.requestNetwork(req, cb);
            // Stored only after success; on failure callback stays null and refused stops further
            // tries.
            callback = cb;
        } catch (RuntimeException e) {
            refused = true;
            Log.w("اینترنت همراه برای مسیر دوم گرفته نشد: " + e.getMessage());
        }
    }

    synchronized void release() {
        ConnectivityManager.NetworkCallback cb = callback;
        // Fields are reset before unregistering, so a throw there still leaves the object ready
        // for a fresh request. Clearing refused lets the next request retry.
        callback = null;
        cell = null;
        refused = false;
        if (cb != null && cm != null) {
            try {
                cm.unregisterNetworkCallback(cb);
            } catch (RuntimeException ignored) {
            }
        }
    }

    static boolean hasCellular(Context context) {
        return cellular(context) != null;
    }

    /** سیم‌کارت آماده است و دادهٔ همراه در تنظیمات خاموش نشده. */
    static boolean dataReady(Context context) {
        try {
            TelephonyManager tm = context.getSystemService(TelephonyManager.class);
            // The SIM must be READY; a missing TelephonyManager or any other state gives false.
            if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) return false;
            // A missing mobile_data setting is treated as on (1); any other value counts as off.
            return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** نخستین شبکهٔ همراهِ دارای اینترنت که VPN نیست. */
    static Network cellular(Context context) {
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            if (cm == null) return null;
            // Returns the first match in getAllNetworks order. VPN transports are excluded, so a
            // tunnel running over cellular is never picked.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        && !nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return n;
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    /** نخستین شبکهٔ وای‌فای یا کابلیِ دارای اینترنت که VPN نیست. */
    static Network mainNetwork(Context context) {
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            if (cm == null) return null;
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc == null || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;
                // Wifi or ethernet only, first match in system order; cellular is never returned
                // here.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return n;
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    static boolean cable(Context context, Network net) {
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            NetworkCapabilities nc = cm == null || net == null ? null : cm.getNetworkCapabilities(net);
            // Ethernet without any wifi transport; a null net or missing service gives false.
            return nc != null
                    && nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    && !nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** نام اپراتورِ سیم‌کارتِ پیش‌فرضِ داده، یا رشتهٔ خالی. */
    static String operator(Context context) {
        try {
            TelephonyManager tm = context.getSystemService(TelephonyManager.class);
            if (tm == null) return "";
            // Uses the default data subscription; when that is invalid, the unscoped
            // TelephonyManager is kept.
            int data = SubscriptionManager.getDefaultDataSubscriptionId();
            tm = data == SubscriptionManager.INVALID_SUBSCRIPTION_ID ? tm : tm.createForSubscriptionId(data);
            String name = tm.getNetworkOperatorName();
            return name == null ? "" : name.trim();
        } catch (RuntimeException e) {
            return "";
        }
    }

    static boolean dataSaverOn(Context context) {
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            // Only ENABLED counts; the whitelisted or disabled statuses give false.
            return cm != null
                    && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Null before onAvailable following request, and after onLost of the held network or release.
     */
    Network cellular() {
        return cell;
    }

    /**
     * تا [count] سوکت UDP بسته به [net] می‌سازد و fd هر کدام را برمی‌گرداند؛ با نخستین خطا ساختن متوقف می‌شود.
     * fromDatagramSocket نسخهٔ جدایی از fd می‌سازد، پس خود سوکت جاوا بسته می‌شود.
     */
    static List<ParcelFileDescriptor> sockets(Network net, int count) {
        List<ParcelFileDescriptor> out = new ArrayList<>();
        // The caller owns and must close the returned descriptors. The list can be shorter than
        // count, and empty if the first socket fails.
        for (int i = 0; i < count; i++) {
            DatagramSocket sock = null;
            try {
                sock = new DatagramSocket();
                net.bindSocket(sock);
                out.add(ParcelFileDescriptor.fromDatagramSocket(sock));
            } catch (IOException | RuntimeException e) {
                Log.w("سوکت اینترنت همراه ساخته نشد: " + e.getMessage());
                // Descriptors made before the failure stay in the list and are returned.
                return out;
            } finally {
                // The Java socket is closed on success as well as on failure.
                if (sock != null) sock.close();
            }
        }
        return out;
    }
}
