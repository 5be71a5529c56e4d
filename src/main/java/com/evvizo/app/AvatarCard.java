/*
 * Builds the profile-photo card for the account screen and runs three background jobs behind it:
 * uploading a picked photo, deleting it on the server, and syncing the local cache with the
 * version the server reports. build creates the views and calls render, which redraws everything
 * from AvatarStore's bitmap and the working state; the background paths end by posting render or
 * finish to the main thread. The working field stops jobs from overlapping. changedAt lets sync
 * and download drop server data that predates the last local change. Comparing the captured token
 * with the store's current one keeps one session's result out of another's cache.
 */
package com.evvizo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** مدیریت UI عکس پروفایل در صفحه اکانت. */
final class AvatarCard {
  private static final int ERR = Ui.ERR;
  /**
   * Byte cap handed to Api.bytes for a downloaded photo; it equals AvatarStore's file cap, so any
   * download that passes the cap also fits the cache.
   */
  private static final int MAX_DOWNLOAD = 1048576;

  /**
   * States of working: at most one upload or delete runs at a time, and render reads the state to
   * choose labels, the shade and whether the buttons are enabled.
   */
  private static final int NOT_BUSY = 0;
  private static final int SAVING = 1;
  private static final int REMOVING = 2;

  private final MainActivity activity;

  private FrameLayout frame;
  private ImageView photo;
  private TextView letterView;
  private ImageView userIcon;
  private View busyShade;
  private TextView pickButton;
  private TextView removeButton;
  private TextView errorView;

  /**
   * volatile because syncNow and download read it on activity.bg while start and finish's posted
   * block write it on the main thread.
   */
  private volatile int working = NOT_BUSY;
  /**
   * Both are written in build, in start, or in finish's posted block, all on the main thread, and
   * read by render.
   */
  private String error;
  private String letter;

  // زمان آخرین تغییر محلی عکس؛ داده‌ای که پیش از آن گرفته شده نادیده گرفته می‌شود.
  private volatile long changedAt;
  /**
   * Gate for download: a second sync that arrives while a download is running returns at once
   * instead of starting a parallel request.
   */
  private final AtomicBoolean downloading = new AtomicBoolean();

  AvatarCard(MainActivity activity) { this.activity = activity; }

  // ============================================================ چیدمان

