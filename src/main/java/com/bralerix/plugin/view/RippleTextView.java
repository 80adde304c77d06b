/*
 * Draws a white circle on top of the normal text, centred on the point given to startRipple. Its
 * radius grows from 0 to the farthest corner's distance over 600 ms while its alpha falls from 128
 * to 0. The animator's update callback writes the radius and paint alpha and invalidates; onDraw
 * then reads them. stopRipple cancels the animator and resets the radius to zero, so nothing more
 * is drawn.
 */
package com.bralerix.plugin.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw a ripple: a translucent circle growing from a point across the view
 * while it fades.
 */
public class RippleTextView extends TextView {
    private final Paint ripplePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator rippleAnimator;
    private float rippleX;
    private float rippleY;
    private float rippleRadius;

    public RippleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripplePaint.setColor(Color.WHITE);
    }

    public void startRipple(int x, int y) {
        // Any running ripple is cancelled first, so at most one ripple animates at a time.
        stopRipple();
        rippleX = x;
        rippleY = y;
        // Grows until it reaches the farthest corner.
        final float maxRadius = (float) Math.hypot(Math.max(x, getWidth() - x), Math.max(y, getHeight() - y));
        // Example for maxRadius: a point at (30, 20) in a 200×100 view gives hypot(max(30, 170),
        // max(20, 80)) = hypot(170, 80) ≈ 187.9.
        rippleAnimator = ValueAnimator.ofFloat(0f, 1f);
        rippleAnimator.setDuration(600);
        rippleAnimator.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            rippleRadius = maxRadius * fraction;
            // Alpha starts at 128 and falls linearly, e.g. 64 halfway and 0 at the end.
            ripplePaint.setAlpha((int) (128 * (1 - fraction)));
            invalidate();
        });
        rippleAnimator.start();
    }

    public void stopRipple() {
        if (rippleAnimator != null) {
            rippleAnimator.cancel();
            rippleAnimator = null;
        }
        // A zero radius makes onDraw skip the circle.
        rippleRadius = 0;
        invalidate();
    }

    public boolean isRippling() {
        // False after stopRipple, and also after a ripple ends by itself, because the animator is
        // then no longer running.
        return rippleAnimator != null && rippleAnimator.isRunning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rippleRadius > 0) {
            canvas.drawCircle(rippleX, rippleY, rippleRadius, ripplePaint);
        }
    }
}
