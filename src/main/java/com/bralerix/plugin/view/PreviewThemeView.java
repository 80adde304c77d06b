/*
 * Shows the same theme screen as the install variant, plus an animated finger that points at a
 * button and makes it ripple. updateFingerPosition picks the button and the finger's anchor from
 * the description's visibility, the source and the stored "apply_kb" and "apply_wallpaper" flags,
 * and it creates the looping finger animator on first use. A PulseListener on that animator starts
 * a ripple on the chosen button at every repeat, and attachPulse retargets it when the choice
 * changes. The first onLayout runs startPreview; stop and restart cancel or restart the finger and
 * preview, and detaching tears down the listener, animator and preview.
 */
package com.bralerix.plugin.view;

import lib.base.analytics.Analytics;
import lib.common.ui.util.FastBlur;
import shared.prefs.data.util.PrefsHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.galaxy.R;
import com.bralerix.plugin.activity.WallpaperActivity;
import com.bralerix.plugin.keyboard.ThemePreview;
import com.bralerix.plugin.manager.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewThemeView extends RelativeLayout {
    private ThemePreview themePreview;
    /**
     * Created by the first updateFingerPosition and reused afterwards; cancelled on stop and
     * detach but never dropped.
     */
    private ValueAnimator fingerAnimator;
    /**
     * Exists only while fingerAnimator does, because attachPulse is called only after the animator
     * has been created.
     */
    private PulseListener pulseListener;

    private ImageView backgroundBlur;
    private TextView description;
    private ImageView keyboardScreenshot;
    private RippleTextView install;
    private ImageView finger;
    private boolean initialized;
    private boolean attached;
    private View installContainer;
    private RelativeLayout previewLayout;
    private ImageView icon;
    private TextView ctaButton;

    private String source;

    private RippleTextView wallpaperButton;

    public PreviewThemeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An existing listener is retargeted, which also stops the old button's ripple. A new listener
     * is created and added only when none exists, so the animator never carries two of them.
     * Requires fingerAnimator to be non-null.
     */
    private void attachPulse(RippleTextView view) {
        if (pulseListener != null) {
            pulseListener.setPulseTarget(view);
        } else {
            pulseListener = new PulseListener(view, finger);
            fingerAnimator.addListener(pulseListener);
        }
    }

    /**
     * Same as the install variant: one short-lived executor per call, with attached checked on the
     * worker and again on the UI thread, and failures swallowed.
     */
    private void blurScreenshot(final Bitmap screenshot) {
        final ExecutorService backExecutor = Executors.newSingleThreadExecutor();
        backExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = FastBlur.blur(screenshot, 25);
                    if (attached) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    backgroundBlur.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        backExecutor.shutdown();
    }

    /**
     * Moves the view from its place by move pixels up and left at once, restarting from the start
     * at each repeat until cancelled. Each restart fires onAnimationRepeat, which starts the
     * ripple. Example: move 16 and duration 1000 give one 16-pixel diagonal stroke per second.
     */
    private ValueAnimator createFingerAnimator(View view, int move, int duration) {
        PropertyValuesHolder propertyX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -move);
        PropertyValuesHolder propertyY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -move);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, propertyX, propertyY);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    private void onWallpaperClick(View view) {
        // Logged before the attached check, so taps on a detached or hidden view are still
        // counted.
        Analytics.logAction(App.getAppContext(),"set_wallpaper_button","set_click");
        if (!attached || !isShown()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(intent);
        } catch (Exception e) {

        }
        // Re-reads the preferences and re-points the finger after the launch attempt, whether or
        // not it succeeded; skipped when the view is detached or hidden.
        updateFingerPosition();
    }

    /**
     * Checks run in order. A visible description wins: the finger sits under it and the install
     * button pulses. Next, a "splash" source or an unset "apply_kb" flag points at the install
     * button under the icon. Then an unset "apply_wallpaper" flag points at the wallpaper button
     * under the install container.
     */
    private void updateFingerPosition() {
        RippleTextView pulseButton = install;
        ViewGroup.MarginLayoutParams installParams = (ViewGroup.MarginLayoutParams) install.getLayoutParams();

        LayoutParams fingerParams = (RelativeLayout.LayoutParams) finger.getLayoutParams();
        if (description.getVisibility() == VISIBLE) {
            fingerParams.addRule(BELOW, R.id.description);
        } else if ("splash".equals(source)) {
            pulseButton = install;
            fingerParams.addRule(BELOW, R.id.ic_icon);
            installParams = (ViewGroup.MarginLayoutParams) install.getLayoutParams();
        } else if (!PrefsHelper.getBoolean(App.getAppContext(), "apply_kb")) {
            pulseButton = install;
            fingerParams.addRule(BELOW, R.id.ic_icon);
            installParams = (ViewGroup.MarginLayoutParams) install.getLayoutParams();
        } else if (!PrefsHelper.getBoolean(App.getAppContext(), "apply_wallpaper")) {
            pulseButton = wallpaperButton;
            installParams = (ViewGroup.MarginLayoutParams) pulseButton.getLayoutParams();
            fingerParams.addRule(BELOW, R.id.install_container);
        } else {
            // With every earlier check failing, "apply_wallpaper" is cleared, so the next call
            // with the other inputs unchanged picks the wallpaper button.
            PrefsHelper.putBoolean(App.getAppContext(), "apply_wallpaper", false);
            pulseButton = install;
            fingerParams.addRule(BELOW, R.id.ic_icon);
            installParams = (ViewGroup.MarginLayoutParams) install.getLayoutParams();
        }

        // The left margin is three quarters of this view's width, and the top margin, measured
        // below the anchor, is half the button's layout height plus its top margin. Example: width
        // 1080, height 120 and topMargin 20 give margins 810 and 80. These come from layout
        // params, not from measured sizes.
        fingerParams.setMargins(3 * getWidth() / 4, installParams.height / 2 + installParams.topMargin, 0, 0);
        finger.setLayoutParams(fingerParams);
        finger.setVisibility(VISIBLE);

        if (fingerAnimator == null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Scales the stroke to the screen height against 1080: heightPixels 2160 give 16, and
            // 1920 give 14 after integer division of 15360 by 1080.
            int move = 8 * metrics.heightPixels / 1080;
            int duration = 1000;
            fingerAnimator = createFingerAnimator(finger, move, duration);
            // The listener is attached before start so the first repeat already has a target.
            attachPulse(pulseButton);
            fingerAnimator.start();
        } else {
            // The animator is already running; only the pulse target changes.
            attachPulse(pulseButton);
        }

    }

    /**
     * Same centring as the install variant: half the free space below the install container
     * becomes the preview's top margin, and overflow is scrolled into view with the margin set to
     * 0.
     */
    private void updateScrollMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        //布局的高度
        int parentHeight = getHeight();
        //距底部的高度
        int viewBottom = installContainer.getBottom();

        int topMargin = (parentHeight - viewBottom) / 2;

        if (topMargin < 0) {
            ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.scrollTo(0, (installContainer.getBottom() - getHeight()));
            topMargin = 0;
        }
        params.topMargin = topMargin;

        previewLayout.setLayoutParams(params);
    }

    /**
     * Cancelling the animator stops further repeats, so no new ripples start; the listener and its
     * target stay in place for a later restart.
     */
    public void stopPreview() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stop();
        }
    }

    /**
     * The stub can be found only before inflation, so the null check keeps inflation to one time;
     * until then every preview call is a no-op.
     */
    public void inflatePreview() {
        if (themePreview == null) {
            ViewStub stub = findViewById(R.id.theme_preview);
            themePreview = new ThemePreview(stub.inflate());
        }
    }

    /**
     * Runs after layout, so the margin and finger placement see real sizes. The finger is placed
     * and animated even when no preview was inflated.
     */
    public void startPreview() {
        if (themePreview != null) {
            themePreview.prepare();
        }
        updateScrollMargin();
        updateFingerPosition();
        if (themePreview != null) {
            themePreview.start();
        }
    }

    public void pausePreview() {
        if (themePreview != null) {
            themePreview.pause();
        }
    }

    public void resumePreview() {
        if (themePreview != null) {
            themePreview.resume();
        }
    }

    /**
     * The finger is re-placed first. Cancel then start makes a running animator begin again from
     * its first frame; if updateFingerPosition has just created and started the animator, this
     * restarts it at once.
     */
    public void restartPreview() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
        if (themePreview != null) {
            themePreview.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Gates the blur result and wallpaper launch; cleared in onDetachedFromWindow.
        attached = true;
    }

    /**
     * Clears the listener's references to the finger and button and removes and drops the listener,
     * so a later attachPulse builds a new one. Then it stops the finger and releases the preview.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (pulseListener != null) {
            fingerAnimator.removeListener(pulseListener);
            pulseListener.setFinger(null);
            pulseListener.setPulseTarget(null);
            pulseListener = null;
        }
        if (finger != null) {
            finger.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
        if (themePreview != null) {
            themePreview.stop();
            themePreview.release();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundBlur = findViewById(R.id.iv_bg_blur);
        description = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        install = findViewById(R.id.install);
        installContainer = findViewById(R.id.install_container);
        previewLayout = findViewById(R.id.rlPreview);
        icon = findViewById(R.id.ic_icon);
        ctaButton = findViewById(R.id.ctaBtn);
        finger = findViewById(R.id.finger);

        View blockView = findViewById(R.id.blockView);
        // A click listener that does nothing makes this view consume taps so they do not reach the
        // views beneath it.
        blockView.setOnClickListener((v) -> {
            //do nothing
        });
        wallpaperButton = findViewById(R.id.setAsWallpaperTV);
        wallpaperButton.setOnClickListener((v) -> onWallpaperClick(v));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout pass runs startPreview, since the margin and finger placement
        // depend on laid-out sizes.
        if (!initialized) {
            startPreview();
            initialized = true;
        }
    }

    /**
     * Takes a string resource id, while setCta(String) sets literal text; both do nothing if the
     * button was not found.
     */
    public void setCta(int cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

    public void setInstallDescription(CharSequence desc) {
        // Null or empty text is ignored. Showing the description changes what updateFingerPosition
        // picks, but only from its next call.
        if (description == null || TextUtils.isEmpty(desc)) {
            return;
        }
        description.setText(desc);
        description.setVisibility(VISIBLE);
    }

    public void setKeyboardScreenshotImageUrl(String imageUrl) {
        Glide.with(getContext())
                .load(imageUrl)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false leaves the bitmap to Glide for keyboardScreenshot; the
                        // background blur starts only while attached.
                        if (attached) {
                            blurScreenshot(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }

    public void setOnInstallListener(OnClickListener listener) {
        // A null listener is ignored, so this cannot clear one that is already set.
        if (listener == null) {
            return;
        }
        if (install != null) {
            install.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(OnClickListener listener) {
        // Sends taps anywhere on the preview block to the same kind of listener as the install
        // button; null is ignored.
        if (listener == null) {
            return;
        }
        if (previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String iconUrl) {
        // Padding is added only for URL logos; setLogo(int) leaves padding as it is.
        int iconPadding = getResources().getDimensionPixelOffset(R.dimen.push_icon_padding);
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        Glide.with(getContext()).load(iconUrl).into(icon);
    }

    public void setLogo(int resId) {
        icon.setImageResource(resId);
    }

    public void setKeyboardScreenshotRes(int resId) {
        Glide.with(getContext())
                .load(resId)
                .asBitmap()
                .listener(new RequestListener<Integer, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Same flow as the URL variant: Glide shows the screenshot, and it is
                        // blurred into the background only while attached.
                        if (attached) {
                            blurScreenshot(resource);
                        }
                        return false;
                    }
                })
                .into(keyboardScreenshot);
    }


    public void setCta(String cta) {
        if (ctaButton != null) {
            ctaButton.setText(cta);
        }
    }

    /**
     * Holds the button to ripple and the finger image. At every repeat of the finger animator, it
     * starts the button's ripple at the finger's offset from that button, taken from their left
     * and top positions: finger left 810 and button left 60 give an x of 750. Both references must
     * be non-null while it is registered; onDetachedFromWindow removes it from the animator before
     * clearing them.
     */
    public static class PulseListener extends AnimatorListenerAdapter {
        RippleTextView pulseTarget;
        ImageView finger;

        public PulseListener(RippleTextView view, ImageView finger) {
            pulseTarget = view;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void setPulseTarget(RippleTextView view) {
            // The outgoing target's ripple is stopped before it is replaced, including when the
            // new target is null.
            if (pulseTarget != null) {
                pulseTarget.stopRipple();
            }
            pulseTarget = view;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            pulseTarget.startRipple(finger.getLeft() - pulseTarget.getLeft(), finger.getTop() - pulseTarget.getTop());
        }
    }
}
