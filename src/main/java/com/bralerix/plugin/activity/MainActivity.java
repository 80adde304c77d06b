/*
 * Chooses at creation between two preview screens by the keyboard package's version. A version of
 * -1 builds the install form, whose button opens the store page. Any other version builds the
 * theme form, whose button and preview area both launch the keyboard app with this package's name.
 * Exactly one of installView and themeView is set in onCreate and never changes afterwards. The
 * lifecycle callbacks forward resume, pause and stop to whichever one was set, and the starting
 * intent's "source" extra is handed to it.
 */
package com.bralerix.plugin.activity;

import lib.base.util.PackageUtils;
import shared.prefs.data.util.PrefsHelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ikeyboard.theme.galaxy.R;
import com.bralerix.plugin.view.PreviewInstallView;
import com.bralerix.plugin.view.PreviewThemeView;

/**
 * The launcher screen: PreviewInstallView while the keyboard app is not installed, otherwise
 * PreviewThemeView, which applies this theme in the keyboard app.
 */
public class MainActivity extends Activity {
    /**
     * Set only when the keyboard is missing; whether it is null is what each lifecycle callback
     * tests to tell the two forms apart.
     */
    private PreviewInstallView installView;
    /**
     * Set only in the theme branch; onRestart checks it for null because the install form has no
     * restart step.
     */
    private PreviewThemeView themeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent carries no source extra, as when the launcher starts the activity;
        // the view receives it either way.
        String source = getIntent().getStringExtra("source");
        // -1 is the value treated as not installed; any other version, such as the 100 the tests
        // install, selects the theme form.
        if (PackageUtils.getPackageVersion(this, PackageUtils.getKeyboardPackage(this)) == -1) {
            installView = (PreviewInstallView) getLayoutInflater().inflate(R.layout.preview_install, null);
            installView.setSource(source);
            installView.setLogo(R.drawable.ic_logo);
            installView.setCta(R.string.install_keyboard);
            installView.setInstallDescription(getText(R.string.install_description));
            installView.setKeyboardScreenshotRes(R.drawable.screenshot);
            installView.setOnInstallListener(v -> openStore());
            installView.inflatePreview();
            setContentView(installView);
        } else {
            themeView = (PreviewThemeView) getLayoutInflater().inflate(R.layout.preview_theme, null);
            themeView.setSource(source);
            themeView.setLogo(R.drawable.ic_logo);
            themeView.setCta(R.string.apply);
            themeView.setKeyboardScreenshotRes(R.drawable.screenshot);
            // One listener serves both the button and the preview area, so a tap on either applies
            // the theme; the theme test clicks both.
            View.OnClickListener apply = v -> applyTheme();
            themeView.setOnInstallListener(apply);
            themeView.setOnPreviewInstallListener(apply);
            themeView.inflatePreview();
            setContentView(themeView);
        }
    }

    /**
     * Asks for the keyboard's store page through the market scheme; any exception from
     * startActivity, such as no app handling that scheme, is swallowed and the screen stays as it
     * is.
     */
    private void openStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + PackageUtils.getKeyboardPackage(this))));
        } catch (Exception e) {

        }
    }

    /**
     * Opens the keyboard app with this theme's package, so it applies the theme.
     */
    private void applyTheme() {
        // Null when the keyboard package has no launcher activity; then nothing is started and
        // apply_kb is left unset.
        Intent intent = getPackageManager().getLaunchIntentForPackage(PackageUtils.getKeyboardPackage(this));
        if (intent == null) {
            return;
        }
        intent.putExtra("theme_package", getPackageName());
        startActivity(intent);
        // Written only after startActivity returns, so a launch that throws leaves the flag unset;
        // the tests show the finger moving to the wallpaper step once it is true.
        PrefsHelper.putBoolean(this, "apply_kb", true);
    }

    /**
     * Back from the keyboard app or the wallpaper screen, the finger is placed again at the next
     * step.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Null on the install form, which has no preview to restart.
        if (themeView != null) {
            themeView.restartPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // themeView is non-null whenever installView is null, because onCreate always sets one of
        // them.
        if (installView != null) {
            installView.resumePreview();
        } else {
            themeView.resumePreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (installView != null) {
            installView.pausePreview();
        } else {
            themeView.pausePreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (installView != null) {
            installView.stopPreview();
        } else {
            themeView.stopPreview();
        }
    }
}
