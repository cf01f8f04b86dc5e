/*
 * Reads the build sha from the application's manifest meta-data, and answers null when the package
 * manager does not know this package.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ErrorTracker {
    /**
     * Returns the build sha that the manifest keeps in the application's meta-data bundle.
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("build_sha");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
