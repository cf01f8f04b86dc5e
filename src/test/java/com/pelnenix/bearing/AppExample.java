/*
 * Drives the app end to end through its public entry points and prints each result. It covers two
 * game players, a retried request scoped to one event, a saved crash report read back from the
 * files directory, and the mail intent that sending the report starts.
 */
package com.pelnenix.bearing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;
import com.pelnenix.util.CrashReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Starts the app under Robolectric and does a caller's part: mvn -B test -Dtest=AppExample */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();

        Uri players = GameContentProvider.getUri("player");
        // Runs twice, inserting player-10 and player-20, so the points DESC query lists player-20
        // first.
        for (int points = 10; points <= 20; points += 10) {
            ContentValues player = new ContentValues();
            player.put("oid", "player-" + points);
            player.put("points", points);
            System.out.println("game insert: " + resolver.insert(players, player));
        }
        System.out.println("game query: " + dump(resolver.query(players, null, null, null, "points DESC")));

        // The event oid is the URI's first segment, so the row is tied to event-1 without the
        // values naming it.
        Uri retries = HttpRetryContentProvider.getUri("event-1").build();
        ContentValues retry = new ContentValues();
        retry.put("oid", "retry-1");
        retry.put("url", "https://example.com/check-in");
        retry.put("method", "POST");
        System.out.println("retry insert: " + resolver.insert(retries, retry));
        System.out.println("retry query: " + dump(resolver.query(retries, null, null, null, null)));

        CrashReporter.getInstance().saveCrashReportToFile(new IllegalStateException("example crash"));
        System.out.println("crash report:");
        Files.readAllLines(new File(app.getFilesDir(), "crash_report.txt").toPath()).forEach(System.out::println);

        CrashReporter.getInstance().sendCrashReportViaEmail();
        // The report is sent through a chooser, and the mail itself is the intent stored inside it
        // under EXTRA_INTENT.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("email to " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + ": " + mail.getStringExtra(Intent.EXTRA_SUBJECT)
                + ", attached " + mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private static String dump(Cursor cursor) {
        // Closes the cursor once it has been dumped, including when dumping throws.
        try (cursor) {
            return DatabaseUtils.dumpCursorToString(cursor);
        }
    }
}
