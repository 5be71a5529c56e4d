/*
 * Android's own answer to whether the phone has a network that offers internet at all. Every
 * network is scanned and read into a NoInternet.Net, whose rule (anyCarries) decides: VPNs are
 * skipped, so this app's own tunnel neither hides the uplink nor counts as one. Whether the
 * internet really answers is left to pings.
 */
package com.evvizo.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

/** Whether Wi-Fi, mobile data or a cable is up. */
final class PhoneNet {

    private PhoneNet() {}

    /** True when NoInternet.anyCarries holds for the phone's networks, or when there is no ConnectivityManager. */
    static boolean hasInternet(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        if (cm == null) return true;
        List<NoInternet.Net> nets = new ArrayList<>();
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities c = cm.getNetworkCapabilities(network);
            if (c != null) nets.add(new NoInternet.Net(c.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                    c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                    c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)));
        }
        return NoInternet.anyCarries(nets);
    }
}
