/*
 * Holds the app's palette as mutable statics, plus per-context factories that build styled views
 * from those colors, the screen density and three typefaces loaded once. The factories read the
 * statics when they build a view, so theme() must run before views are created; views built
 * earlier keep their old colors. Sizes are given in dp and converted by dp(). Country metadata and
 * flag bitmaps are loaded from assets on first use into static caches shared by every instance,
 * all guarded by one lock on the FLAGS map.
 */
package com.evvizo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Design tokens and widget factories. Everything the UI draws comes from here
 * so the look (radius, spacing) stays consistent; it also loads the bundled
 * flag images and the Vazirmatn font faces.
 */
final class Ui {
    // Dark palette by default; theme() switches these to the light values.
    static int BG = 0xFF000000, SURFACE = 0xFF0B0B0D, SURFACE2 = 0xFF131316, SURFACE3 = 0xFF1A1A1F, LINE = 0xFF1F1F25, LINE_STRONG = 0xFF2A2A31;
    static int TEXT = 0xFFEDEDF0, MUTED = 0xFFA0A0AA, FAINT = 0xFF6E6E78;

    /**
     * Fixed colors that theme() never touches: BLUE, BRAND_TEAL and GREEN are the three gradient
     * stops used by primary buttons and UsageBar.
     */
    static final int BLUE = 0xFF20A7E6;
    static int TEAL = 0xFF42DABC; // accent, follows the theme
    static final int GREEN = 0xFF57F49D; // end of the brand gradient
    /**
     * Same value as TEAL's dark setting, but final, so the gradient looks the same in both themes
     * while TEAL changes.
     */
    static final int BRAND_TEAL = 0xFF42DABC; // fixed brand accent used in the gradient

    static int ON = 0xFF22C55E, OFF = 0xFFEF4444, WARN = 0xFFF59E0B, ERR = 0xFFFCA5A5;

    static int SIDE = 0xFF0A0A0C; // drawer bg

    // Dial disc colors, inner to outer.
    static int DISC_IN = 0xFF141417;
    static int DISC_MID = 0xFF070708;
    static int DISC_OUT = 0xFF000000;

    // Layout direction for the current language.
    static int dir() {
        // Read at call time, so only views that call this after L.english changes get the new
        // direction.
        return L.english ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL;
    }

    // Text direction for the current language.
    static int textDir() {
        return L.english ? View.TEXT_DIRECTION_FIRST_STRONG_LTR : View.TEXT_DIRECTION_ANY_RTL;
    }

    // Apply the light or dark palette. Widgets created afterwards pick up the new colors.
    static boolean light = false;
    /**
     * Reassigns every mutable token on each call, so repeated calls are harmless. The dark branch
     * must match the field initializers, or the first dark call would change colors. light is also
     * read later by dialogTheme() and toggle().
     */
    static void theme(boolean isLight) {
        light = isLight;
        BG = light ? 0xFFF3F4F6 : 0xFF000000;
        SURFACE = light ? 0xFFFFFFFF : 0xFF0B0B0D;
        SURFACE2 = light ? 0xFFF0F1F4 : 0xFF131316;
        SURFACE3 = light ? 0xFFE6E8EC : 0xFF1A1A1F;   // recessed tracks/steppers
        LINE = light ? 0xFFE1E3E8 : 0xFF1F1F25;
        LINE_STRONG = light ? 0xFFC9CCD4 : 0xFF2A2A31; // field and button borders
        TEXT = light ? 0xFF14161B : 0xFFEDEDF0;   // ink
        MUTED = light ? 0xFF4F5461 : 0xFFA0A0AA;
        FAINT = light ? 0xFF757A86 : 0xFF6E6E78;

        TEAL = light ? 0xFF0B7C8A : 0xFF42DABC;
        ON = light ? 0xFF15803D : 0xFF22C55E;
        OFF = light ? 0xFFDC2626 : 0xFFEF4444;
        WARN = light ? 0xFFA35F04 : 0xFFF59E0B;
        ERR = light ? 0xFFB91C1C : 0xFFFCA5A5;
        SIDE = light ? 0xFFFFFFFF : 0xFF0A0A0C;       // side menu

        DISC_IN = light ? 0xFFFFFFFF : 0xFF141417;
        DISC_MID = light ? 0xFFF6F7F9 : 0xFF070708;
        DISC_OUT = light ? 0xFFECEEF1 : 0xFF000000;
    }

