/*
 * Shows the server's name warning as a dialog and, from it, a form that edits the account's first
 * and last name and posts them to the server. maybe decides whether a warning may appear, warn
 * builds it, and its fix button leads to form. form checks the names locally, sends them on
 * activity.bg and applies the outcome back on activity.main. The field open holds the one dialog
 * being shown and blocks a second one, while shown remembers the last warning time so the same
 * warning is not offered twice.
 */
package com.evvizo.app;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/* اخطار و فرمِ اصلاحِ نام. */
final class NameFix {
    private static final int ERR = Ui.ERR;

    private final MainActivity activity;
    private final Ui ui;
    /**
     * Set only after a successful show and cleared by that dialog's dismiss listener. While it is
     * non-null, warn and form return without doing anything.
     */
    private Dialog open;
    /** زمانِ آخرین اخطارِ نشان‌داده‌شده، تا دوباره باز نشود. */
    private String shown;

    NameFix(MainActivity activity) {
        this.activity = activity;
        ui = activity.ui;
    }

    boolean isOpen() {
        return open != null;
    }

    /** اخطارِ تازهٔ سرور را — اگر جای دیگری دیالوگ یا بسته‌ای نیست — نشان می‌دهد؛ گزارش می‌کند که نشاند یا نه. */
    boolean maybe(Models.Account acc) {
        NameWarning w = acc == null ? null : acc.nameWarning;
        // An open dialog, a Blocked state or an open tour suppresses the warning and leaves shown
        // unchanged, so the warning can still appear on a later call.
        if (w == null || w.at.equals(shown) || open != null
                || Blocked.current() != null || activity.tour.isOpen()) return false;
        // shown is updated before warn runs, so a warning skipped because the activity is
        // finishing still counts as shown.
        shown = w.at;
        warn(w);
        return true;
    }

