/*
 * Creates game.db's seven tables with one identical schema on first open: an autoincrementing _id,
 * a unique non-null oid, a name and integer points.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens game.db, which holds the tables that GameContentProvider serves.
 */
public class GameDatabaseHelper extends SQLiteOpenHelper {
    private static final String[] TABLES = {"achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"};

    public GameDatabaseHelper(Context context) {
        super(context, "game.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // The UNIQUE oid makes a second row with the same oid fail with a constraint error,
            // which the provider tests rely on.
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT NOT NULL UNIQUE, name TEXT, points INTEGER)");
        }
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