    // Dark vs light base dialog for programmatic AlertDialog (one style per theme).
    static int dialogTheme() {
        return light ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Dialog_Alert;
    }

    final Context ctx;
    final float density;
    final Typeface regular, bold, black; // bundled Vazirmatn

    Ui(Context c) {
        ctx = c;
        // Captured once, so dp() always uses this context's density.
        density = c.getResources().getDisplayMetrics().density;
        regular = font(R.font.vazirmatn_regular, Typeface.DEFAULT);
        bold = font(R.font.vazirmatn_bold, Typeface.DEFAULT_BOLD);
        black = font(R.font.vazirmatn_extrabold, Typeface.DEFAULT_BOLD);
    }

    /**
     * A missing or unloadable font resource surfaces as a RuntimeException. Catching it means
     * construction never fails on fonts; the platform face is used instead.
     */
    private Typeface font(int res, Typeface fallback) {
        try {
            return ctx.getResources().getFont(res);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    int dp(float v) {
        // Rounds to the nearest pixel, e.g. density 1.5 gives dp(13) = round(19.5) = 20 px.
        return Math.round(v * density);
    }

    TextView text(CharSequence s, float sp, int color, int bold) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);

        // A level of 2 selects the black face, 1 the bold face, and any other value the regular
        // one. this.bold names the field, because the parameter hides it.
        t.setTypeface(bold == 2 ? black : (bold == 1 ? this.bold : regular));
        t.setTextDirection(textDir());
        t.setLineSpacing(0, 1.15f);
        return t;
    }

    TextView title(CharSequence s) {
        return text(s, 15, TEXT, 1);
    }

    TextView sub(CharSequence s) {
        return text(s, 13, MUTED, 0);
    }

    TextView section(CharSequence s) {
        TextView t = text(s, 13, MUTED, 1);
        t.setPadding(dp(6), dp(20), dp(6), dp(8));
        return t;
    }

    LinearLayout vbox() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    LinearLayout hbox() {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * Rounded fill with an optional hairline border (no border when stroke is 0).
     */
    GradientDrawable rounded(int fill, int stroke, float r) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        // The radius is in dp and converted here, so callers pass design values such as 16 or 14.
        g.setCornerRadius(dp(r));
        if (stroke != 0)
            g.setStroke(Math.max(1, dp(1)), stroke);
        return g;
    }

    LinearLayout card() {
        LinearLayout c = vbox();
        c.setBackground(rounded(SURFACE, LINE, 16));
        c.setPadding(dp(16), dp(14), dp(16), dp(14));
        return c;
    }

    static LinearLayout.LayoutParams match() {
        // Each call returns a new object, so callers such as marginTop() can change margins
        // without affecting other views.
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams weight1() {
        // A width of 0 with weight 1 makes the view take the space left over in a horizontal row.
        return new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    }

    /** A thin horizontal divider line for separating card rows. */
    View divider() {
        View v = new View(ctx);
        v.setBackgroundColor(LINE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
        lp.topMargin = dp(10);
        lp.bottomMargin = dp(10);
        v.setLayoutParams(lp);
        return v;
    }

    LinearLayout.LayoutParams marginTop(int dp) {
        LinearLayout.LayoutParams lp = match();
        lp.topMargin = dp(dp);
        return lp;
    }

    ImageView icon(int res, int tint, int sizeDp) {
        ImageView i = new ImageView(ctx);
        // mutate() gives this drawable its own state, so tinting it doesn't recolor other uses of
        // the same resource. A null drawable leaves the image empty.
        android.graphics.drawable.Drawable d = ctx.getDrawable(res);
        if (d != null) {
            d = d.mutate();
            d.setTint(tint);
        }
        i.setImageDrawable(d);
        // Square params sized in dp; iconButton() and row() rely on these being LinearLayout
        // params.
        i.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        return i;
    }

    /**
     * A 44dp icon button with a ripple.
     */
    ImageView iconButton(int res, String contentDescription, View.OnClickListener click) {
        ImageView b = icon(res, TEXT, 24);
        b.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Replaces the 24dp params set by icon(): 44dp minus 10dp padding on each side leaves 24dp
        // for the glyph.
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        // Ripple clipped to the button's circular bounds so press doesn't bleed outside.
        b.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(0x33FFFFFF),
                null, rounded(0xFFFFFFFF, 0, 22)));
        b.setContentDescription(contentDescription);
        // The back glyph is drawn for RTL; mirror it in English.
        if (L.english && res == R.drawable.ic_back) b.setScaleX(-1f);
        b.setOnClickListener(click);
        return b;
    }

