/*
 * Sets up the process on start. It stores the application as a static context and starts one
 * shared background worker thread. It then initializes analytics and other services, registers
 * receivers, logs a launch or start event, makes a one-time install report, and tracks activities
 * through lifecycle callbacks. Other code gets the context through getAppContext and queues
 * background work through post, which feeds the single worker thread, so queued tasks run one at a
 * time in posting order.
 */
package com.bralerix.plugin.manager;

import lib.base.analytics.Analytics;
import lib.base.util.AppConfig;
import lib.base.util.PackageUtils;
import lib.common.event.Event;
import lib.common.ui.util.ActivityTracker;
import lib.service.core.ServiceManager;
import shared.prefs.data.util.PrefsHelper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.ikeyboard.theme.galaxy.R;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bralerix.plugin.receiver.InstallReporter;
import com.bralerix.plugin.receiver.PackageInstallReceiver;
import com.smartcross.app.CrossAppManager;

public class App extends MultiDexApplication {
    private static App instance;

    private static HandlerThread workerThread;
    private static Handler workerHandler;

    /**
     * Null runnables are dropped. Otherwise the task joins the shared worker queue; only if no
     * handler is available does it run on a fresh thread, outside that ordering.
     */
    public static void post(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        Handler handler = getWorkerHandler();
        if (handler != null) {
            handler.post(runnable);
        } else {
            new Thread(runnable).start();
        }
    }

    /**
     * Returns null until onCreate has stored the instance.
     */
    public static Context getAppContext() {
        return instance;
    }

    /**
     * Starts the worker thread on the first call; synchronized so that concurrent first callers
     * cannot each create a thread.
     */
    public static synchronized Handler getWorkerHandler() {
        if (workerThread == null) {
            workerThread = new HandlerThread("Worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    /**
     * Each activity is added and prepared in ActivityTracker when created and removed when
     * destroyed; the other callbacks are left empty.
     */
    private void registerActivityCallbacks() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTracker.add(activity);
                ActivityTracker.prepare(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityTracker.remove(activity);
            }
        });
    }

    /**
     * The "app_launch" preference defaults to true, so the first run logs "app_launch" with the
     * app name and the app and keyboard versions, and every later run logs only "app_start".
     */
    public void reportAppLaunch() {
        boolean appLaunch = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("app_launch", true);
        if (appLaunch) {
            String keyboardPackage = PackageUtils.getKeyboardPackage(this);
            Event.Params params = new Event.Params();
            params.put("name", getString(R.string.app_name));
            params.put("app_version", PackageUtils.getAppVersion(this) + "");
            params.put("kbd_version", PackageUtils.getPackageVersion(this, keyboardPackage) + "");
            Analytics.logEvent(this, "app_launch", getPackageName(), params);
            // The flag is cleared on the worker thread, where the synchronous commit does not
            // block the main thread; if the process ends before the task runs, the next start
            // reports "app_launch" again.
            post(new Runnable() {
                @Override
                public void run() {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .edit().putBoolean("app_launch", false).commit();
                }
            });
        } else {
            Analytics.logEvent(this, "app_start", getPackageName(), null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else so getAppContext already returns this application during the
        // remaining steps.
        instance = this;

        new AppConfig.Builder().setEnabled(false);

        // Started here so that the post in reportAppLaunch finds the worker ready.
        getWorkerHandler();
        Analytics.init(this, "YOUR_APP_KEY", "YOUR_APP_SECRET");

        CrossAppManager.init(getApplicationContext());
        ServiceManager.getInstance().init(getApplicationContext());

        AdManager.getInstance().init();

        // Comes after Analytics.init, so the launch event is logged through an initialized client.
        reportAppLaunch();
        BootReceiver.register(this);
        PackageInstallReceiver.register(this);

        // A stored 0, or no stored value, marks a first install, and only then does
        // InstallReporter run. The stored value is rewritten only when it differs from
        // currentVersion, so an upgrade updates it without reporting the install again.
        int lastVersion = PrefsHelper.getInt(this, "last_version", 0);
        boolean firstTime = lastVersion == 0;
        if (firstTime) {
            new InstallReporter(this).report();
        }
        int currentVersion = 733;
        if (currentVersion != lastVersion) {
            PrefsHelper.putInt(this, "last_version", currentVersion);
        }

        registerActivityCallbacks();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the level through so Glide trims its caches to match.
        Glide.get(this).trimMemory(level);
    }
}
