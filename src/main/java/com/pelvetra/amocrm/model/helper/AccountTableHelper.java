/*
 * Keeps the signed-in account as one row of the Account table, keyed by a unique server id and by
 * a local autoincrement _id. get reads that row back into an AmoAccount through populate(Cursor).
 * save either inserts a new row or rewrites every column of an existing one, always through
 * _prepareValues. save relies on get to tell a first sign-in from a repeated one, so the server id
 * must be set before an account whose _id is 0 is saved.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvetra.amocrm.model.AmoAccount;

/**
 * The account row: its settings, with users, task types and custom field definitions kept as
 * base64 blobs.
 */
public class AccountTableHelper extends DbHelper.Table {
    public static final String TABLE_NAME = "Account";
    public static final String _ID = "_id";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String LAST_MODIFIED = "last_modified";
    public static final String CURRENCY = "currency";
    public static final String DATE_PATTERN = "date_pattern";
    public static final String LANGUAGE = "language";
    public static final String TIMEZONE = "timezone";
    public static final String TIMEZONEOFFSET = "timezoneoffset";
    public static final String SUBDOMAIN = "subdomain";
    public static final String USERS_BASE64 = "users_base64";
    public static final String TASK_TYPES_BASE64 = "task_types_base64";
    public static final String CF_CONTACTS_BASE64 = "cf_contacts_base64";
    public static final String CF_COMPANIES_BASE64 = "cf_companies_base64";
    public static final String CF_LEADS_BASE64 = "cf_leads_base64";

    public AccountTableHelper(DbHelper dbh) {
        super(dbh);
    }

    @Override
    String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the local key that save matches on when it updates. id is unique, so SQLite
        // rejects a second row with the same server id.
        db.execSQL("create table " + TABLE_NAME + " ( " +
                _ID + " integer primary key autoincrement, " +
                ID + " TEXT unique, " +
                NAME + " TEXT, " +
                LAST_MODIFIED + " INTEGER, " +
                CURRENCY + " TEXT, " +
                DATE_PATTERN + " TEXT, " +
                LANGUAGE + " TEXT, " +
                TIMEZONE + " TEXT, " +
                TIMEZONEOFFSET + " TEXT, " +
                SUBDOMAIN + " TEXT, " +
                USERS_BASE64 + " TEXT, " +
                TASK_TYPES_BASE64 + " TEXT, " +
                CF_CONTACTS_BASE64 + " TEXT, " +
                CF_COMPANIES_BASE64 + " TEXT, " +
                CF_LEADS_BASE64 + " TEXT " +
                ")");
    }

    /**
     * No column changes between database versions, so an upgrade leaves this table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The account with this id, or null when it is not stored.
     */
    public AmoAccount get(String accountId) {
        AmoAccount account = null;
        // A null column list reads every column, which populate(Cursor) needs. Only the first row
        // is used, and the unique id allows at most one.
        Cursor c = getReadableDatabase().query(TABLE_NAME, null, ID + " = ?",
                new String[] { accountId }, null, null, null);
        try {
            if (c.moveToFirst()) {
                account = new AmoAccount(getContext());
                account.populate(c);
            }
        } finally {
            // Closed in finally so the cursor is released even when populate throws.
            c.close();
        }
        return account;
    }

    /**
     * An account with _id 0 is inserted and gets its _id. If that account is already stored (a
     * new sign-in to it), the stored row takes the values that are set and keeps the others
     * (users, task types, custom fields) until the next sync. Any other _id updates that row.
     */
    public boolean save(AmoAccount account) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        if (account._id == 0) {
            // The lookup by server id is what turns a repeated sign-in into an update instead of
            // an insert that the unique id would refuse.
            AmoAccount stored = get(account.id);
            if (stored == null) {
                _prepareValues(values, account);
                // The row id returned by insert is a long, and -1 when the insert fails. It is
                // narrowed to int and becomes the account's _id.
                account._id = (int) db.insert(TABLE_NAME, null, values);
                return true;
            }
            // The incoming values are copied onto the stored account, and the caller's object
            // takes the stored _id, so its next save goes straight to the update below.
            stored.populate(account);
            account._id = stored._id;
            account = stored;
        }
        _prepareValues(values, account);
        // Every column is rewritten, id included, and the row is matched by _id. An _id with no
        // row updates nothing, and save still returns true.
        db.update(TABLE_NAME, values, _ID + " = ?", new String[] { String.valueOf(account._id) });
        return true;
    }

    /**
     * Each field goes under the column name used in onCreate, and a null field is written as SQL
     * NULL.
     */
    private void _prepareValues(ContentValues values, AmoAccount a) {
        values.put(ID, a.id);
        values.put(NAME, a.name);
        values.put(LAST_MODIFIED, a.last_modified);
        values.put(CURRENCY, a.currency);
        values.put(DATE_PATTERN, a.date_pattern);
        values.put(LANGUAGE, a.language);
        values.put(TIMEZONE, a.timezone);
        values.put(TIMEZONEOFFSET, a.timezoneoffset);
        values.put(SUBDOMAIN, a.subdomain);
        values.put(USERS_BASE64, a.users_base64);
        values.put(TASK_TYPES_BASE64, a.task_types_base64);
        values.put(CF_CONTACTS_BASE64, a.cf_contacts_base64);
        values.put(CF_COMPANIES_BASE64, a.cf_companies_base64);
        values.put(CF_LEADS_BASE64, a.cf_leads_base64);
    }
}
