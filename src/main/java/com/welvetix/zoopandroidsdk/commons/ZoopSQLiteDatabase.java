/*
 * Wraps an SQLiteDatabase handle with helpers for an insert-or-replace that reports a row's id
 * column, and for queries that keep only the first column of the first row. Callers choose which
 * row wins through the order-by clause; ZoopParameters relies on this with "setId desc".
 */
package com.welvetix.zoopandroidsdk.commons;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ZoopSQLiteDatabase {
    SQLiteDatabase db;

    public ZoopSQLiteDatabase(SQLiteDatabase pdb) {
        db = pdb;
    }

    public SQLiteDatabase getDB() {
        return db;
    }

    // looks up the id column of the row whose did matches the given row id
    public long getLastInsertZoopId(String tableName, long did) {
        long result = -1;
        // insertWithOnConflict returns -1 when the insert fails, so -1 is passed straight back
        // without querying.
        if (-1 != did) {
            String[] columns = {"id"};
            String selection = "did = " + did;

            Cursor c = db.query(tableName, columns, selection, null, null, null, null);
            // Expects a row whose did equals the given row id; its first column is the result.
            c.moveToFirst();
            result = c.getLong(0);
            c.close();
        }
        return result;
    }

    public long vinsert(String table, String nullColumnHack, ContentValues values) {
        // CONFLICT_REPLACE drops any row clashing on a unique key before inserting, and the
        // returned row id is then matched against the did column.
        long did = this.db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
        return getLastInsertZoopId(table, did);
    }


    public String getStringFromSingleRowSingleColumnQuery(String tableName, String[] columns, String sWhereClause) {
        return getStringFromSingleRowSingleColumnQuery(tableName, columns, sWhereClause, null);
    }

    public String getStringFromSingleRowSingleColumnQuery(String tableName, String[] columns, String sWhereClause, String sOrderByClause) {
        String result = null;

        Cursor c = db.query(tableName, columns, sWhereClause, null, null, null, sOrderByClause);

        c.moveToFirst();

        // The moveToFirst result is ignored, so the count decides; an empty result leaves null.
        if (c.getCount() > 0)
            result = c.getString(0);

        c.close();

        return result;
    }

    // same as above, with bound arguments for the where clause
    public String getStringFromSingleRowSingleColumnQuery(String tableName, String[] columns, String sWhereClause, String[] sWhereArgs, String sOrderByClause) {
        String result = null;

        Cursor c = db.query(tableName, columns, sWhereClause, sWhereArgs, null, null, sOrderByClause);

        c.moveToFirst();

        if (c.getCount() > 0)
            result = c.getString(0);

        c.close();

        return result;
    }

    public Integer getIntegerFromSingleRowSingleColumnQuery(String tableName, String[] columns, String sWhereClause) {
        // -1 means no row matched, so a stored -1 cannot be told apart from a missing row.
        int result = -1;

        Cursor c = db.query(tableName, columns, sWhereClause, null, null, null, null);

        c.moveToFirst();

        if (c.getCount() > 0)
            result = c.getInt(0);

        c.close();

        return result;
    }
}
