/*
 * STAND-IN, not part of the app: android.net.Network.openConnection for Robolectric, where it
 * throws NoSuchMethodError (InetAddress.getAllByNameOnNet exists only on Android). A Robolectric
 * shadow, registered for every run in robolectric.properties, that extends Robolectric's own
 * Network shadow: openConnection opens the connection as the JDK does (so the hosts file of the
 * run still applies), and an HTTPS connection's sockets are bound to the network's own address
 * before they connect, as a phone's connection on a network leaves from that network. Here each
 * network's address is 127.0.<netId>.1, so a server on this machine tells the networks apart.
 */
package com.evvizo.app;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowPhoneNetwork extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        URLConnection c = url.openConnection();
        if (c instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) c;
            InetAddress local = InetAddress.getByAddress(new byte[]{127, 0, (byte) getNetId(), 1});
            https.setSSLSocketFactory(new Bound(https.getSSLSocketFactory(), local));
        }
        return c;
    }

    /** The JDK's TLS sockets, each bound to the network's address before it connects. */
    private static final class Bound extends SSLSocketFactory {
        private final SSLSocketFactory jdk;
        private final InetAddress local;

        Bound(SSLSocketFactory jdk, InetAddress local) {
            this.jdk = jdk;
            this.local = local;
        }

        @Override public Socket createSocket() throws IOException {
            Socket s = jdk.createSocket();
            s.bind(new InetSocketAddress(local, 0));
            return s;
        }

        @Override public Socket createSocket(Socket s, String host, int port, boolean close) throws IOException {
            return jdk.createSocket(s, host, port, close);
        }

        @Override public Socket createSocket(String host, int port) throws IOException {
            return jdk.createSocket(host, port, local, 0);
        }

        @Override public Socket createSocket(String host, int port, InetAddress from, int fromPort) throws IOException {
            return jdk.createSocket(host, port, from, fromPort);
        }

        @Override public Socket createSocket(InetAddress host, int port) throws IOException {
            return jdk.createSocket(host, port, local, 0);
        }

        @Override public Socket createSocket(InetAddress host, int port, InetAddress from, int fromPort) throws IOException {
            return jdk.createSocket(host, port, from, fromPort);
        }

        @Override public String[] getDefaultCipherSuites() {
            return jdk.getDefaultCipherSuites();
        }

        @Override public String[] getSupportedCipherSuites() {
            return jdk.getSupportedCipherSuites();
        }
    }
}
