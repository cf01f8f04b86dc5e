/*
 * Keeps the application context in a static field for code with no Context of its own, such as the
 * preference readers, and on start puts a crash-report step in front of the earlier default
 * exception handler.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

public class ApplicationDelegate extends Application {
    /**
     * Null until onCreate runs, so anything that reads it must run after application start.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // An uncaught exception saves a crash report, then goes on to the handler set before.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            CrashReporter.getInstance().saveCrashReportToFile(e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
