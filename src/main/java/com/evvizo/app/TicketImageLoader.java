/*
 * Loads ticket images for display. bytes() answers from a size-bounded cache of raw bytes or
 * fetches the image with the stored account token on a two-thread daemon pool. bitmap() puts a
 * second cache of decoded bitmaps, keyed by image and size, on top of it. Work runs on POOL, while
 * cache updates and callbacks are posted back to the main looper. Concurrent requests for one
 * image share a single fetch through WAITING, FAILED holds off a refetch for a minute after a
 * failure, and preview() decodes bytes it is given without caching.
 */
package com.evvizo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Fetches and caches ticket images: the raw bytes and the decoded bitmaps, each
 * in its own LRU cache.
 */
final class TicketImageLoader {
  private static final int MAX_BYTES = 1024 * 1024;

  /**
   * Weighted by array length, so up to 12 MiB of raw image bytes are kept.
   */
  private static final LruCache<String, byte[]> BYTES =
      new LruCache<String, byte[]>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] value) {
          return value.length;
        }
      };

  /**
   * Weighted by getByteCount(); a 1080x1920 ARGB_8888 bitmap takes 8,294,400 bytes, so only one
   * such bitmap fits within 16 MiB.
   */
  private static final LruCache<String, Bitmap> DECODED =
      new LruCache<String, Bitmap>(16 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
          return value.getByteCount();
        }
      };

  private static final ExecutorService POOL =
      Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "ticket-images");
        t.setDaemon(true);
        return t;
      });

  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Both maps are plain HashMaps updated inside MAIN.post, so bytes() must also be called on the
   * main thread.
   */
  private static final Map<String, List<Consumer<byte[]>>> WAITING = new HashMap<>();
  private static final Map<String, Long> FAILED = new HashMap<>();

  private TicketImageLoader() {}

  static void bytes(Context context, String ticket, String imageKey, Consumer<byte[]> done) {
    byte[] cached = BYTES.get(imageKey);
    if (cached != null) {
      // Cache hits and recent failures call done synchronously; fetches call it later on the main
      // thread.
      done.accept(cached);
      return;
    }
    String path = TicketImages.path(ticket, imageKey);
    Long failedAt = FAILED.get(imageKey);
    // A failed image is not fetched again for a minute.
    if (path == null || (failedAt != null
            && System.currentTimeMillis() - failedAt < 60_000L)) {
      done.accept(null);
      return;
    }
    // Callers asking for an image already in flight wait for that one fetch.
    List<Consumer<byte[]>> waiting = WAITING.get(imageKey);
    if (waiting != null) {
      waiting.add(done);
      return;
    }
    waiting = new ArrayList<>();
    waiting.add(done);
    WAITING.put(imageKey, waiting);

    final Store store = App.store(context);
    // The token is read on the calling thread; a null token skips the fetch, and the image is
    // recorded as failed.
    final String token = store.token();
    POOL.execute(() -> {
      byte[] result = null;
      try {
        if (token != null) {
          byte[] fetched = Api.bytes(store, path, token, MAX_BYTES);
          // Bytes that TicketImages.isImage rejects are discarded, so they count as a failure too.
          if (TicketImages.isImage(fetched)) result = fetched;
        }
      } catch (Api.Error e) {
        Log.w("\u0639\u06a9\u0633 \u06af\u0632\u0627\u0631\u0634 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0634\u062f (" + e.code + ")");
      }
      final byte[] finalResult = result;
      MAIN.post(() -> {
        if (finalResult != null) BYTES.put(imageKey, finalResult);
        else FAILED.put(imageKey, System.currentTimeMillis());
        List<Consumer<byte[]>> callbacks = WAITING.remove(imageKey);
        if (callbacks != null) {
          for (Consumer<byte[]> callback : callbacks) callback.accept(finalResult);
        }
      });
    });
  }

  static void bitmap(Context context, String ticket, String imageKey, int max,
      Consumer<Bitmap> done) {
    // Each size has its own entry, e.g. "a1@256" and "a1@1024".
    final String cacheKey = imageKey + "@" + max;
    Bitmap cached = DECODED.get(cacheKey);
    if (cached != null) {
      done.accept(cached);
      return;
    }
    bytes(context, ticket, imageKey, data -> {
      if (data == null) {
        done.accept(null);
        return;
      }
      POOL.execute(() -> {
        Bitmap decoded = null;
        try {
          // A decode error or OutOfMemoryError yields null; nothing is cached, so a later call
          // tries the decode again from BYTES.
          decoded = ImageLoader.decode(data, max);
        } catch (RuntimeException | OutOfMemoryError ignored) {
        }
        final Bitmap finalBitmap = decoded;
        MAIN.post(() -> {
          if (finalBitmap != null) DECODED.put(cacheKey, finalBitmap);
          done.accept(finalBitmap);
        });
      });
    });
  }

  static void preview(byte[] data, int max, Consumer<Bitmap> done) {
    POOL.execute(() -> {
      Bitmap decoded = null;
      try {
        decoded = ImageLoader.decode(data, max);
      } catch (RuntimeException | OutOfMemoryError ignored) {
      }
      final Bitmap finalBitmap = decoded;
      MAIN.post(() -> done.accept(finalBitmap));
    });
  }
}
