/*
 * Builds the two-step registration and forgot-password screens and the account device list, all as
 * views created in code and added to the activity. Every build method starts with startForm, which
 * bumps formGen and drops the previous form's fields and controls. Each request runs on
 * activity.bg, captures formGen (or captchaGen or devicesGen) and activity.screen, and its reply,
 * posted to activity.main, is discarded if either has changed since. Typed values live in the reg
 * and forgot maps: sync copies field text into the current screen's map before any step change,
 * fill writes it back after a rebuild, and save/restore carry it through a Bundle.
 */
package com.evvizo.app;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * فلوهای «ثبت‌نام» و «فراموشی رمز»، و فهرستِ دستگاه‌های حساب.
 *
 * هر دو فلوْ دو مرحله‌ای‌اند و هر مرحله یک صفحهٔ جداگانه می‌سازد:
 *   ثبت‌نام: ۱) اطّلاعاتِ حساب + CAPTCHA  ۲) کدِ تأیید و ساخت حساب
 *   فراموشی رمز: ۱) شناسه + CAPTCHA  ۲) کد + رمزِ تازه، سپس ورودِ خودکار
 */
final class AuthScreens {

    /** رنگ خطای اعتبارسنجی. */
    private static final int ERR = Ui.ERR;

    /** فیلدهایی که باید در چرخشِ صفحه زنده بمانند. */
    private static final String[] KEEP_ACROSS_ROTATION =
            { "firstName", "lastName", "phone", "email", "ref", "identifier" };

    /**
     * The owning activity supplies the current screen, redraw, the bg executor, the main poster,
     * the store and navigation; every flow decision reads activity.screen.
     */
    private final MainActivity activity;
    private final Ui ui;

    /** ستونِ صفحهٔ فعلی. */
    private LinearLayout page;
    /** هر بار که فرمِ تازه ساخته می‌شود بالا می‌رود تا پاسخ قدیمی روی فرم جدید ننشیند. */
    private int formGen;

    /** ستونِ داخلیِ کارتِ فرمِ فعلی. */
    private LinearLayout form;
    /** کادرهای فرمِ فعلی، به ترتیبِ ساخت. */
    private final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
    /** نوار پیام و دکمهٔ ثبتِ مرحلهٔ فعلی. */
    private TextView alert, submit;
    /**
     * Idle text of the current submit button; setPending puts it back when a request ends, because
     * while pending the button shows a progress label instead.
     */
    private String submitLabel;
    /** لینکِ «ارسالِ دوباره» با شمارشِ معکوس. */
    private TextView resendLink;
    /**
     * pending is true while a submit request is in flight and blocks re-submits, the six-digit
     * auto-submit and resends; resending covers only the registration resend request; filling is
     * raised while code writes into inputs so text watchers meant for typing ignore those changes.
     */
    private boolean pending, resending, filling;

    // ── CAPTCHA: عکسِ سرور، یک‌بارمصرف، با انقضا ──
    private ImageView captchaImage;
    /**
     * Text laid over the CAPTCHA image frame; shows the loading or error message and is hidden
     * once an image is set.
     */
    private TextView captchaNote;
    /**
     * Server id of the image now on screen; null means no usable image (not loaded, loading or
     * failed), and captchaError then refuses to submit.
     */
    private String captchaId;
    /**
     * Moment the image arrived, on the elapsedRealtime clock, so expiry is measured from arrival
     * and is not affected by wall-clock changes.
     */
    private long captchaAt;
    /**
     * Lifetime of the current image in seconds; loadCaptcha clamps the server's value to 30..3600.
     */
    private int captchaTtl = 300;
    /**
     * Stops a frame tap or captchaError from starting a second load while one is in flight;
     * startForm resets it so a reply dropped with an old form cannot keep it set.
     */
    private boolean captchaLoading;
    /**
     * Incremented by every load; a reply is applied only if it still matches, so tapping refresh
     * twice shows only the second image.
     */
    private int captchaGen;

    // ── مرحله‌های دو فلو ──
    private int regStep = 1, forgotStep = 1;
    /**
     * pendingId comes from register/start and is sent back to verify and resend; masked is the
     * identifier shown in the step-2 text and falls back to the typed phone.
     */
    private String pendingId, masked;
    /**
     * Only "sms" or "email" is ever stored here; restore and the server replies coerce anything
     * else.
     */
    private String regChannel = "sms", forgotChannel = "sms";
    /**
     * elapsedRealtime in milliseconds at which a resend becomes allowed; zero means allowed now,
     * and resendLeft turns it into whole seconds.
     */
    private long regResendAt, forgotResendAt;
    /**
     * Set when the user leaves forgot step 2 to ask for a new code, so step 1 shows a hint and
     * focuses the CAPTCHA; back, startForgot, clear and a successful send reset it.
     */
    private boolean forgotResend;
    /** مقدارهای زنده؛ در چرخشِ صفحه هم با Bundle زنده می‌مانند. */
    private final Map<String, String> reg = new HashMap<>(), forgot = new HashMap<>();
    /** نسلِ آخرین درخواستِ فهرستِ دستگاه‌ها. */
    private int devicesGen;

    /**
     * Reads activity.ui once here, so the activity must have created its Ui before constructing
     * this object.
     */
    AuthScreens(MainActivity activity) {
        this.activity = activity;
        this.ui = activity.ui;
    }

    // ═══════════════════════════ مسیریابی ═══════════════════════════

    /** اگر شناسهٔ داده‌شده شبیه شمارهٔ موبایل باشد و خانهٔ تلفنِ ثبت‌نام خالی، آن را پیش‌پر می‌کند. */
    void startRegister(String identifier) {
        // A null identifier becomes empty; the value is trimmed and passed through latinDigits
        // before the phone check. The phone slot is written only on step 1 and only when it is
        // blank, so a phone the user already typed is never replaced.
        var cleaned = identifier == null ? "" : AuthForms.latinDigits(identifier.trim());
        if (regStep == 1 && AuthForms.looksLikePhone(cleaned) && isEmpty(reg.get("phone"))) {
            reg.put("phone", cleaned);
        }
    }

    /** شناسهٔ داده‌شده را در خانهٔ شناسهٔ فراموشی رمز می‌گذارد. */
    void startForgot(String identifier) {
        // Only a non-empty identifier on step 1 is copied in, so entering step 2 later keeps the
        // identifier that code was sent to; the resend hint flag is dropped because this is a
        // fresh entry.
        var cleaned = identifier == null ? "" : AuthForms.latinDigits(identifier.trim());
        if (forgotStep == 1 && !cleaned.isEmpty()) forgot.put("identifier", cleaned);
        forgotResend = false;
    }

    /** همهٔ وضعِ دو فلو را پاک می‌کند. */
    void clear() {
        // Resets both flows to step 1 with empty values and no countdown; the channels and the
        // views of the current form are left as they are, and submitReset relies on this before
        // handing over to the login screen.
        reg.clear();
        forgot.clear();
        forgotStep = regStep = 1;
        masked = pendingId = null;
        forgotResendAt = regResendAt = 0;
        forgotResend = false;
    }

    /**
     * دکمهٔ بازگشتِ سیستم: داخلِ فرم، یک مرحله عقب می‌رود. true = مصرف شد.
     * مقدارهای زنده پیش از جابه‌جایی همگام می‌شوند.
     */
    boolean back() {
        // Saves typed text first, since redraw rebuilds the form and the new fields are filled
        // from the map.
        sync();
        // Step 1 is rebuilt with regStep 1 while pendingId is kept; a new submit of step 1
        // replaces it.
        if (activity.screen == MainActivity.Screen.REGISTER && regStep == 2) {
            regStep = 1; // فرم پر شده — کاربر نباید دوباره تایپ کند
            activity.redraw();
            return true;
        }
        if (activity.screen == MainActivity.Screen.FORGOT && forgotStep == 2) {
            forgotStep = 1;
            // Cleared so step 1 returns without the resend hint, which is reserved for the resend
            // link.
            forgotResend = false;
            activity.redraw();
            return true;
        }
        // Any other screen or step is left to the caller.
        return false;
    }

    // ═══════════════════════════ زنده‌ماندن در چرخش ═══════════════════════════

    /** وضعِ کاملِ فلوها را در Bundle می‌ریزد. */
    void save(Bundle out) {
        // Syncs first so the Bundle holds what is on screen now rather than the last snapshot.
        sync();
        // The screen name is written even for non-auth screens; restore uses it to decide whether
        // anything applies.
        out.putString("auth_screen", activity.screen.name());
        out.putInt("auth_reg_step", regStep);
        out.putString("auth_pending", pendingId);
        out.putString("auth_masked", masked);
        out.putString("auth_reg_channel", regChannel);
        out.putLong("auth_reg_resend", regResendAt);
        out.putInt("auth_forgot_step", forgotStep);
        out.putString("auth_forgot_channel", forgotChannel);
        out.putLong("auth_forgot_resend", forgotResendAt);
        // Only the listed keys are saved, so password, confirm, code, the suggested-password
        // marker and the CAPTCHA answer come back empty after a restore.
        for (var key : KEEP_ACROSS_ROTATION) {
            out.putString("auth_reg_" + key, reg.get(key));
            out.putString("auth_forgot_" + key, forgot.get(key));
        }
    }

    /** وضعِ ذخیره‌شده را برمی‌گرداند و صفحهٔ آن را می‌دهد؛ اگر صفحهٔ ثبت‌نام/فراموشی نبود null. */
    MainActivity.Screen restore(Bundle in) {
        final MainActivity.Screen screen;
        try {
            // A missing entry reads as the empty string, and valueOf throws
            // IllegalArgumentException for it or for any unknown name, which ends the restore with
            // null.
            screen = MainActivity.Screen.valueOf(in.getString("auth_screen", ""));
        } catch (IllegalArgumentException notAnAuthScreen) {
            return null;
        }
        // Other screens return null and leave the flow state untouched.
        if (screen != MainActivity.Screen.REGISTER && screen != MainActivity.Screen.FORGOT) {
            return null;
        }
        // Keys absent from the Bundle are skipped, so values already in the maps stay.
        for (var key : KEEP_ACROSS_ROTATION) {
            var r = in.getString("auth_reg_" + key);
            var f = in.getString("auth_forgot_" + key);
            if (r != null) reg.put(key, r);
            if (f != null) forgot.put(key, f);
        }
        pendingId = in.getString("auth_pending");
        masked = in.getString("auth_masked");
        // Anything but "email", including a missing entry, falls back to "sms".
        regChannel = "email".equals(in.getString("auth_reg_channel")) ? "email" : "sms";
        regResendAt = in.getLong("auth_reg_resend", 0);
        // «مرحلهٔ دوم» بدونِ شناسهٔ ذخیره‌شده بی‌معناست.
        regStep = in.getInt("auth_reg_step", 1) == 2 && pendingId != null ? 2 : 1;
        forgotChannel = "email".equals(in.getString("auth_forgot_channel")) ? "email" : "sms";
        forgotResendAt = in.getLong("auth_forgot_resend", 0);
        // Forgot step 2 also needs a non-blank identifier, because buildForgotReset trims it and
        // shows it in the text.
        forgotStep = in.getInt("auth_forgot_step", 1) == 2 && !isEmpty(forgot.get("identifier")) ? 2 : 1;
        return screen;
    }

    // ═══════════════════════════ زیربنای فرم ═══════════════════════════

    /** مقدارهای کادرهای فعلی را در Map فلو می‌ریزد — پیش از هر جابه‌جایی. */
    private void sync() {
        // On any other screen there is no map and nothing is copied.
        var flow = flow();
        if (flow == null) return;
        for (var f : fields.values()) {
            // The CAPTCHA answer belongs to a one-time image that is replaced on rebuild, so it is
            // never stored.
            if (!f.name.equals("captcha")) flow.put(f.name, f.text());
        }
    }

    private Map<String, String> flow() {
        // Picks the map by the activity's current screen, not by which form was built, so callers
        // must sync before the screen changes.
        if (activity.screen == MainActivity.Screen.REGISTER) return reg;
        if (activity.screen == MainActivity.Screen.FORGOT) return forgot;
        return null;
    }

