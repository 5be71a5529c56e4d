/*
 * Draws a large round power toggle as a custom view: a soft halo, a shaded disc, a coloured ring
 * and a power glyph, all tinted by one shared current colour. setState picks the target colour for
 * the given state and fades to it from whatever colour is showing, then starts an endless spin for
 * BUSY or a breathing halo for ON. Every animator's update writes a field (color, spin or breathe)
 * and invalidates, so onDraw repaints from those fields alone. All animators are cancelled on
 * detach, touches scale the view as press feedback, and disabling dims it.
 */
package com.evvizo.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** دکمه‌ی دایره‌ای بزرگ اتصال + یک هاله‌ی نرم. حالت:
 *  OFF (قرمز) · ON (سبز، نورگیری ملایم) · BUSY (کهربایی، در حال چرخش). */
public final class PowerButton extends View {

    /**
     * Any other value passed to setState gets the OFF colour and no looping animation.
     */
    public static final int OFF = 0, ON = 1, BUSY = 2;

    private static final int C_OFF = 0xFFEF4444;   // قرمز
    private static final int C_ON = 0xFF22C55E;    // سبز
    private static final int C_BUSY = 0xFFF59E0B;  // کهربایی

    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint discLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    /**
     * Starts at -1, not OFF, so the constructor's setState(OFF) is not skipped by the equality
     * check.
     */
    private int state = -1;
    private int color = C_OFF;          // رنگ جاری (با انیمیشن بین حالت‌ها درونیابی می‌شود)
    /**
     * Feeds haloAlpha = 90 + 70 * breathe, so the resting 0.5 gives 125 and the ON range 0.35..1
     * gives about 114..160.
     */
    private float breathe = 0.5f;       // 0..1 برای نورگیری
    private float spin = 0f;            // زاویه‌ی چرخش حالت در حال کار
    private ValueAnimator breatheAnim;
    private ValueAnimator spinAnim;
    private ValueAnimator colorAnim;
    /**
     * Screen density, used to turn dp sizes into pixels.
     */
    private final float density;

    public PowerButton(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        discLine.setStyle(Paint.Style.STROKE);
        discLine.setStrokeWidth(density * 1f);
        discLine.setColor(Ui.LINE);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(density * 3f);
        ring.setStrokeCap(Paint.Cap.ROUND);
        icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeWidth(density * 4.2f);
        icon.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
        setFocusable(true);
        setContentDescription(L.t("روشن / خاموش"));
        setState(OFF);
    }

