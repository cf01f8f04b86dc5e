/*
 * Writes a throwable with build and event details to one crash_report.txt in the app files
 * directory, tells whether that file exists, and offers it through an email share chooser.
 * saveCrashReportToFile replaces any earlier report, so only the newest is kept, and
 * sendCrashReportViaEmail attaches whatever file is present at that moment through a FileProvider
 * URI. Every call reads the application Context from ApplicationDelegate, so that must be set
 * first. Recipient, subject and body come from protected methods that subclasses can override.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {
    /**
     * Created on the first getInstance call; the class holds no other state, so every method works
     * from the file on disk.
     */
    private static CrashReporter instance;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public void saveCrashReportToFile(Throwable e) {
        // Date Strings
        String dateFormat = "yyyy-MM-dd HH:mm:ss z";
        // The z pattern prints the zone name, which reads UTC because the formatter's zone is set
        // on the next lines.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(tz);

        // getTime is a fixed instant, so the text's zone comes from the formatter, not from this
        // calendar.
        Calendar calendar = Calendar.getInstance(tz);
        String crashTime = "CC App Crash Date: " + sdf.format(calendar.getTime());

        String ccAppOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String environment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildVersion = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        // Built even when no event is selected, but written out only when the selected oid is
        // non-empty.
        String ccEventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File reportFile = getCrashFile();
        // Removing the old report first keeps only the latest crash.
        if (reportFile.exists()) {
            reportFile.delete();
        }
        if (reportFile.getParentFile() != null && !reportFile.getParentFile().exists()) {
            reportFile.getParentFile().mkdirs();
        }

        // Any IOException from creating or opening the file is swallowed, so a failed save leaves
        // no report or an empty one and the caller is not told.
        try {
            reportFile.createNewFile();

            PrintWriter print = new PrintWriter(reportFile);

            print.println(crashTime);
            print.println(ccAppOid);
            print.println(environment);
            print.println(buildVersion);
            print.println(releaseVersion);
            if(!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                print.println(ccEventOid);
            }
            // println of two newlines ends in three line breaks, leaving blank lines between the
            // header and the stack trace.
            print.println("\n\n");

            e.printStackTrace(print);

            print.close();

        } catch (IOException io) {
        }
    }


    public boolean crashReportExists() {
        File reportFile = getCrashFile();
        // Neither this method nor sendCrashReportViaEmail deletes the file; only the next save
        // replaces it.
        return reportFile.exists();
    }

    @NonNull
    private File getCrashFile() {
        // The single fixed path shared by saving, checking and attaching.
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());

        // NEW_TASK is required, here and on the chooser, because the chooser is started from the
        // application Context, not an Activity.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the chosen mail app read the FileProvider URI attached below.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        File attachment = getCrashFile();

        // Without a report file the mail is still offered, just with no attachment.
        if (attachment.exists()) {
            // getUriForFile throws IllegalArgumentException when the authority has no configured
            // path covering this file, and that exception is not caught here.
            Uri uri = FileProvider.getUriForFile(context, "com.pelnenix.appi3vlBY8vJa.file.provider", attachment);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        try {
			final Intent chooser = Intent.createChooser(emailIntent, context.getString(R.string.universal_action_chooser));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            // Shown when no activity can handle the chooser.
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient() {

        // App-level admins get the report at their own display email; everyone else gets the fixed
        // support address.
        boolean isSalesOrFSC = User.getInstance().isAdminAtAppLevel();

        if(isSalesOrFSC) {
            return User.getInstance().getDisplayEmail();
        }

        return "crash-reports@support.example";
    }

    /**
     * Subject and body are format strings that take the app display name as their only argument.
     */
    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}
