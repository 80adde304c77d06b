/*
 * Robolectric tests of the App class and the receivers it sets up, read through the Analytics and
 * ServiceManager log lines. They check which events a first start and a later start log, and when
 * app_install is logged. They also cover the package-added and boot receivers, activity tracking,
 * and the order and thread of App.post tasks. The last test checks how memory callbacks empty
 * Glide's bitmap pool.
 */
package com.bralerix.plugin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import lib.base.util.PackageUtils;
import lib.common.ui.util.ActivityTracker;
import shared.prefs.data.util.PrefsHelper;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bralerix.plugin.Screens;
import com.bralerix.plugin.activity.MainActivity;
import com.bralerix.plugin.receiver.BootReceiver;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Suffix every analytics event line carries, naming this app's package.
     */
    private static final String CATEGORY = " category=com.ikeyboard.theme.galaxy";

    /**
     * The application was already created before each test, so the first test can read the log
     * lines of a first start.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void resetGlide() throws Exception {
        Screens.resetGlide();
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void firstStartReportsLaunchAndInstallAndLaterStartsOnlyStart() throws Exception {
        // A fresh install has no stored last_version, so both app_launch and app_install are
        // logged; kbd_version is -1 because the keyboard is absent, and installer is null because
        // none is recorded.
        assertEquals(List.of("init com.ikeyboard.theme.galaxy",
                "event app_launch" + CATEGORY + " {name=Night Sky Keyboard Theme, app_version=733, kbd_version=-1}",
                "event app_install" + CATEGORY + " {installer=null}"), logs("Analytics"));
        // The start stores the current app_version, 733, under last_version.
        assertEquals(733, PrefsHelper.getInt(app, "last_version", 0));
        // The app_launch preference is cleared off the main thread, so the test waits for it.
        Screens.await(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_launch", true));

        ShadowLog.clear();
        app.onCreate();
        // A second onCreate logs only init and app_start.
        assertEquals(List.of("init com.ikeyboard.theme.galaxy", "event app_start" + CATEGORY), logs("Analytics"));
    }

    @Test
    public void installIsReportedOnlyWithoutAStoredVersion() {
        ShadowLog.clear();
        // Any stored version, here 700, suppresses app_install, and the start then stores the
        // current version.
        PrefsHelper.putInt(app, "last_version", 700);
        app.onCreate();
        assertFalse(logs("Analytics").stream().anyMatch(line -> line.startsWith("event app_install")));
        assertEquals(733, PrefsHelper.getInt(app, "last_version", 0));

        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.example.store");
        // 0 is the default getInt returns, so it counts as no stored version and app_install is
        // logged again, now with the installer set above.
        PrefsHelper.putInt(app, "last_version", 0);
        app.onCreate();
        assertTrue(logs("Analytics").contains("event app_install" + CATEGORY + " {installer=com.example.store}"));
    }

    @Test
    public void receiversOpenTheThemeForTheKeyboardAndRunAtBoot() {
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // Broadcasts to registered receivers are delivered on the main looper, so it is idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + PackageUtils.getKeyboardPackage(app))));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The receiver must add FLAG_ACTIVITY_NEW_TASK because it starts the activity from a
        // non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(List.of("event kbd_installed" + CATEGORY), logs("Analytics"));

        // Start-up has already enabled BootReceiver through register.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, BootReceiver.class)));
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("event boot" + CATEGORY), logs("Analytics"));
        // The boot receiver initialises ServiceManager, which logs init.
        assertEquals(List.of("init"), logs("ServiceManager"));
    }

    @Test
    public void activitiesAreTrackedWhileAlive() {
        // A plain Activity is used, showing that tracking does not depend on the activity class.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(ActivityTracker.getActivities().contains(controller.get()));
        controller.pause().stop().destroy();
        assertFalse(ActivityTracker.getActivities().contains(controller.get()));
    }

    @Test
    public void postRunsTasksInOrderOnTheWorkerThread() throws Exception {
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        // A null task is accepted and does not stop the tasks posted after it.
        App.post(null);
        for (int i = 0; i < 3; i++) {
            int task = i;
            App.post(() -> ran.add(task + " " + Thread.currentThread().getName()));
        }
        // The latch task is posted last, so once it counts down the three earlier tasks have run.
        App.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Each task ran in posting order, on a thread named Worker.
        assertEquals(List.of("0 Worker", "1 Worker", "2 Worker"), ran);
    }

    @Test
    public void lowAndTrimMemoryEmptyGlidesPool() {
        BitmapPool pool = Glide.get(app).getBitmapPool();
        pool.put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // onLowMemory empties the pool.
        app.onLowMemory();
        assertNull(pool.get(10, 10, Bitmap.Config.ARGB_8888));

        pool.put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // TRIM_MEMORY_RUNNING_LOW leaves the pooled bitmap in place, while TRIM_MEMORY_COMPLETE
        // below empties the pool.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertNotNull(pool.get(10, 10, Bitmap.Config.ARGB_8888));
        pool.put(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(pool.get(10, 10, Bitmap.Config.ARGB_8888));
    }
}
