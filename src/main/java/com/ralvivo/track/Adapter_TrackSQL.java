/*
 * Stores tracked shipments in one SQLite table, one row per entry with name, code, long status,
 * date and short status code, behind insert, delete, update and query helpers. The helper and
 * database handle are static, so open() must run before any other method, or db is null. Both
 * queries return cursors already moved to the first row. The nested helper creates the table on
 * first use and adds columns when an older schema version is upgraded.
 */
package com.ralvivo.track;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressWarnings("WeakerAccess")
public class Adapter_TrackSQL {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_NAME = "track_name";
    public static final String KEY_CODE = "track_code";
    public static final String KEY_STATUS = "track_status";
    public static final String KEY_DATE = "track_date";
    public static final String KEY_STATUS_SHORT = "track_status_shortID";

    /**
     * Column order here fixes the COL_ indexes below; for example, COL_DATE is 4 because KEY_DATE
     * is the fifth entry.
     */
    private static final String[] ALL_KEYS = new String[] {KEY_ROWID, KEY_NAME, KEY_CODE, KEY_STATUS, KEY_DATE, KEY_STATUS_SHORT};

    public static final int COL_ROWID = 0;
    public static final int COL_NAME = 1;
    public static final int COL_CODE = 2;
    public static final int COL_STATUS = 3;
    public static final int COL_DATE = 4;
    public static final int COL_STATUS_SHORT = 5;

    private static final String DATABASE_NAME = "trackDB";
    private static final String DATABASE_TABLE = "mainTable";
    /**
     * Raising this runs onUpgrade on existing databases, while fresh installs run only onCreate,
     * so the create SQL must describe the latest schema.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Static, so all instances share one helper and one handle, and each constructor call replaces
     * the helper.
     */
    private static DatabaseHelper myDBHelper;
    private static SQLiteDatabase db;

    private static final String DATABASE_CREATE_SQL =
            "create table " + DATABASE_TABLE + " ("
                    + KEY_ROWID + " integer primary key autoincrement, "

                    + KEY_NAME + " text not null, "
                    + KEY_CODE + " text not null, "

                    + KEY_STATUS + " text not null , "
                    + KEY_DATE + " text not null, "
                    + KEY_STATUS_SHORT + " text not null "
                    + ");";

    // Create the database helper.
    public Adapter_TrackSQL(Context c) {
        myDBHelper = new DatabaseHelper(c);
    }

    // Open the database
    public void open() {
        // The first call creates the database file, running onCreate or onUpgrade as needed.
        db = myDBHelper.getWritableDatabase();
    }

    // Insert a new tracking entry to database
    public void insertRow(String name, String code, String status, String date, String status_id) {

        // All five columns are declared not null, so a null argument makes the insert fail;
        // SQLiteDatabase.insert signals this by returning -1, not by throwing.
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_CODE, code);

        initialValues.put(KEY_STATUS, status);
        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_STATUS_SHORT, status_id);

        // Insert the data
        db.insert(DATABASE_TABLE, null, initialValues);

    }

    // Delete a row from the database based on key id
    public void deleteRow(long rowId) {
        // rowId is a long, so the where clause holds only a number; if no row matches, nothing is
        // deleted.
        String where = KEY_ROWID + "=" + rowId;
        db.delete(DATABASE_TABLE, where, null);
    }

    // Return all data from database
    public Cursor getAllRows() {
        String where = null;
        // A distinct query over all columns, sorted by KEY_DATE in descending text order; on an
        // empty table moveToFirst returns false and the cursor is still returned.
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, KEY_DATE+" DESC", null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    // Return row based on key id
    public Cursor getRow(long rowId) {
        String where = KEY_ROWID + "=" + rowId;
        // Filters on the autoincrement primary key, so the cursor holds at most one row.
        Cursor c = db.query(true, DATABASE_TABLE, ALL_KEYS, where, null, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    // Update row for database
    public void updateRow(long rowId, String name, String code, String status, String date, String status_id) {
        String where = KEY_ROWID + "=" + rowId;

        ContentValues keyValueToUpdate = new ContentValues();
        keyValueToUpdate.put(KEY_NAME, name);
        keyValueToUpdate.put(KEY_CODE, code);

        keyValueToUpdate.put(KEY_STATUS, status);
        keyValueToUpdate.put(KEY_DATE, date);
        keyValueToUpdate.put(KEY_STATUS_SHORT, status_id);

        // All five columns are overwritten, so callers must pass every field, not just the changed
        // ones.
        db.update(DATABASE_TABLE, keyValueToUpdate, where, null);
    }


    // create database
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // Create table
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(DATABASE_CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Steps are cumulative and run in order: a version 2 database gets both columns, while
            // a version 3 one gets only the short status column. Existing rows take the defaults,
            // '-' for the date and 'WAIT4PICKUP' for the status code.
            if (oldVersion < 3) {
                // add new column named 'track_date'
                sqLiteDatabase.execSQL( "ALTER TABLE "+ DATABASE_TABLE + " ADD COLUMN track_date TEXT DEFAULT '-'" );
            }

            if (oldVersion < 4) {
                // add new column named 'track_status_shortID'
                sqLiteDatabase.execSQL( "ALTER TABLE "+ DATABASE_TABLE + "  ADD COLUMN track_status_shortID TEXT DEFAULT 'WAIT4PICKUP'" );
            }
        }
    }

}
