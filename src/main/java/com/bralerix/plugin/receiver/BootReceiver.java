/*
 * Logs a boot event and initialises the service manager when the device finishes booting, once
 * register has switched the component on at run time. register passes DONT_KILL_APP, so enabling
 * the component does not stop the running process.
 */
package com.bralerix.plugin.receiver;

import lib.base.analytics.Analytics;
import lib.service.core.ServiceManager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Declared disabled in the manifest for BOOT_COMPLETED; register() enables it.
 */
public class BootReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, BootReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Analytics.logEvent(context, "boot", context.getPackageName(), null);
        // Passes the process-wide application context rather than the one given to this call.
        ServiceManager.getInstance().init(context.getApplicationContext());
    }
}
