package lib.base.analytics;

import lib.common.event.Event;

import android.content.Context;
import android.util.Log;

/**
 * Replacement for the analytics library, whose server is not available here: each event and
 * action is written to Logcat as one line, so a run can read what was reported. No network.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void init(Context context, String key, String secret) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void logEvent(Context context, String event, String category, Event.Params params) {
        Log.i(TAG, "event " + event + " category=" + category + (params == null ? "" : " " + params));
    }

    public static void logAction(Context context, String target, String action) {
        Log.i(TAG, "action " + target + " " + action);
    }
}
