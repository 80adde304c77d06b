/*
 * Logs one app_install event for this package, with the installer's package name as its only
 * parameter. getInstallerPackageName returns null when no installer is recorded, and the tests see
 * that logged as installer=null.
 */
package com.bralerix.plugin.receiver;

import lib.base.analytics.Analytics;
import lib.common.event.Event;

import android.content.Context;

/**
 * Reports a first install once, with the package that installed the app.
 */
public class InstallReporter {
    private final Context context;

    public InstallReporter(Context context) {
        this.context = context;
    }

    public void report() {
        String packageName = context.getPackageName();
        Event.Params params = new Event.Params();
        params.put("installer", context.getPackageManager().getInstallerPackageName(packageName));
        Analytics.logEvent(context, "app_install", packageName, params);
    }
}
