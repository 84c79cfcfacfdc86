/*
 * Defines the SQLite file and the schema of the error table, along with the column-name constants
 * that MyDbDao uses for its inserts. The table is created when the database file is first opened,
 * and a version upgrade drops it and creates it again.
 */
package com.dortenia.rkaidoccamera.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "aihomework.db";
    private static final int DB_VERSION = 1;
    public static final String TABLE_NAME = "error";
    public static final String COLUMN_INDEX = "error_index";
    public static final String COLUMN_STR = "str";
    public static final String COLUMN_GRADE = "grade";
    public static final String COLUMN_SUBJECT = "subject";
    public static final String COLUMN_KNOWLEDGE = "knowledge";
    public static final String COLUMN_IMG_PATH = "img_path";

    private final String TAG = this.getClass().getSimpleName();

    public MyDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    private void createDB(SQLiteDatabase db) {
        // The columns are _id, then mime_type, then error_index as INT, then the other five as
        // TEXT, each name filled in from the constants in the format call.
        String sql = String.format("CREATE TABLE %s " +
                        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, mime_type TEXT, %s INT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT)",
                TABLE_NAME, COLUMN_INDEX, COLUMN_STR, COLUMN_GRADE, COLUMN_SUBJECT, COLUMN_KNOWLEDGE, COLUMN_IMG_PATH);
        db.execSQL(sql);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDB(db);
    }

    /**
     * Upgrading discards every stored row, because the table is dropped before onCreate recreates
     * it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "onUpgrade oldVersion=" + oldVersion + ", newVersion=" + newVersion);
        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
    }
}
