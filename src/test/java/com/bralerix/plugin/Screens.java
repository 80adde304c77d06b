package com.bralerix.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import lib.base.util.PackageUtils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests and the host: the keyboard app, waiting for other threads, reattaching a
 * screen, Glide's reset.
 */
public final class Screens {
    private Screens() {
    }

    /** Installs the keyboard app, version 100, with a launcher activity. */
    public static void installKeyboard(Context context) {
        String keyboard = PackageUtils.getKeyboardPackage(context);
        PackageInfo info = new PackageInfo();
        info.packageName = keyboard;
        info.versionCode = 100;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(keyboard, keyboard + ".MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Runs the main looper frame by frame until done holds, while Glide's and the blur's threads
     * work: a pending layout holds back posted tasks until its frame.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Advances the clock frame by frame, as the screen does, under a paused Choreographer. */
    public static void play(int millis) {
        for (int time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Takes the screen's view out of its window and puts it back, so it detaches and reattaches. */
    public static View reattach(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View view = content.getChildAt(0);
        content.removeView(view);
        content.addView(view);
        return view;
    }

    /** Glide keeps one instance per process, bound to the first test's application. */
    public static void resetGlide() throws ReflectiveOperationException {
        Field glide = Glide.class.getDeclaredField("glide");
        glide.setAccessible(true);
        glide.set(null, null);
    }
}
