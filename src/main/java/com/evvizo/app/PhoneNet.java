/*
 * Android's own answer to whether the phone has a network that offers internet at all. Every
 * network is scanned and VPNs are skipped, so this app's own tunnel neither hides the uplink nor
 * counts as one. Whether the internet really answers is left to pings.
 */
package com.evvizo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** Whether Wi-Fi, mobile data or a cable is up. */
final class PhoneNet {

    private PhoneNet() {}

    /** True when a non-VPN network with internet exists, or when there is no ConnectivityManager. */
    static boolean hasInternet(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm == null) return true;
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities c = cm.getNetworkCapabilities(network);
            if (c != null && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return true;
        }
        return false;
    }
}
