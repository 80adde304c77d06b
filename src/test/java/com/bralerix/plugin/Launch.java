package com.bralerix.plugin;

import static org.robolectric.Shadows.shadowOf;

import lib.base.util.PackageUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.bralerix.plugin.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The app's host for the README's start command, run as `mvn -q test -Dtest=Launch`: Robolectric
 * creates the Application from the manifest, the launcher activity opens on a phone-sized screen,
 * Glide's images are delivered, the screen is drawn into target/launch.png and the Logcat lines
 * are printed. -Dstarts=2 runs the start-up again with the same preferences, as a second start does;
 * -Dkeyboard.installed=true installs the keyboard app and broadcasts it, as the system does;
 * -Dtap=id,id taps those views in turn, as a user would, and the screen they lead to is drawn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int start = 1; start < Integer.getInteger("starts", 1); start++) {
            settle();
            app.onCreate();
        }
        if (Boolean.getBoolean("keyboard.installed")) {
            Screens.installKeyboard(app);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                    Uri.parse("package:" + PackageUtils.getKeyboardPackage(app))));
            settle();
            System.out.println("started " + shadowOf(app).getNextStartedActivity());
        }
        open(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)));
        for (String tap : System.getProperty("tap", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            Activity top = screens.peek().get();
            System.out.println("tap " + tap);
            top.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
            settle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("started " + started.toUri(0));
            }
            if (started != null && started.getComponent() != null
                    && app.getPackageName().equals(started.getComponent().getPackageName())) {
                screens.peek().pause().stop();
                open(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                        .asSubclass(Activity.class), started));
            } else if (top.isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().start().resume();
            } else if (started != null) {
                // Another app came to the front; the user comes back.
                screens.peek().pause().stop().restart().start().resume();
            }
            settle();
        }
        View root = screens.peek().get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (OutputStream out = new FileOutputStream("target/launch.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screens.peek().get().getLocalClassName() + " drawn to target/launch.png");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }

    private void open(ActivityController<? extends Activity> controller) throws Exception {
        screens.push(controller.setup());
        settle();
    }

    /** Lets Glide's and the blur's threads finish and runs what they post, with the animations. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }
}
