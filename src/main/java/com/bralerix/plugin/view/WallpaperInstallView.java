/*
 * Shows a wallpaper install screen with a preview of the packaged wallpaper image, a blurred copy
 * of it as the backdrop, and a finger hint that moves back and forth near an install button. After
 * inflation the view finds its children, writes the wallpaper drawable to a JPEG in the app's
 * external files folder, loads that file into the screenshot with Glide, and blurs the result on a
 * worker thread for the background. On the first layout pass it centres the preview, scrolling if
 * it does not fit, then places the finger and starts an endlessly repeating animation whose
 * repeats trigger a ripple on the button. The attached flag is read by the UI and blur threads so
 * late results are dropped after detach; detaching drops the listener and cancels the animator,
 * and a later refresh builds a new listener and restarts the same animator.
 */
package com.bralerix.plugin.view;

import app.graphics.common.bitmap.BitmapFileSaver;
import lib.common.ui.util.FastBlur;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ikeyboard.theme.galaxy.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WallpaperInstallView extends RelativeLayout {
    private static final int MAX_BOUNCE_HEIGHT = 8;

    private ImageView blurBackground;
    private TextView descriptionView;
    private ImageView keyboardScreenshot;
    private RippleTextView installButton;
    private RelativeLayout previewLayout;
    private ImageView fingerView;
    private ValueAnimator fingerAnimator;
    private FingerAnimatorListener fingerListener;

    private boolean laidOut;
    private boolean attached;

    public WallpaperInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void attachFingerListener(RippleTextView view) {
        // The listener is added to the animator only once; later calls swap its target, which also
        // stops the ripple on the previous target.
        if (fingerListener != null) {
            fingerListener.setTarget(view);
        } else {
            fingerListener = new FingerAnimatorListener(view, fingerView);
            fingerAnimator.addListener(fingerListener);
        }
    }

    private ValueAnimator createFingerAnimator(View finger, int distance, int duration) {
        // Both axes move by the same negative distance, so the finger travels up and to the left
        // along a 45-degree line and jumps back at each restart.
        PropertyValuesHolder xHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0, -distance);
        PropertyValuesHolder yHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -distance);
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(finger, xHolder, yHolder);
        animator.setDuration(duration);
        // The finger keeps replaying the same diagonal move and fires onAnimationRepeat each
        // second.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        return animator;
    }

    private int getWallpaperResId(Resources resources, String packageName) {
        try {
            // getIdentifier returns 0 when the package has no drawable named wallpaper; that case
            // and any exception fall back to the bundled keyboard_background.
            int identifier = resources.getIdentifier("wallpaper", "drawable", packageName);
            if (identifier != 0) {
                return identifier;
            }
        } catch (Exception unused) {
        }
        return R.drawable.keyboard_background;
    }

    /**
     * Returns null when there is no external files folder, the save fails, or decoding throws;
     * otherwise the same wallpaper.jpg is overwritten on each call.
     */
    private File saveWallpaper(Context context) {
        try {
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                return null;
            }
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, getWallpaperResId(resources, context.getPackageName()));
            File file = new File(externalFilesDir, "wallpaper.jpg");
            if (BitmapFileSaver.save(bitmap, file)) {
                return file;
            }
        } catch (Exception unused) {
        }
        return null;
    }

    private void updateFingerPosition() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) fingerView.getLayoutParams();
        // Anchors the finger under the description.
        layoutParams.addRule(BELOW, R.id.description);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) installButton.getLayoutParams();
        // Left margin is three quarters of this view's width, e.g. 1080 px wide gives 810; top
        // margin is half the button's layout-param height plus its top margin, measured below the
        // description.
        layoutParams.setMargins((getWidth() * 3) / 4, (marginLayoutParams.height / 2) + marginLayoutParams.topMargin, 0, 0);
        fingerView.setLayoutParams(layoutParams);
        fingerView.setVisibility(View.VISIBLE);
        if (fingerAnimator == null) {
            // Distance scales 8 px against a 1080 px screen height with integer division, e.g.
            // 1920 px tall gives 15360 / 1080 = 14 px, over a 1000 ms cycle.
            fingerAnimator = createFingerAnimator(fingerView, getResources().getDisplayMetrics().heightPixels * MAX_BOUNCE_HEIGHT / 1080, 1000);
            // Reached only after the animator exists, so fingerListener is non-null only while
            // fingerAnimator is non-null, which onDetachedFromWindow relies on.
            attachFingerListener(installButton);
            fingerAnimator.start();
            return;
        }
        attachFingerListener(installButton);
    }

    private void centerPreview() {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) previewLayout.getLayoutParams();
        // Splits the space left below the button, e.g. height 1600 and button bottom 1200 gives
        // 200; with height 1000 and bottom 1200 the scroll view moves down 200 and the margin
        // becomes 0.
        int topMargin = (getHeight() - installButton.getBottom()) / 2;
        if (topMargin < 0) {
            findViewById(R.id.scrollView).scrollTo(0, installButton.getBottom() - getHeight());
            topMargin = 0;
        }
        marginLayoutParams.topMargin = topMargin;
        previewLayout.setLayoutParams(marginLayoutParams);
    }

    /**
     * cancel leaves the animator in place, so a later start or reset can reuse it.
     */
    public void cancelFingerAnimation() {
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    /**
     * Needs real sizes from getWidth, getHeight and getBottom, which is why onLayout calls it only
     * after the first layout.
     */
    public void initLayout() {
        centerPreview();
        updateFingerPosition();
    }

    public void pause() {
        cancelFingerAnimation();
    }

    public void refresh() {
        resetFingerAnimation();
    }

    public void loadBackground() {
        // Returning false from both callbacks lets Glide still set the image on keyboardScreenshot
        // itself; the blur is started only if the view is still attached.
        Glide.with(getContext()).load(saveWallpaper(getContext())).asBitmap().listener(new RequestListener<File, Bitmap>() {
            @Override
            public boolean onException(Exception e, File file, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(final Bitmap bitmap, File file, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (attached) {
                    applyBlurBackground(bitmap);
                }
                return false;
            }
        }).into(keyboardScreenshot);
    }

    // Blurs the bitmap off the main thread and shows it as the background while attached.
    private void applyBlurBackground(final Bitmap bitmap) {
        // A fresh single-thread executor is made per call; shutdown lets its thread end once the
        // one task finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blur radius 25; any failure here is swallowed and the background stays
                    // unchanged.
                    final Bitmap blur = FastBlur.blur(bitmap, 25);
                    if (attached) {
                        // attached is checked again inside the posted runnable because the view
                        // can detach between posting and running.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (attached) {
                                    blurBackground.setImageBitmap(blur);
                                }
                            }
                        });
                    }
                } catch (Exception unused) {
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Cancel then start restarts the loop from zero offset after the finger has been moved to its
     * new position.
     */
    public void resetFingerAnimation() {
        updateFingerPosition();
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
            fingerAnimator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Set here and cleared on detach; the Glide callback and the blur task read it to decide
        // whether to touch the views.
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        if (fingerListener != null) {
            // Removing the listener, dropping its view references and stopping the current ripple
            // lets the views go once detached; the next refresh builds a fresh listener.
            fingerAnimator.removeListener(fingerListener);
            fingerListener.setFinger(null);
            fingerListener.setTarget(null);
            fingerListener = null;
        }
        if (fingerView != null) {
            fingerView.clearAnimation();
        }
        if (fingerAnimator != null) {
            fingerAnimator.cancel();
        }
    }

    @Override
    protected void onFinishInflate() {
        // Requires the inflated layout to hold every id looked up below; loadBackground runs right
        // after, so the screenshot view is set before Glide uses it.
        super.onFinishInflate();
        blurBackground = findViewById(R.id.iv_bg_blur);
        descriptionView = findViewById(R.id.description);
        keyboardScreenshot = findViewById(R.id.keyboard_screenshot);
        installButton = findViewById(R.id.install);
        previewLayout = findViewById(R.id.rlPreview);
        fingerView = findViewById(R.id.finger);
        loadBackground();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs initLayout once; later layouts keep the margins and animation set on the first
        // pass.
        if (!laidOut) {
            initLayout();
            laidOut = true;
        }
    }

    public void setInstallDescription(CharSequence desc) {
        // Null or empty text is ignored, leaving the description as it was, including its
        // visibility.
        if (descriptionView != null && !TextUtils.isEmpty(desc)) {
            descriptionView.setText(desc);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    public void setOnInstallListener(View.OnClickListener listener) {
        // A null listener is ignored, so these setters cannot clear a listener once set.
        if (listener != null && installButton != null) {
            installButton.setOnClickListener(listener);
        }
    }

    public void setOnPreviewInstallListener(View.OnClickListener listener) {
        if (listener != null && previewLayout != null) {
            previewLayout.setOnClickListener(listener);
        }
    }

    /**
     * Links the finger animation to the button: each time the animation repeats, a ripple starts
     * on the target at the finger's spot.
     */
    public static class FingerAnimatorListener extends AnimatorListenerAdapter {
        RippleTextView target;
        ImageView finger;

        public FingerAnimatorListener(RippleTextView view, ImageView finger) {
            target = view;
            this.finger = finger;
        }

        public void setFinger(ImageView finger) {
            this.finger = finger;
        }

        public void setTarget(RippleTextView view) {
            if (target != null) {
                target.stopRipple();
            }
            target = view;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            // The ripple origin is the gap between the finger's and the target's left and top
            // edges; both views must be non-null whenever a repeat fires.
            target.startRipple(finger.getLeft() - target.getLeft(), finger.getTop() - target.getTop());
        }
    }
}
