package com.pelvetra.amocrm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The phone's own providers that the app writes to or reads (contacts, call log, SMS), which
 * Robolectric lacks: each first path segment of a Uri is a table (raw_contacts, data, settings,
 * calls, inbox, sent) with the columns that the app and the tests use; a trailing id selects one
 * row.
 */
public class DeviceProvider extends ContentProvider {
    /**
     * Every table gets this one column set, so rows for contacts, data, settings, calls and SMS
     * can all be written to any table name. A column missing here makes insertOrThrow throw.
     */
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
            + "account_name TEXT, account_type TEXT, sync1 TEXT, sync2 TEXT, display_name TEXT, deleted INTEGER, "
            + "ungrouped_visible INTEGER, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, "
            + "data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, "
            + "data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT, is_super_primary INTEGER, number TEXT, "
            + "type INTEGER, date INTEGER, duration INTEGER, address TEXT, body TEXT";

    private SQLiteDatabase mDb;

    /** Registers the contacts, call log and SMS providers; returns the contacts one. */
    public static DeviceProvider register() {
        Robolectric.setupContentProvider(DeviceProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, "sms");
        return Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // In-memory database with no file, so nothing outlives this provider instance.
        mDb = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        // A table is created the first time its name is used, so no schema list has to be kept in
        // step with the Uris. The segment goes into the SQL unquoted.
        mDb.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + COLUMNS + ")");
        return table;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // parseId reads the last path segment. The caller's selection is wrapped in parentheses so
        // that an OR inside it cannot widen the match beyond that row.
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mDb.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws rather than returning -1, so the returned Uri always carries a real
        // row id.
        return ContentUris.withAppendedId(uri, mDb.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
