/*
 * Checks the crash reporter under Robolectric. It covers the report file's header and trace, its
 * replacement on each save, and the report written for an uncaught exception. It also covers the
 * mail intent with its recipient choice and the toast shown when nothing can take the mail. Each
 * test starts on a fresh application, so no report exists at first.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CrashReporter reporter = CrashReporter.getInstance();

    private String report() throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "crash_report.txt").toPath()));
    }

    /**
     * Sends the report and unwraps the started chooser, failing unless the started activity is a
     * chooser.
     */
    private Intent sentMail() {
        reporter.sendCrashReportViaEmail();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aSaveWritesTheHeaderAndTraceAndReplacesTheLastReport() throws Exception {
        assertFalse(reporter.crashReportExists());
        reporter.saveCrashReportToFile(new RuntimeException("first"));
        assertTrue(reporter.crashReportExists());
        // The header lines come first, then three empty lines, then the exception's trace, with
        // the date in UTC.
        assertTrue(report().matches("(?s)CC App Crash Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC\n"
                + "CC App Oid: local-app\nCC Build Environment: development\nCC Build Sha: local-build\n"
                + "CC Release Version: 1.0\n\n\n\njava.lang.RuntimeException: first\n.*"));

        // commit writes at once, so the next save already sees the selected event.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selected_event_oid", "event-7").commit();
        reporter.saveCrashReportToFile(new RuntimeException("second"));
        // The event line follows the release version only when an event is selected. The new save
        // replaces the file rather than adding to it.
        assertTrue(report().contains("CC Release Version: 1.0\nCC Event Oid: event-7\n"));
        assertFalse(report().contains("first"));
    }

    @Test
    public void anUncaughtExceptionSavesAReport() throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("uncaught");
        });
        thread.start();
        // join waits until the thread has died, which is after the default handler set at
        // application start has written the report.
        thread.join();
        assertTrue(report().contains("java.lang.IllegalStateException: uncaught"));
    }

    @Test
    public void theMailGoesToTheAdminOrSupportWithTheReportAttached() {
        reporter.saveCrashReportToFile(new RuntimeException("mailed"));
        Intent mail = sentMail();
        assertEquals("text/plain", mail.getType());
        assertEquals("crash-reports@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Events crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The crash report of Events is attached.", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://com.pelnenix.appi3vlBY8vJa.file.provider/files/crash_report.txt"), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Once the user is an app-level admin with a display email, the mail goes to that address
        // instead of the default one.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("user_admin_at_app_level", true).putString("user_display_email", "admin@example.com").commit();
        assertEquals("admin@example.com", sentMail().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void aToastTellsWhenNoAppTakesTheMail() {
        // Makes Robolectric refuse activities that nothing resolves, as when no app can take the
        // mail.
        shadowOf(app).checkActivities(true);
        reporter.sendCrashReportViaEmail();
        assertEquals("No email app is installed", ShadowToast.getTextOfLatestToast());
    }
}
