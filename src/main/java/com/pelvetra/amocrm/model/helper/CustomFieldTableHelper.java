package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoSyncModel;
import com.pelvetra.amocrm.utils.Utils;

import java.util.ArrayList;

/**
 * Custom field values of contacts, companies and leads, one row per value, keyed by the local
 * _id of the element and its element type (1 contact, 3 company, 2 lead).
 */
public class CustomFieldTableHelper extends DbHelper.Table {
    public static final String TABLE_NAME = "CustomFieldValue";
    public static final String _ID = "_id";
    public static final String CUSTOM_FIELD_ID = "custom_field_id";
    public static final String _ELEMENT_ID = "_element_id";
    public static final String ELEMENT_TYPE = "element_type";
    public static final String VALUE = "value";
    public static final String VALUE_ENUM = "value_enum";
    public static final String SUBTYPE = "subtype";
    public static final String CODE = "code";
    // the type of the field, joined by the custom field filters
    public static final String TYPE = "type";
    // the phone number normalized for the phone lookup
    public static final String VALUE_SEARCH = "value_search";

    public CustomFieldTableHelper(DbHelper dbh) {
        super(dbh);
    }

    @Override
    String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " ( " +
                _ID + " integer primary key autoincrement, " +
                CUSTOM_FIELD_ID + " INTEGER, " +
                _ELEMENT_ID + " INTEGER, " +
                ELEMENT_TYPE + " INTEGER, " +
                VALUE + " TEXT, " +
                VALUE_ENUM + " INTEGER, " +
                SUBTYPE + " TEXT, " +
                CODE + " TEXT, " +
                TYPE + " INTEGER, " +
                VALUE_SEARCH + " TEXT " +
                ")");
        // cfv1 serves the per-element delete and read in save and getByElement. cfv2 serves the
        // per-field delete and update in check.
        db.execSQL("create index cfv1 on " + TABLE_NAME + " (" + _ELEMENT_ID + ", " + ELEMENT_TYPE + ", " + CUSTOM_FIELD_ID + ")");
        db.execSQL("create index cfv2 on " + TABLE_NAME + " (" + CUSTOM_FIELD_ID + ", " + ELEMENT_TYPE + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes the contact's values when they are in memory (loaded or set); otherwise the stored
     * ones are kept.
     */
    public void saveModel(AmoContact contact) {
        // If the values were never loaded or set, nothing is written. This keeps a save of an
        // unloaded contact from wiping its stored values.
        if (contact.isCustomFieldsModified()) {
            save(contact, contact.getCustomFields());
        }
    }

    public void saveModel(AmoLead lead) {
        if (lead.isCustomFieldsModified()) {
            save(lead, lead.getCustomFields());
        }
    }

    /**
     * The values are replaced as a set: all rows of the element are deleted, then the current
     * values are inserted under the element's _id and type.
     */
    private void save(AmoSyncModel model, ArrayList<AmoCustomFieldValue> values) {
        SQLiteDatabase db = getWritableDatabase();
        int element_type = model.getType();
        // Deleting first keeps the stored set exact. Values dropped from the list disappear, and
        // an empty list leaves the element with no values.
        db.delete(TABLE_NAME,
                _ELEMENT_ID + " = ? AND " + ELEMENT_TYPE + " = ?",
                new String[] { String.valueOf(model._id), String.valueOf(element_type) });
        for (AmoCustomFieldValue value : values) {
            // The passed value objects are changed in place to point at this element.
            value._element_id = model._id;
            value.element_type = element_type;
            ContentValues cv = new ContentValues();
            _prepareValues(cv, value);
            db.insert(TABLE_NAME, null, cv);
        }
    }

    private void _prepareValues(ContentValues values, AmoCustomFieldValue v) {
        // The stored type comes from the value's field definition, not from any earlier row.
        int type = v.getFieldType();
        values.put(CUSTOM_FIELD_ID, v.custom_field_id);
        values.put(_ELEMENT_ID, v._element_id);
        values.put(ELEMENT_TYPE, v.element_type);
        values.put(VALUE, v.value);
        // A multi-select keeps its choices in value; value_enum holds them as the bit mask the
        // filter tests. With nothing chosen the mask is 0.
        if (type == AmoCustomField.TYPE_MULTISELECT) {
            values.put(VALUE_ENUM, (v.value != null && v.value.length() > 0) ? v.getValueEnum() : 0);
        } else {
            values.put(VALUE_ENUM, v.value_enum);
        }
        values.put(SUBTYPE, v.subtype);
        values.put(CODE, v.code);
        values.put(TYPE, type);
        // Only phone values get value_search. For all other values the column stays NULL on
        // insert.
        if (AmoCustomField.CODE_PHONE.equals(v.code)) {
            values.put(VALUE_SEARCH, Utils.normalizePhone(v.value));
        }
    }

    /**
     * Values stored for the element, in the order they were saved.
     */
    public ArrayList<AmoCustomFieldValue> getByElement(AmoSyncModel model) {
        ArrayList<AmoCustomFieldValue> values = new ArrayList<>();
        Cursor c = getReadableDatabase().query(TABLE_NAME, null,
                _ELEMENT_ID + " = ? AND " + ELEMENT_TYPE + " = ?",
                new String[] { String.valueOf(model._id), String.valueOf(model.getType()) },
                null, null, _ID + " ASC");
        try {
            while (c.moveToNext()) {
                AmoCustomFieldValue value = new AmoCustomFieldValue(getContext());
                value.populate(c);
                values.add(value);
            }
        } finally {
            c.close();
        }
        return values;
    }

    /**
     * Brings the stored values in line with the account's field definitions of one element type:
     * values of fields that no longer exist are deleted, and the others get the current type and
     * code of their field. oldFields are the definitions known before, newFields the current ones.
     */
    public void check(AmoCustomField[] oldFields, ArrayList<AmoCustomField> newFields) {
        int element_type;
        // All fields of one call are taken to share the element type of the first one. With both
        // lists empty there is nothing to check.
        if (newFields.size() > 0) {
            element_type = newFields.get(0).element_type;
        } else if (oldFields.length > 0) {
            element_type = oldFields[0].element_type;
        } else {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();

        ArrayList<Integer> ids = new ArrayList<>();
        for (AmoCustomField field : newFields) {
            ids.add(field.id);
        }
        // This removes values of deleted fields across all elements of the type at once. The ids
        // are integers joined straight into the SQL text.
        db.delete(TABLE_NAME,
                ELEMENT_TYPE + " = ? AND " + CUSTOM_FIELD_ID + " NOT IN (" + Utils.implode(",", ids) + ")",
                new String[] { String.valueOf(element_type) });

        // Type and code are refreshed so that rows saved under an older definition match the
        // filters of the current one.
        for (AmoCustomField field : newFields) {
            ContentValues cv = new ContentValues();
            cv.put(TYPE, field.type);
            cv.put(CODE, field.code);
            db.update(TABLE_NAME, cv,
                    CUSTOM_FIELD_ID + " = ? AND " + ELEMENT_TYPE + " = ?",
                    new String[] { String.valueOf(field.id), String.valueOf(element_type) });
        }
    }
}
