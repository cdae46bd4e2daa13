/*
 * Wraps a SQLite database named "insae", at schema version 3, with one table, herramientas. The
 * insert, update, query and execute helpers each open the database on demand and log any
 * SQLException instead of throwing it, so callers learn of failure only through the return value.
 * onUpgrade patches older schemas and then reruns onCreate.
 */
package com.renrefen.insae.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {


    public DatabaseHelper(Context context) {


        super(context, "insae", null, 3);



    }

    /**
     * Returns the new row id. CONFLICT_IGNORE makes a key clash return -1, while a caught
     * SQLException leaves 0.
     */
    public long insert(String tabla, ContentValues cv) {
        long linea = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            linea = db.insertWithOnConflict(tabla, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException ex) {
            Log.e("sql", ex.toString());
        }
        return linea;
    }

    /**
     * The where clause gets no bind arguments, so values must already be in the text. Returns the
     * rows changed, or 0 on an exception.
     */
    public long update(String tabla, ContentValues cv, String where) {
        long linea = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            linea = db.updateWithOnConflict(tabla, cv, where, null, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException ex) {
            Log.e("sql", ex.toString());
        }
        return linea;
    }

    /**
     * Returns null if the SQL fails. The caller must close the cursor it gets.
     */
    public Cursor query(String sql) {
        Cursor c=null;
        SQLiteDatabase db=this.getReadableDatabase();
        try {
            c=db.rawQuery(sql, null);
        } catch (SQLException e) {
            Log.e("sql", e.toString());
        }
        return c;
    }

    public synchronized void execute(String sql) {
        SQLiteDatabase db=this.getWritableDatabase();
        try {
            db.execSQL(sql);
        } catch (SQLException ex) {
            Log.e("sql", ex.toString());
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("PRAGMA encoding = 'UTF-8';");
        String sql="CREATE TABLE IF NOT EXISTS herramientas (id integer primary key,info text,time integer,t integer);";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 the t column is added and filled with 0. From version 2 only its nulls
        // are set to 0.
        switch (oldVersion){
            case 1:
                db.execSQL("ALTER TABLE herramientas ADD COLUMN t INTEGER");
                db.execSQL("UPDATE herramientas SET t=0 WHERE t IS NULL");
                break;

            case 2:
                db.execSQL("UPDATE herramientas SET t=0 WHERE t IS NULL");
                break;
        }
        // CREATE TABLE IF NOT EXISTS makes this a no-op when the table already exists.
        onCreate(db);
    }



}
