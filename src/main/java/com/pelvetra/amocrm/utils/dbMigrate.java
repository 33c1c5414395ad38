/*
 * Moves rows between SQLite tables in three ways. populate reads a cursor into ContentValues using
 * a column-to-type map, and insertValues writes those rows into a named table. from snapshots a
 * table's rows as strings, and to replaces a target table's contents with them, dropping columns
 * the target lacks. copy attaches another database file and runs a single INSERT ... SELECT. from
 * must run before to, because to reads the column list and rows that from leaves in fCols and
 * fValues.
 */
package com.pelvetra.amocrm.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class dbMigrate{

    /**
     * Maps column name to SQL type; only the value "INTEGER" makes populate read an int, and any
     * other type is read as a string.
     */
    private HashMap<String, String> tableCols;
    private ArrayList<ContentValues> tableData; //Contains values of db migration
    private ArrayList<ContentValues> fValues;
    ArrayList<String> fCols;

    Context mContext;

    public dbMigrate(Context ctx) {
        tableData = new ArrayList<ContentValues>();
        tableCols = new HashMap<String, String>();
        mContext = ctx;
    }

    /**
     * mContext stays null here, so copy, which resolves the source file path through it, needs the
     * Context constructor.
     */
    public dbMigrate(HashMap<String, String> cols) {
        tableData = new ArrayList<ContentValues>();
        tableCols = cols;
    }

    /**
     * Consumes the cursor from its current position to the end and leaves closing it to the
     * caller.
     */
    public void populate(Cursor c){
        while(c.moveToNext()){
            Iterator it = tableCols.entrySet().iterator();
            ContentValues cv = new ContentValues();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                String fName = pairs.getKey().toString();
                try {
                    if (pairs.getValue().equals("INTEGER"))
                        cv.put(fName, c.getInt(c.getColumnIndex(fName)));
                    else
                        cv.put(fName, c.getString(c.getColumnIndex(fName)));
                } catch (Exception e){
                   // A column that cannot be read is logged and left out, but the row is still
                   // added with its other columns.
                   if(Log.Enabled())
                        Log.W(pairs.getKey()+"="+pairs.getValue(), e);
                }
            }
            tableData.add(cv);
        }
    }

    public void insertValues(SQLiteDatabase db, String tableName){
        for(ContentValues cv : tableData){
            db.insert(tableName, null, cv);
        }
    }

    public void from(SQLiteDatabase db, String table, String where) {
        fValues = new ArrayList<ContentValues>();

        Cursor c = db.rawQuery("SELECT * FROM " + table + (where != null ? " WHERE " + where : ""), null);
        fCols = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
        while(c.moveToNext()){
            ContentValues val = new ContentValues();
            for(String f: fCols){
                // Every value is stored as a string, whatever its column type.
                val.put(f, c.getString(c.getColumnIndex(f)));
            }
            fValues.add(val);
        }

        c.close();
    }

    public void to(SQLiteDatabase dbT, String table) {
        to(dbT, table, null);
    }

    public void to(SQLiteDatabase dbT, String table, OnBeforeInsertion onInsert) {
        // Clears the whole target table first, so the copied rows replace its data rather than add
        // to it.
        dbT.delete(table, null, null);

        Cursor ti = dbT.rawQuery("PRAGMA table_info("+table+")", null);
        // Removing each target column name leaves fCols holding only the source columns the target
        // lacks; for example, source a,b,c and target a,c leave [b].
        while (ti.moveToNext()) {
            String f = ti.getString(ti.getColumnIndex("name"));
            if(f != null)
                fCols.remove(f);
        }
        ti.close();

        for(ContentValues cv : fValues){
            // The hook sees the full source row before extra columns are stripped and may return a
            // different ContentValues.
            if(onInsert != null)
                cv = onInsert.ContentValuesPreset(cv);

            for(String f : fCols){
                if(f.length() > 0)
                    cv.remove(f);
            }

            dbT.insert(table, null, cv);
        }
    }

    /**
     * Copy values from one database to another
     * @param fldsFromTo - format HashMap<destField, sourceField> OR null for keep them same
     */
    public void copy(String sourceDb, String sourceTable, HashMap<String, String> fldsFromTo, String[] whereSource, //Parameters from sourcedb
                     SQLiteDatabase dbDest, String destTable //terminating point
                     ) {
        try {
            // Drops any earlier attachment under the alias source; the error raised when none
            // exists is ignored.
            dbDest.execSQL("DETACH DATABASE source");
        } catch (Exception e){}
        dbDest.execSQL("ATTACH DATABASE ? AS source", new String[]{mContext.getDatabasePath(sourceDb).getPath()});
        // keySet() and values() of one unchanged HashMap iterate in the same order, so each
        // destination column pairs with its source column. The where conditions are joined with "
        // and ". The source database stays attached after the call until the next copy detaches
        // it.
        dbDest.execSQL("INSERT INTO "+ destTable +(fldsFromTo != null ? "(" + Utils.implode(fldsFromTo.keySet()) + ")" : "") +" " +
                "SELECT "+(fldsFromTo != null ? Utils.implode(fldsFromTo.values()) : "*")+" FROM source." + sourceTable +
                (whereSource != null && whereSource.length > 0 ? " where "+Utils.implode(" and ", whereSource) : ""));
    }

    public static interface OnBeforeInsertion{
        public ContentValues ContentValuesPreset(ContentValues cv);
    }
}