    /** مقدارهای زنده را دوباره پُر می‌کند (برگشت از مرحلهٔ بعد/چرخشِ صفحه). */
    private void fill(Map<String, String> values) {
        // filling makes the suggested-password and auto-submit watchers ignore these writes; null
        // values are skipped, leaving those fields empty, and the CAPTCHA field is never filled.
        filling = true;
        for (var f : fields.values()) {
            var v = values.get(f.name);
            if (v != null && !f.name.equals("captcha")) f.input.setText(v);
        }
        filling = false;
    }

    /** شروعِ یک فرمِ تازه: فیلدها و کنترل‌های نسلِ قبل کنار گذاشته می‌شوند. */
    private void startForm() {
        // Bumped before anything else so replies from requests started by the previous form fail
        // their generation check.
        formGen++;
        fields.clear();
        captchaLoading = false; // پاسخِ تصویرِ نسلِ قبل، بارگیریِ نسلِ جدید را قفل نکند
        // Replies of old requests are now dropped before they clear these flags, so they are reset
        // here or the new form would stay locked.
        resending = pending = false;
        // The old controls are forgotten, making setPending, showAlert, tick and loadCaptcha
        // no-ops until the new form creates its own.
        submit = null;
        alert = null;
        resendLink = null;
        captchaImage = null;
        captchaNote = null;
        captchaId = null;
        // The new page column is added to the activity immediately; build methods append to it
        // afterwards.
        page = ui.vbox();
        activity.add(page);
    }

    /**
     * Missing fields read as empty text, so validators see "" rather than null.
     */
    private String val(String key) {
        var f = fields.get(key);
        return f == null ? "" : f.text();
    }

    // ═══════════════════════════ Field ═══════════════════════════

    /** یک خانهٔ فرم: برچسب، کادر، راهنمای اختیاری و خطای زیرِ آن. */
    final class Field {
        final String name;
        final EditText input;
        /**
         * box holds the whole field and is what add() puts in the form; head is the label row,
         * where passwords() also places the suggestion link.
         */
        final LinearLayout box = ui.vbox();
        final LinearLayout head = ui.hbox();
        private final TextView error;

        /**
         * child, when given, is shown in place of the bare input and must already contain it
         * (password box, CAPTCHA row). The constructor registers the field under its name at the
         * end, replacing any earlier field with that name; the caller still has to add box to the
         * form.
         */
        Field(String name, String label, EditText input, View child, String note) {
            this.name = name;
            this.input = input;
            var l = ui.label(label);
            head.addView(l, Ui.weight1());
            box.addView(head, Ui.match());
            box.addView(child == null ? input : child, Ui.match());
            // A generated id lets setLabelFor tie the label to this input for accessibility
            // services.
            input.setId(View.generateViewId());
            input.setSaveEnabled(false); // وضعِ فرم با Bundle خودِ Activity زنده می‌ماند
            l.setLabelFor(input.getId());
            if (note != null) {
                var hint = ui.text(note, 12, Ui.FAINT, 0);
                hint.setPadding(ui.dp(2), ui.dp(6), ui.dp(2), 0);
                box.addView(hint, Ui.match());
            }
            error = ui.text("", 12.5f, ERR, 0);
            error.setPadding(ui.dp(2), ui.dp(6), ui.dp(2), 0);
            error.setVisibility(View.GONE);
            // A polite live region makes accessibility services read the error when it appears.
            error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            box.addView(error, Ui.match());
            // پاک‌شدنِ خطا حین تایپ
            input.addTextChangedListener(new After(() -> {
                // The check keeps plain typing from resetting the background on every key; it also
                // runs on programmatic text, so fill clears any shown error.
                if (error.getVisibility() == View.VISIBLE) setError(null);
            }));
            fields.put(name, this);
        }

        String text() {
            return input.getText().toString();
        }

        /**
         * null hides the message and restores the normal border; any text shows it and switches
         * the input border to the error color.
         */
        void setError(String message) {
            error.setText(message == null ? "" : message);
            error.setVisibility(message == null ? View.GONE : View.VISIBLE);
            // کادرِ معیوب را هم نشان بده، نه فقط متن
            input.setBackground(ui.rounded(
                    Ui.SURFACE2, message == null ? Ui.LINE_STRONG : 0xB3EF4444, 12));
        }
    }

    /** ورودیِ اعدادِ خالص (تلفن/کد/امنیتی): ارقامِ فارسی/عربی تبدیل می‌شوند. */
    private EditText numInput(String hint, int max, boolean phone) {
        // setRawInputType changes only the keyboard type, leaving the rest of the input's state as
        // ui.input set it.
        var e = ui.input(hint, true, false, false);
        e.setRawInputType(phone ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_NUMBER);
        // Filters run in order, so the digit filter cleans the text first and the length limit
        // counts only what it kept.
        e.setFilters(new InputFilter[] {
                digitsFilter(phone ? "+-() " : ""),
                new InputFilter.LengthFilter(max),
        });
        return e;
    }

