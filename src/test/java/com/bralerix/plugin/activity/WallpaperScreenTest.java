/*
 * Robolectric tests of WallpaperActivity. One checks that opening the screen saves a non-empty
 * wallpaper.jpg, points the finger at the description and ripples the install button. It then
 * checks that applying sets the system wallpaper and the flag, logs the action and finishes. The
 * other checks that a path that cannot be read as a file leaves all of that unchanged. The source
 * extra is always push, and it appears in the logged action.
 */
package com.bralerix.plugin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import shared.prefs.data.util.PrefsHelper;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bralerix.plugin.Screens;
import com.bralerix.plugin.view.RippleTextView;
import com.bralerix.plugin.view.WallpaperInstallView;
import com.ikeyboard.theme.galaxy.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetGlide() throws Exception {
        Screens.resetGlide();
    }

    private static WallpaperActivity open() {
        return Robolectric.buildActivity(WallpaperActivity.class, new Intent().putExtra("source", "push")).setup().get();
    }

    private WallpaperManager wallpaperManager() {
        return WallpaperManager.getInstance(app);
    }

    @Test
    public void installSetsTheSavedWallpaperAndCloses() throws Exception {
        // Pausing the Choreographer lets Screens.play advance the finger and ripple animations
        // frame by frame.
        ShadowChoreographer.setPaused(true);
        WallpaperActivity activity = open();
        // The file already exists after setup, so it was saved while the screen was being created.
        assertTrue(new File(app.getExternalFilesDir(null), "wallpaper.jpg").length() > 0);
        ImageView screenshot = activity.findViewById(R.id.keyboard_screenshot);
        ImageView blur = activity.findViewById(R.id.iv_bg_blur);
        Screens.play(1500);
        View finger = activity.findViewById(R.id.finger);
        // On this screen the finger points below the description.
        assertEquals(R.id.description, ((RelativeLayout.LayoutParams) finger.getLayoutParams()).getRules()[RelativeLayout.BELOW]);
        assertTrue(((RippleTextView) activity.findViewById(R.id.install)).isRippling());
        Screens.await(() -> screenshot.getDrawable() != null && blur.getDrawable() != null);

        ((WallpaperInstallView) Screens.reattach(activity)).refresh();
        // After reattaching, refresh must start the ripple again.
        Screens.play(1500);
        assertTrue("the reattached view ripples again", ((RippleTextView) activity.findViewById(R.id.install)).isRippling());

        activity.findViewById(R.id.install).performClick();
        // The shadow reports a system wallpaper bitmap only once setStream has been given the
        // file.
        assertNotNull(shadowOf(wallpaperManager()).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertTrue(PrefsHelper.getBoolean(app, "apply_wallpaper"));
        assertTrue(activity.isFinishing());
        // The analytics line holds "action", the action name and the source extra, separated by
        // spaces.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.equals("action apply_wallpaper push")));

        WallpaperActivity again = open();
        // The flag is cleared after the second screen opens, so only the preview tap can set it
        // back.
        PrefsHelper.putBoolean(app, "apply_wallpaper", false);
        again.findViewById(R.id.rlPreview).performClick();
        assertTrue(PrefsHelper.getBoolean(app, "apply_wallpaper"));
    }

    @Test
    public void nothingIsSetWhenTheWallpaperCouldNotBeSaved() {
        // A directory at the file's path makes FileInputStream fail, so applyWallpaper returns
        // from its IOException branch.
        assertTrue(new File(app.getExternalFilesDir(null), "wallpaper.jpg").mkdirs());
        WallpaperActivity activity = open();
        activity.findViewById(R.id.install).performClick();
        assertNull(shadowOf(wallpaperManager()).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertFalse(PrefsHelper.getBoolean(app, "apply_wallpaper"));
        // The failed apply leaves the screen open.
        assertFalse(activity.isFinishing());
    }
}
