/*
 * STAND-IN, not part of the app: android.net.VpnService.Builder for Robolectric, whose own
 * addAddress/addRoute/addDnsServer fail (NoSuchMethodError), whose addAllowedApplication throws a
 * NullPointerException and whose establish() returns null. A Robolectric shadow, registered for
 * every run in robolectric.properties, for the members Tunnel, GateTunnel and DnsRelay call. It
 * records what it is given, and as Android does, addAllowedApplication throws NameNotFoundException
 * for a package that is not installed, a non-numeric address is refused, and establish() returns
 * null while VpnService.prepare still asks for consent; otherwise establish() returns the
 * descriptor of a UDP socket on 127.0.0.1 standing for the TUN, each datagram one IP packet: its
 * other end is iface, which a test reads and writes as the interface (the socket's descriptor is
 * read through sun.nio.ch, which surefire's argLine opens). last() is the builder most recently
 * used.
 */
package com.evvizo.app;

import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    private static volatile ShadowVpnBuilder last;
    /** Every TUN's socket, kept from the JDK's cleaner, which would close it under the app. */
    private static final List<DatagramChannel> TUNS = new ArrayList<>();

    @RealObject private VpnService.Builder real;

    public String session;
    public int mtu;
    public Boolean metered;
    public PendingIntent configureIntent;
    /** "address/prefix" entries, in the order given. */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApps = new ArrayList<>();
    /** What establish() returned (null before it ran or when it refused). */
    public ParcelFileDescriptor tun;
    /** The interface's other end, connected to the TUN: a test sends packets in and receives the app's. */
    public DatagramSocket iface;

    /** The builder most recently used by the app; null before any. */
    public static ShadowVpnBuilder last() {
        return last;
    }

    private VpnService.Builder used() {
        last = this;
        return real;
    }

    /** Android takes numeric addresses only. */
    private static String numeric(String address, int prefix) {
        if (address == null || !address.matches("\\d{1,3}(\\.\\d{1,3}){3}|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")
                || prefix < 0 || prefix > (address.contains(":") ? 128 : 32)) {
            throw new IllegalArgumentException("Bad address");
        }
        return address;
    }

    @Implementation
    protected VpnService.Builder setSession(String s) {
        session = s;
        return used();
    }

    @Implementation
    protected VpnService.Builder setMtu(int n) {
        if (n <= 0) throw new IllegalArgumentException("Bad mtu");
        mtu = n;
        return used();
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean on) {
        metered = on;
        return used();
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
        return used();
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        addresses.add(numeric(address, prefix) + "/" + prefix);
        return used();
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(numeric(address, prefix) + "/" + prefix);
        return used();
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(numeric(address, 0));
        return used();
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(pkg, 0);
        allowedApps.add(pkg);
        return used();
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        used();
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        DatagramChannel end = DatagramChannel.open().bind(new InetSocketAddress(Site.HOST, 0));
        iface = new DatagramSocket(new InetSocketAddress(Site.HOST, 0));
        iface.connect(end.getLocalAddress());
        end.connect(iface.getLocalSocketAddress());
        synchronized (TUNS) {
            TUNS.add(end);
        }
        try {
            java.lang.reflect.Field fd = end.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            return tun = new ParcelFileDescriptor((FileDescriptor) fd.get(end));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
