/*
 * Wraps the error table defined by MyDbHelper. openDatabase obtains a writable database,
 * querySize, queryAllAiInfo and insert then use it, and closeDatabase releases it. openDatabase
 * must run first, because the other calls use mDatabase directly.
 */
package com.dortenia.rkaidoccamera.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MyDbDao {
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private SQLiteDatabase mDatabase;

    public MyDbDao(Context ctx) {
        mContext = ctx;
    }

    public void openDatabase() {
        MyDbHelper dbHelper = new MyDbHelper(mContext);
        mDatabase = dbHelper.getWritableDatabase();
        Log.w(TAG, "open db");
    }

    /**
     * Closes the database but keeps the reference, so a later query needs openDatabase to be
     * called again.
     */
    public void closeDatabase() {
        if (mDatabase != null) {
            Log.w(TAG, "close db");
            mDatabase.close();
        }
    }

    /**
     * Builds the select list from the given column names joined by commas; for example, ("str",
     * "grade") gives "select str,grade from error". Null or no names selects every column. The
     * caller owns the returned cursor and must close it.
     */
    public Cursor queryAllAiInfo(String... columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        if (columns == null || columns.length == 0) {
            sb.append("*");
        } else {
            for (int i = 0; i < columns.length; i++) {
                sb.append(columns[i]);
                if (i != (columns.length - 1)) {
                    sb.append(",");
                }
            }
        }

        sb.append(" from ").append(MyDbHelper.TABLE_NAME);
        return mDatabase.rawQuery(sb.toString(), null);
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst succeeds and an empty table gives 0.
     */
    public int querySize() {
        int count = 0;

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT COUNT(*) FROM ").append(MyDbHelper.TABLE_NAME);
        Log.d(TAG, "sb: " + sb.toString());
        Cursor cursor = mDatabase.rawQuery(sb.toString(), null);
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            Log.d(TAG, "count: " + count);
            cursor.close();
        }

        return count;
    }

    /**
     * Each parameter goes into the column of its name; mime_type is left null.
     */
    public boolean insert(int errorIndex, String str, String grade, String subject, String knowledge, String imgPath) {
        ContentValues values = new ContentValues();
        values.put(MyDbHelper.COLUMN_INDEX, errorIndex);
        values.put(MyDbHelper.COLUMN_STR, str);
        values.put(MyDbHelper.COLUMN_GRADE, grade);
        values.put(MyDbHelper.COLUMN_SUBJECT, subject);
        values.put(MyDbHelper.COLUMN_KNOWLEDGE, knowledge);
        values.put(MyDbHelper.COLUMN_IMG_PATH, imgPath);

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that case
        // is mapped to false.
        long insert = mDatabase.insert(MyDbHelper.TABLE_NAME, null, values);
        if (insert == -1) {
            Log.e(TAG, "insert db failed");
            return false;
        }

        return true;
    }

}
