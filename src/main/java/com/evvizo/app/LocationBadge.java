/*
 * Builds the lock styling for server locations: a tinted badge chip, dimming of locked list rows,
 * and a dialog that explains a locked location and offers upgrade and close buttons. All three
 * take their color and icon from the access tier through color() and icon(). When there is no
 * tier, these fall back to the teal color and the users icon. Translucent backgrounds are made by
 * swapping the alpha byte of that color.
 */
package com.evvizo.app;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared, purely visual treatment for plan/tier lock metadata. */
final class LocationBadge {
  static final float LOCKED_ALPHA = 0.45f;

  private LocationBadge() {}

  static int color(Models.Access access) {
    return access == null || access.minTier == null ? Ui.TEAL
        : MoreScreens.tierColor(access.minTier);
  }

  static int icon(Models.Access access) {
    return access == null || access.minTier == null ? R.drawable.ic_users
        : MoreScreens.tierIcon(access.minTier);
  }

  /** Compact chip showing the access badge in its tier color. */
  static TextView chip(Ui ui, Models.Access access, float textSp) {
    // A null access gives no chip, and both callers check for null before adding it.
    if (access == null) return null;
    int color = color(access);
    TextView chip = ui.text(access.badge, textSp, color, Typeface.BOLD);
    chip.setSingleLine(true); chip.setEllipsize(TextUtils.TruncateAt.END);
    chip.setGravity(Gravity.CENTER_VERTICAL);
    chip.setCompoundDrawablesRelative(
        ui.tinted(icon(access), color, Math.round(textSp + 2)), null, null, null);
    chip.setCompoundDrawablePadding(ui.dp(5)); chip.setPadding(ui.dp(8), ui.dp(2), ui.dp(8), ui.dp(2));
    // The alpha byte is dropped and new ones are OR-ed in, giving two translucent shades of the
    // same tier color.
    int rgb = color & 0xffffff;
    chip.setBackground(ui.rounded((rgb | 0x26000000), (rgb | 0x66000000), 20));
    return chip;
  }

  /** Dims the row's text when locked and inserts the access chip below its first line. */
  static void dress(Ui ui, LinearLayout row, Models.Access access, boolean locked) {
    View first = row.getChildCount() > 0 ? row.getChildAt(0) : null;
    // A row whose first child is not a LinearLayout text column is left as it is, even when
    // locked.
    if (!(first instanceof LinearLayout)) return;
    LinearLayout text = (LinearLayout) first;
    if (locked) for (int i = 0; i < text.getChildCount(); i++) text.getChildAt(i).setAlpha(LOCKED_ALPHA);
    TextView chip = chip(ui, access, 11);
    if (chip == null) return;
    LinearLayout line = ui.hbox(); line.addView(chip, Ui.wrap());
    LinearLayout.LayoutParams lp = Ui.match(); lp.topMargin = ui.dp(3); lp.bottomMargin = ui.dp(2);
    // Index min(1, count) puts the chip line right after the first text line, or at the top when
    // the column is empty.
    text.addView(line, Math.min(1, text.getChildCount()), lp);
  }

  static Dialog show(
      MainActivity app, String locality, Models.Access access, String serverMessage, Runnable upgrade, Runnable after) {
    // Returns null when the activity is going away, and again when show() throws, so callers must
    // handle having no dialog.
    if (app.isFinishing() || app.isDestroyed()) return null;
    Ui ui = app.ui;
    int color = color(access);
    LinearLayout panel = ui.card();
    panel.setLayoutDirection(Ui.dir());
    panel.setBackground(ui.rounded(Ui.SURFACE, (color & 0xffffff) | 0x99000000, 18));
    panel.setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(16));

    LinearLayout head = ui.hbox(); head.setGravity(Gravity.CENTER_VERTICAL);
    ImageView lock = ui.icon(R.drawable.ic_lock, color, 20); int p = ui.dp(8); lock.setPadding(p, p, p, p);
    int rgb = color & 0xffffff;
    lock.setBackground(ui.rounded((rgb | 0x26000000), (rgb | 0x66000000), 10));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36));
    lp.setMarginEnd(ui.dp(12)); head.addView(lock, lp);
    LinearLayout title = ui.vbox();
    title.addView(ui.text(locality == null || locality.isEmpty() ? L.t("این لوکیشن") : locality, 17, Ui.TEXT, Typeface.BOLD), Ui.match());
    TextView chip = chip(ui, access, 12);
    if (chip != null) { LinearLayout row = ui.hbox(); row.addView(chip, Ui.wrap()); title.addView(row, ui.marginTop(4)); }
    head.addView(title, Ui.weight1());
    panel.addView(head, Ui.match());

    String message = serverMessage;
    // The message falls back from the server text to the access lockedNote, then to a default
    // text. Whichever text is chosen still passes through L.t.
    if (message == null || message.isEmpty()) {
      message = access == null || access.lockedNote == null
          ? L.t("این لوکیشن ویژه\u200cی اشتراک بالاتری است. برای استفاده از آن، اشتراکت را ارتقا بده.")
          : access.lockedNote;
    }
    TextView body = ui.text(L.t(message), 14, Ui.MUTED, Typeface.NORMAL);
    body.setLineSpacing(ui.dp(4), 1f); panel.addView(body, ui.marginTop(12));

    Dialog dialog = new Dialog(app); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    TextView buy = ui.button(L.t("اشتراک\u200cها"), R.drawable.ic_crown, true);
    // The dismiss listener fires however the dialog closes, so after runs whether the user
    // upgrades, taps close or backs out.
    buy.setOnClickListener(v -> { dialog.dismiss(); upgrade.run(); });
    panel.addView(buy, ui.marginTop(16));
    TextView close = ui.button(L.t("بستن"), 0, false);
    close.setOnClickListener(v -> dialog.dismiss()); panel.addView(close, ui.marginTop(8));

    android.widget.ScrollView scroll = new android.widget.ScrollView(app); scroll.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    dialog.setContentView(scroll); Window w = dialog.getWindow();
    // The transparent inset keeps the card 16 dp from the window edges, while the window spans the
    // full width and wraps the content height.
    if (w != null) { w.setBackgroundDrawable(new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), ui.dp(16))); w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }
    dialog.setOnDismissListener(d -> { if (after != null) after.run(); });
    try { dialog.show(); return dialog; } catch (RuntimeException e) { return null; }
  }
}
