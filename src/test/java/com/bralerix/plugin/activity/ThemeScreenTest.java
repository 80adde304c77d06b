/*
 * Robolectric tests of MainActivity's two forms, with native graphics so bitmaps hold real pixels.
 * They check the install form's text, store intent and wallpaper button. They check that the theme
 * form's apply intent works and that its finger moves from the icon to the install container after
 * the keyboard step. Further tests cover when the finger returns to the icon and whether a logo
 * and screenshot set from file paths load. Glide is reset after each test because it keeps one
 * instance bound to the first application.
 */
package com.bralerix.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import shared.prefs.data.util.PrefsHelper;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralerix.plugin.Screens;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;
import com.bralerix.plugin.view.RippleTextView;
import com.ikeyboard.theme.galaxy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetGlide() throws Exception {
        Screens.resetGlide();
    }

    /**
     * setup runs create, start and resume; getStringExtra yields null when the extra is absent.
     */
    private static ActivityController<MainActivity> open(String source) {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("source", source)).setup();
    }

    /**
     * Returns the id of the view the finger is laid out below, after checking that it is visible;
     * the tests use it to tell which step is being pointed at.
     */
    private static int fingerBelow(MainActivity activity) {
        View finger = activity.findViewById(R.id.finger);
        assertEquals(View.VISIBLE, finger.getVisibility());
        return ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRules()[RelativeLayout.BELOW];
    }

    /**
     * Reads the middle pixel of the image's bitmap, so a solid-colour image is recognised at any
     * scale; the cast fails if the drawable is not a BitmapDrawable.
     */
    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void installFormOpensTheStoreAndTheWallpaperScreen() throws Exception {
        MainActivity activity = open("push").get();
        // No keyboard is installed here, so its version is -1 and the install form is chosen.
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof PreviewInstallView);
        assertEquals("Install keyboard", ((TextView) activity.findViewById(R.id.ctaBtn)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.description).getVisibility());
        assertNull("the preview is inflated", activity.findViewById(R.id.theme_preview));
        ImageView screenshot = activity.findViewById(R.id.keyboard_screenshot);
        ImageView blur = activity.findViewById(R.id.iv_bg_blur);
        // Glide and the blur work off the main thread, so the test waits until both images have
        // arrived.
        Screens.await(() -> screenshot.getDrawable() != null && blur.getDrawable() != null);

        activity.findViewById(R.id.install).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // com.example.keyboard is the keyboard package in this test setup.
        assertEquals("market://details?id=com.example.keyboard", store.getDataString());

        activity.findViewById(R.id.setAsWallpaperTV).performClick();
        Intent wallpaper = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
        // The wallpaper button passes on the source extra the screen was opened with.
        assertEquals("push", wallpaper.getStringExtra("source"));
    }

    @Test
    public void themeFormAppliesTheThemeThenPointsAtTheWallpaperButton() {
        Screens.installKeyboard(app);
        // With the Choreographer paused, animations advance only as Screens.play moves the clock,
        // so the 1500 ms steps give the same result on every run.
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> controller = open(null);
        MainActivity activity = controller.get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof PreviewThemeView);
        assertEquals("Apply", ((TextView) activity.findViewById(R.id.ctaBtn)).getText().toString());
        // After 1500 ms of frames the finger sits under the icon and the install button's ripple
        // is running.
        Screens.play(1500);
        assertEquals(R.id.ic_icon, fingerBelow(activity));
        assertTrue(((RippleTextView) activity.findViewById(R.id.install)).isRippling());

        for (int id : new int[] {R.id.install, R.id.rlPreview}) {
            activity.findViewById(id).performClick();
            Intent keyboard = shadowOf(app).getNextStartedActivity();
            assertEquals("com.example.keyboard", keyboard.getComponent().getPackageName());
            assertEquals(app.getPackageName(), keyboard.getStringExtra("theme_package"));
        }
        assertTrue(PrefsHelper.getBoolean(app, "apply_kb"));

        // A full stop and restart runs onRestart, which restarts the preview; with apply_kb now
        // true the finger moves below the install container.
        controller.pause().stop().restart().start().resume();
        assertEquals(R.id.install_container, fingerBelow(activity));
        Screens.play(1500);
        assertTrue(((RippleTextView) activity.findViewById(R.id.setAsWallpaperTV)).isRippling());

        ((PreviewThemeView) Screens.reattach(activity)).restartPreview();
        // The view that was taken out and put back must ripple again after restartPreview.
        Screens.play(1500);
        assertTrue("the reattached view ripples again", ((RippleTextView) activity.findViewById(R.id.setAsWallpaperTV)).isRippling());
    }

    @Test
    public void fingerGoesBackToInstallAfterBothStepsOrFromTheSplash() {
        Screens.installKeyboard(app);
        // With both steps done, the first open puts the finger back on the icon and clears
        // apply_wallpaper, so the next open points at the wallpaper step again.
        PrefsHelper.putBoolean(app, "apply_kb", true);
        PrefsHelper.putBoolean(app, "apply_wallpaper", true);
        assertEquals(R.id.ic_icon, fingerBelow(open(null).get()));
        assertFalse("the wallpaper step is offered again", PrefsHelper.getBoolean(app, "apply_wallpaper"));
        assertEquals(R.id.install_container, fingerBelow(open(null).get()));
        // The splash source still points at the icon although apply_kb is set.
        assertEquals(R.id.ic_icon, fingerBelow(open("splash").get()));
    }

    @Test
    public void remoteContentLoadsFromAPath() throws Exception {
        // A 60×40 solid red PNG in the cache directory is passed by its path where an image
        // address would go.
        File image = new File(app.getCacheDir(), "remote.png");
        Bitmap red = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = open(null).get();
        PreviewInstallView view = (PreviewInstallView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ImageView icon = activity.findViewById(R.id.ic_icon);
        ImageView screenshot = activity.findViewById(R.id.keyboard_screenshot);
        ImageView blur = activity.findViewById(R.id.iv_bg_blur);
        // Waits for the first blur, so the later red check proves it was replaced.
        Screens.await(() -> blur.getDrawable() != null);

        view.setCta("Get the keyboard");
        view.setLogo(image.getPath());
        view.setKeyboardScreenshotImageUrl(image.getPath());
        assertEquals("Get the keyboard", ((TextView) activity.findViewById(R.id.ctaBtn)).getText().toString());
        // A logo set from a path gives the icon push_icon_padding as its padding.
        assertEquals(app.getResources().getDimensionPixelOffset(R.dimen.push_icon_padding), icon.getPaddingLeft());
        // Red at the centre of both the screenshot and the blur shows the path image replaced the
        // bundled screenshot in both views.
        Screens.await(() -> icon.getDrawable() != null && screenshot.getDrawable() != null
                && centre(screenshot) == Color.RED && centre(blur) == Color.RED);
    }
}
