/*
 * Decodes image bytes at about the size a view needs, and loads an image from an absolute https
 * address into an ImageView. decode reads the bounds first and picks a power-of-two sample size
 * with TicketImages.sampleSize, so the long side stays at least maxSide. load fetches and decodes
 * on a daemon thread and sets the bitmap on the main thread; any failure leaves the view empty.
 */
package com.evvizo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Image decoding and loading. */
final class ImageLoader {

    private ImageLoader() {}

    /** The bitmap, sampled down toward maxSide; null when the bytes are not an image. */
    static Bitmap decode(byte[] data, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options real = new BitmapFactory.Options();
        real.inSampleSize = TicketImages.sampleSize(bounds.outWidth, bounds.outHeight, maxSide);
        return BitmapFactory.decodeByteArray(data, 0, data.length, real);
    }

    /** Fetches url off the main thread and shows it in into. */
    static void load(Context context, String url, ImageView into, int maxSide) {
        Thread thread = new Thread(() -> {
            Bitmap decoded = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (conn.getResponseCode() == 200) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] chunk = new byte[16384];
                        for (int read; (read = in.read(chunk)) > 0; ) out.write(chunk, 0, read);
                    }
                    decoded = decode(out.toByteArray(), maxSide);
                }
            } catch (Exception | OutOfMemoryError ignored) {
                // A picture that does not load leaves the view empty.
            } finally {
                if (conn != null) conn.disconnect();
            }
            final Bitmap done = decoded;
            if (done != null) new Handler(Looper.getMainLooper()).post(() -> into.setImageBitmap(done));
        }, "image-load");
        thread.setDaemon(true);
        thread.start();
    }
}
