/*
 * Draws a rounded card filled with a Metal gradient, a thin translucent edge and a moving sheen.
 * An animator started on attach drives turn from 0 to 1 every six seconds and invalidates only
 * around the sheen window. onDraw paints the edge on every draw and the sheen only while turn lies
 * between FROM and TO. Detaching cancels the animator, and the next attach builds a new one.
 */
package com.evvizo.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * A vertical card on a metal gradient with a hairline edge. A band of light sweeps across the face
 * during part of every {@value #TURN_MS} ms cycle and rests the rest of the time.
 */
final class MetalCard extends LinearLayout {
    // The sheen is drawn only while the cycle fraction lies between FROM and TO.
    private static final long TURN_MS = 6000;
    /**
     * The window is 30% of the cycle, so the sheen sweeps for 1800 of every 6000 ms.
     */
    private static final float FROM = 0.55f, TO = 0.85f;

    private final float radius;
    private final boolean dark;
    /**
     * Stroke width of one density unit, never less than 1 px.
     */
    private final float line;
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();
    private final RectF box = new RectF();
    /**
     * Current cycle fraction, from 0 to 1, written by the animator.
     */
    private float turn;
    /**
     * Exists only while attached and animations are enabled.
     */
    private ValueAnimator run;

    MetalCard(Context ctx, Metal metal, float radiusPx) {
        super(ctx);
        radius = radiusPx;
        dark = metal.dark;
        line = Math.max(1f, ctx.getResources().getDisplayMetrics().density);

        setOrientation(VERTICAL);
        float[] rr = new float[8];
        Arrays.fill(rr, radius);
        ShapeDrawable fill = new ShapeDrawable(new RoundRectShape(rr, null, null));
        // The factory gets the drawable's size, so the gradient is rebuilt to span the card at
        // every resize.
        fill.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int w, int h) {
                // Diagonal gradient from the top-left to the bottom-right corner.
                return new LinearGradient(0, 0, w, h, metal.colors, metal.at, Shader.TileMode.CLAMP);
            }
        });
        setBackground(fill);
        // Clips children to the rounded background outline.
        setClipToOutline(true);
        setWillNotDraw(false); // we draw the edge and sheen ourselves

        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(line);
        edge.setColor(0x66ffffff);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // A hairline just inside the boundary.
        box.set(line / 2, line / 2, w - line / 2, h - line / 2);
        // The stroke is centered on the path, so the half-width inset keeps the whole line inside
        // the view.
        canvas.drawRoundRect(box, radius, radius, edge);

        // Outside the window only the edge is drawn.
        if (turn <= FROM || turn >= TO) return;
        // Example: turn 0.7 gives p = 0.15 / 0.3 = 0.5.
        float p = (turn - FROM) / (TO - FROM);
        float band = w / 3f;
        // The band starts fully left of the card and ends fully right of it.
        float start = -band * 1.5f + p * (w + band * 3f);
        // With w 300 the band is 100 wide. p 0 starts it at -150, ending at -50 off the left edge.
        // p 0.5 starts it at 150, and p 1 starts it at 450, past the right edge. The end y of band
        // * 0.3 tilts the band.
        light.setShader(new LinearGradient(start, 0, start + band, band * 0.3f,
                new int[]{0x00ffffff, dark ? 0x66ffffff : 0x33ffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));

        // Clipping to the rounded rectangle keeps the sheen out of the corners.
        clip.reset();
        box.set(0, 0, w, h);
        clip.addRoundRect(box, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        canvas.drawRect(0, 0, w, h, light);
        canvas.restore();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without the animator, turn stays 0 and the sheen never shows.
        if (!ValueAnimator.areAnimatorsEnabled()) return; // animations off: no sheen
        run = ValueAnimator.ofFloat(0f, 1f);
        run.setDuration(TURN_MS);
        run.setInterpolator(new LinearInterpolator());
        run.setRepeatCount(ValueAnimator.INFINITE);
        run.addUpdateListener(a -> {
            float was = turn;
            turn = (float) a.getAnimatedValue();
            // Redraw only while the sheen is on the face or has just left it.
            if ((turn > FROM && turn < TO) || (was > FROM && was < TO)) invalidate();
        });
        run.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops updates to a detached view. A reattach starts a fresh animator from 0.
        if (run != null) run.cancel();
        run = null;
        super.onDetachedFromWindow();
    }
}
