/*
 * Wraps one ImageView, fills it with the keyboard_background drawable and fades its alpha from 1
 * to 0.7 and back, endlessly. The animator is created lazily by the first start and reused after
 * that, so pause, resume and stop do nothing before start has run. reload sets the image again and
 * starts the fade; release stops it and clears the image.
 */
package com.bralerix.plugin.keyboard;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.ImageView;

import com.ikeyboard.theme.galaxy.R;

/**
 * Drives the view inflated from the theme_preview stub: shows the theme's keyboard image and
 * lets it glow in a loop.
 */
public class ThemePreview {
    private final ImageView preview;
    private ValueAnimator animator;

    public ThemePreview(View view) {
        // The cast throws ClassCastException if the stub inflates anything other than an
        // ImageView.
        preview = (ImageView) view;
    }

    public void prepare() {
        preview.setImageResource(R.drawable.keyboard_background);
    }

    public void start() {
        if (animator == null) {
            animator = ObjectAnimator.ofFloat(preview, View.ALPHA, 1f, 0.7f);
            animator.setDuration(1500);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // REVERSE runs every other repeat backwards, so one full fade out and back in takes 2
            // × 1500 = 3000 ms.
            animator.setRepeatMode(ValueAnimator.REVERSE);
        }
        animator.start();
    }

    public void pause() {
        if (animator != null) {
            animator.pause();
        }
    }

    public void resume() {
        if (animator != null) {
            animator.resume();
        }
    }

    public void stop() {
        if (animator != null) {
            // cancel leaves the alpha at whatever value it had reached, somewhere between 0.7 and
            // 1.
            animator.cancel();
        }
    }

    public void reload() {
        prepare();
        start();
    }

    public void release() {
        stop();
        preview.setImageDrawable(null);
    }
}
