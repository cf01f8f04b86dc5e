/*
 * Exposes the game tables of a SQLite database through content URIs. A static UriMatcher maps each
 * collection path, its numeric item path and, for player and player progress, an update path to a
 * table name. query, insert, update, delete and bulkInsert all resolve that table name first, then
 * run against the writable database of one shared GameDatabaseHelper, which onCreate creates and
 * so must run first. After a write changes rows, observers of the request URI are notified, and
 * query cursors watch that URI so they hear it; getUri and getUpdateUri build matching URIs for
 * callers.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

@Instrumented
public class GameContentProvider extends ContentProvider {

	private static final String TAG = GameContentProvider.class.getSimpleName();
    /**
     * Holds every pattern registered in the static block; match returns NO_MATCH (-1) for anything
     * else, which getTableName turns into an IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Shared by all instances and replaced on each onCreate call; it is null until onCreate has
     * run, so a data call before that fails with a NullPointerException once the URI has matched.
     */
    private static GameDatabaseHelper database;

    private static final String AUTHORITY = "com.pelnenix.appi3vlBY8vJa.game.provider";

    /**
     * Collection codes are 10x, single-row item codes 20x and update codes 30x, with the last
     * digit shared per table; only getType and getTableName read them.
     */
    private static final int ACHIEVEMENTS_CODE = 100;
    private static final int CATEGORIES_CODE = 101;
    private static final int GAME_INFO_CODE = 102;
    private static final int RULE_ACTIONS_CODE = 103;
    private static final int PLAYER_PROGRESS_CODE = 104;
    private static final int PLAYER_CODE = 105;
    private static final int PLAYER_ACTIONS_CODE = 106;

    private static final int ACHIEVEMENTS_ITEM_CODE = 200;
    private static final int CATEGORIES_ITEM_CODE = 201;
    private static final int GAME_INFO_ITEM_CODE = 202;
    private static final int RULE_ACTIONS_ITEM_CODE = 203;
    private static final int PLAYER_PROGRESS_ITEM_CODE = 204;
    private static final int PLAYER_ITEM_CODE = 205;
    private static final int PLAYER_ACTIONS_ITEM_CODE = 206;

    private static final int PLAYER_PROGRESS_UPDATE_CODE = 304;
    private static final int PLAYER_UPDATE_CODE = 305;


    static {
        uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENTS_ITEM_CODE);

        uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORIES_ITEM_CODE);

        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAME_INFO_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME_INFO_ITEM_CODE);

        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ACTIONS_ITEM_CODE);

        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_PROGRESS_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_PROGRESS_ITEM_CODE);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE_CODE);

        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_ITEM_CODE);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), PLAYER_UPDATE_CODE);

        uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTIONS_CODE);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), PLAYER_ACTIONS_ITEM_CODE);
    }

    private static String getBasePath(String collection) {
        return "game/" + collection + "/";
    }

    private static String getItemBasePath(String collection) {
        // # is the UriMatcher wildcard for a numeric segment, so game/categories/12 matches the
        // item code but game/categories/abc matches nothing.
        return getBasePath(collection) + "#";
    }

    private static String getUpdateBasePath(String collection) {
        // Update paths sit under game/update/ instead of beside the item path, so they never
        // overlap the numeric item pattern.
        return "game/update/" + collection + "/";
    }


    public static Uri getUri(String collection) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + getBasePath(collection));
    }

    public static Uri getUpdateUri(String collection) {
        // getUpdateUri("player_progress") gives a URI matched by PLAYER_PROGRESS_UPDATE_CODE,
        // which getType names and getTableName maps to the player_progress table.
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + getUpdateBasePath(collection));
    }

	@Override
    public boolean onCreate() {
        // Later data calls get their database from this helper, which opens or creates it on first
        // getWritableDatabase.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Throws IllegalArgumentException for an unregistered URI before the database is touched.
        // The id in an item URI is not added to the selection, so an item URI reads the whole
        // table unless the caller's selection narrows it.
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();

        // A plain SQLiteDatabase goes through the New Relic SQLiteInstrumentation wrapper; any
        // other object runs its own query. Both branches must take the same arguments. The same
        // split is used for insert, update, delete and bulk insert.
        Cursor cursor = !(db instanceof SQLiteDatabase)
                ? db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder)
                : SQLiteInstrumentation.query(db, tableName, projection, selection, selectionArgs, null, null, sortOrder);

        // Tying the cursor to the request URI lets it hear the notifyChange that the write methods
        // send for that same URI.
        if (cursor != null) {
            ContentResolver resolver = getContentResolver();
            if (resolver != null) {
                cursor.setNotificationUri(resolver, uri);
            }
        }
        return cursor;
    }

    @Override public String getType(@NonNull Uri uri) {
        // Only the two update URIs have a type; collection, item and unknown URIs all give null
        // here rather than an exception.
        switch (uriMatcher.match(uri)) {

            case PLAYER_PROGRESS_UPDATE_CODE:
                return "playerProgressUpdateType";
            case PLAYER_UPDATE_CODE:
                return "playerUpdateType";
            default:
                return null;
        }
	}

    @Override public Uri insert(@NonNull Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();

        // insert reports failure as -1 instead of throwing, which the rowId check below relies on.
        long rowId = !(db instanceof SQLiteDatabase)
                ? db.insert(tableName, null, values)
                : SQLiteInstrumentation.insert(db, tableName, null, values);


        // On failure the caller gets Uri.EMPTY, not null, and no observer is notified.
        Uri resultUri = Uri.EMPTY;
        if (rowId >= 0) {
            // The result is built from the table name, not the request URI: row 42 inserted
            // through game/update/player_progress/ comes back as game/player_progress/42, while
            // the notification still goes to the request URI.
            resultUri = ContentUris.withAppendedId(getUri(tableName), rowId);
            notifyChange(uri);
        }
        return resultUri;
    }

    @Override public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();


        int result = 0;

    	// Unlike insert and update, errors from the delete are logged and swallowed, leaving
    	// result at 0, so the caller sees zero rows and no notification is sent.
    	try {

            result = !(db instanceof SQLiteDatabase)
                    ? db.delete(tableName, selection, selectionArgs)
                    : SQLiteInstrumentation.delete(db, tableName, selection, selectionArgs);
    	}
    	catch(Exception e)
    	{
    		CCLogger.error(TAG, e.getMessage());
    	}
        if (result > 0) {
            notifyChange(uri);
        }
        return result;
    }

    @Override public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();

        int result = !(db instanceof SQLiteDatabase)
                ? db.update(tableName, values, selection, selectionArgs)
                : SQLiteInstrumentation.update(db, tableName, values, selection, selectionArgs);

        // An exception from the update reaches the caller; zero matched rows skips the
        // notification.
        if (result > 0) {
            notifyChange(uri);
        }
        return result;
    }

    @Override public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        String tableName = getTableName(uri);
        SQLiteDatabase db = database.getWritableDatabase();

        // All rows share one transaction; if insertOrThrow throws, setTransactionSuccessful is
        // never reached and endTransaction in the finally block rolls every row back.
        db.beginTransaction();
        try {

            int results = 0;

            for (ContentValues value : values) {

                long rowId = !(db instanceof SQLiteDatabase)
                        ? db.insertOrThrow(tableName, null, value)
                        : SQLiteInstrumentation.insertOrThrow(db, tableName, null, value);

                // A negative row id stops the loop with the rows inserted so far counted; for
                // three values where the second returns -1, results is 1.
                if (rowId < 0) {
                    break;
                } else {
                    results += 1;
                }
            }

            // results starts at 0 and only grows, so this branch runs on every call that gets
            // here, committing and notifying even for an empty array.
            if (results >= 0) {
                db.setTransactionSuccessful();
                notifyChange(uri);
            }
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Collection, item and update codes of a table map to one name, so all three URI shapes read
     * and write the same rows.
     */
    private String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {

            case ACHIEVEMENTS_CODE:
            case ACHIEVEMENTS_ITEM_CODE:
                return "achievements";

            case CATEGORIES_CODE:
            case CATEGORIES_ITEM_CODE:
                return "categories";

            case GAME_INFO_CODE:
            case GAME_INFO_ITEM_CODE:
                return "game_info";

            case RULE_ACTIONS_CODE:
            case RULE_ACTIONS_ITEM_CODE:
                return "rule_actions";

            case PLAYER_PROGRESS_UPDATE_CODE:
            case PLAYER_PROGRESS_CODE:
            case PLAYER_PROGRESS_ITEM_CODE:
                return "player_progress";

            case PLAYER_UPDATE_CODE:
            case PLAYER_CODE:
            case PLAYER_ITEM_CODE:
                return "player";

            case PLAYER_ACTIONS_CODE:
            case PLAYER_ACTIONS_ITEM_CODE:
                return "player_actions";

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * getContext is null until the provider is attached, so callers must handle a null resolver.
     */
    @Nullable private ContentResolver getContentResolver() {
        if (getContext() == null) {
            return null;
        }
        else {
            return getContext().getContentResolver();
        }
    }

    /**
     * A null observer argument means no observer is skipped; every one registered for this URI is
     * told.
     */
    private void notifyChange(@NonNull Uri uri) {
        ContentResolver resolver = getContentResolver();
        if (resolver != null) {
            try {
                resolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException ex) {
                // ignored; the change notification is skipped
            }
        }
    }

}