    void warn(NameWarning w) {
        if (open != null || activity.isFinishing() || activity.isDestroyed()) return;
        LinearLayout c = card();
        LinearLayout row = ui.hbox();
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = ui.icon(R.drawable.ic_alert, Ui.OFF, 20);
        icon.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        icon.setBackground(ui.rounded(0x26EF4444, 0, 10));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(36));
        ip.setMarginEnd(ui.dp(12));
        row.addView(icon, ip);
        row.addView(ui.text(w.title, 17, Ui.TEXT, 2), Ui.weight1());
        c.addView(row, Ui.match());
        TextView msg = ui.text(w.message, 14, Ui.MUTED, 0);
        msg.setLineSpacing(ui.dp(4), 1f);
        c.addView(msg, ui.marginTop(10));
        Dialog d = dialog(c);
        TextView fix = redButton(L.t("اصلاح نام"));
        fix.setOnClickListener(v -> {
            d.dismiss();
            // form returns at once while open still points at the warning, and only that dialog's
            // dismiss listener clears it. form is therefore posted with a delay instead of being
            // called directly.
            activity.main.postDelayed(this::form, 250);
        });
        c.addView(fix, ui.marginTop(16));
        TextView later = ui.button(L.t("بعداً"), 0, false);
        later.setOnClickListener(v -> {
            d.dismiss();
            activity.main.postDelayed(activity::nextDialog, 350);
        });
        c.addView(later, ui.marginTop(8));
        show(d);
    }

    void form() {
        if (open != null || activity.isFinishing() || activity.isDestroyed()) return;
        Models.Account acc = activity.account;
        LinearLayout c = card();
        c.addView(ui.text(L.t("اصلاح نام"), 18, Ui.TEXT, 2), Ui.match());
        NameWarning w = acc == null ? null : acc.nameWarning;
        if (w != null) {
            TextView m = ui.text(w.message, 13, Ui.MUTED, 0);
            m.setLineSpacing(ui.dp(3), 1f);
            c.addView(m, ui.marginTop(6));
        }
        c.addView(ui.sub(L.t("نام و نام خانوادگی واقعی خودت را به فارسی یا انگلیسی بنویس.")), ui.marginTop(8));
        EditText first = input(L.t("نام")), last = input(L.t("نام خانوادگی"));
        // The fields start from the account's current names. With no account they start empty and
        // the warning text is left out.
        first.setText(acc == null ? "" : acc.firstName);
        last.setText(acc == null ? "" : acc.lastName);
        TextView fe = errLine(), le = errLine(), ge = errLine();
        c.addView(ui.label(L.t("نام")), ui.marginTop(12));
        c.addView(first, Ui.match());
        c.addView(fe, Ui.match());
        c.addView(ui.label(L.t("نام خانوادگی")), ui.marginTop(10));
        c.addView(last, Ui.match());
        c.addView(le, Ui.match());
        TextView save = ui.button(L.t("ذخیره‌ی نام"), 0, true);
        c.addView(save, ui.marginTop(14));
        c.addView(ge, Ui.match());
        TextView cancel = ui.button(L.t("انصراف"), 0, false);
        c.addView(cancel, ui.marginTop(8));
        Dialog d = dialog(c);
        cancel.setOnClickListener(v -> d.dismiss());
        save.setOnClickListener(v -> {
            String f = first.getText().toString().trim(), l = last.getText().toString().trim();
            // All three error lines are hidden before each attempt, so old messages never stay
            // beside new ones.
            show(fe, null); show(le, null); show(ge, null);
            String[] bad = Blocked.check(f, l);
            if (bad != null) {
                // Blocked.check gives null when the names pass, and otherwise a field key and a
                // message. Any key other than firstName is shown under the last name.
                show("firstName".equals(bad[0]) ? fe : le, bad[1]);
                return;
            }
            // The button stays disabled until the request returns, so repeated taps cannot send
            // the name twice.
            save.setEnabled(false);
            save.setAlpha(0.6f);
            activity.bg.execute(() -> {
                String[] err = send(f, l);
                // send runs off the main thread, and all view changes happen in this posted block.
                activity.main.post(() -> {
                    save.setEnabled(true);
                    save.setAlpha(1f);
                    // An empty array means the server no longer allows the change. The form closes
                    // as it does after success, but nameChanged gets null as the first name.
                    if (err == null || err.length == 0) {
                        d.dismiss();
                        activity.toast(L.t(err == null ? "نامت عوض شد" : "این حساب دیگر نیازی به اصلاح نام ندارد"));
                        activity.nameChanged(err == null ? f : null, l);
                    } else {
                        // Errors for an unknown field go to the general line under the save
                        // button. Focus goes to the first-name box unless the last name was at
                        // fault.
                        TextView target = "firstName".equals(err[0]) ? fe : "lastName".equals(err[0]) ? le : ge;
                        show(target, err[1]);
                        (target != le ? first : last).requestFocus();
                    }
                });
            });
        });
        show(d);
    }

    /** null=ذخیره شد؛ آرایهٔ تهی=مهلت گذشته (خاتمه)؛ در غیر این صورت [کلید فیلد، پیام]. */
    private String[] send(String first, String last) {
        String token = activity.store.token();
        if (token == null) return new String[]{"", L.t("اول وارد حسابت شو")};
        try {
            Api.call(activity.store, "POST", "/api/v1/client/account/name",
                    new JSONObject().put("firstName", first).put("lastName", last), token);
            Log.w("نام حساب اصلاح شد");
            return null;
        } catch (Api.Error e) {
            // A 403 with code name_change_closed ends with an empty array. An unauthorized error
            // also posts sessionGone to the main thread and still returns the server message. A
            // field key the form does not know becomes an empty key.
            if (e.status == 403 && "name_change_closed".equals(e.code)) return new String[0];
            if (e.unauthorized()) activity.main.post(activity::sessionGone);
            return new String[]{"firstName".equals(e.field) || "lastName".equals(e.field) ? e.field : "", e.getMessage()};
        } catch (Exception e) {
            // Any other failure, such as a network or JSON error, gives a general retry message
            // with no field.
            return new String[]{"", L.t("ذخیره نشد؛ دوباره امتحان کن")};
        }
    }

    private LinearLayout card() {
        LinearLayout c = ui.card();
        c.setLayoutDirection(Ui.dir());
        c.setBackground(ui.rounded(Ui.SURFACE, Ui.OFF, 18));
        c.setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(16));
        return c;
    }

    private Dialog dialog(LinearLayout c) {
        Dialog d = new Dialog(activity);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ScrollView s = new ScrollView(activity);
        s.addView(c, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        d.setContentView(s);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent inset background keeps a 16dp margin around the card, and the scroll
            // view lets a long card scroll inside the dialog.
            w.setBackgroundDrawable(
                    new InsetDrawable(new ColorDrawable(Color.TRANSPARENT), ui.dp(16)));
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        d.setOnDismissListener(x -> {
            // Compares with d so that a late dismiss of an older dialog cannot clear the reference
            // to a newer one.
            if (open == d) open = null;
        });
        return d;
    }

    private void show(Dialog d) {
        try {
            d.show();
            // If show throws, the exception is swallowed and open stays as it was, so nothing is
            // recorded as showing.
            open = d;
        } catch (RuntimeException ignored) {
        }
    }

    private TextView redButton(String text) {
        TextView b = ui.text(text, 15, Color.WHITE, 1);
        b.setGravity(Gravity.CENTER);
        b.setPadding(ui.dp(18), ui.dp(13), ui.dp(18), ui.dp(13));
        b.setMinHeight(ui.dp(50));
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x40000000),
                ui.rounded(Ui.OFF, 0, 14), null));
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    private EditText input(String hint) {
        EditText e = ui.input(hint, false, false, false);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        return e;
    }

    private TextView errLine() {
        TextView t = ui.text("", 12.5f, ERR, 0);
        t.setPadding(ui.dp(2), ui.dp(5), ui.dp(2), 0);
        t.setVisibility(View.GONE);
        return t;
    }

    private static void show(TextView line, String text) {
        line.setText(text == null ? "" : text);
        // Null and empty text both hide the line, so it takes no space.
        line.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
