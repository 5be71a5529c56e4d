/*
 * STAND-IN, not part of the app: android.net.LocalSocket for Robolectric, which cannot open one
 * ("socket not created"). A Robolectric shadow, registered for every run in robolectric.properties,
 * that connects to a FILESYSTEM-namespace path over the JDK's Unix-domain sockets (SocketChannel
 * with UnixDomainSocketAddress), so Native's control-socket requests reach the native helper
 * stand-ins in stubs/native. Only the members Native calls: connect, setSoTimeout (a read or write
 * waiting longer throws SocketTimeoutException), setFileDescriptorsForSend (the descriptors are
 * dropped: the JDK cannot pass them), getInputStream, getOutputStream, shutdownOutput, close.
 * A path too long for a Unix socket address (Robolectric's files folders can be) is reached through
 * a symlink to its folder in the temp folder, named as the stand-ins in stubs/native name theirs.
 */
package com.evvizo.app;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private SocketChannel ch;
    private Selector sel;
    private int timeoutMs;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only FILESYSTEM sockets are stood in for");
        }
        ch = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.connect(UnixDomainSocketAddress.of(shortPath(endpoint.getName())));
            ch.configureBlocking(false);
            sel = Selector.open();
            ch.register(sel, 0);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /** The path itself when it fits, else the same file through a short symlink to its folder. */
    static Path shortPath(String path) throws IOException {
        Path p = Paths.get(path);
        if (path.getBytes(StandardCharsets.UTF_8).length < 100) return p;
        try {
            String folder = p.getParent().toString();
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(folder.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            Path link = Paths.get(System.getProperty("java.io.tmpdir"), "evz-" + hex.substring(0, 16));
            if (!Files.isSymbolicLink(link)) {
                try {
                    Files.createSymbolicLink(link, p.getParent());
                } catch (FileAlreadyExistsException made) {
                    // made by the stand-in that serves this folder
                }
            }
            return link.resolve(p.getFileName());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    @Implementation
    protected void setSoTimeout(int n) {
        timeoutMs = n;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        // Dropped: the JDK's Unix-domain channels cannot send descriptors.
    }

    /** Reads or writes what the channel takes now, waiting up to the timeout (0: forever). */
    private int io(ByteBuffer b, boolean write) throws IOException {
        if (ch == null) throw new IOException("not connected");
        SelectionKey key = ch.keyFor(sel);
        while (true) {
            int n = write ? ch.write(b) : ch.read(b);
            if (n != 0 || !b.hasRemaining()) return n;
            key.interestOps(write ? SelectionKey.OP_WRITE : SelectionKey.OP_READ);
            if (sel.select(timeoutMs) == 0) throw new SocketTimeoutException("timed out");
            sel.selectedKeys().clear();
        }
    }

    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                return len == 0 ? 0 : io(ByteBuffer.wrap(b, off, len), false);
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override public void write(byte[] b, int off, int len) throws IOException {
                for (ByteBuffer buf = ByteBuffer.wrap(b, off, len); buf.hasRemaining(); ) io(buf, true);
            }
        };
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        if (ch == null) throw new IOException("not connected");
        ch.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (sel != null) sel.close();
        if (ch != null) ch.close();
    }
}
