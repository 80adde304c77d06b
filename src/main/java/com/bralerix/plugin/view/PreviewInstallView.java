/*
 * Shows a keyboard theme screen with an install button. It displays a screenshot with a blurred
 * copy as its background, an icon, a description, call-to-action text, an optional live
 * ThemePreview inflated from a ViewStub, and a button that opens WallpaperActivity.
 * onFinishInflate binds the child views, and inflatePreview must run before the preview methods do
 * anything. The first onLayout centres the preview block and starts the preview. The attached
 * flag, set and cleared by the window attach callbacks, gates the background blur and the
 * wallpaper launch so neither acts on a detached view.
 */
package com.bralerix.plugin.view;

import lib.base.analytics.Analytics;
import lib.common.ui.util.FastBlur;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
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

public class PreviewInstallView extends RelativeLayout {

    private ImageView backgroundBlur;
    private TextView description;
    private ImageView keyboardScreenshot;
    private RippleTextView install;

    private ThemePreview themePreview;
    /**
     * Set after the first onLayout so the layout-dependent start runs once per view instance; it
     * is never reset.
     */
    private boolean initialized;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; read on the blur thread as well as
     * the UI thread.
     */
    private boolean attached;
    private View installContainer;
    private RelativeLayout previewLayout;
    private ImageView icon;
    private TextView ctaButton;

    /**
     * Passed to WallpaperActivity as the "source" extra; null unless setSource was called.
     */
    private String source;

    private RippleTextView wallpaperButton;

    public PreviewInstallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call makes its own single-thread executor; shutdown right after execute lets that one
     * task finish and then ends the thread, so nothing has to be closed later. A blur failure is
     * swallowed and the background keeps its previous image.
     */
    private void blurScreenshot(final Bitmap screenshot) {
        final ExecutorService backExecutor = Executors.newSingleThreadExecutor();
        backExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = FastBlur.blur(screenshot, 25);
                    // Checked on the worker to skip posting once detached, and again on the UI
                    // thread because the view may detach before the posted runnable runs.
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

    private void onWallpaperClick(View view) {
        // The action is logged before the attached check, so it is counted even when nothing is
        // launched.
        Analytics.logAction(App.getAppContext(),"set_wallpaper_button","set_click");
        if (!attached || !isShown()) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(getContext(), WallpaperActivity.class);
            intent.putExtra("source", source);
            // Needed because the activity is started from the application context rather than an
            // activity; any launch failure is swallowed.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().getApplicationContext().startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Uses half of the free space below the install container as the preview block's top margin.
     * Example: height 1000 and container bottom 800 give a margin of 100. If the content is
     * taller, say bottom 1200, the result would be -100, so the scroll view is scrolled by 200 to
     * bring the container's bottom into view and the margin becomes 0. It reads getHeight and
     * getBottom, so it only gives real values after layout.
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

    public void stopPreview() {
        if (themePreview != null) {
            themePreview.stop();
        }
    }

    public void restartPreview() {
        if (themePreview != null) {
            themePreview.stop();
            themePreview.reload();
        }
    }

    /**
     * Once inflated, the stub is replaced by its layout and can no longer be found by id, so the
     * null check keeps inflation to one time. Until this runs, every preview method here is a
     * no-op.
     */
    public void inflatePreview() {
        if (themePreview == null) {
            ViewStub stub = findViewById(R.id.theme_preview);
            themePreview = new ThemePreview(stub.inflate());
        }
    }

    /**
     * Without an inflated preview only the margin update happens; with one, prepare runs before
     * the margin change and start after it.
     */
    public void startPreviewLayout() {
        if (themePreview != null) {
            themePreview.prepare();
        }
        updateScrollMargin();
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

    public void startPreviewAnimation() {
        if (themePreview != null) {
            themePreview.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared first so blur results still on their way are not applied. The preview reference
        // is kept after release, so inflatePreview will not build another.
        attached = false;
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

        // A click listener that does nothing makes this view consume taps so they do not reach the
        // views beneath it.
        View blockView = findViewById(R.id.blockView);
        blockView.setOnClickListener((v) -> {
            //do nothing
        });
        wallpaperButton = findViewById(R.id.setAsWallpaperTV);
        wallpaperButton.setOnClickListener((v) -> onWallpaperClick(v));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs on the first layout pass because updateScrollMargin needs real sizes; later layouts
        // skip it.
        if (!initialized) {
            startPreviewLayout();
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
        // Null or empty text is ignored, leaving the description with whatever text and visibility
        // it had.
        if (description == null || TextUtils.isEmpty(desc)) {
            return;
        }
        description.setText(desc);
        description.setVisibility(View.VISIBLE);
    }

    public void setKeyboardScreenshotImageUrl(String imageUrl) {
        Glide.with(getContext())
                .load(imageUrl)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure in its usual way.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false leaves the bitmap to Glide, which still sets it into
                        // keyboardScreenshot; the background blur is extra work that starts only
                        // while attached.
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

    public void setSource(String source) {
        this.source = source;
    }

    public void setLogo(String iconUrl) {
        // Padding is added only for URL logos; setLogo(int) leaves padding as it is, so padding
        // from an earlier URL logo stays.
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


}
