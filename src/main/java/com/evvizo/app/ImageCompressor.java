/*
 * Turns a picked image into JPEG bytes small enough to attach to a ticket, using the sizing
 * helpers of TicketImages in their order: sampleSize for the decode, fit to MAX_SIDE, then
 * nextQuality steps the quality down from START_QUALITY and, once it runs out, shrink steps the
 * side down and the quality starts over. The first encoding within TARGET_BYTES wins; null when
 * even the smallest side at the lowest quality is larger than SERVER_MAX_BYTES.
 */
package com.evvizo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Shrinks a ticket image to a small JPEG. */
final class ImageCompressor {

    private ImageCompressor() {}

    static byte[] compress(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = AvatarImage.open(context.getContentResolver(), uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not an image");
        BitmapFactory.Options sample = new BitmapFactory.Options();
        sample.inSampleSize = TicketImages.sampleSize(
                bounds.outWidth, bounds.outHeight, TicketImages.MAX_SIDE);
        Bitmap decoded;
        try (InputStream in = AvatarImage.open(context.getContentResolver(), uri)) {
            decoded = BitmapFactory.decodeStream(in, null, sample);
        }
        if (decoded == null) throw new IOException("not an image");
        try {
            byte[] smallest = null;
            for (int side = TicketImages.MAX_SIDE; side > 0; side = TicketImages.shrink(side)) {
                int[] size = TicketImages.fit(decoded.getWidth(), decoded.getHeight(), side);
                for (int q = TicketImages.START_QUALITY; q > 0; q = TicketImages.nextQuality(q)) {
                    smallest = jpeg(decoded, size[0], size[1], q);
                    if (smallest.length <= TicketImages.TARGET_BYTES) return smallest;
                }
            }
            // Nothing reached the target; the last (smallest) try still goes if the server takes it.
            return smallest != null && smallest.length <= TicketImages.SERVER_MAX_BYTES ? smallest : null;
        } finally {
            decoded.recycle();
        }
    }

    /** Draws source at width x height on white (JPEG has no alpha) and encodes it. */
    private static byte[] jpeg(Bitmap source, int width, int height, int quality) throws IOException {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(source, null, new Rect(0, 0, width, height),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!out.compress(Bitmap.CompressFormat.JPEG, quality, bytes)) {
                throw new IOException("encode failed");
            }
            return bytes.toByteArray();
        } finally {
            out.recycle();
        }
    }
}
