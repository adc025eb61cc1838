/*
 * Compares Build.VERSION.SDK_INT with a given API level: at least, at most or exactly equal, read
 * afresh on every call.
 */
package util;

import android.os.Build;

/**
 * Checks of the running Android API level.
 */
public class AndroidVersions {

    public static boolean isAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public static boolean isAtMost(int sdk) {
        return Build.VERSION.SDK_INT <= sdk;
    }

    public static boolean isExactly(int sdk) {
        return Build.VERSION.SDK_INT == sdk;
    }
}
