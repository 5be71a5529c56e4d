/*
 * STAND-IN, not part of the app: VpnService.protect(DatagramSocket) for Robolectric, where the real
 * one fails (the JDK's DatagramSocket has no getFileDescriptor$) and Robolectric's ShadowVpnService,
 * which this extends (prepare, setPrepareResult), stands in for protect(Socket) alone. A Robolectric
 * shadow, registered for every run in robolectric.properties. No VPN routes this machine's traffic,
 * so a socket already leaves over the machine's own network, as a protected one does: true.
 */
package com.evvizo.app;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
