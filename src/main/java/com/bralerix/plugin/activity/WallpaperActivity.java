/*
 * Builds the wallpaper screen from its layout and wires the button and the preview area to one
 * apply step. That step streams wallpaper.jpg from the app's external files directory into
 * WallpaperManager. On success it sets the apply_wallpaper flag, logs the action with the intent's
 * source extra and finishes. A missing directory or an IOException returns early and leaves the
 * screen open. onResume and onPause forward to the view's refresh and pause.
 */
package com.bralerix.plugin.activity;

import lib.base.analytics.Analytics;
import shared.prefs.data.util.PrefsHelper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.galaxy.R;
import com.bralerix.plugin.view.WallpaperInstallView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the theme's wallpaper, which WallpaperInstallView saves, and sets it as the device
 * wallpaper.
 */
public class WallpaperActivity extends Activity {
    private WallpaperInstallView wallpaperView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallpaperView = (WallpaperInstallView) getLayoutInflater().inflate(R.layout.activity_wallpaper, null);
        wallpaperView.setInstallDescription(getText(R.string.wallpaper_description));
        View.OnClickListener apply = v -> applyWallpaper();
        wallpaperView.setOnInstallListener(apply);
        wallpaperView.setOnPreviewInstallListener(apply);
        setContentView(wallpaperView);
    }

    /**
     * Sets the wallpaper from the file WallpaperInstallView saved; when there is none, the screen
     * stays as it is.
     */
    private void applyWallpaper() {
        // Null when shared storage is unavailable; the tests find the saved file in this same
        // directory.
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        // try-with-resources closes the stream whether setStream succeeds or throws; a directory
        // at this path fails to open with a FileNotFoundException, which is an IOException.
        try (InputStream in = new FileInputStream(new File(dir, "wallpaper.jpg"))) {
            WallpaperManager.getInstance(this).setStream(in);
        } catch (IOException e) {
            // Nothing after the try runs on failure, so the flag stays unset, no action is logged
            // and the activity stays open.
            return;
        }
        PrefsHelper.putBoolean(this, "apply_wallpaper", true);
        Analytics.logAction(this, "apply_wallpaper", getIntent().getStringExtra("source"));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        wallpaperView.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wallpaperView.pause();
    }
}