    TextView button(String s, int icon, boolean primary) {
        // Primary buttons use a dark fixed text color so it reads on the gradient whatever the
        // theme.
        TextView b = text(s, 15, primary ? 0xFF02141C : TEXT, 1);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(18), dp(13), dp(18), dp(13));
        b.setMinHeight(dp(50));

        android.graphics.drawable.Drawable bg;
        int glyphTint = primary ? 0xFF02141C : TEAL;
        if (primary) {
            // brand gradient fill on a flat surface — no halo, no stroke
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{BLUE, BRAND_TEAL, GREEN});
            gd.setCornerRadius(dp(14));
            // With null as the mask, the ripple is bounded by the gradient shape, so it keeps the
            // 14dp corners.
            bg = new RippleDrawable(android.content.res.ColorStateList.valueOf(0x40000000), gd, null);
        } else {
            bg = new RippleDrawable(android.content.res.ColorStateList.valueOf(0x26FFFFFF),
                    rounded(SURFACE2, LINE_STRONG, 14), null);
        }
        b.setBackground(bg);

        // An icon of 0 means no glyph.
        if (icon != 0) {
            // Fix the glyph at 20dp instead of the drawable's intrinsic size.
            android.graphics.drawable.Drawable d = ctx.getDrawable(icon);
            if (d != null) {
                d = d.mutate();
                d.setTint(glyphTint);
                int sz = dp(20);
                // Bounds must be set by hand because the relative compound setter uses them as
                // given. The glyph goes at the start side, which follows the layout direction.
                d.setBounds(0, 0, sz, sz);
                b.setCompoundDrawablesRelative(d, null, null, null);
                b.setCompoundDrawablePadding(dp(8));
            }
        }
        // A plain TextView isn't clickable or focusable by default; these flags let the button
        // take presses and keyboard focus.
        b.setClickable(true);
        b.setFocusable(true);
        return b;
    }

    /**
     * Keeps a text on ONE line: compact padding plus auto-size shrink so a long
     * text scales down to fit instead of wrapping.
     */
    TextView oneLine(TextView t) {
        // Replaces whatever padding the view had, e.g. button()'s 18/13 dp.
        t.setPadding(dp(10), dp(12), dp(10), dp(12));
        t.setCompoundDrawablePadding(dp(6));
        t.setMaxLines(1);
        // Auto-size picks the largest size from 11 to 15 sp, in 1 sp steps, that fits. It only
        // works when the view's width is constrained.
        t.setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        return t;
    }

    TextView link(String s) {
        TextView t = text(s, 14, TEAL, 1);
        t.setPadding(dp(6), dp(8), dp(6), dp(8));
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }

    EditText input(String hint, boolean ltr, boolean password, boolean multiline) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        e.setTextColor(TEXT);
        e.setHintTextColor(FAINT);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, multiline ? 13 : 15);
        // Multiline fields use a smaller monospace face.
        e.setTypeface(multiline ? Typeface.MONOSPACE : regular);
        e.setBackground(rounded(SURFACE2, LINE_STRONG, 12));
        e.setPadding(dp(14), dp(12), dp(14), dp(12));
        if (ltr) {
            // Keep the field itself left-to-right whatever the UI language.
            e.setTextDirection(View.TEXT_DIRECTION_LTR);
            e.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            e.setGravity((multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL) | Gravity.START);
        } else {
            e.setTextDirection(textDir());
        }
        // password takes precedence: if both password and multiline are set, the field is a
        // single-line password field with no line limits.
        if (password) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else if (multiline) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            e.setMinLines(8);
            e.setMaxLines(14);
            // Long lines wrap inside the 8 to 14 visible lines instead of scrolling sideways.
            e.setHorizontallyScrolling(false);
        } else {
            // Plain single-line fields use the email-address variation and turn off suggestions.
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            e.setSingleLine(true);
        }
        return e;
    }

    // A small bold label that sits ABOVE its field, describing what goes in it.
    TextView label(String s) {
        TextView l = text(s, 13.5f, TEXT, 1);
        l.setPadding(dp(2), dp(4), dp(2), dp(6));
        return l;
    }

    // A field with a show/hide toggle button overlaid at its left edge.
    FrameLayout passwordBox(EditText field, ImageView eye) {
        FrameLayout box = new FrameLayout(ctx);
        // 50dp of left padding covers the eye's 6dp margin, its 40dp width and a 4dp gap. The
        // padding is physically left, which matches the eye's LEFT gravity in both directions.
        field.setPadding(dp(50), dp(12), dp(14), dp(12)); // leave room for the eye
        box.addView(field, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(dp(40), dp(40),
                Gravity.CENTER_VERTICAL | Gravity.LEFT);
        ep.leftMargin = dp(6);
        box.addView(eye, ep);
        return box;
    }

    ImageView eyeButton() {
        ImageView e = new ImageView(ctx);
        e.setPadding(dp(8), dp(8), dp(8), dp(8));
        e.setBackground(new RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x22FFFFFF), null, rounded(0xFFFFFFFF, 0, 20)));
        // Starts in the hidden state, showing the ic_eye glyph.
        showEye(e, false);
        return e;
    }

    /** Set the eye icon + accessible name to match the current visibility state. */
    void showEye(ImageView eye, boolean visible) {
        // When visible is true, the eye-off glyph is shown, naming the action that hides the text
        // again.
        eye.setImageDrawable(tinted(visible ? R.drawable.ic_eye_off : R.drawable.ic_eye, MUTED, 0));
        eye.setContentDescription(
                L.t(visible ? "پنهان کردن رمز" : "نمایش رمز"));
    }

    /** A drawable recolored to a token; size 0 keeps intrinsic bounds. */
    android.graphics.drawable.Drawable tinted(int res, int tint, int sizeDp) {
        android.graphics.drawable.Drawable d = ctx.getDrawable(res);
        // Returns null when the resource gives no drawable; callers pass that straight into
        // setImageDrawable.
        if (d == null)
            return null;
        d = d.mutate();
        d.setTint(tint);
        // A size of 0 or less leaves the bounds untouched. That is enough for ImageView, which
        // sizes its image itself.
        if (sizeDp > 0) {
            int s = dp(sizeDp);
            d.setBounds(0, 0, s, s);
        }
        return d;
    }

    /** A toggle tinted to the brand: green thumb on a teal track when on, neutral off. */
    Switch toggle() {
        Switch s = new Switch(ctx);
        // The first matching state set wins, so the checked entry must come before the empty
        // catch-all. The off thumb color depends on light at creation time.
        android.content.res.ColorStateList thumb = new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{GREEN, light ? 0xFFFFFFFF : 0xFFB0B0B8});
        android.content.res.ColorStateList track = new android.content.res.ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{0x8842DABC, LINE_STRONG});
        s.setThumbTintList(thumb);
        s.setTrackTintList(track);
        return s;
    }

    LinearLayout row(int iconRes, CharSequence titleText, TextView subText, View end) {
        LinearLayout r = hbox();
        r.setPadding(0, dp(8), 0, dp(8));
        if (iconRes != 0) {
            ImageView i = icon(iconRes, MUTED, 20);
            // Reuses the 20dp params from icon(). The cast holds because icon() always sets
            // LinearLayout params.
            LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) i.getLayoutParams();
            // Margin end follows the layout direction, so the gap sits between icon and text in
            // both LTR and RTL.
            ip.setMarginEnd(dp(12));
            r.addView(i, ip);
        }
        LinearLayout col = vbox();
        col.addView(title(titleText));
        if (subText != null)
            col.addView(subText);
        // The text column takes all the leftover width, which pushes the end view to the trailing
        // edge.
        r.addView(col, weight1());
        if (end != null) {
            LinearLayout.LayoutParams ep = wrap();
            ep.setMarginStart(dp(10));
            r.addView(end, ep);
        }
        return r;
    }

    FrameLayout.LayoutParams frameMatch() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }

    // ---- Flag icons (bitmaps bundled in assets/flags/) ----------------

    private static Countries countriesMap; // parsed once from assets
    private static final java.util.Map<String, Bitmap> FLAGS = new java.util.HashMap<>();

    // Parse the packaged country metadata once; an unreadable file yields an empty set.
    Countries countries() {
        // Locks on FLAGS, the same lock as the bitmap cache, so concurrent first calls parse the
        // file only once.
        synchronized (FLAGS) {
            if (countriesMap != null)
                return countriesMap;
            try (java.io.InputStream in = ctx.getAssets().open("flags/countries.json")) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream; it can't return 0 here because the buffer is
                // never empty.
                for (int n; (n = in.read(buffer)) > 0;)
                    out.write(buffer, 0, n);
                countriesMap = Countries.parse(out.toString("UTF-8"));
            } catch (Exception e) {
                // Any failure, including a parse error, leaves an empty set. It is cached, so the
                // file is never retried.
                countriesMap = Countries.empty();
            }
            return countriesMap;
        }
    }

    private Bitmap flagBitmap(String code) {
        // countries() takes the lock itself; a null path means no asset is known for this code.
        String file = countries().assetPath(code);
        if (file == null)
            return null;
        synchronized (FLAGS) {
            // containsKey rather than a null check on get, so a cached failure (a null entry)
            // returns null without a second decode.
            if (FLAGS.containsKey(file))
                return FLAGS.get(file);
            Bitmap bmp = null;
            try (java.io.InputStream in = ctx.getAssets().open(file)) {
                // decodeStream returns null on data it can't decode, and an open failure leaves
                // bmp null; both get cached.
                bmp = android.graphics.BitmapFactory.decodeStream(in);
            } catch (Exception ignored) {
            }
            FLAGS.put(file, bmp); // failures are cached too
            return bmp;
        }
    }

    /**
     * Flag for a country code with slightly rounded corners. width in dp; height
     * is width*3/4. Falls back to a muted globe icon when no flag bitmap is found.
     */
    View flag(String code, int widthDp) {
        int w = widthDp;
        // Height is three quarters of the width, rounded, e.g. 24 gives 18 dp and 22 gives
        // round(16.5) = 17 dp.
        int h = Math.round(w * 0.75f);
        Bitmap bmp = flagBitmap(code);
        if (bmp == null) {
            // The globe is square at h+2 dp, e.g. 20dp for a 24dp flag. It is hidden from
            // accessibility because it carries no country name.
            ImageView fallback = icon(R.drawable.ic_globe, MUTED, h + 2);
            fallback.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            return fallback;
        }
        ImageView v = new ImageView(ctx);
        v.setImageBitmap(bmp);
        // FIT_XY stretches the bitmap to exactly w by h, ignoring its own aspect ratio.
        v.setScaleType(ImageView.ScaleType.FIT_XY);
        GradientDrawable clip = new GradientDrawable();
        clip.setCornerRadius(dp(3));
        clip.setColor(SURFACE3);
        v.setBackground(clip);
        // Clipping follows the background's outline, so the bitmap gets the 3dp corners. SURFACE3
        // shows through any transparent pixels.
        v.setClipToOutline(true);
        v.setContentDescription(countries().nameOf(code));
        // LinearLayout params: callers must add the view to a LinearLayout or replace them.
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(w), dp(h)));
        return v;
    }

}
