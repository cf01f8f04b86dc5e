/*
 * Checks the game content provider through a ContentResolver under Robolectric. It covers row URIs
 * and refusals on insert, selection and sort on query, and counts from update, delete and
 * bulkInsert. It also covers types for the update URIs, change notification and unknown tables.
 * Each test starts on a fresh application, so its database begins empty and ids start at 1.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri players = GameContentProvider.getUri("player");

    private static ContentValues row(String oid, int points) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("points", points);
        return values;
    }

    /**
     * Lists the matching oids ordered by points DESC, joined by spaces, or an empty string when
     * nothing matches.
     */
    private String oids(Uri uri, String selection, String... selectionArgs) {
        StringBuilder oids = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, null, selection, selectionArgs, "points DESC")) {
            while (cursor.moveToNext()) {
                oids.append(cursor.getString(cursor.getColumnIndexOrThrow("oid"))).append(' ');
            }
        }
        return oids.toString().trim();
    }

    @Test
    public void insertAnswersTheRowUriOrEmptyWhenRefused() {
        Uri uri = resolver.insert(GameContentProvider.getUri("achievements"), row("a", 1));
        assertEquals("content://com.pelnenix.appi3vlBY8vJa.game.provider/game/achievements/1", uri.toString());
        // The second insert reuses oid a, which the unique constraint refuses, and the expected
        // answer is Uri.EMPTY rather than null.
        assertEquals(Uri.EMPTY, resolver.insert(GameContentProvider.getUri("achievements"), row("a", 2)));
    }

    @Test
    public void queryThroughCollectionAndItemUrisWithSelectionAndOrder() {
        resolver.insert(players, row("low", 1));
        resolver.insert(players, row("high", 9));
        assertEquals("high low", oids(players, null));
        // The rows got _id 1 for low and 2 for high. The expected result shows that the oid
        // selection picks the row, not the id in this item URI.
        Uri item = Uri.withAppendedPath(players, "2");
        assertEquals("low", oids(item, "oid = ?", "low"));
        try (Cursor cursor = resolver.query(item, null, null, null, null)) {
            // The cursor is expected to watch the exact URI it was queried with.
            assertEquals(item, cursor.getNotificationUri());
        }
    }

    @Test
    public void updateThroughPlainAndUpdateUrisAnswersTheCount() {
        resolver.insert(players, row("p", 1));
        resolver.insert(GameContentProvider.getUri("player_progress"), row("q", 1));
        ContentValues points = new ContentValues();
        points.put("points", 5);
        // With no selection, the update URI changes every player row, which here is just the one.
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player"), points, null, null));
        assertEquals(1, resolver.update(GameContentProvider.getUpdateUri("player_progress"), points, "oid = ?", new String[]{"q"}));
        // No row has oid none, so nothing changes and the count is 0.
        assertEquals(0, resolver.update(players, points, "oid = ?", new String[]{"none"}));
        assertEquals("p", oids(players, "points = 5"));
    }

    @Test
    public void deleteAnswersTheCountAndZeroWithALogWhenItFails() {
        resolver.insert(players, row("p", 1));
        // The unknown column makes the delete fail. The expected outcome is a count of 0 and a
        // logged error, not an exception.
        assertEquals(0, resolver.delete(players, "no_such_column = 1", null));
        assertFalse(ShadowLog.getLogsForTag("GameContentProvider").isEmpty());
        assertEquals(1, resolver.delete(players, "oid = ?", new String[]{"p"}));
        assertEquals("", oids(players, null));
    }

    @Test
    public void bulkInsertCommitsTheBatchOrRollsItAllBack() {
        assertEquals(2, resolver.bulkInsert(players, new ContentValues[]{row("a", 1), row("b", 2)}));
        // The second batch fails on the duplicate a, and c is expected to be rolled back with it,
        // leaving b (2 points) before a (1).
        assertThrows(SQLiteConstraintException.class,
                () -> resolver.bulkInsert(players, new ContentValues[]{row("c", 3), row("a", 4)}));
        assertEquals("b a", oids(players, null));
    }

    @Test
    public void getTypeNamesOnlyTheUpdateUris() {
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        // A plain collection URI has no type.
        assertNull(resolver.getType(players));
    }

    @Test
    public void aWriteNotifiesObserversOfItsUri() {
        boolean[] changed = {false};
        resolver.registerContentObserver(players, false, new ContentObserver(null) {
            @Override public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        resolver.insert(players, row("p", 1));
        // The observer is expected to have been called by the time insert returns.
        assertTrue(changed[0]);
    }

    @Test
    public void aUriThatMatchesNothingThrows() {
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(GameContentProvider.getUri("unknown"), row("p", 1)));
    }
}
