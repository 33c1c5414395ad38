/*
 * Stores AmoStatus records in the Status table: save inserts or updates by the local _id, and
 * reads return rows ordered by the numeric value of sort. markAllNotSynced sets every synced flag
 * to 0 and deleteNotSynced removes rows whose flag is still 0. Rows saved with a nonzero flag
 * between the two calls therefore survive.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvetra.amocrm.model.AmoStatus;

import java.util.ArrayList;

public class StatusTableHelper  extends DbHelper.Table {
    public static final String TABLE_NAME = "Status";
    public static final String _ID = "_id";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String COLOR = "color";
    public static final String SORT = "sort";
    public static final String EDITABLE = "editable";
    public static final String SYNCED = "synced";
    public static final String DELETED = "deleted";

    public StatusTableHelper(DbHelper dbh) {
        super(dbh);
    }

    @Override
    String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sort is stored as TEXT and cast to an integer when ordering; id is unique, and _id is
        // the local row key.
        db.execSQL("create table Status ( "
            + _ID + " integer primary key autoincrement, "
            + ID + " INTEGER unique, "
            + NAME + " TEXT, "
            + COLOR + " TEXT, "
            + SORT + " TEXT, "
            + EDITABLE + " TEXT, "
            + DELETED + " INTEGER, "
            + SYNCED + " INTEGER "
        + ")");
        db.execSQL("create index stts1 on Status (" + ID + ")");
        db.execSQL("create index stts2 on Status (" + DELETED + ", " + SYNCED + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // --------- DBops -----------------

    public boolean save(AmoStatus status) {
        // An _id of 0 means the row was never inserted; insert writes the generated row id back
        // into the status.
        if (status._id == 0) {
            insert(status);
        } else {
            update(status);
        }
        // Always returns true; the insert and update results are not checked.
        return true;
    }

    public boolean isExist(Integer id) {
        String sql = "SELECT 1 FROM Status WHERE id =?";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{ id.toString() });
        try {
            return cursor.getCount() <= 0 ? false : true;
        } finally {
            cursor.close();
        }
    }

    /**
     * Puts one unsaved placeholder status per text resource ahead of the stored rows. Their ids
     * and sort values run 0, -1, -2, ..., so two resources give ids 0 and -1 with sort "0" and
     * "-1".
     */
    public ArrayList<AmoStatus> getAllWithDefault(int[] textResources) {
        ArrayList<AmoStatus> list = new ArrayList<>();
        int i = 0;
        for (int id : textResources) {
            AmoStatus s = new AmoStatus(getContext());
            s._id = 0;
            s.id = i;
            s.name = (String) getContext().getText(id);
            s.color = null;
            s.sort = String.valueOf(i);
            list.add(s);
            i--;
        }

        _populateAll(list);
        return list;
    }

    public ArrayList<AmoStatus> getAll() {
        ArrayList<AmoStatus> list = new ArrayList<>();
        _populateAll(list);
        return list;
    }

    private void _populateAll(ArrayList<AmoStatus> list) {
        // Casting sort gives numeric order, so "10" follows "9"; plain text order would put "10"
        // before "9".
        Cursor c = getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, "CAST(sort AS INTEGER) ASC");
        if (c != null) {
            try {
                if (c.getCount() > 0) {

                    // A new cursor starts before the first row, so moveToNext visits every row.
                    while (c.moveToNext()) {
                        AmoStatus status = new AmoStatus(getContext());
                        status.populate(c);
                        list.add(status);
                    }

                }
            } finally {
                c.close();
            }
        }
    }

    public AmoStatus get(Integer id) {
        AmoStatus status = null;
        // Looks a status up by its server id, not by _id; returns null when no row matches.
        Cursor c = getReadableDatabase().query(TABLE_NAME, null, ID + "=?", new String[]{id.toString()}, null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    status = new AmoStatus(getContext());
                    status.populate(c);
                }
            } finally {
                c.close();
            }
        }
        return status;
    }

    public int insert(AmoStatus status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        _prepareValues(values, status);
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and the value is stored
        // as the status's _id.
        status._id = (int) db.insert(TABLE_NAME, null, values);
        return status._id;
    }

    public int update(AmoStatus status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        _prepareValues(values, status);

        // Rows are matched by the local _id, so a status must have been inserted or loaded before
        // update is called.
        db.update(TABLE_NAME, values, _ID + " = ?", new String[]{String.valueOf(status._id)});
        return status._id;
    }

    /**
     * _id is left out, so insert lets autoincrement assign it and update never changes it.
     */
    private void _prepareValues(ContentValues values, AmoStatus s) {
        values.put(ID, s.id);
        values.put(NAME, s.name);
        values.put(COLOR, s.color);
        values.put(SORT, s.sort);
        values.put(EDITABLE, s.editable);
        values.put(SYNCED, s.synced);
        values.put(DELETED, s.deleted);
    }

    public void markAllNotSynced() {
        ContentValues cv = new ContentValues();
        cv.put(SYNCED, 0);
        // A null where clause updates every row.
        getWritableDatabase().update(TABLE_NAME, cv, null, null);
    }

    public void deleteNotSynced() {
        // Removes rows not saved with a nonzero synced flag since markAllNotSynced was last
        // called.
        getWritableDatabase().delete(TABLE_NAME, SYNCED + " = 0", null);
    }
}
