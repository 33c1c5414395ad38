/*
 * Stores tags in the SQLite table Tag and reads them back, keyed both by the local autoincrement
 * _id and by the optional server id. save picks insert or update by whether _id is still 0, and
 * both writes build their columns through _prepareValues. The name, map and by-name lookups treat
 * company and contact tags as one pool: asking for either type queries both types together, while
 * any other type matches only itself. Every read closes its cursor in a finally block, so the
 * cursor is released even when populating a tag throws.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoTag;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

public class TagTableHelper extends DbHelper.Table {


    public static final String TABLE_NAME = "Tag";

    public static final String _ID = "_id";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String ELEMENT_TYPE = "element_type";
    public static final String SYNCED = "synced";

    public TagTableHelper(DbHelper dbh) {
        super(dbh);
    }

    @Override
    String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " ( " +
                _ID + " integer primary key " + "autoincrement, " +
                ID + " INTEGER unique, " +
                NAME + " TEXT, " +
                ELEMENT_TYPE + " INTEGER, " +
                SYNCED + " INTEGER )"
        );
        // Covers lookups by server id, alone or together with the sync flag.
        db.execSQL("create index tg1 on " + TABLE_NAME + " (" + ID + "," + SYNCED + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * A _id of 0 marks a tag that has no row yet; insert writes the generated row id back into
     * tag._id, so a second save of the same object becomes an update. The result is true in every
     * case, whatever the insert or update did.
     */
    public boolean save(AmoTag tag) {
        if (tag._id == 0) {
            insert(tag);
            if (Log.Enabled()) Log.W(1, "iTag="+tag.getJSON());
        } else {
            update(tag);
            if (Log.Enabled()) Log.W(1, "uTag="+tag.getJSON());
        }
        return true;
    }

    /**
     * GROUP BY NAME collapses rows that share a name, so a name stored once as a company tag and
     * once as a contact tag appears once. For example, TYPE_CONTACT gives "element_type IN
     * (company, contact)", and two "vip" rows yield a single "vip".
     */
    public ArrayList<String> getAllNames(int element_type) {
        ArrayList<String> res = new ArrayList<>();
        Integer[] types;
        if (element_type == AmoContact.TYPE_COMPANY || element_type == AmoContact.TYPE_CONTACT) {
            types = new Integer[]{AmoContact.TYPE_COMPANY, AmoContact.TYPE_CONTACT};
        } else {
            types = new Integer[]{element_type};
        }
        // The type numbers are written straight into the SQL text, so no selection arguments are
        // passed.
        Cursor c = getReadableDatabase().query(
                TABLE_NAME, null,
                ELEMENT_TYPE + " IN (" + Utils.implode(",", types) + ")",
                null, NAME, null, null
        );
        try {
            while (c.moveToNext()) {
                res.add(c.getString(c.getColumnIndex(NAME)));
            }
        } finally {
            c.close();
        }
        return res;
    }

    /**
     * Maps local _id to name. Because of GROUP BY NAME there is one entry per distinct name, and
     * SQLite takes the _id from one of the grouped rows.
     */
    public SparseArray<String> getAll(int element_type) {
        SparseArray<String> res = new SparseArray<>();
        Integer[] types;
        if (element_type == AmoContact.TYPE_COMPANY || element_type == AmoContact.TYPE_CONTACT) {
            types = new Integer[]{AmoContact.TYPE_COMPANY, AmoContact.TYPE_CONTACT};
        } else {
            types = new Integer[]{element_type};
        }
        Cursor c = getReadableDatabase().query(
                TABLE_NAME, null,
                ELEMENT_TYPE + " IN (" + Utils.implode(",", types) + ")",
                null, NAME, null, null
        );
        try {
            while (c.moveToNext()) {
                res.put(c.getInt(c.getColumnIndex(_ID)), c.getString(c.getColumnIndex(NAME)));
            }
        } finally {
            c.close();
        }
        return res;
    }

    /**
     * Returns null when nothing matches. If the name exists under both company and contact types,
     * the first row the cursor returns is used.
     */
    public AmoTag get(String name, int element_type) {
        AmoTag tag = null;
        Integer[] types;
        if (element_type == AmoContact.TYPE_COMPANY || element_type == AmoContact.TYPE_CONTACT) {
            types = new Integer[]{AmoContact.TYPE_COMPANY, AmoContact.TYPE_CONTACT};
        } else {
            types = new Integer[]{element_type};
        }
        Cursor c = getReadableDatabase().query(
                TABLE_NAME, null,
                NAME + " = ? AND " + ELEMENT_TYPE + " IN (" + Utils.implode(",", types) + ")",
                new String[]{name}, null, null, null, null
        );
        try {
            if (c.getCount() <= 0) {
                return tag;
            }
            c.moveToFirst();
            tag = new AmoTag(getContext());
            tag.populate(c);
        } finally {
            c.close();
        }
        return tag;
    }

    /**
     * Looks up by the server id column ID, not by _id. An id of 0 returns null without a query;
     * rows without a server id keep NULL in that column because _prepareValues leaves it out.
     */
    public AmoTag get(int id) {
        AmoTag tag = null;
        if (id != 0) {
            Cursor c = getReadableDatabase().query(
                    TABLE_NAME, null,
                    ID + " = ?", new String[]{String.valueOf(id)},
                    null, null, null, null
            );
            try {
                if (c.getCount() <= 0) {
                    return tag;
                }
                c.moveToFirst();

                tag = new AmoTag(getContext());
                tag.populate(c);
            } finally {
                c.close();
            }
        }
        return tag;
    }

    /**
     * An empty list returns an empty result without touching the database.
     */
    public ArrayList<AmoTag> _get(ArrayList<Integer> ids) {
        ArrayList<AmoTag> amoTags = new ArrayList<>();
        if (ids.size() != 0) {
            Cursor c = getReadableDatabase().query(
                    TABLE_NAME, null,
                    _ID + " IN (" + Utils.implode(",", new Object[]{ids}) + ")",
                    null, null, null, null, null
            );
            try {
                while (c.moveToNext()) {
                    AmoTag tag = new AmoTag(getContext());
                    tag.populate(c);
                    amoTags.add(tag);
                }
            } finally {
                c.close();
            }
        }
        return amoTags;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, and that value is stored in tag._id as it is.
     */
    public int insert(AmoTag tag) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues newValues = new ContentValues();
        _prepareValues(newValues, tag);
        tag._id = (int)db.insert(TABLE_NAME, null, newValues);
        return tag._id;
    }

    /**
     * Matches the row by local _id. The return value is tag._id, not the number of rows changed.
     */
    public int update(AmoTag tag) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();
        _prepareValues(values, tag);

        db.update(TABLE_NAME, values, _ID + " = ?", new String[]{String.valueOf(tag._id)});

        return tag._id;
    }

    private void _prepareValues(ContentValues values, AmoTag tag) {

        // When there is no server id the column is left out. An update then keeps whatever server
        // id the row already has, and an insert leaves it NULL, which SQLite allows in many rows
        // despite the UNIQUE constraint.
        if (tag.id > 0) values.put(ID, tag.id);
        else values.remove(ID);

        values.put(NAME, tag.name);
        values.put(ELEMENT_TYPE, tag.element_type);
        values.put(SYNCED, tag.synced);

    }
}