  View build(Models.Account account) {
    // Every call builds a new view tree and replaces the view fields, so render and onScreen
    // always act on the latest card. error is cleared so an old message does not come back. When
    // Avatar.letter returns null, render shows the user icon instead of a letter.
    Ui u = activity.ui;
    error = null;
    String name = account == null ? "" : account.fullName();
    letter = Avatar.letter(name, account == null ? "" : account.identifier);

    LinearLayout c = u.vbox();

    LinearLayout row = u.hbox();
    frame = new FrameLayout(activity);
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    circle.setColor(Ui.SURFACE3);
    circle.setStroke(Math.max(1, u.dp(1)), Ui.LINE_STRONG);
    frame.setBackground(circle);
    // Clipping to the oval background's outline makes the center-cropped photo and the busy shade
    // appear round.
    frame.setClipToOutline(true);
    frame.setContentDescription(L.t("عکس پروفایل"));

    photo = new ImageView(activity);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // توضیح قاب فقط یک‌بار گفته می‌شود؛ بارگذاری عکس هم جای آن را عوض نمی‌کند.
    photo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    frame.addView(photo, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    letterView = u.text("", 26, Ui.TEAL, Typeface.BOLD);
    letterView.setGravity(Gravity.CENTER);
    // فاصله اضافه فونت، حرف را از مرکز قاب جابه‌جا می‌کند.
    letterView.setIncludeFontPadding(false);
    letterView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    frame.addView(letterView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    userIcon = u.icon(R.drawable.ic_user, Ui.MUTED, 28);
    userIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    frame.addView(userIcon, new FrameLayout.LayoutParams(
        u.dp(28), u.dp(28), Gravity.CENTER));

    // سایه نیمه‌شفاف + اسپینر روی عکس نشان می‌دهد کار در جریان است.
    FrameLayout shade = new FrameLayout(activity);
    shade.setBackgroundColor(0xAA000000);
    ProgressBar spinner = new ProgressBar(activity);
    spinner.setIndeterminateTintList(ColorStateList.valueOf(Ui.TEAL));
    shade.addView(spinner, new FrameLayout.LayoutParams(
        u.dp(26), u.dp(26), Gravity.CENTER));
    // Stays hidden until render sees working other than NOT_BUSY.
    shade.setVisibility(View.GONE);
    busyShade = shade;
    frame.addView(shade, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    row.addView(frame, new LinearLayout.LayoutParams(u.dp(64), u.dp(64)));

    LinearLayout who = u.vbox();
    who.addView(u.title(name.isEmpty() ? L.t("حساب کاربری") : name), Ui.match());
    TextView phone = u.sub(account == null ? "" : account.identifier);
    // The identifier keeps left-to-right order whatever the layout direction; END gravity aligns
    // it with the title above it.
    phone.setTextDirection(View.TEXT_DIRECTION_LTR);
    phone.setGravity(Gravity.END);
    who.addView(phone, Ui.match());
    LinearLayout.LayoutParams whoLp = new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    whoLp.setMarginStart(u.dp(14));
    row.addView(who, whoLp);
    c.addView(row, Ui.match());

    LinearLayout actions = u.hbox();
    pickButton = u.oneLine(u.button(L.t("انتخاب عکس"), R.drawable.ic_image, false));
    pickButton.setOnClickListener(v -> pick());
    actions.addView(pickButton, Ui.weight1());

    removeButton = u.oneLine(u.button(L.t("حذف عکس"), R.drawable.ic_trash, false));
    removeButton.setTextColor(ERR);
    removeButton.setOnClickListener(v -> {
      // Checked before the dialog opens; remove checks working again, because a job can start
      // while the dialog is showing.
      if (working != NOT_BUSY) return;
      activity.confirm(L.t("عکس پروفایلت حذف شود؟"),
          L.t("بعد از حذف، به جای عکس، حرف اول نامت نشان داده می‌شود."),
          L.t("حذف"), this::remove);
    });
    LinearLayout.LayoutParams removeLp = Ui.weight1();
    removeLp.setMarginStart(u.dp(8));
    actions.addView(removeButton, removeLp);
    c.addView(actions, u.marginTop(12));

    c.addView(u.text(L.t("عکس پروفایل فقط برای خودت و پشتیبانی ای بوستر دیده می‌شود."),
        12, Ui.FAINT, Typeface.NORMAL), u.marginTop(8));

    errorView = u.text("", 12.5f, ERR, Typeface.NORMAL);
    errorView.setVisibility(View.GONE);
    c.addView(errorView, u.marginTop(6));

    // render fills the new views at once; preload may post a second render after the disk cache
    // has been read.
    render();
    preload();
    return c;
  }

  /** اگر حافظه هنوز اولیه نشده، در پس‌زمینه می‌خواند تا عکس کش قبلی سریع برگردد. */
  private void preload() {
    // A rejected task is dropped quietly, so the card keeps what the first render drew.
    if (AvatarStore.loaded()) return;
    try {
      activity.bg.execute(() -> {
        AvatarStore.ensureLoaded(activity);
        activity.main.post(this::render);
      });
    } catch (RejectedExecutionException ignored) { }
  }

  /** وضعیت عکس/حرف اول/لودر/دکمه‌ها را بر اساس حافظه و حالت working رسم می‌کند. */
  void render() {
    // Returns early when build has not run yet, because the view fields are still null.
    if (frame == null) return;
    Bitmap bitmap = AvatarStore.bitmap();
    boolean hasPhoto = bitmap != null;
    photo.setImageBitmap(bitmap);
    photo.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
    letterView.setText(letter == null ? "" : letter);
    // Exactly one of photo, letter and icon is visible: a photo wins, then a non-null letter,
    // otherwise the user icon.
    letterView.setVisibility(hasPhoto || letter == null ? View.GONE : View.VISIBLE);
    userIcon.setVisibility(hasPhoto || letter != null ? View.GONE : View.VISIBLE);

    boolean busy = working != NOT_BUSY;
    busyShade.setVisibility(busy ? View.VISIBLE : View.GONE);
    boolean idle = working == NOT_BUSY;

    // While saving, the pick button shows progress text; otherwise Avatar.pickLabel chooses its
    // label from hasPhoto.
    String pickLabel = working == SAVING
        ? L.t("در حال ذخیره عکس…") : Avatar.pickLabel(hasPhoto);
    pickButton.setText(pickLabel);
    pickButton.setEnabled(idle);
    pickButton.setAlpha(idle ? 1f : 0.55f);
    removeButton.setText(L.t(working == REMOVING ? "در حال حذف عکس…" : "حذف عکس"));
    // Visibility comes only from Avatar.showRemove(hasPhoto); idle only controls enabling and dims
    // both buttons to 0.55 alpha during a job.
    removeButton.setVisibility(Avatar.showRemove(hasPhoto) ? View.VISIBLE : View.GONE);
    removeButton.setEnabled(idle);
    removeButton.setAlpha(idle ? 1f : 0.55f);

    errorView.setText(error == null ? "" : error);
    errorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
  }

  /** کارت هنوز به پنجره وصل است؟ */
  private boolean onScreen() {
    // finish uses this to decide whether an inline error will be seen or should also go out as a
    // toast.
    return frame != null && frame.isAttachedToWindow();
  }

  // ============================================================ انتخاب عکس

  /** درگاه انتخاب عکس را باز می‌کند: در اندروید ۱۳ و بالاتر انتخابگر عکس سیستم،
   *  وگرنه GET_CONTENT. کد درخواست ۸ است. */
  private void pick() {
    // Ignored during a job. On API 33 and above the system photo picker is tried first; if it
    // cannot start, GET_CONTENT through a chooser is used. Both paths use request code 8.
    if (working != NOT_BUSY) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      try {
        activity.startActivityForResult(
            new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"), 8);
        return;
      } catch (ActivityNotFoundException | IllegalArgumentException ignored) { }
    }
    Intent get = new Intent(Intent.ACTION_GET_CONTENT)
        .setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE);
    try {
      activity.startActivityForResult(
          Intent.createChooser(get, L.t("انتخاب عکس")), 8);
    } catch (ActivityNotFoundException e) {
      activity.toast(L.t("برنامه‌ای برای انتخاب عکس پیدا نشد"));
    }
  }

  /** نتیجه درگاه انتخاب عکس را می‌گیرد و ذخیره را در پس‌زمینه شروع می‌کند. */
  void onPicked(int resultCode, Intent data) {
    // Cancelled results, missing data and results that arrive during a job are ignored.
    if (resultCode != Activity.RESULT_OK || data == null || working != NOT_BUSY) return;
    Uri uri = data.getData();
    // Some pickers return the image only in ClipData; only its first item is used.
    if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
      uri = data.getClipData().getItemAt(0).getUri();
    }
    String token = activity.store.token();
    // Uploads only in "account" mode with a token. The token is captured now so upload can later
    // tell whether the session has changed.
    if (uri == null || token == null || !"account".equals(activity.store.mode())) return;
    // start runs on the main thread before the task is queued, so working is already SAVING when
    // upload later calls finish.
    start(SAVING);
    Uri target = uri;
    activity.bg.execute(() -> upload(target, token));
  }

  // ============================================================ پیام‌ها

  private void start(int state) {
    // Clears the previous error and redraws with the busy shade and disabled buttons.
    working = state;
    error = null;
    render();
  }

  /** پایان یک کار: روی رشته UI حالت را برمی‌گرداند و پیام را نشان می‌دهد. */
  private void finish(String errorMessage, String toastText) {
    // Called from background threads; all state changes happen inside the posted block on the main
    // thread.
    activity.main.post(() -> {
      working = NOT_BUSY;
      error = errorMessage;
      // Read before render: an attached card shows the error inline, so an error is toasted only
      // when the card is off screen, while a success message is always toasted.
      boolean attached = onScreen();
      render();
      if (toastText != null) activity.toast(toastText);
      else if (errorMessage != null && !attached) activity.toast(errorMessage);
    });
  }

  /**
   * An unauthorized error skips the message: working is reset and activity.sessionGone runs on the
   * main thread, with no render. Any other error becomes text through Avatar.errorText, with
   * fallback passed along.
   */
  private void failed(Api.Error error, String fallback) {
    if (error.unauthorized()) {
      activity.main.post(() -> {
        working = NOT_BUSY;
        activity.sessionGone();
      });
      return;
    }
    finish(Avatar.errorText(error.status, error.code, error.getMessage(), fallback), null);
  }

  // ============================================================ ذخیره

  /** عکس را آماده و آپلود می‌کند و اگر حساب در این فاصله عوض نشده باشد، در کش می‌نویسد. */
  private void upload(Uri uri, String token) {
    // Runs on activity.bg. Preparation failures and server failures produce different messages.
    byte[] jpeg;
    try {
      jpeg = AvatarImage.prepare(activity, uri);
    } catch (Exception | OutOfMemoryError e) {
      Log.w("عکس پروفایل آماده نشد: " + e.getClass().getSimpleName());
      finish(L.t("این عکس خوانده نشد؛ عکس دیگری انتخاب کن"), null);
      return;
    }
    try {
      JSONObject reply = Api.call(activity.store, "PUT", "/api/v1/client/avatar",
          Avatar.putBody(jpeg), token);
      long version = Avatar.versionOf(reply);
      // If the token changed during the request, the server kept the photo but the local cache is
      // left alone, so it is not stored under a different session.
      if (token.equals(activity.store.token())) {
        // Set before the cache write so that Avatar.stale rejects sync data whose since value
        // predates this change.
        changedAt = System.currentTimeMillis();
        // نسخه منفی از سرور: به جایش -3 ثبت می‌شود.
        AvatarStore.write(activity, jpeg, version < 0 ? -3L : version);
      }
      finish(null, L.t("عکس پروفایل ذخیره شد"));
    } catch (Api.Error e) {
      failed(e, L.t("عکس ذخیره نشد؛ دوباره امتحان کن"));
    } catch (Exception e) {
      Log.w("عکس پروفایل ذخیره نشد: " + e.getClass().getSimpleName());
      finish(L.t("عکس ذخیره نشد؛ دوباره امتحان کن"), null);
    }
  }

  private void remove() {
    // Runs after the confirm dialog; it checks working again and needs a token.
    if (working != NOT_BUSY) return;
    String token = activity.store.token();
    if (token == null) return;
    start(REMOVING);
    activity.bg.execute(() -> {
      try {
        Api.call(activity.store, "DELETE", "/api/v1/client/avatar", null, token);
      } catch (Api.Error e) {
        // قبلاً حذف شده؟ هدف تحقق است؛ نه خطا.
        if (!Avatar.alreadyGone(e.status, e.code)) {
          failed(e, L.t("عکس حذف نشد؛ دوباره امتحان کن"));
          return;
        }
      }
      // Reached on success or when the server reports the photo already gone; the cache is cleared
      // only if the session is unchanged.
      if (token.equals(activity.store.token())) {
        changedAt = System.currentTimeMillis();
        AvatarStore.remove(activity);
      }
      finish(null, L.t("عکس پروفایل حذف شد"));
    });
  }

  // ============================================================ هماهنگی

  /** نسخه عکس را از پاسخ حساب می‌خواند و در پس‌زمینه با کش هماهنگ می‌کند. */
  void sync(JSONObject account, String token, long since) {
    // Returns without work when versionOf gives -2 or there is no token; since is passed on so
    // syncNow can compare it with changedAt.
    long version = Avatar.versionOf(account);
    if (version == -2L || token == null) return;
    try {
      activity.bg.execute(() -> syncNow(version, token, since));
    } catch (RejectedExecutionException ignored) { }
  }

  private void syncNow(long version, String token, long since) {
    // Loads the disk cache first so the stored version is real before the comparison.
    AvatarStore.ensureLoaded(activity);
    // Skips while a job runs, when a local change is newer than since, or when the session has
    // changed.
    if (working != NOT_BUSY || Avatar.stale(since, changedAt)
        || !token.equals(activity.store.token())) return;
    // Avatar.decide compares the server version with the cached one: DOWNLOAD fetches, REMOVE
    // clears the cache and redraws, and any other result keeps the cache.
    switch (Avatar.decide(version, AvatarStore.version())) {
      case DOWNLOAD -> download(version, token);
      case REMOVE -> {
        AvatarStore.remove(activity);
        activity.main.post(this::render);
      }
      default -> { }
    }
  }

  /** دانلود عکس جاری، فقط یکی در هر لحظه، با بازبینی مالکیت پیش از نوشتن کش. */
  private void download(long version, String token) {
    if (!downloading.compareAndSet(false, true)) return;
    // Taken before the request, so an upload or delete that finishes during the download makes
    // these bytes stale.
    long since = System.currentTimeMillis();
    byte[] bytes;
    try {
      bytes = Api.bytes(activity.store, "/api/v1/client/avatar", token, MAX_DOWNLOAD);
      // Bytes that TicketImages.isImage rejects raise IOException, which the catch below logs
      // while keeping the old cache.
      if (!TicketImages.isImage(bytes)) throw new IOException("not an image");
      // The syncNow checks are repeated after the network wait, because a job may have started or
      // the session changed in the meantime.
      if (working == NOT_BUSY && !Avatar.stale(since, changedAt)
          && token.equals(activity.store.token())) {
        AvatarStore.write(activity, bytes, version);
        activity.main.post(this::render);
      }
    } catch (Api.Error e) {
      if (e.unauthorized()) {
        activity.main.post(activity::sessionGone);
      } else if (e.status == 404 && working == NOT_BUSY && !Avatar.stale(since, changedAt)
          && token.equals(activity.store.token())) {
        // عکس روی سرور نیست: کش هم پاک می‌شود.
        AvatarStore.remove(activity);
        activity.main.post(this::render);
      } else {
        Log.w("عکس پروفایل دریافت نشد (" + e.code + ")");
      }
    } catch (IOException | RuntimeException e) {
      // عکس قبلی کش حفظ می‌شود؛ شکست موقت چیزی را پاک نمی‌کند.
      Log.w("عکس پروفایل خوانده نشد");
    } finally {
      // Released in finally so every failure path still lets the next sync download.
      downloading.set(false);
    }
  }

}
