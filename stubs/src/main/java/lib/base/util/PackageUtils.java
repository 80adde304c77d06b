package lib.base.util;

import android.content.Context;
import android.content.pm.PackageManager;

/** Replacement for the base library's package helpers, read from PackageManager. */
public final class PackageUtils {
    private PackageUtils() {
    }

    /** The keyboard app this theme is for: the string resource "keyboard_package". */
    public static String getKeyboardPackage(Context context) {
        return context.getString(context.getResources()
                .getIdentifier("keyboard_package", "string", context.getPackageName()));
    }

    public static int getAppVersion(Context context) {
        return getPackageVersion(context, context.getPackageName());
    }

    /** The package's versionCode, or -1 when it is not installed. */
    public static int getPackageVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