    public void setState(int s) {
        // Repeating the current state returns early, so running loops are not restarted and do not
        // visibly jump.
        if (s == state) return;
        state = s;
        int target = s == ON ? C_ON : s == BUSY ? C_BUSY : C_OFF;
        // The new fade starts from the current colour, even if that colour is partway through a
        // fade, so changing state mid-fade continues smoothly.
        if (colorAnim != null) colorAnim.cancel();
        colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), color, target);
        colorAnim.setDuration(240);
        colorAnim.addUpdateListener(a -> { color = (int) a.getAnimatedValue(); invalidate(); });
        colorAnim.start();

        // Both loops are cancelled before one is chosen, so at most one of spin and breathe is
        // ever running.
        if (spinAnim != null) spinAnim.cancel();
        if (breatheAnim != null) breatheAnim.cancel();
        if (s == BUSY) {
            spinAnim = ValueAnimator.ofFloat(0f, 360f);
            spinAnim.setDuration(900);
            spinAnim.setRepeatCount(ValueAnimator.INFINITE);
            spinAnim.setInterpolator(new LinearInterpolator());
            spinAnim.addUpdateListener(a -> { spin = (float) a.getAnimatedValue(); invalidate(); });
            spinAnim.start();
        } else if (s == ON) {
            breatheAnim = ValueAnimator.ofFloat(0.35f, 1f);
            breatheAnim.setDuration(1600);
            // REVERSE makes each cycle go 0.35 to 1 and back, taking 3200 ms for the round trip.
            breatheAnim.setRepeatMode(ValueAnimator.REVERSE);
            breatheAnim.setRepeatCount(ValueAnimator.INFINITE);
            breatheAnim.addUpdateListener(a -> { breathe = (float) a.getAnimatedValue(); invalidate(); });
            breatheAnim.start();
        } else {
            // OFF has no loop, so the halo is fixed at its middle strength; the old spin angle is
            // kept but is drawn only in BUSY.
            breathe = 0.5f;
        }
    }

    /**
     * The INFINITE spin and breathe loops would otherwise keep running and invalidating a view
     * that is no longer shown.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spinAnim != null) spinAnim.cancel();
        if (breatheAnim != null) breatheAnim.cancel();
        if (colorAnim != null) colorAnim.cancel();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Prefers 220 dp square; resolveSize lets an EXACTLY or AT_MOST spec from the parent
        // override or cap it.
        int px = (int) (220 * density);
        setMeasuredDimension(resolveSize(px, wSpec), resolveSize(px, hSpec));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // A disabled button consumes no touches and gets no press animation.
        if (!isEnabled()) return false;
        if (e.getAction() == MotionEvent.ACTION_DOWN)
            animate().scaleX(0.96f).scaleY(0.96f).setDuration(120).start();
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
            animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        // Scaling is only visual; click handling still comes from View's own touch logic.
        return super.onTouchEvent(e);
    }

    /**
     * Half alpha shows the disabled state without any extra drawing code.
     */
    @Override public void setEnabled(boolean e) { super.setEnabled(e); setAlpha(e ? 1f : 0.5f); }

    @Override protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Example: a 440 px square gives cx = 220 and radius = 162.8, so the halo radius of
        // radius * 1.36 is about 221, just reaching the edge.
        float radius = Math.min(cx, cy) * 0.74f;          // شعاع دایره‌ی اصلی

        // هاله‌ی نرم دور دکمه
        int haloAlpha = (int) (90 + 70 * breathe);
        // Solid tint up to 62% of the radius, then fading to transparent; the shader is rebuilt
        // every frame because the colour and alpha change.
        glow.setShader(new RadialGradient(cx, cy, radius * 1.36f,
                new int[]{Color.argb(haloAlpha, Color.red(color), Color.green(color), Color.blue(color)), 0x00000000},
                new float[]{0.62f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius * 1.36f, glow);

        // دایره‌ی اصلی با گرادیان ملایم
        disc.setShader(new RadialGradient(cx, cy - radius * 0.12f, radius * 1.24f,
                new int[]{Ui.DISC_IN, Ui.DISC_MID, Ui.DISC_OUT},
                new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        // Fill first, then the 1 dp outline on top.
        canvas.drawCircle(cx, cy, radius, disc);
        canvas.drawCircle(cx, cy, radius, discLine);

        // حلقه‌ی رنگی دور دایره
        float ringRadius = radius - density * 10f;
        // The ring sits 10 dp inside the disc edge and uses the animated colour.
        ring.setColor(color);
        oval.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        if (state == BUSY) {
            // Dash and gap are each 0.9 * ringRadius against a circumference of about
            // 6.28 * ringRadius, so about three and a half dash pairs; rotating the canvas by spin
            // makes them turn.
            ring.setPathEffect(new DashPathEffect(new float[]{ringRadius * 0.9f, ringRadius * 0.9f}, 0));
            canvas.save();
            canvas.rotate(spin, cx, cy);
            canvas.drawCircle(cx, cy, ringRadius, ring);
            canvas.restore();
            // The paint is shared, so the dash effect must be removed or the ON and OFF rings
            // would also draw dashed.
            ring.setPathEffect(null);
        } else {
            canvas.drawCircle(cx, cy, ringRadius, ring);
        }

        // نماد پاور: کمان باز + خط عمودی
        icon.setColor(color);
        float iconR = radius * 0.30f;
        oval.set(cx - iconR, cy - iconR, cx + iconR, cy + iconR);
        // The arc starts at -58° and sweeps 296°, leaving a 64° gap centred at the top (-90°) for
        // the vertical stroke.
        canvas.drawArc(oval, -58f, 296f, false, icon);
        // The stroke runs from above the arc down to just above the centre, through the gap.
        canvas.drawLine(cx, cy - iconR * 1.32f, cx, cy - iconR * 0.12f, icon);
    }
}
