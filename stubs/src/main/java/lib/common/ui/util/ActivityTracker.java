package lib.common.ui.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** Replacement for the UI library's activity tracker: keeps the live activities in creation order. */
public final class ActivityTracker {
    private static final List<Activity> ACTIVITIES = new ArrayList<>();

    private ActivityTracker() {
    }

    public static synchronized void add(Activity activity) {
        ACTIVITIES.add(activity);
    }

    /** Nothing to set up per activity in this replacement. */
    public static void prepare(Activity activity) {
    }

    public static synchronized void remove(Activity activity) {
        ACTIVITIES.remove(activity);
    }

    public static synchronized List<Activity> getActivities() {
        return new ArrayList<>(ACTIVITIES);
    }
}
