/*
 * Registered at run time on the application context for package-added broadcasts. Each broadcast's
 * package is compared with the keyboard package. On a match the receiver logs the event and starts
 * MainActivity in a new task, which then finds the keyboard installed and shows the theme form.
 */
package com.bralerix.plugin.receiver;

import lib.base.analytics.Analytics;
import lib.base.util.PackageUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bralerix.plugin.activity.MainActivity;

/**
 * When the keyboard app is installed, opens the theme screen so the user can apply the theme.
 * Other packages are ignored.
 */
public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Without a data scheme the filter would match no ACTION_PACKAGE_ADDED broadcast, because
        // these carry a package: URI.
        filter.addDataScheme("package");
        // Registered on the application context, so the receiver stays registered for the life of
        // the process, not of one activity.
        context.getApplicationContext().registerReceiver(new PackageInstallReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For package:com.example.keyboard the scheme-specific part is com.example.keyboard; the
        // keyboard name is the object equals is called on, so a null part simply fails to match.
        if (!PackageUtils.getKeyboardPackage(context).equals(intent.getData().getSchemeSpecificPart())) {
            return;
        }
        Analytics.logEvent(context, "kbd_installed", context.getPackageName(), null);
        Intent launch = new Intent(context, MainActivity.class);
        // Needed because a receiver's context is not an activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }
}
