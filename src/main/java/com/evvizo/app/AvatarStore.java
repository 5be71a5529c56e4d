/*
 * Process-wide cache of the profile photo: a JPEG and a version file under filesDir/avatar, plus
 * the decoded bitmap and its version in static fields. Every method that touches these fields is
 * synchronized on the class, so the UI thread's reads see complete updates from background writes.
 * ensureLoaded reads the disk once per process. write and remove update disk and memory together
 * and set loaded, so a later ensureLoaded cannot overwrite them. version is Long.MIN_VALUE
 * whenever no photo is held.
 */
package com.evvizo.app;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** کش عکس پروفایل در filesDir/avatar، همراه با نسخه آن و عکس دیکدشده در حافظه. */
final class AvatarStore {
  /** اندازه‌ای که عکس کش برای نمایش با آن دیکد می‌شود. */
  static final int DISPLAY_PX = 256;
  /** سقف حجم فایل عکس کش. */
  private static final int MAX_FILE = 1048576;

  private AvatarStore() { }

  private static File dir(Context c) { return new File(c.getFilesDir(), "avatar"); }

  private static boolean loaded;
  private static long version = Long.MIN_VALUE;
  private static Bitmap memo;

  static synchronized boolean loaded() { return loaded; }
  static synchronized long version() { return version; }
  /** عکس دیکدشده فعلی، یا null. */
  static synchronized Bitmap bitmap() { return memo; }

  /** یک‌بار کش را از دیسک می‌خواند؛ کش ناقص یا خراب پاک می‌شود. */
  static synchronized void ensureLoaded(Context c) {
    if (loaded) return;
    loaded = true;
    version = Long.MIN_VALUE;
    memo = null;
    File photo = new File(dir(c), "photo");
    File stamp = new File(dir(c), "version");
    // A photo without its version file, or a version without its photo, counts as broken, and both
    // files are deleted.
    if (!photo.isFile() || !stamp.isFile()) { deleteFiles(c); return; }
    try {
      long parsed = Long.parseLong(
          new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8).trim());
      // The size is checked before reading, so an oversized file is never loaded into memory.
      if (photo.length() > MAX_FILE) throw new IOException("too large");
      Bitmap decoded = ImageLoader.decode(Files.readAllBytes(photo.toPath()), DISPLAY_PX);
      if (decoded == null) throw new IOException("not an image");
      // Memory is set only after both the parse and the decode succeed; any failure leaves no
      // photo and the MIN_VALUE version.
      version = parsed;
      memo = decoded;
    } catch (IOException | RuntimeException | OutOfMemoryError ignored) {
      // کش خراب: هر دو فایل پاک می‌شوند.
      deleteFiles(c);
    }
  }

  /** عکس را دیکد و روی دیسک می‌نویسد و سپس حافظه را جایگزین می‌کند. */
  static synchronized void write(Context c, byte[] jpeg, long newVersion) throws IOException {
    // Validated and decoded before any file changes, so a rejected photo leaves the old cache
    // intact.
    if (jpeg == null || jpeg.length == 0 || jpeg.length > MAX_FILE) {
      throw new IOException("bad photo");
    }
    Bitmap decoded = ImageLoader.decode(jpeg, DISPLAY_PX);
    if (decoded == null) throw new IOException("not an image");
    File d = dir(c);
    if (!d.isDirectory() && !d.mkdirs()) throw new IOException("no folder");
    // اول فایل نسخه پاک می‌شود تا نوشتن نیمه‌کاره، کش معتبری به جا نگذارد.
    new File(d, "version").delete();
    put(new File(d, "photo"), jpeg);
    // The version is written last: if writing stops between the two puts, the photo has no version
    // file and ensureLoaded deletes both.
    put(new File(d, "version"), Long.toString(newVersion).getBytes(StandardCharsets.UTF_8));
    loaded = true;
    version = newVersion;
    memo = decoded;
  }

  /** حافظه و فایل‌های کش را پاک می‌کند. */
  static synchronized void remove(Context c) {
    // loaded is set so a later ensureLoaded does not read the files back from disk.
    loaded = true;
    version = Long.MIN_VALUE;
    memo = null;
    deleteFiles(c);
  }

  /** در فایل موقت می‌نویسد، sync می‌کند و سپس با rename جایگزین می‌کند. */
  private static void put(File target, byte[] bytes) throws IOException {
    // The data is synced to disk before the rename replaces the target, so the target holds either
    // the old content or the complete new content.
    File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(bytes);
      out.getFD().sync();
    }
    if (!tmp.renameTo(target)) { tmp.delete(); throw new IOException("rename failed"); }
  }

  private static void deleteFiles(Context c) {
    File d = dir(c);
    // list() returns null when the folder is missing; leftover .tmp files are deleted too, then
    // the empty folder.
    String[] children = d.list();
    if (children == null) return;
    for (String name : children) new File(d, name).delete();
    d.delete();
  }
}
