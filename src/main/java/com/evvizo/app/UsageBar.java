/*
 * Draws a horizontal bar 10 dp tall whose filled share is set through set(). onDraw paints a
 * full-width rounded track, then a rounded fill from the leading edge in either fixed red or the
 * three-stop gradient. The track color is read from Ui once, at construction; the gradient stops
 * are read on every draw.
 */
package com.evvizo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Thin rounded progress bar: a brand gradient fill over a recessed track, red when in danger. */
public final class UsageBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private float fraction;
    private boolean danger;

    public UsageBar(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        track.setColor(Ui.SURFACE3);
    }

    public void set(float f, boolean danger) {
        // Clamps to 0..1, e.g. 1.3 becomes 1, then requests a redraw.
        fraction = Math.max(0f, Math.min(1f, f));
        this.danger = danger;
        invalidate();
    }

    @Override
    protected void onMeasure(int w, int h) {
        // Uses the width from the spec whatever its mode; the height is always 10 dp.
        setMeasuredDimension(MeasureSpec.getSize(w), (int) (10 * density));
    }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight(), rad = h / 2f;
        rect.set(0, 0, w, h);
        c.drawRoundRect(rect, rad, rad, track);
        if (fraction <= 0)
            return;
        // e.g. w=300, h=10, fraction 0.01 gives 3, widened to 10 so both ends stay round.
        float fw = Math.max(h, fraction * w); // keep the cap round
        // When L.english is false, the fill is anchored to the right edge.
        float x0 = L.english ? 0f : w - fw; // fill from the leading edge
        rect.set(x0, 0, x0 + fw, h);
        if (danger) {
            fill.setShader(null);
            fill.setColor(0xFFEF4444);
        } else {
            fill.setShader(new LinearGradient(x0, 0, x0 + fw, 0,
                    new int[]{Ui.BLUE, Ui.BRAND_TEAL, Ui.GREEN}, null, Shader.TileMode.CLAMP));
        }
        c.drawRoundRect(rect, rad, rad, fill);
    }
}
