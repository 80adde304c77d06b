/*
 * Writes use apply, saving to disk asynchronously; a boolean never stored reads as false.
 */
package shared.prefs.data.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Replacement for the shared preferences library, on the app's default SharedPreferences. */
public final class PrefsHelper {
    private PrefsHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
