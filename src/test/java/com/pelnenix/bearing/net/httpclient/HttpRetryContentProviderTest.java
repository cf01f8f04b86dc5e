/*
 * Checks that the retry provider keeps rows apart per event. Reads, updates and deletes through
 * one event's URIs never reach another event's rows, and inserts the table refuses leave it as it
 * was.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues retry(String oid, String url) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("url", url);
        return values;
    }

    private String rows(Uri uri) {
        StringBuilder rows = new StringBuilder();
        // Projects oid and url so they are columns 0 and 1, sorted by oid, giving e.g. r1=u1
        // r2=u2.
        try (Cursor cursor = resolver.query(uri, new String[]{"oid", "url"}, null, null, "oid")) {
            while (cursor.moveToNext()) {
                rows.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(' ');
            }
        }
        return rows.toString().trim();
    }

    @Test
    public void rowsAreKeptPerEvent() {
        Uri first = HttpRetryContentProvider.getUri("e1").build();
        Uri second = HttpRetryContentProvider.getUri("e2").build();
        Uri one = HttpRetryContentProvider.getUri("e1").appendPath("r1").build();
        // Insert is expected to answer the collection URI with the new oid appended.
        assertEquals(one, resolver.insert(first, retry("r1", "u1")));
        resolver.insert(first, retry("r2", "u2"));
        resolver.insert(second, retry("r3", "u3"));

        assertEquals("r1=u1 r2=u2", rows(first));
        // The item URI narrows the read to that one row.
        assertEquals("r1=u1", rows(one));
        assertEquals(1, resolver.update(one, retry("r1", "new"), null, null));
        // r1 belongs to e1, so the same oid under e2 matches nothing.
        assertEquals(0, resolver.update(HttpRetryContentProvider.getUri("e2").appendPath("r1").build(), retry("r1", "x"), null, null));
        assertEquals("r1=new r2=u2", rows(first));
        assertEquals(1, resolver.delete(one, null, null));
        // r2 is an e1 row, so the e2 scope leaves it in place.
        assertEquals(0, resolver.delete(second, "oid = ?", new String[]{"r2"}));
        assertEquals("r2=u2", rows(first));
        assertEquals("r3=u3", rows(second));
    }

    @Test
    public void anInsertWithoutANewOidInsertsNothing() {
        Uri first = HttpRetryContentProvider.getUri("e1").build();
        resolver.insert(first, retry("r1", "u1"));
        // A duplicate oid and a null oid are both refused, and insert answers null.
        assertNull(resolver.insert(first, retry("r1", "again")));
        assertNull(resolver.insert(first, retry(null, "none")));
        assertEquals("r1=u1", rows(first));
    }
}
