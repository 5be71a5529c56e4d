/*
 * STAND-IN, not part of the app: ParcelFileDescriptor.fromDatagramSocket for Robolectric, where it
 * throws NoSuchMethodError (DatagramSocket.getFileDescriptor$ exists only on Android). A Robolectric
 * shadow, registered for every run in robolectric.properties, that extends Robolectric's own
 * ParcelFileDescriptor shadow: fromDatagramSocket returns a descriptor of a new temporary file
 * standing for the socket (on a phone, a duplicate of the socket's descriptor, valid after the
 * socket closes, as this one is). The JDK gives no socket's descriptor out, and the native helper
 * stand-ins could not receive one (ShadowLocalSocket drops descriptors sent).
 */
package com.evvizo.app;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) throws IOException {
        File f = File.createTempFile("udp", null);
        f.deleteOnExit();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
