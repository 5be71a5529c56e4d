/*
 * Turns a picked content Uri into JPEG bytes for upload. prepare opens the Uri three times: first
 * for dimensions only, then for the EXIF orientation, then for a subsampled decode. It then
 * rotates the bitmap, takes the centered square given by Avatar.crop, and lets Avatar.fit call
 * back with a side and quality for each JPEG it requests. Each intermediate bitmap is recycled in
 * a finally block.
 */
package com.evvizo.app;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** گرفتن عکس انتخاب‌شده از یک Uri و آماده‌سازی بایت‌های JPEG برای آپلود. */
final class AvatarImage {
  private AvatarImage() { }

  /** عکس انتخابی را می‌خواند، طبق EXIF می‌چرخاند، مربع مرکزی را می‌برد
   *  و بایت‌های JPEG را می‌سازد. */
  static byte[] prepare(Context context, Uri uri) throws IOException {
    ContentResolver resolver = context.getContentResolver();
    // اول فقط ابعاد خوانده می‌شود تا فایل غیرتصویری پیش از دیکد کامل رد شود.
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    try (InputStream in = open(resolver, uri)) {
      BitmapFactory.decodeStream(in, null, bounds);
    }
    // Zero or negative dimensions mean the stream could not be decoded as an image.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not an image");

    // جهت عکس از EXIF؛ خطا در خواندن آن نادیده گرفته می‌شود.
    int rotation = 0;
    try (InputStream in = open(resolver, uri)) {
      rotation = Avatar.rotationOf(new ExifInterface(in).getAttributeInt(
          ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
    } catch (IOException | RuntimeException ignored) { }

    // نمونه‌برداری بر اساس ضلع کوچک‌تر.
    int shorter = Math.min(bounds.outWidth, bounds.outHeight);
    BitmapFactory.Options sample = new BitmapFactory.Options();
    // The shorter side is passed as both width and height, so sampling follows the square crop
    // against 2 × DISPLAY_PX, i.e. 512 px.
    sample.inSampleSize = TicketImages.sampleSize(shorter, shorter, AvatarStore.DISPLAY_PX * 2);
    sample.inPreferredConfig = Bitmap.Config.ARGB_8888;
    Bitmap decoded;
    try (InputStream in = open(resolver, uri)) {
      decoded = BitmapFactory.decodeStream(in, null, sample);
    }
    if (decoded == null) throw new IOException("not an image");
    if (rotation != 0) {
      Matrix m = new Matrix();
      m.postRotate(rotation);
      Bitmap turned =
          Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), m, true);
      // createBitmap may return the same bitmap when the matrix changes nothing, so the source is
      // recycled only when a new one was made.
      if (turned != decoded) decoded.recycle();
      decoded = turned;
    }
    try {
      int[] crop = Avatar.crop(decoded.getWidth(), decoded.getHeight());
      Bitmap source = decoded;
      // crop holds the x, y and side of the centered square; area is that square within the
      // decoded bitmap.
      Rect area = new Rect(crop[0], crop[1], crop[0] + crop[2], crop[1] + crop[2]);
      // Each callback draws the same area scaled to the requested side into a new square bitmap
      // and compresses it at the requested quality.
      return Avatar.fit(Avatar.firstSide(source.getWidth(), source.getHeight()), (side, quality) -> {
        Bitmap sq = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        try {
          Canvas canvas = new Canvas(sq);
          // پس‌زمینه سفید زیر بخش‌های شفاف، چون JPEG شفافیت ندارد.
          canvas.drawColor(Color.WHITE);
          canvas.drawBitmap(source, area, new Rect(0, 0, side, side),
              new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          if (!sq.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw new IOException("encode failed");
          }
          return out.toByteArray();
        } finally {
          sq.recycle();
        }
      });
    } finally {
      // decoded is recycled only after fit returns, because every encode attempt draws from it.
      decoded.recycle();
    }
  }

  // openInputStream ممکن است null برگرداند.
  static InputStream open(ContentResolver r, Uri u) throws IOException {
    InputStream in = r.openInputStream(u);
    // Turned into IOException so callers handle it like any unreadable image.
    if (in == null) throw new IOException("cannot open");
    return in;
  }
}