    /** فقط ارقامِ لاتین و کاراکترهای مجازِ اضافه — حین تایپ. */
    private static InputFilter digitsFilter(String extra) {
        // Returns null to accept the input unchanged, or the rebuilt text. Example for a phone
        // field, where extra is "+-() ": pasting "0912-ab" keeps "0912-", drops the letters and
        // returns that string; with no extras, "12 34" becomes "1234".
        return (source, start, end, dest, dstart, dend) -> {
            var out = new StringBuilder(end - start);
            var changed = false;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                char l = AuthForms.latin(c); // ارقامِ فارسی/عربی همین‌جا به لاتین تبدیل می‌شوند
                boolean keep = (l >= '0' && l <= '9') || extra.indexOf(l) >= 0;
                if (keep) out.append(l);
                // A converted character also counts as a change, so the converted text replaces
                // the source even when nothing was dropped.
                if (!keep || l != c) changed = true;
            }
            return changed ? out.toString() : null;
        };
    }

    /** ورودیِ رمز با سقفِ طول. */
    private EditText passInput() {
        // Caps password length at 128 characters.
        var e = ui.input("", true, true, false);
        e.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128) });
        // Marks the box as a new password so autofill services treat it that way.
        e.setAutofillHints("newPassword");
        return e;
    }

    /**
     * جفتِ رمز + تأیید — برای ثبت‌نام و رمز تازه یکی است.
     * دکمهٔ چشم هر دو کادر را با هم نشان/پنهان می‌کند؛ «پیشنهاد رمز امن» هر دو را پر
     * می‌کند و کارتی با دکمهٔ کپی نشان می‌دهد.
     */
    private void passwords(String passLabel, String confirmLabel, Map<String, String> values) {
        // Shared by both flows; values is reg or forgot, and the "_suggested" key in it remembers
        // a generated password across rebuilds of the same flow (it is not saved to the Bundle).
        var pass = passInput();
        var confirm = passInput();
        var passEye = ui.eyeButton();
        var confirmEye = ui.eyeButton();
        // add() appends to the current form, so the form card must already be set when this is
        // called.
        var passField = add(new Field(
                "password", passLabel, pass, ui.passwordBox(pass, passEye),
                L.t("\u062d\u062f\u0627\u0642\u0644 \u06f8 \u06a9\u0627\u0631\u0627\u06a9\u062a\u0631\u061b \u062a\u0631\u06a9\u06cc\u0628 \u062d\u0631\u0648\u0641 \u0628\u0632\u0631\u06af \u0648 \u06a9\u0648\u0686\u06a9 \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc\u060c \u0639\u062f\u062f \u0648 \u0646\u0645\u0627\u062f \u0627\u0645\u0646\u200c\u062a\u0631 \u0627\u0633\u062a.")), 14);
        var confirmField = add(new Field(
                "confirm", confirmLabel, confirm, ui.passwordBox(confirm, confirmEye), null), 14);

        var suggest = ui.link(L.t("\u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u0631\u0645\u0632 \u0627\u06cc\u0645\u0646"));
        suggest.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        suggest.setCompoundDrawablesRelative(
                ui.tinted(R.drawable.ic_sparkles, Ui.TEAL, 16), null, null, null);
        suggest.setCompoundDrawablePadding(ui.dp(6));
        suggest.setMinHeight(ui.dp(40));
        suggest.setGravity(Gravity.CENTER_VERTICAL);
        // The suggestion link sits in the password field's header row, after the label.
        passField.head.addView(suggest, Ui.wrap());

        var panel = ui.vbox();
        panel.setBackground(ui.rounded(0x1442DABC, 0x4042DABC, 12));
        panel.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        panel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); // پیشنهاد تازه خوانده شود
        var advice = ui.hbox();
        advice.setGravity(Gravity.TOP);
        advice.addView(ui.icon(R.drawable.ic_key, Ui.TEAL, 18));
        var adviceText = ui.text(L.t(
                "\u06cc\u06a9 \u0631\u0645\u0632 \u06f1\u06f2 \u06a9\u0627\u0631\u0627\u06a9\u062a\u0631\u06cc \u0627\u06cc\u0645\u0646 \u06af\u0630\u0627\u0634\u062a\u06cc\u0645. \u0622\u0646 \u0631\u0627 \u062c\u0627\u06cc\u06cc \u0627\u0645\u0646 \u0646\u06af\u0647 \u062f\u0627\u0631\u061b \u0628\u0631\u0627\u06cc \u0648\u0631\u0648\u062f \u0628\u0647 \u0627\u067e \u0644\u0627\u0632\u0645\u0634 \u062f\u0627\u0631\u06cc."),
                13, Ui.TEXT, 0);
        adviceText.setPaddingRelative(ui.dp(10), 0, 0, 0);
        advice.addView(adviceText, Ui.weight1());
        panel.addView(advice, Ui.match());
        var copy = ui.button(L.t("\u06a9\u067e\u06cc \u0631\u0645\u0632"), R.drawable.ic_copy, false);
        copy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        copy.setMinHeight(ui.dp(40));
        copy.setPadding(ui.dp(14), ui.dp(6), ui.dp(14), ui.dp(6));
        var copyLp = Ui.wrap();
        copyLp.topMargin = ui.dp(8);
        panel.addView(copy, copyLp);
        // The copy card stays hidden until a password is suggested.
        panel.setVisibility(View.GONE);
        form.addView(panel, ui.marginTop(10));

        // A one-element array lets the lambdas share and flip a single visibility flag that
        // governs both boxes together.
        final var show = new boolean[] { false };
        Runnable apply = new PasswordVisibility(
                this, pass, confirm, show, passEye, confirmEye);
        var toggle = (View.OnClickListener) v -> {
            show[0] = !show[0];
            apply.run();
        };
        passEye.setOnClickListener(toggle);
        confirmEye.setOnClickListener(toggle);

        suggest.setOnClickListener(new PasswordSuggestClick(
                this, pass, confirm, passField, confirmField, show, apply, values, copy, panel));
        copy.setOnClickListener(v -> {
            // Copies the current password text; any manual edit hides this card, so while it is
            // visible the text is still the suggested one.
            activity.copy(pass.getText().toString(), true);
            copy.setText(L.t("\u06a9\u067e\u06cc \u0634\u062f"));
            activity.toast(L.t("\u0631\u0645\u0632 \u06a9\u067e\u06cc \u0634\u062f"));
        });

        // هر تایپِ دستی کارتِ پیشنهاد را پنهان می‌کند
        var invalidate = new After(() -> {
            if (filling) return;
            values.remove("_suggested");
            panel.setVisibility(View.GONE);
        });
        pass.addTextChangedListener(invalidate);
        confirm.addTextChangedListener(invalidate);

        // اگر پس از ساختِ دوباره هنوز همان رمزِ پیشنهادی در هر دو کادر است، کارت را دوباره نشان بده.
        pass.post(() -> {
            var left = values.get("_suggested");
            if (left != null && left.equals(pass.getText().toString())
                    && left.equals(confirm.getText().toString())) {
                show[0] = true;
                apply.run();
                panel.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Shows or masks both password boxes together, as show[0] says, and updates both eyes. */
    void updatePasswordVisibility(EditText pass, EditText confirm, boolean[] show,
            ImageView passEye, ImageView confirmEye) {
        for (var e : new EditText[] { pass, confirm }) {
            // null transformation shows the text; each box then moves the cursor back to the
            // end of its text.
            e.setTransformationMethod(show[0] ? null : PasswordTransformationMethod.getInstance());
            e.setSelection(e.getText().length());
        }
        ui.showEye(passEye, show[0]);
        ui.showEye(confirmEye, show[0]);
    }

    /**
     * Fills both boxes with a new suggested password, shows it and opens the copy card. filling
     * keeps the invalidate watcher from hiding the card that is about to be shown; the candidate is
     * stored under "_suggested" and the copy button's label is reset for a new copy.
     */
    void onPasswordAction(EditText pass, EditText confirm, Field passField, Field confirmField,
            boolean[] show, Runnable apply, Map<String, String> values, TextView copy,
            LinearLayout panel, View clicked) {
        var candidate = PasswordSuggest.next();
        filling = true;
        pass.setText(candidate);
        confirm.setText(candidate);
        filling = false;
        passField.setError(null);
        confirmField.setError(null);
        show[0] = true; // رمزِ پیشنهادی دیده شود
        apply.run();
        values.put("_suggested", candidate);
        copy.setText(L.t("\u06a9\u067e\u06cc \u0631\u0645\u0632"));
        panel.setVisibility(View.VISIBLE);
        activity.reveal(panel);
    }

    /** خانهٔ کد شش‌رقمی — بزرگ، وسط‌چین، با همان فیلترِ ارقام. */
    private Field codeField() {
        // Six digits at most and no extra characters, centered and spaced wide.
        var input = numInput("------", 6, false);
        input.setGravity(Gravity.CENTER);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        input.setLetterSpacing(0.5f);
        input.setTypeface(ui.bold);
        // کدِ پیامک را سرویسِ پرکردنِ خودکار پیشنهاد دهد.
        input.setAutofillHints("smsOTPCode");
        // Explicitly marked important for autofill so the SMS one-time-code hint is offered.
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        return new Field("code", L.t("\u06a9\u062f \u06f6 \u0631\u0642\u0645\u06cc"), input, null, null);
    }

    /** CAPTCHA از سرور: تصویری یک‌بارمصرف با عمرِ محدود، دکمهٔ تصویرِ تازه و خانهٔ عددها. */
    private Field captchaField() {
        // Sets captchaImage and captchaNote as a side effect, which loadCaptcha needs before it
        // will do anything; the image frame is 180 by 60 dp.
        var box = ui.vbox();
        var row = ui.hbox();
        var frame = new FrameLayout(activity);
        frame.setBackground(ui.rounded(Ui.SURFACE2, Ui.LINE_STRONG, 12));
        frame.setClipToOutline(true); // گوشه‌های تصویر هم گرد بماند
        captchaImage = new ImageView(activity);
        // FIT_XY stretches the server image to fill the frame.
        captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        captchaImage.setContentDescription(L.t(
                "\u06a9\u062f \u0627\u0645\u0646\u06cc\u062a\u06cc: \u0639\u062f\u062f\u0647\u0627\u06cc \u062f\u0627\u062e\u0644 \u062a\u0635\u0648\u06cc\u0631 \u0631\u0627 \u062f\u0631 \u062e\u0627\u0646\u0647\u200c\u06cc \u0632\u06cc\u0631 \u0622\u0646 \u0628\u0646\u0648\u06cc\u0633"));
        frame.addView(captchaImage, ui.frameMatch());
        captchaNote = ui.text("", 12, Ui.FAINT, 0);
        captchaNote.setGravity(Gravity.CENTER);
        captchaNote.setPadding(ui.dp(6), 0, ui.dp(6), 0);
        frame.addView(captchaNote, ui.frameMatch());
        // A frame tap retries only when there is no image and no load running, so tapping a shown
        // image does nothing.
        frame.setOnClickListener(v -> {
            if (captchaId == null && !captchaLoading) loadCaptcha(); // تصویر نیامده بود: با کلیک تلاشِ تازه
        });
        row.addView(frame, new LinearLayout.LayoutParams(ui.dp(180), ui.dp(60)));
        var refresh = ui.icon(R.drawable.ic_refresh, Ui.MUTED, 22);
        refresh.setPadding(ui.dp(14), ui.dp(18), ui.dp(14), ui.dp(18));
        refresh.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x26FFFFFF),
                ui.rounded(Ui.SURFACE2, Ui.LINE_STRONG, 12), null));
        refresh.setContentDescription(L.t("\u062a\u0635\u0648\u06cc\u0631 \u062a\u0627\u0632\u0647"));
        // Refresh always starts a new load, even mid-load; captchaGen makes the earlier reply be
        // ignored.
        refresh.setOnClickListener(v -> loadCaptcha());
        var rLp = new LinearLayout.LayoutParams(ui.dp(52), ui.dp(60));
        rLp.setMarginStart(ui.dp(8));
        row.addView(refresh, rLp);
        box.addView(row, Ui.wrap());

        // The answer box takes at most six digits.
        var input = numInput(L.t("\u0639\u062f\u062f\u0647\u0627\u06cc \u062a\u0635\u0648\u06cc\u0631"), 6, false);
        input.setGravity(Gravity.CENTER);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        input.setLetterSpacing(0.25f);
        // کد امنیتی است — پرکردنِ خودکار پیشنهادش ندهد
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        box.addView(input, ui.marginTop(8));

        // Named "captcha" so sync and fill skip it and captchaError reads it through val.
        return new Field("captcha",
                L.t("\u06a9\u062f \u0627\u0645\u0646\u06cc\u062a\u06cc"), input, box, null);
    }

    /** تصویرِ CAPTCHA تازه می‌گیرد؛ پاسخِ دیرِ فرم یا تصویرِ قدیمی نادیده گرفته می‌شود. */
    private void loadCaptcha() {
        // Does nothing until captchaField has run for the current form, or after oldSite cleared
        // the image.
        if (captchaImage == null) return;
        // The load's generation, the form generation and the screen are captured here and checked
        // again when the reply arrives.
        int gen = ++captchaGen;
        int form = formGen;
        var screen = activity.screen;
        captchaId = null; // تا رسیدنِ تصویرِ تازه، CAPTCHA آماده نیست
        captchaLoading = true;
        captchaImage.setImageDrawable(null);
        captchaNote.setText(L.t("\u062f\u0631 \u062d\u0627\u0644 \u06af\u0631\u0641\u062a\u0646 \u062a\u0635\u0648\u06cc\u0631\u2026"));
        captchaNote.setVisibility(View.VISIBLE);
        var input = fields.get("captcha");
        // The previous answer is cleared with filling raised so watchers treat it as a
        // programmatic change.
        if (input != null) {
            filling = true;
            input.input.setText(""); // عددِ تصویرِ قبلی بی‌معناست
            filling = false;
        }

        // The request runs on activity.bg; only plain values cross back to activity.main.
        activity.bg.execute(() -> {
            String id = null;
            Bitmap bitmap = null;
            int ttl = 300;
            boolean gone = false;
            String err = L.t("\u062a\u0635\u0648\u06cc\u0631 \u0646\u06cc\u0627\u0645\u062f\u061b \u0628\u0631\u0627\u06cc \u062a\u0635\u0648\u06cc\u0631 \u062a\u0627\u0632\u0647 \u0628\u0632\u0646");
            try {
                // POST with an empty JSON body and no token.
                var res = Api.call(activity.store, "POST", "/api/v1/client/captcha", new JSONObject(), null);
                id = Models.str(res, "id");
                var png = AuthForms.imageBytes(Models.str(res, "image"));
                // Missing image bytes or an undecodable image leave bitmap null, which the reply
                // handler treats as failure.
                if (png != null) bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                // Example of the clamp: expiresIn 10 becomes 30, 7200 becomes 3600, and a missing
                // value gives 300.
                ttl = Math.max(30, Math.min(3600, res.optInt("expiresIn", 300)));
            } catch (Api.Error e) {
                gone = e.status == 404; // این بخش در سایت نیست → نسخهٔ سایت
                err = e.getMessage();
            } catch (RuntimeException bad) {
                /* پاسخِ نامعتبر از سایت — همان پیامِ «دوباره بزن» بماند. */
            }
            final boolean gone2 = gone;
            final String id2 = id, err2 = err;
            final Bitmap bitmap2 = bitmap;
            final int ttl2 = ttl;
            activity.main.post(() -> {
                // Dropped if a newer load started, the form was rebuilt, the screen changed, or
                // oldSite cleared the image.
                if (gen != captchaGen || form != formGen || activity.screen != screen
                        || captchaImage == null) {
                    return;
                }
                // Only the current reply clears the flag; stale ones return above and leave it to
                // the newer load.
                captchaLoading = false;
                // A 404 replaces the whole form with the site card.
                if (gone2) {
                    oldSite();
                    return;
                }
                // شناسهٔ CAPTCHA از پاسخِ سرور است؛ طولش محدود می‌شود.
                if (id2 == null || id2.length() > 100 || bitmap2 == null) {
                    captchaNote.setText(err2);
                    return;
                }
                captchaId = id2;
                // Expiry counts from arrival, not from when the request was sent.
                captchaAt = SystemClock.elapsedRealtime();
                captchaTtl = ttl2;
                captchaImage.setImageBitmap(bitmap2);
                captchaNote.setVisibility(View.GONE);
            });
        });
    }

    /** آمادگیِ CAPTCHA را اعتبارسنجی می‌کند و پیامِ خطا برمی‌گرداند (یا null). */
    private String captchaError() {
        // Called from the submit methods and may start a reload as a side effect.
        if (captchaId == null) {
            // تصویر هنوز نیامده: اگر در حال بارگیری نیست، دوباره بگیر
            if (!captchaLoading) loadCaptcha();
            return L.t("\u062a\u0635\u0648\u06cc\u0631 \u06a9\u062f \u0627\u0645\u0646\u06cc\u062a\u06cc \u0647\u0646\u0648\u0632 \u0646\u06cc\u0627\u0645\u062f\u0647\u061b \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0646 \u06cc\u0627 \u062a\u0635\u0648\u06cc\u0631 \u062a\u0627\u0632\u0647 \u0628\u06af\u06cc\u0631.");
        }
        // Expires ten seconds early so an answer sent near the end still arrives in time. Example:
        // with a TTL of 300 s the image is refused and reloaded once more than 290,000 ms have
        // passed.
        if (SystemClock.elapsedRealtime() - captchaAt > (long) (captchaTtl - 10) * 1000) {
            loadCaptcha();
            return L.t("\u06a9\u062f \u0627\u0645\u0646\u06cc\u062a\u06cc \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u061b \u0639\u062f\u062f\u0647\u0627\u06cc \u062a\u0635\u0648\u06cc\u0631 \u062a\u0627\u0632\u0647 \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633.");
        }
        // Blank or digit-free input gives the message; any answer for a valid image passes here
        // and is checked by the server.
        return AuthForms.digits(val("captcha"), 6).isEmpty()
                ? L.t("\u0639\u062f\u062f\u0647\u0627\u06cc \u062a\u0635\u0648\u06cc\u0631 \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633.") : null;
    }

    // ═══════════════════════════ نوار مراحل ═══════════════════════════

    /** نوارِ مراحل — شمارنده + نام + خطِ وصل، و یک توضیحِ یکجا برای دسترس‌پذیری. */
    private View steps(int current) {
        // current must be 1 or 2: it indexes names with current - 1, so any other value throws.
        var nav = ui.hbox();
        var names = new String[] { L.t("\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062d\u0633\u0627\u0628"), L.t("\u062a\u0623\u06cc\u06cc\u062f \u06a9\u062f") };
        for (int i = 0; i < names.length; i++) {
            // Steps before current are done and get a check icon; the current one gets its number
            // in the accent color. Example with current 2: step 1 done, step 2 current.
            boolean done = i + 1 < current, here = i + 1 == current;
            var dot = new FrameLayout(activity);
            dot.setBackground(ui.rounded(
                    here ? 0x2642DABC : done ? 0x1A57F49D : 0, // پس‌زمینه
                    here ? Ui.TEAL : done ? 0x8057F49D : Ui.LINE_STRONG, 13)); // خطّ دور
            if (done) {
                dot.addView(ui.icon(R.drawable.ic_check, Ui.GREEN, 14),
                        new FrameLayout.LayoutParams(
                                ui.dp(14), ui.dp(14), Gravity.CENTER));
            } else {
                var num = ui.text(Fmt.fa(i + 1), 12,
                        here ? Ui.TEAL : Ui.MUTED, 1);
                num.setGravity(Gravity.CENTER);
                num.setIncludeFontPadding(false);
                dot.addView(num, ui.frameMatch());
            }
            nav.addView(dot, new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26)));
            var label = ui.text(names[i], 12.5f,
                    here ? Ui.TEXT : Ui.MUTED, 1);
            label.setPaddingRelative(ui.dp(8), 0, ui.dp(8), 0);
            nav.addView(label, Ui.wrap());
            // A connector line goes only between steps, never after the last; its height is at
            // least one pixel.
            if (i + 1 < names.length) {
                var line = new View(activity);
                line.setBackgroundColor(Ui.LINE_STRONG);
                var lp = new LinearLayout.LayoutParams(ui.dp(28), Math.max(1, ui.dp(1)));
                lp.setMarginEnd(ui.dp(8));
                nav.addView(line, lp);
            }
        }
        // اجزا جدا خوانده نشوند؛ کلِ نوار یک جمله می‌شود: «مرحلهٔ … از دو: …»
        for (int i = 0; i < nav.getChildCount(); i++) {
            // Children are hidden from accessibility so only the row's single description is read.
            nav.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        nav.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // In English the ordinal for step 2 is the plain digit "2".
        nav.setContentDescription(L.f("\u0645\u0631\u062d\u0644\u0647\u200c\u06cc {0} \u0627\u0632 \u062f\u0648: {1}",
                current == 1 ? L.t("\u0627\u0648\u0644")
                        : (L.english ? "2" : "\u062f\u0648\u0645"),
                names[current - 1]));
        return nav;
    }

    // ═══════════════════════════ کنترل‌های مشترک ═══════════════════════════

    /** نوار پیام + دکمهٔ ثبت. */
    private void addSubmit(String label, Runnable onSubmit) {
        // Needs form set; stores alert, submitLabel and submit, which setPending, showAlert and
        // hideAlert use until the next startForm.
        alert = ui.text("", 13.5f, Ui.TEXT, 0);
        alert.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        alert.setVisibility(View.GONE);
        alert.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); // اعلامِ TalkBack
        form.addView(alert, ui.marginTop(14));
        submitLabel = label;
        submit = ui.button(label, 0, true);
        submit.setOnClickListener(v -> onSubmit.run());
        form.addView(submit, ui.marginTop(14));
    }

    /** «رفتن» یا «انجام» در کیبورد = همان «ثبت». */
    private void submitOnEnter(EditText input, Runnable onSubmit) {
        // GO sets the keyboard button; the listener also accepts DONE, and both run the same
        // submit action.
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                onSubmit.run();
                return true;
            }
            return false;
        });
    }

    /**
     * A null label restores the idle one; tick is called so the resend link is disabled while a
     * request runs.
     */
    private void setPending(boolean on, String label) {
        pending = on;
        if (submit != null) {
            submit.setEnabled(!on);
            submit.setAlpha(on ? 0.7f : 1f);
            submit.setText(on && label != null ? label : submitLabel);
        }
        if (on) activity.hideKeyboard(); // فرم قفل می‌شود
        tick();
    }

    /**
     * A no-op when no form has an alert bar, as after oldSite.
     */
    private void showAlert(boolean error, String text) {
        if (alert == null) return;
        alert.setText(text);
        alert.setTextColor(error ? Ui.ERR : Ui.TEXT);
        alert.setBackground(error ? ui.rounded(0x24EF4444, 0x59EF4444, 12)
                : ui.rounded(0x1A42DABC, 0x5542DABC, 12));
        alert.setVisibility(View.VISIBLE);
        activity.reveal(alert);
    }

    private void hideAlert() {
        if (alert != null) alert.setVisibility(View.GONE);
    }

    /** نگاشتِ نتیجهٔ اعتبارسنجی به زیرِ کادرها — و فوکوس روی اولین خطا. */
    private void showErrors(Map<String, String> errors) {
        // Every error is cleared first so messages from a previous attempt do not linger.
        for (var f : fields.values()) f.setError(null);
        Field first = null;
        // Keys with no field on this form are skipped; focus goes to the first key in the map's
        // order that has a field.
        for (var e : errors.entrySet()) {
            var f = fields.get(e.getKey());
            if (f == null) continue;
            f.setError(e.getValue());
            if (first == null) first = f;
        }
        if (first != null) focus(first);
    }

    /** خطاهای سرور: اگر به یک کادرِ مشخص مربوط بود همان‌جا، وگرنه نوار پیام. */
    private void showServerError(Api.Error e, String... candidates) {
        // AuthForms.fieldOf chooses a key from the candidates; it is used only if that field
        // exists on the form now shown, otherwise the message goes to the alert bar.
        var key = AuthForms.fieldOf(e.code, e.field, candidates);
        if (key != null && fields.containsKey(key)) {
            showErrors(one(key, e.getMessage()));
        } else {
            showAlert(true, e.getMessage());
        }
    }

    /**
     * وقتی سقفِ دستگاه‌های حساب پر است، فهرستِ دستگاه‌ها را با دکمهٔ «خروج این دستگاه
     * و ورود اینجا» در holder می‌نشاند. false = فهرستی در پاسخِ خطا نبود.
     */
    boolean deviceLimit(LinearLayout holder, Api.Error e, Consumer<String> forget) {
        // Parses the error body for the account's devices; an empty list returns false and leaves
        // holder untouched.
        var limit = Models.Devices.parse(e.body);
        if (limit.list.isEmpty()) return false;
        holder.removeAllViews();
        var panel = ui.card();
        panel.setBackground(ui.rounded(0x14F59E0B, 0x55F59E0B, 14)); // لبهٔ ملایمِ هشدار
        // A positive maxDevices is shown in the text; zero or less falls back to the generic
        // message.
        var cap = limit.maxDevices > 0
                ? L.f("\u062d\u062f\u0627\u06a9\u062b\u0631 {0} \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0645\u200c\u0632\u0645\u0627\u0646", Fmt.fa(limit.maxDevices))
                : L.t("\u062f\u0633\u062a\u06af\u0627\u0647\u200c\u0647\u0627\u06cc \u062d\u0633\u0627\u0628\u062a \u067e\u0631 \u0627\u0633\u062a");
        panel.addView(ui.row(R.drawable.ic_smartphone, L.t("\u062d\u0633\u0627\u0628\u062a \u0631\u0648\u06cc \u062f\u0633\u062a\u06af\u0627\u0647\u200c\u0647\u0627\u06cc \u062f\u06cc\u06af\u0631\u06cc \u0648\u0627\u0631\u062f \u0627\u0633\u062a"),
                ui.sub(L.f(
                        "{0}\u061b \u0628\u0631\u0627\u06cc \u0648\u0631\u0648\u062f \u062f\u0631 \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc\u060c \u06cc\u06a9\u06cc \u0627\u0632 \u0627\u06cc\u0646\u200c\u0647\u0627 \u0631\u0627 \u0627\u0632 \u062d\u0633\u0627\u0628\u062a \u062e\u0627\u0631\u062c \u06a9\u0646.", cap)),
                null), Ui.match());
        for (var dev : limit.list) {
            panel.addView(ui.divider());
            panel.addView(deviceRow(dev, null), Ui.match());
            var boot = ui.button(L.t("\u062e\u0631\u0648\u062c \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0648 \u0648\u0631\u0648\u062f \u0627\u06cc\u0646\u062c\u0627"),
                    R.drawable.ic_logout, false);
            // Each button asks for confirmation first; on confirm the caller's forget receives
            // that device's id.
            boot.setOnClickListener(v -> activity.confirm(
                    L.t("\u062e\u0631\u0648\u062c \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647\u061f"),
                    L.f("\u00ab{0}\u00bb \u0627\u0632 \u062d\u0633\u0627\u0628\u062a \u062e\u0627\u0631\u062c \u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u062c\u0627\u06cc \u0622\u0646 \u0648\u0627\u0631\u062f \u0645\u06cc\u200c\u0634\u0648\u062f. \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u200c\u06cc \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u0631 \u0622\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0628\u0627\u06cc\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u0634\u0648\u06cc.",
                            AuthForms.isolate(dev.name)),
                    L.t("\u062e\u0631\u0648\u062c \u0648 \u0648\u0631\u0648\u062f"), () -> forget.accept(dev.id)));
            panel.addView(boot, ui.marginTop(4));
        }
        holder.addView(panel, Ui.match());
        holder.setVisibility(View.VISIBLE);
        activity.reveal(holder);
        return true;
    }

    private void focus(Field field) {
        // Focuses the input, asks the input method to show the keyboard if the service exists, and
        // passes the field box to activity.reveal.
        field.input.requestFocus();
        var imm = activity.getSystemService(InputMethodManager.class);
        if (imm != null) imm.showSoftInput(field.input, 0);
        activity.reveal(field.box);
    }

    /** فوکوس با کمی تأخیر، فقط اگر کادر هنوز روی صفحه است. */
    private void focusLater(Field field) {
        // Waits 150 ms, and skips the focus if the form was replaced and the input detached in the
        // meantime.
        field.input.postDelayed(() -> {
            if (field.input.isAttachedToWindow()) focus(field);
        }, 150);
    }

    // ═══════════════════════════ ارسالِ دوباره ═══════════════════════════

    /** لینکِ ارسالِ دوباره با شمارشِ معکوس + لینکِ بازگشت. */
    private View resendRow(String backLabel, Runnable onResend, Runnable onBack) {
        var row = ui.hbox();
        // Stored in resendLink so tick can update it; it starts with the zero-second label and
        // tick fixes it at once.
        resendLink = ui.link(AuthForms.resendLabel(0));
        resendLink.setCompoundDrawablesRelative(
                ui.tinted(R.drawable.ic_refresh, 0xFFFFFFFF, 16), null, null, null);
        resendLink.setCompoundDrawablePadding(ui.dp(6));
        resendLink.setMinHeight(ui.dp(44));
        resendLink.setGravity(Gravity.CENTER_VERTICAL);
        // The click only delegates; the resend handlers repeat their own guards, and tick also
        // disables the link.
        resendLink.setOnClickListener(v -> onResend.run());
        row.addView(resendLink, Ui.weight1());
        var back = ui.link(backLabel);
        back.setTextColor(Ui.MUTED);
        back.setMinHeight(ui.dp(44));
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setOnClickListener(v -> onBack.run());
        row.addView(back, Ui.wrap());
        return row;
    }

    /**
     * Uses the countdown of the current screen's flow.
     */
    private long resendLeft() {
        long at = activity.screen == MainActivity.Screen.REGISTER ? regResendAt : forgotResendAt;
        // Rounds up to whole seconds. Examples: 1500 ms left gives 2; exactly 0 gives 0; 500 ms
        // past gives 0 because division truncates toward zero; 2500 ms past gives -1, which the
        // clamp below turns into 0.
        long s = (at - SystemClock.elapsedRealtime() + 999) / 1000;
        // مقدارِ بی‌معنا (منفی یا بیش از یک ساعت) = صفر
        return s > 3600 || s < 0 ? 0 : s;
    }

    /** برچسب، فعال‌بودن و رنگِ لینکِ ارسالِ دوباره را به‌روز می‌کند. */
    void tick() {
        // Runs only while a resend row exists; setPending, the step-2 builders and the resend
        // reply call it.
        if (resendLink == null) return;
        long left = resendLeft();
        var label = AuthForms.resendLabel(left);
        // Text is set only when it differs, avoiding needless relayout.
        if (!label.contentEquals(resendLink.getText())) resendLink.setText(label);
        // Ready only when the countdown is over and no submit or resend request is running.
        boolean ready = left == 0 && !pending && !resending;
        resendLink.setEnabled(ready);
        int color = ready ? Ui.TEAL : Ui.FAINT;
        resendLink.setTextColor(color);
        // آیکن هم هم‌رنگِ متن شود
        resendLink.setCompoundDrawableTintList(ColorStateList.valueOf(color));
    }

    // ═══════════════════════════ ثبت‌نام ═══════════════════════════

    /** ثبت‌نام — مرحلهٔ ۱: اطّلاعاتِ حساب + CAPTCHA. */
    void buildRegister() {
        // startForm runs first, so stale replies are dropped even when jumping straight to step 2,
        // which also needs a pendingId.
        startForm();
        if (regStep == 2 && pendingId != null) {
            buildRegisterCode();
            return;
        }
        // A step 2 without pendingId is normalized to step 1 here.
        regStep = 1;
        page.addView(steps(1), Ui.match());

        // بنرِ هدیهٔ ثبت‌نام
        var gift = ui.hbox();
        gift.setBackground(ui.rounded(0x1457F49D, 0x4057F49D, 12));
        gift.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        gift.addView(ui.icon(R.drawable.ic_gift, Ui.GREEN, 18));
        var giftText = ui.text(L.t(
                        "\u0628\u0627 \u062b\u0628\u062a\u200c\u0646\u0627\u0645\u060c \u0628\u0633\u062a\u0647\u200c\u06cc \u0631\u0627\u06cc\u06af\u0627\u0646 \u0647\u062f\u06cc\u0647 \u0645\u06cc\u200c\u06af\u06cc\u0631\u06cc."), 13.5f, Ui.TEXT, 0);
        giftText.setPaddingRelative(ui.dp(10), 0, 0, 0);
        gift.addView(giftText, Ui.weight1());
        page.addView(gift, ui.marginTop(14));

        // کارتِ فرم
        form = ui.card();
        page.addView(form, ui.marginTop(12));

        add(new Field("firstName", L.t("\u0646\u0627\u0645"), nameInput(), null, null), 0);
        add(new Field("lastName",
                L.t("\u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc"), nameInput(), null, null), 14);
        // At most 20 characters, counting the allowed phone symbols.
        var phone = numInput("09121234567", 20, true);
        phone.setAutofillHints(View.AUTOFILL_HINT_PHONE);
        add(new Field("phone",
                L.t("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644"), phone, null,
                L.t("\u06a9\u062f \u062a\u0623\u06cc\u06cc\u062f \u0634\u0634\u200c\u0631\u0642\u0645\u06cc \u0628\u0627 \u067e\u06cc\u0627\u0645\u06a9 \u0628\u0647 \u0647\u0645\u06cc\u0646 \u0634\u0645\u0627\u0631\u0647 \u0641\u0631\u0633\u062a\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f.")), 14);
        var email = ui.input("you@gmail.com", true, false, false);
        // Digits are normalized first, then the address is capped at 254 characters.
        email.setFilters(new InputFilter[] { LATIN_DIGITS, new InputFilter.LengthFilter(254) });
        email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        add(new Field("email",
                L.t("\u0627\u06cc\u0645\u06cc\u0644 (\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc)"), email, null,
                L.t("\u0627\u06af\u0631 \u0628\u0646\u0648\u06cc\u0633\u06cc\u060c \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u06cc \u0628\u0627 \u0627\u06cc\u0645\u06cc\u0644 \u0647\u0645 \u0648\u0627\u0631\u062f \u0634\u0648\u06cc.")), 14);
        // The suggestion marker for this screen lives in reg.
        passwords(L.t("\u0631\u0645\u0632 \u0639\u0628\u0648\u0631"), L.t("\u062a\u06a9\u0631\u0627\u0631 \u0631\u0645\u0632 \u0639\u0628\u0648\u0631"), reg);
        var ref = ui.input("A1B2C3D4", true, false, false);
        ref.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Normalized digits, upper case and at most 12 characters, in that order.
        ref.setFilters(new InputFilter[] {
                LATIN_DIGITS, new InputFilter.AllCaps(), new InputFilter.LengthFilter(12),
        });
        ref.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        add(new Field("ref",
                L.t("\u06a9\u062f \u062f\u0639\u0648\u062a (\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc)"), ref, null,
                L.t("\u0627\u06af\u0631 \u062f\u0648\u0633\u062a\u06cc \u062a\u0648 \u0631\u0627 \u062f\u0639\u0648\u062a \u06a9\u0631\u062f\u0647\u060c \u06a9\u062f \u0627\u0648 \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633.")), 14);
        // The CAPTCHA is the last field, so pressing Enter in it submits.
        var captcha = add(captchaField(), 14);

        addSubmit(L.t("\u0627\u062f\u0627\u0645\u0647 \u0648 \u062f\u0631\u06cc\u0627\u0641\u062a \u06a9\u062f"), this::submitRegister);
        submitOnEnter(captcha.input, this::submitRegister);
        page.addView(termsNote(), ui.marginTop(14));
        // Runs after every field exists; the password card check posted by passwords() runs after
        // this.
        fill(reg);
        // Starts the image load now that captchaField has created the image view.
        loadCaptcha();
    }

    /** ثبت‌نام مرحلهٔ ۱: فرم را اعتبارسنجی می‌کند، ارسالِ کد را شروع می‌کند و به مرحلهٔ ۲ می‌رود. */
    private void submitRegister() {
        // Ignored while a request is running; sync keeps reg current even when validation fails.
        if (pending) return;
        hideAlert();
        sync();

        // The returned map is added to below, so it must be mutable; its order decides which field
        // gets focus.
        var errors = AuthForms.registerErrors(
                val("firstName"), val("lastName"), val("phone"), val("email"),
                val("password"), val("confirm"));
        // May start a fresh image load when the current one is missing or expired.
        var captchaProblem = captchaError();
        if (captchaProblem != null) errors.put("captcha", captchaProblem);
        if (!errors.isEmpty()) {
            showErrors(errors);
            return;
        }

        // A blank email or an empty cleaned referral code is sent as null, which json drops from
        // the body.
        var email = val("email").trim();
        var phone = AuthForms.latinDigits(val("phone").trim());
        var body = json(
                "firstName", val("firstName").trim(), "lastName", val("lastName").trim(),
                "phone", phone,
                "email", email.isEmpty() ? null : email,
                "password", val("password"),
                "ref", AuthForms.cleanRef(val("ref")).isEmpty() ? null : AuthForms.cleanRef(val("ref")),
                "captchaId", captchaId,
                "captcha", AuthForms.digits(val("captcha"), 6));

        setPending(true, L.t("\u062f\u0631 \u062d\u0627\u0644 \u0627\u0631\u0633\u0627\u0644 \u06a9\u062f\u2026"));
        // The form generation is captured so the reply can tell whether this form is still shown.
        int form = formGen;
        activity.bg.execute(() -> {
            JSONObject res = null;
            Api.Error err = null;
            try {
                res = Api.call(activity.store, "POST", "/api/v1/client/register/start", body, null);
            } catch (Api.Error e) {
                err = e;
            }
            var result = res;
            var error = err;
            activity.main.post(() -> {
                // Dropped if the form was rebuilt or the screen left registration.
                if (form != formGen || activity.screen != MainActivity.Screen.REGISTER) return;
                setPending(false, null);
                // A missing pendingId or one longer than 100 characters counts as a bad reply.
                var pendingId = result == null ? null : Models.str(result, "pendingId");
                if (error != null || pendingId == null || pendingId.length() > 100) {
                    loadCaptcha(); // CAPTCHA مصرف شد — تصویرِ تازه
                    if (error == null) {
                        showAlert(true, L.t("\u067e\u0627\u0633\u062e \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0632 \u0633\u0627\u06cc\u062a\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646"));
                    } else if (error.status == 404) {
                        oldSite();
                        activity.open(activity.site("/register"));
                    } else {
                        // Field errors from the server are matched against every step-1 field
                        // name.
                        showServerError(error, "firstName", "lastName", "phone", "email", "password", "confirm", "ref", "captcha");
                    }
                    return;
                }
                // مرحلهٔ ۲: کد را با شروعِ شمارشِ معکوس نشان بده.
                this.pendingId = pendingId;
                masked = Models.str(result, "maskedIdentifier");
                // Without a masked identifier from the server, the typed phone is shown instead.
                if (masked == null) masked = phone;
                regChannel = "email".equals(Models.str(result, "channel")) ? "email" : "sms";
                // The server's resendIn, defaulting to 60, goes through AuthForms.resendSeconds
                // before becoming the countdown deadline.
                regResendAt = SystemClock.elapsedRealtime()
                        + AuthForms.resendSeconds(result.optInt("resendIn", 60)) * 1000L;
                // Removes any code synced from an earlier step 2, so the new step starts empty.
                reg.remove("code");
                regStep = 2;
                Log.w("\u062b\u0628\u062a\u200c\u0646\u0627\u0645: \u06a9\u062f \u062a\u0623\u06cc\u06cc\u062f \u0641\u0631\u0633\u062a\u0627\u062f\u0647 \u0634\u062f");
                // redraw rebuilds through buildRegister, which now takes the step-2 branch.
                activity.redraw();
            });
        });
    }

    /** ثبت‌نام مرحلهٔ ۲ — کدِ تأیید + ساختِ حساب. */
    private void buildRegisterCode() {
        // Runs inside buildRegister after startForm, so page is already new.
        page.addView(steps(2), Ui.match());
        page.addView(ui.text(L.t("\u06a9\u062f \u062a\u0623\u06cc\u06cc\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646"), 20,
                Ui.TEXT, 2), ui.marginTop(16));
        // The masked identifier goes through AuthForms.ltr, and the channel picks the wording.
        page.addView(ui.sub(L.f(
                "\u06cc\u06a9 \u06a9\u062f \u06f6 \u0631\u0642\u0645\u06cc {0}{1} \u0641\u0631\u0633\u062a\u0627\u062f\u06cc\u0645. \u06a9\u062f \u062a\u0627 \u06f1\u06f0 \u062f\u0642\u06cc\u0642\u0647 \u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.",
                L.t("email".equals(regChannel) ? "\u0628\u0647 \u0627\u06cc\u0645\u06cc\u0644 " : "\u0628\u0627 \u067e\u06cc\u0627\u0645\u06a9 \u0628\u0647 "),
                AuthForms.ltr(masked))), ui.marginTop(6));

        form = ui.card();
        page.addView(form, ui.marginTop(14));
        var code = add(codeField(), 0);

        addSubmit(L.t("\u062a\u0623\u06cc\u06cc\u062f \u0648 \u0633\u0627\u062e\u062a \u062d\u0633\u0627\u0628"), this::submitCode);
        submitOnEnter(code.input, this::submitCode);
        // The back link runs back(), which returns to step 1 with the fields still filled.
        form.addView(resendRow(L.t("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0627\u0637\u0644\u0627\u0639\u0627\u062a"),
                this::resendRegister, this::back), ui.marginTop(6));

        // Restores a synced code, for example after a rotation that kept the step.
        fill(reg);
        // با رسیدن به ۶ رقم، تأیید خودکار فرستاده می‌شود.
        code.input.addTextChangedListener(new After(() -> {
            // Submits as soon as six digits are typed; filling and pending stop a restored code or
            // a running request from triggering it.
            if (!filling && !pending && code.input.length() == 6) submitCode();
        }));
        // Delayed focus, so the keyboard opens once the rebuilt page is attached.
        focusLater(code);
        tick();
    }

    /** ثبت‌نام مرحلهٔ ۲: کد را می‌فرستد و با پاسخِ سرور وارد حساب می‌شود. */
    private void submitCode() {
        // Without a pendingId there is nothing to verify.
        if (pending || pendingId == null) return;
        hideAlert();
        sync();
        // The code is reduced with AuthForms.digits to at most six before AuthForms.codeError
        // checks it.
        var code = AuthForms.digits(val("code"), 6);
        var err = AuthForms.codeError(code);
        if (err != null) {
            showErrors(one("code", err));
            return;
        }
        JSONObject body;
        try {
            // Sends the device info with the code; on JSONException the submit stops silently.
            body = json("pendingId", pendingId, "code", code, "device", activity.deviceInfo());
        } catch (JSONException bad) {
            return;
        }
        setPending(true, L.t("\u062f\u0631 \u062d\u0627\u0644 \u0633\u0627\u062e\u062a \u062d\u0633\u0627\u0628\u2026"));
        int form = formGen;
        activity.bg.execute(() -> {
            Api.Error error = null;
            boolean done = false;
            try {
                // activity.signedIn gets the verify reply while still on activity.bg; only if it
                // returns without throwing is the account treated as signed in.
                activity.signedIn(
                        Api.call(activity.store, "POST", "/api/v1/client/register/verify", body, null),
                        L.t("\u062d\u0633\u0627\u0628 \u062a\u0627\u0632\u0647 \u0633\u0627\u062e\u062a\u0647 \u0634\u062f \u0648 \u0648\u0631\u0648\u062f \u0645\u0648\u0641\u0642 \u0628\u0648\u062f"));
                done = true;
            } catch (Api.Error e) {
                error = e;
            } catch (Exception bad) {
                // Any other failure becomes an Api.Error with status 0, so the UI path below
                // handles a single error type.
                error = new Api.Error(0, "bad_response", L.t("\u0633\u0627\u062e\u062a \u062d\u0633\u0627\u0628 \u06a9\u0627\u0645\u0644 \u0646\u0634\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646"), 0);
            }
            final Api.Error e = error;
            final boolean ok = done;
            activity.main.post(() -> {
                // Success goes home without the generation check.
                if (ok) {
                    activity.enterHome(L.t("\u062d\u0633\u0627\u0628\u062a \u0633\u0627\u062e\u062a\u0647 \u0634\u062f"));
                    return;
                }
                if (form != formGen || activity.screen != MainActivity.Screen.REGISTER) return;
                setPending(false, null);
                // Server errors are mapped only to the code field, otherwise shown in the alert
                // bar.
                showServerError(e, "code");
            });
        });
    }

    /** ارسالِ دوبارهٔ کدِ ثبت‌نام با همان شناسه، بدونِ CAPTCHA. */
    private void resendRegister() {
        // Blocked while any request runs, while the countdown is on, or without a pendingId.
        if (pending || resending || resendLeft() > 0 || pendingId == null) return;
        hideAlert();
        // Raising the flag and ticking disables the link at once.
        resending = true;
        tick();
        // A resend needs only the pendingId; no CAPTCHA is sent.
        var body = json("pendingId", pendingId);
        int form = formGen;
        activity.bg.execute(() -> {
            JSONObject res = null;
            Api.Error err = null;
            try {
                res = Api.call(activity.store, "POST", "/api/v1/client/register/resend", body, null);
            } catch (Api.Error e) {
                err = e;
            }
            final var result = res;
            final var error = err;
            activity.main.post(() -> {
                // Cleared before the staleness check so the flag never stays set.
                resending = false;
                if (form != formGen || activity.screen != MainActivity.Screen.REGISTER) return;
                long now = SystemClock.elapsedRealtime();
                if (error == null) {
                    // Success restarts the countdown from the server's resendIn.
                    regResendAt = now + AuthForms.resendSeconds(result.optInt("resendIn", 60)) * 1000L;
                    showAlert(false, L.t(
                            "\u06a9\u062f \u062a\u0627\u0632\u0647 \u0641\u0631\u0633\u062a\u0627\u062f\u0647 \u0634\u062f."));
                } else {
                    // An error with a retryAfter restarts the countdown; without one the link is
                    // ready again right away.
                    if (error.retryAfter > 0) regResendAt = now + AuthForms.resendSeconds(error.retryAfter) * 1000L;
                    showAlert(true, error.getMessage());
                }
                tick();
            });
        });
    }

    // ═══════════════════════════ فراموشی رمز ═══════════════════════════

    /** فراموشی رمز — مرحلهٔ ۱: شناسه + CAPTCHA. */
    void buildForgot() {
        // startForm runs first here too, so any reply from the previous form is dropped.
        startForm();
        // Step 2 needs a non-blank identifier to show and to send with the reset.
        if (forgotStep == 2 && !isEmpty(forgot.get("identifier"))) {
            buildForgotReset();
            return;
        }
        // A step 2 without an identifier is normalized to step 1.
        forgotStep = 1;
        page.addView(ui.sub(L.t(
                "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u062d\u0633\u0627\u0628\u062a \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633 \u062a\u0627 \u06cc\u06a9 \u06a9\u062f \u0634\u0634\u200c\u0631\u0642\u0645\u06cc \u0628\u0631\u0627\u06cc \u06af\u0630\u0627\u0634\u062a\u0646 \u0631\u0645\u0632 \u062a\u0627\u0632\u0647 \u0628\u0631\u0627\u06cc\u062a \u0628\u0641\u0631\u0633\u062a\u06cc\u0645.")),
                Ui.match());
        form = ui.card();
        page.addView(form, ui.marginTop(14));
        var identifier = ui.input(L.t("0912\u2026 \u06cc\u0627 you@gmail.com"), true, false, false);
        // Normalized digits, capped at 254 characters so a full email address fits.
        identifier.setFilters(new InputFilter[] { LATIN_DIGITS, new InputFilter.LengthFilter(254) });
        identifier.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        add(new Field("identifier",
                L.t("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644 \u06cc\u0627 \u0627\u06cc\u0645\u06cc\u0644"), identifier, null,
                L.t("\u0627\u06af\u0631 \u062d\u0633\u0627\u0628\u062a \u0631\u0627 \u0642\u0628\u0644\u0627\u064b \u0628\u0627 \u0627\u06cc\u0645\u06cc\u0644 \u0633\u0627\u062e\u062a\u0647\u200c\u0627\u06cc\u060c \u0647\u0645\u0627\u0646 \u0627\u06cc\u0645\u06cc\u0644 \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633.")), 0);
        var captcha = add(captchaField(), 14);

        addSubmit(L.t("\u0627\u0631\u0633\u0627\u0644 \u06a9\u062f"), this::submitForgot);
        submitOnEnter(captcha.input, this::submitForgot);
        var login = ui.link(L.t("\u0631\u0645\u0632\u062a \u06cc\u0627\u062f\u062a \u0622\u0645\u062f\u061f \u0648\u0631\u0648\u062f"));
        // The login link runs activity.onBackPressed, the same path as the system back button.
        login.setOnClickListener(v -> activity.onBackPressed());
        var loginLp = Ui.wrap();
        loginLp.gravity = Gravity.CENTER_HORIZONTAL;
        loginLp.topMargin = ui.dp(6);
        form.addView(login, loginLp);
        // Restores the identifier; the CAPTCHA box always starts empty.
        fill(forgot);

        // برگشت از مرحلهٔ ۲ برای ارسالِ دوباره: راهنمایی کن و خانهٔ CAPTCHA را فوکوس کن
        if (forgotResend) {
            showAlert(false, L.t(
                    "\u0628\u0631\u0627\u06cc \u0627\u0631\u0633\u0627\u0644 \u062f\u0648\u0628\u0627\u0631\u0647\u200c\u06cc \u06a9\u062f\u060c \u0639\u062f\u062f\u0647\u0627\u06cc \u062a\u0635\u0648\u06cc\u0631 \u062a\u0627\u0632\u0647 \u0631\u0627 \u0628\u0646\u0648\u06cc\u0633 \u0648 \u00ab\u0627\u0631\u0633\u0627\u0644 \u06a9\u062f\u00bb \u0631\u0627 \u0628\u0632\u0646."));
            focusLater(captcha);
        }
        // Started last, once the image view exists.
        loadCaptcha();
    }

    /** فراموشی‌رمز مرحلهٔ ۱: شناسه را برای گرفتن کدِ بازیابی می‌فرستد و به مرحلهٔ ۲ می‌رود. */
    private void submitForgot() {
        // Ignored while a request is running; sync keeps forgot current.
        if (pending) return;
        hideAlert();
        sync();

        // Insertion order puts the identifier error first, so it gets focus ahead of the CAPTCHA.
        var errors = new LinkedHashMap<String, String>();
        var idErr = AuthForms.identifierError(val("identifier"));
        if (idErr != null) errors.put("identifier", idErr);
        var captchaProblem = captchaError();
        if (captchaProblem != null) errors.put("captcha", captchaProblem);
        if (!errors.isEmpty()) {
            showErrors(errors);
            return;
        }

        // The identifier is trimmed and normalized once; the same value is sent and stored.
        var identifier = AuthForms.latinDigits(val("identifier").trim());
        var body = json("identifier", identifier,
                "captchaId", captchaId, "captcha", AuthForms.digits(val("captcha"), 6));
        setPending(true, L.t("\u062f\u0631 \u062d\u0627\u0644 \u0627\u0631\u0633\u0627\u0644 \u06a9\u062f\u2026"));
        int form = formGen;
        activity.bg.execute(() -> {
            JSONObject res = null;
            Api.Error err = null;
            try {
                res = Api.call(activity.store, "POST", "/api/v1/client/password/forgot", body, null);
            } catch (Api.Error e) {
                err = e;
            }
            final var result = res;
            final var error = err;
            activity.main.post(() -> {
                // Dropped if the form was rebuilt or the screen left forgot-password.
                if (form != formGen || activity.screen != MainActivity.Screen.FORGOT) return;
                setPending(false, null);
                long now = SystemClock.elapsedRealtime();
                if (error == null) {
                    // شناسهٔ پاک‌شده را نگه دار
                    forgot.put("identifier", identifier);
                    var channel = Models.str(result, "channel");
                    // کانالِ ناشناخته از شکلِ شناسه حدس زده می‌شود
                    forgotChannel = "email".equals(channel) || "sms".equals(channel)
                            ? channel : (identifier.contains("@") ? "email" : "sms");
                    // The countdown starts from the server's resendIn, defaulting to 60.
                    forgotResendAt = now + AuthForms.resendSeconds(result.optInt("resendIn", 60)) * 1000L;
                    // Clears any old code so step 2 starts empty.
                    forgot.remove("code");
                    forgotStep = 2;
                    forgotResend = false;
                    Log.w("\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u0631\u0645\u0632: \u06a9\u062f \u0641\u0631\u0633\u062a\u0627\u062f\u0647 \u0634\u062f");
                    // redraw rebuilds through buildForgot, which now takes the step-2 branch.
                    activity.redraw();
                    return;
                }
                // Any failure reloads the image, since the old answer cannot be sent again.
                loadCaptcha(); // CAPTCHA مصرف شد
                // A retryAfter from the server is recorded as the forgot countdown.
                if (error.retryAfter > 0) forgotResendAt = now + AuthForms.resendSeconds(error.retryAfter) * 1000L;
                if (error.status == 404) {
                    oldSite();
                    // A 404 swaps in the site card and opens the site's forgot-password path.
                    activity.open(activity.site("/forgot-password"));
                } else {
                    showServerError(error, "identifier", "captcha");
                }
            });
        });
    }

    /** فراموشی‌رمز مرحلهٔ ۲ — کدِ بازیابی + رمزِ تازه. */
    private void buildForgotReset() {
        // Reached only when buildForgot found a non-blank identifier, so get and trim are safe
        // here.
        String identifier = AuthForms.latinDigits(forgot.get("identifier").trim());
        page.addView(ui.text(L.t("\u06a9\u062f \u0648 \u0631\u0645\u0632 \u062a\u0627\u0632\u0647"), 20, Ui.TEXT, 2),
                Ui.match());
        boolean email = "email".equals(forgotChannel);
        page.addView(ui.sub(L.f(
                "\u0627\u06af\u0631 \u062d\u0633\u0627\u0628\u06cc \u0628\u0627 {0} \u0648\u062c\u0648\u062f \u062f\u0627\u0634\u062a\u0647 \u0628\u0627\u0634\u062f\u060c \u06cc\u06a9 \u06a9\u062f \u06f6 \u0631\u0642\u0645\u06cc {1} \u0628\u0631\u0627\u06cc\u0634 \u0641\u0631\u0633\u062a\u0627\u062f\u06cc\u0645. \u06a9\u062f \u062a\u0627 \u06f1\u06f0 \u062f\u0642\u06cc\u0642\u0647 \u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.",
                AuthForms.ltr(identifier),
                L.t(email ? "\u0628\u0647 \u0627\u06cc\u0645\u06cc\u0644" : "\u0628\u0627 \u067e\u06cc\u0627\u0645\u06a9"))),
                ui.marginTop(6));

        // کد با ایمیل رفته: یادآوریِ پوشهٔ Spam
        if (email) {
            var spamNote = ui.hbox();
            spamNote.setGravity(Gravity.TOP);
            spamNote.setBackground(ui.rounded(0x1AF59E0B, 0x55F59E0B, 12));
            spamNote.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
            spamNote.addView(ui.icon(R.drawable.ic_alert, Ui.WARN, 18));
            var spamText = ui.text(L.t(
                            "\u0627\u06cc\u0645\u06cc\u0644 \u06a9\u062f \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u062f\u0631 \u067e\u0648\u0634\u0647\u200c\u06cc Spam \u06cc\u0627 Promotions \u0628\u0627\u0634\u062f \u06cc\u0627 \u06cc\u06a9\u06cc \u062f\u0648 \u062f\u0642\u06cc\u0642\u0647 \u062f\u06cc\u0631 \u0628\u0631\u0633\u062f\u061b \u0622\u0646\u200c\u062c\u0627 \u0631\u0627 \u0647\u0645 \u0646\u06af\u0627\u0647 \u06a9\u0646."),
                    13, 0xFFFDE68A, 0);
            spamText.setPaddingRelative(ui.dp(10), 0, 0, 0);
            spamNote.addView(spamText, Ui.weight1());
            page.addView(spamNote, ui.marginTop(12));
        }

        form = ui.card();
        page.addView(form, ui.marginTop(14));
        var code = add(codeField(), 0);
        // Adds password and confirm, with the suggestion marker kept in forgot.
        passwords(L.t("\u0631\u0645\u0632 \u062a\u0627\u0632\u0647"), L.t("\u062a\u06a9\u0631\u0627\u0631 \u0631\u0645\u0632 \u062a\u0627\u0632\u0647"), forgot);

        addSubmit(L.t("\u0630\u062e\u06cc\u0631\u0647\u200c\u06cc \u0631\u0645\u0632 \u062a\u0627\u0632\u0647"), this::submitReset);
        // passwords() has just created the confirm field, so the lookup finds it.
        submitOnEnter(fields.get("confirm").input, this::submitReset);
        // The resend link runs forgotAgain; the back link runs back().
        form.addView(resendRow(L.t("\u062a\u063a\u06cc\u06cc\u0631 \u0634\u0645\u0627\u0631\u0647 \u06cc\u0627 \u0627\u06cc\u0645\u06cc\u0644"),
                this::forgotAgain, this::back), ui.marginTop(6));
        fill(forgot);
        focusLater(code);
        tick();
    }

    /** ارسالِ دوبارهٔ کدِ فراموشی: به مرحلهٔ ۱ برمی‌گردد تا با CAPTCHA تازه دوباره بفرستد. */
    private void forgotAgain() {
        // Unlike registration, a new code needs a fresh CAPTCHA, so this returns to step 1 instead
        // of calling the server; it respects the same countdown and pending guard.
        if (pending || resendLeft() > 0) return;
        sync(); // شماره/ایمیلِ ویرایش‌شده نباید با بازگشت ناپدید شود
        forgotStep = 1;
        // Makes step 1 show the resend hint and focus the CAPTCHA box.
        forgotResend = true;
        activity.redraw();
    }

    /** ذخیرهٔ رمزِ تازه و سپس ورودِ خودکار با همان رمز. */
    private void submitReset() {
        // Ignored while a request is running.
        if (pending) return;
        hideAlert();
        sync();
        // Validates code, password and confirm together; the map order decides the focused field.
        var errors = AuthForms.resetErrors(val("code"), val("password"), val("confirm"));
        if (!errors.isEmpty()) {
            showErrors(errors);
            return;
        }

        // Taken from the flow map, since step 2 has no identifier field.
        String identifier = AuthForms.latinDigits(forgot.get("identifier").trim());
        var body = json("identifier", identifier,
                "code", AuthForms.digits(val("code"), 6), "password", val("password"));
        setPending(true, L.t("\u062f\u0631 \u062d\u0627\u0644 \u0630\u062e\u06cc\u0631\u0647\u2026"));
        int form = formGen;
        // Captured now for the sign-in step, because the form may be rebuilt before it runs.
        String password = val("password");
        // A single bg task does the reset and then the sign-in, in that order.
        activity.bg.execute(() -> {
            // گام ۱: گذاشتنِ رمز تازه
            try {
                // A failed reset stops here and maps the error to code, password or confirm.
                Api.call(activity.store, "POST", "/api/v1/client/password/reset", body, null);
            } catch (Api.Error e) {
                activity.main.post(() -> {
                    if (form != formGen || activity.screen != MainActivity.Screen.FORGOT) return;
                    setPending(false, null);
                    showServerError(e, "code", "password", "confirm");
                });
                return;
            }
            Log.w("\u0631\u0645\u0632 \u062d\u0633\u0627\u0628 \u0639\u0648\u0636 \u0634\u062f\u061b \u0648\u0631\u0648\u062f \u0628\u0627 \u0631\u0645\u0632 \u062a\u0627\u0632\u0647");
            // گام ۲: ورودِ خودکار با همان رمز تازه
            activity.main.post(() -> {
                if (form != formGen || activity.screen != MainActivity.Screen.FORGOT) return;
                setPending(true, L.t("\u062f\u0631 \u062d\u0627\u0644 \u0648\u0631\u0648\u062f\u2026"));
            });
            try {
                // activity.login runs on activity.bg; when it returns, the app goes home.
                activity.login(identifier, password, null);
                activity.main.post(() -> activity.enterHome(
                        L.t("\u0631\u0645\u0632\u062a \u0639\u0648\u0636 \u0634\u062f \u0648 \u0648\u0627\u0631\u062f \u062d\u0633\u0627\u0628\u062a \u0634\u062f\u06cc")));
            } catch (Api.Error e) {
                // ورود ناموفق: وضعِ فلو پاک و صفحهٔ ورود با همان شناسه و رمز
                activity.main.post(() -> {
                    // The flows are reset, then the login screen opens with the same identifier,
                    // password and error.
                    clear();
                    activity.showLoginWith(identifier, password, e);
                    activity.toast(L.t(
                            "\u0631\u0645\u0632\u062a \u0639\u0648\u0636 \u0634\u062f\u061b \u062d\u0627\u0644\u0627 \u0628\u0627 \u0631\u0645\u0632 \u062a\u0627\u0632\u0647 \u0648\u0627\u0631\u062f \u0634\u0648"));
                });
            } catch (Exception bad) {
                // Any other failure is turned into a login error with status 0 and follows the
                // same path.
                activity.main.post(() -> {
                    clear();
                    activity.showLoginWith(identifier, password, new Api.Error(0, "login_failed",
                            L.t("\u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f"), 0));
                    activity.toast(L.t(
                            "\u0631\u0645\u0632\u062a \u0639\u0648\u0636 \u0634\u062f\u061b \u062d\u0627\u0644\u0627 \u0628\u0627 \u0631\u0645\u0632 \u062a\u0627\u0632\u0647 \u0648\u0627\u0631\u062f \u0634\u0648"));
                });
            }
        });
    }

    /** این بخش در API سایت نیست (404): فرم جای خود را به کارتی با دکمهٔ رفتن به سایت می‌دهد. */
    private void oldSite() {
        // Decides between the registration and forgot-password wording and site path by the
        // current screen.
        boolean register = activity.screen == MainActivity.Screen.REGISTER;
        String path = register ? "/register" : "/forgot-password";
        // Invalidates in-flight replies as startForm does, but keeps and empties the existing page
        // instead of adding a new one.
        formGen++;
        fields.clear();
        submit = null;
        alert = null;
        resendLink = null;
        // Clearing the image view makes loadCaptcha and pending CAPTCHA replies no-ops from now
        // on.
        captchaImage = null;
        captchaNote = null;
        page.removeAllViews();
        var card = ui.card();
        card.addView(ui.row(R.drawable.ic_globe,
                L.t(register
                        ? "\u062b\u0628\u062a\u200c\u0646\u0627\u0645 \u0641\u0639\u0644\u0627\u064b \u062f\u0631 \u0633\u0627\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0645\u06cc\u200c\u0634\u0648\u062f"
                        : "\u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0631\u0645\u0632 \u0641\u0639\u0644\u0627\u064b \u062f\u0631 \u0633\u0627\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0645\u06cc\u200c\u0634\u0648\u062f"),
                ui.sub(L.t("\u0627\u06cc\u0646 \u0628\u062e\u0634 \u0647\u0646\u0648\u0632 \u062f\u0631 \u0627\u067e \u0622\u0645\u0627\u062f\u0647 \u0646\u06cc\u0633\u062a\u061b \u062f\u0631 \u0633\u0627\u06cc\u062a evviZo \u0627\u062f\u0627\u0645\u0647 \u0628\u062f\u0647 \u0648 \u0628\u0639\u062f \u0628\u0627 \u0647\u0645\u0627\u0646 \u062d\u0633\u0627\u0628 \u0627\u06cc\u0646\u200c\u062c\u0627 \u0648\u0627\u0631\u062f \u0634\u0648.")),
                null), Ui.match());
        var site = ui.button(L.t(register
                        ? "\u062b\u0628\u062a\u200c\u0646\u0627\u0645 \u062f\u0631 \u0633\u0627\u06cc\u062a"
                        : "\u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0631\u0645\u0632 \u062f\u0631 \u0633\u0627\u06cc\u062a"),
                R.drawable.ic_external, true);
        // The button opens the site path chosen above.
        site.setOnClickListener(v -> activity.open(activity.site(path)));
        card.addView(site, ui.marginTop(12));
        page.addView(card, Ui.match());
    }

    // ═══════════════════════════ دستگاه‌ها ═══════════════════════════

    void loadDevices(LinearLayout holder) {
        // The generation makes only the latest list request render.
        int gen = ++devicesGen;
        holder.removeAllViews();
        holder.addView(ui.sub(L.t("\u062f\u0631 \u062d\u0627\u0644 \u06af\u0631\u0641\u062a\u0646 \u0641\u0647\u0631\u0633\u062a \u062f\u0633\u062a\u06af\u0627\u0647\u200c\u0647\u0627\u2026")), Ui.match());
        var token = activity.store.token();
        // Without a token the loading text stays and no request is made.
        if (token == null) return;

        activity.bg.execute(() -> {
            Api.Error error = null;
            Models.Devices list = null;
            try {
                // GET sent with the current token.
                var res = Api.call(activity.store, "GET", "/api/v1/client/devices", null, token);
                list = Models.Devices.parse(res);
            } catch (Api.Error e) {
                error = e;
            }
            final var result = list;
            final var failure = error;
            activity.main.post(() -> {
                // Dropped if a newer request started or the account screen was left.
                if (gen != devicesGen || activity.screen != MainActivity.Screen.ACCOUNT) return;
                // An unauthorized reply ends the session instead of showing an error.
                if (failure != null && failure.unauthorized()) {
                    activity.sessionGone();
                } else if (failure != null) {
                    deviceListError(holder, failure);
                } else {
                    renderDevices(holder, result);
                }
            });
        });
    }

    private void renderDevices(LinearLayout holder, Models.Devices devices) {
        holder.removeAllViews();
        // With a positive maxDevices the limit is prefixed to the hint; otherwise the prefix is
        // empty.
        var rule = devices.maxDevices > 0
                ? L.f("\u062d\u062f\u0627\u06a9\u062b\u0631 {0} \u062f\u0633\u062a\u06af\u0627\u0647 \u0647\u0645\u200c\u0632\u0645\u0627\u0646 \u00b7 ", Fmt.fa(devices.maxDevices))
                : "";
        holder.addView(ui.sub(L.f(
                "{0}\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u0647\u0645\u06cc\u0646 \u06af\u0648\u0634\u06cc\u060c \u00ab\u062e\u0631\u0648\u062c \u0627\u0632 \u062d\u0633\u0627\u0628\u00bb \u0631\u0627 \u0628\u0632\u0646.", rule)), Ui.match());
        // devices.currentFirst supplies the order; an empty list shows a single notice.
        var list = devices.currentFirst();
        if (list.isEmpty()) {
            holder.addView(ui.sub(L.t("\u062f\u0633\u062a\u06af\u0627\u0647\u06cc \u067e\u06cc\u062f\u0627 \u0646\u0634\u062f.")), ui.marginTop(8));
            return;
        }
        for (var dev : list) {
            holder.addView(ui.divider());
            View action;
            // This device gets a badge instead of a sign-out action.
            if (dev.current) {
                var badge = ui.text(L.t("\u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647"), 12, Ui.ON, 1);
                badge.setBackground(ui.rounded(0x2922C55E, 0, 10));
                badge.setPadding(ui.dp(10), ui.dp(3), ui.dp(10), ui.dp(3));
                action = badge;
            } else {
                // هدفِ لمسِ ≥44dp؛ توضیح، نامِ دستگاه را هم می‌گوید
                var out = ui.link(L.t("\u062e\u0627\u0631\u062c \u06a9\u0631\u062f\u0646"));
                out.setTextColor(ERR);
                out.setMinHeight(ui.dp(44));
                out.setGravity(Gravity.CENTER_VERTICAL);
                out.setContentDescription(L.f("\u062e\u0627\u0631\u062c \u06a9\u0631\u062f\u0646 {0} \u0627\u0632 \u062d\u0633\u0627\u0628\u062a", dev.name));
                // Confirmation first, then forgetDevice with this row's button.
                out.setOnClickListener(v -> activity.confirm(
                        L.t("\u062e\u0627\u0631\u062c \u06a9\u0631\u062f\u0646 \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647\u061f"),
                        L.f("\u00ab{0}\u00bb \u0627\u0632 \u062d\u0633\u0627\u0628\u062a \u062e\u0627\u0631\u062c \u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u062a\u0627 \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0627 \u0631\u0645\u0632 \u0648\u0627\u0631\u062f \u0646\u0634\u0648\u062f\u060c \u0646\u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u0648\u0635\u0644 \u0634\u0648\u062f.",
                                AuthForms.isolate(dev.name)),
                        L.t("\u062e\u0627\u0631\u062c \u06a9\u0631\u062f\u0646"), () -> forgetDevice(holder, dev, out)));
                action = out;
            }
            holder.addView(deviceRow(dev, action), Ui.match());
        }
    }

    private void forgetDevice(LinearLayout holder, Models.Device dev, TextView button) {
        // Disables and relabels the button so it cannot be tapped twice.
        button.setEnabled(false);
        button.setText(L.t("\u062f\u0631 \u062d\u0627\u0644 \u062e\u0627\u0631\u062c \u06a9\u0631\u062f\u0646\u2026"));
        var token = activity.store.token();
        activity.bg.execute(() -> {
            Api.Error error = null;
            try {
                // DELETE on the device's id path, sent with the token read just before.
                Api.call(activity.store, "DELETE", "/api/v1/client/devices/" + dev.id, null, token);
            } catch (Api.Error e) {
                error = e;
            }
            final var failure = error;
            activity.main.post(() -> {
                // An unauthorized reply ends the session and skips the reload.
                if (failure != null && failure.unauthorized()) {
                    activity.sessionGone();
                    return;
                }
                if (failure == null) {
                    Log.w("\u06cc\u06a9 \u062f\u0633\u062a\u06af\u0627\u0647 \u062f\u06cc\u06af\u0631 \u0627\u0632 \u062d\u0633\u0627\u0628 \u062e\u0627\u0631\u062c \u0634\u062f");
                    activity.toast(L.f("\u00ab{0}\u00bb \u0627\u0632 \u062d\u0633\u0627\u0628\u062a \u062e\u0627\u0631\u062c \u0634\u062f", AuthForms.isolate(dev.name)));
                } else {
                    activity.toast(failure.getMessage());
                }
                // On success or failure the list is reloaded, if still visible, which also
                // rebuilds the disabled button.
                if (activity.screen == MainActivity.Screen.ACCOUNT && holder.isAttachedToWindow()) {
                    loadDevices(holder);
                }
            });
        });
    }

    /** 404 یعنی سایت این فهرست را در API ندارد — دکمهٔ «حساب من در سایت»؛ وگرنه پیام و تلاشِ دوباره. */
    private void deviceListError(LinearLayout holder, Api.Error e) {
        // A 404 gets a link to the site's account page; any other error shows its message with a
        // retry link.
        holder.removeAllViews();
        if (e.status == 404) {
            holder.addView(ui.sub(L.t(
                    "\u0641\u0647\u0631\u0633\u062a \u062f\u0633\u062a\u06af\u0627\u0647\u200c\u0647\u0627 \u0631\u0627 \u0641\u0639\u0644\u0627\u064b \u062f\u0631 \u00ab\u062d\u0633\u0627\u0628 \u0645\u0646\u00bb \u0633\u0627\u06cc\u062a \u0628\u0628\u06cc\u0646.")), Ui.match());
            var site = ui.button(L.t("\u062d\u0633\u0627\u0628 \u0645\u0646 \u062f\u0631 \u0633\u0627\u06cc\u062a"), R.drawable.ic_external, false);
            site.setOnClickListener(v -> activity.open(activity.dashboardUrl()));
            holder.addView(site, ui.marginTop(10));
            return;
        }
        holder.addView(ui.sub(e.getMessage()), Ui.match());
        var retry = ui.link(L.t("\u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u0645\u062a\u062d\u0627\u0646 \u06a9\u0646"));
        // Retry runs the full load again, with a new generation.
        retry.setOnClickListener(v -> loadDevices(holder));
        holder.addView(retry, Ui.wrap());
    }

    /**
     * end is the optional trailing view, badge or sign-out link; null leaves the row without it.
     */
    private LinearLayout deviceRow(Models.Device dev, View end) {
        var row = ui.hbox();
        row.setPadding(0, ui.dp(6), 0, ui.dp(6));
        // A "windows" platform gets the monitor icon; everything else gets the phone icon.
        var icon = ui.icon(
                "windows".equals(dev.platform) ? R.drawable.ic_monitor : R.drawable.ic_smartphone,
                Ui.MUTED, 22);
        // Reuses the layout params ui.icon set, which must be LinearLayout params for this cast.
        var iLp = (LinearLayout.LayoutParams) icon.getLayoutParams();
        iLp.setMarginEnd(ui.dp(12));
        row.addView(icon, iLp);
        var texts = ui.vbox();
        var name = ui.title(dev.name);
        name.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        texts.addView(name, Ui.match());
        // The last-seen text is added only when Fmt.parseIso gives a positive time, shown relative
        // to now in the default time zone.
        long seen = Fmt.parseIso(dev.lastSeenAt);
        var meta = ui.sub(dev.platformName()
                + (seen > 0 ? L.f(" \u00b7 \u0622\u062e\u0631\u06cc\u0646 \u0641\u0639\u0627\u0644\u06cc\u062a: {0}",
                Fmt.ago(seen, System.currentTimeMillis(), TimeZone.getDefault())) : ""));
        meta.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        texts.addView(meta, Ui.match());
        row.addView(texts, Ui.weight1());
        if (end != null) {
            var eLp = Ui.wrap();
            eLp.setMarginStart(ui.dp(10));
            row.addView(end, eLp);
        }
        return row;
    }

    // ═══════════════════════════ کمکی ═══════════════════════════

    private Field add(Field field, int topMargin) {
        // A zero margin uses plain match-width params; anything else adds that top margin.
        form.addView(field.box, topMargin == 0 ? Ui.match() : ui.marginTop(topMargin));
        return field;
    }

    /** کادرِ نام: نوعِ «نامِ شخص» با حرفِ بزرگِ اولِ هر کلمه + حد طول. */
    private EditText nameInput() {
        var e = ui.input("", false, false, false);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Names are capped at 50 characters.
        e.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50) });
        return e;
    }

    /** یادداشتِ پذیرشِ قوانین، با پیوند به صفحه‌های قوانین و حریم خصوصی. */
    private TextView termsNote() {
        String text = L.t("\u0628\u0627 \u062b\u0628\u062a\u200c\u0646\u0627\u0645\u060c \u0642\u0648\u0627\u0646\u06cc\u0646 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0648 \u062d\u0631\u06cc\u0645 \u062e\u0635\u0648\u0635\u06cc \u0631\u0627 \u0645\u06cc\u200c\u067e\u0630\u06cc\u0631\u06cc.");
        var spannable = new SpannableString(text);
        linkPart(spannable, text, L.t("\u0642\u0648\u0627\u0646\u06cc\u0646 \u0627\u0633\u062a\u0641\u0627\u062f\u0647"), "/terms");
        linkPart(spannable, text, L.t("\u062d\u0631\u06cc\u0645 \u062e\u0635\u0648\u0635\u06cc"), "/privacy");
        var note = ui.text(spannable, 12.5f, Ui.MUTED, 0);
        note.setGravity(Gravity.CENTER);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps; highlight color 0
        // removes the tap highlight.
        note.setMovementMethod(LinkMovementMethod.getInstance());
        note.setHighlightColor(0);
        return note;
    }

    /** بخشی از متن را به پیوندِ یک مسیرِ سایت تبدیل می‌کند؛ اگر آن بخش در متن نبود، هیچ. */
    private void linkPart(SpannableString spannable, String text, String part, String path) {
        // Only the first occurrence is linked; if the translated sentence lacks the part, no link
        // is added.
        int start = text.indexOf(part);
        if (start < 0) return;
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                activity.open(activity.site(path));
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                // The link text is drawn in the accent color and underlined.
                paint.setColor(Ui.TEAL);
                paint.setUnderlineText(true);
            }
        }, start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * A single-entry ordered map, in the shape showErrors expects.
     */
    private static Map<String, String> one(String key, String text) {
        var map = new LinkedHashMap<String, String>();
        map.put(key, text);
        return map;
    }

    private static boolean isEmpty(String value) {
        // null or whitespace-only both count as empty.
        return value == null || value.trim().isEmpty();
    }

    /** ارقامِ فارسی/عربی را حین تایپ به لاتین تبدیل می‌کند. */
    private static final InputFilter LATIN_DIGITS = (source, start, end, dest, dstart, dend) -> {
        // Returns null when normalization changes nothing, so the typed text stays as entered.
        String raw = source.subSequence(start, end).toString();
        String out = AuthForms.latinDigits(raw);
        return raw.equals(out) ? null : out;
    };

    /** JSON از جفت‌های کلید/مقدار؛ مقدارِ null حذف می‌شود. */
    private static JSONObject json(Object... pairs) {
        // Pairs are key, value; a null value is skipped and an unpaired final key is ignored.
        // Example: json("a", "x", "b", null) yields {"a":"x"}. A JSONException ends the loop
        // silently, leaving the pairs added so far.
        var obj = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (pairs[i + 1] != null) obj.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        return obj;
    }

    /** TextWatcher‌ای که فقط afterTextChanged را به یک Runnable می‌دهد. */
    static final class After implements TextWatcher {
        /**
         * Runs on every change after it is applied, including programmatic setText, so callers
         * that care check filling.
         */
        private final Runnable action;

        After(Runnable action) {
            this.action = action;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only this callback does anything; the other two are required by TextWatcher.
            action.run();
        }
    }
}
