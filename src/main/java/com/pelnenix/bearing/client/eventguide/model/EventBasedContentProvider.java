/*
 * Runs content provider calls against a table in event.db, with every read and write limited to
 * the event named by the URI's first path segment. Subclasses supply the table and its oid column.
 * getSelection and getSelectionArgs turn the URI into a where clause and its arguments in matching
 * order, and insert stamps the event itself. Writes that change rows notify observers of the URI
 * they came in on.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves one table of event.db scoped per event: a URI is content://authority/eventOid/path, and
 * one more segment names a row by its oid column.
 */
public abstract class EventBasedContentProvider extends ContentProvider {
    private SQLiteOpenHelper database;

    public static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority).appendPath(eventOid).appendPath(path);
    }

    public abstract String getTableName();

    public abstract String getOidColumn();

    @Override public boolean onCreate() {
        database = new SQLiteOpenHelper(getContext(), "event.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE http_retry (oid TEXT PRIMARY KEY NOT NULL, event_oid TEXT NOT NULL, url TEXT, method TEXT, body TEXT)");
            }

            @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.getReadableDatabase().query(getTableName(), projection, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override public Uri insert(@NonNull Uri uri, ContentValues values) {
        values = new ContentValues(values);
        // The event always comes from the URI and replaces any event_oid the caller put in values.
        // The copy above leaves the caller's object unchanged.
        values.put("event_oid", uri.getPathSegments().get(0));
        // SQLiteDatabase.insert answers -1 when the row is refused, for example for a duplicate or
        // null oid, and then no change is announced.
        if (database.getWritableDatabase().insert(getTableName(), null, values) < 0) {
            return null;
        }
        notifyChange(uri);
        // The row URI is the incoming URI plus the inserted oid, e.g. .../e1/path/r1 for oid r1.
        return uri.buildUpon().appendPath(values.getAsString(getOidColumn())).build();
    }

    @Override public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return notifyChange(uri, database.getWritableDatabase().delete(getTableName(), getSelection(uri, selection), getSelectionArgs(uri, selectionArgs)));
    }

    @Override public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return notifyChange(uri, database.getWritableDatabase().update(getTableName(), values, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs)));
    }

    // The URI's event, and its oid segment when it names one row, come before the caller's selection.
    private String getSelection(Uri uri, String selection) {
        // Three segments mean eventOid/path/oid. For .../e1/path/r1 this gives event_oid = ? AND
        // the oid column = ?, while two segments give only event_oid = ?.
        String scope = uri.getPathSegments().size() > 2 ? "event_oid = ? AND " + getOidColumn() + " = ?" : "event_oid = ?";
        // The parentheses keep an OR in the caller's selection from escaping the event scope.
        return TextUtils.isEmpty(selection) ? scope : scope + " AND (" + selection + ")";
    }

    private String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        List<String> args = new ArrayList<>(uri.getPathSegments());
        // Drops the path segment, so [e1, path, r1] becomes [e1, r1], in the same order as the
        // placeholders getSelection writes. The caller's arguments follow.
        args.remove(1);
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args.toArray(new String[0]);
    }

    private int notifyChange(Uri uri, int count) {
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
