/*
 * Answers two read-only cursor queries for loaders by matching the URI path and passing the work
 * to the table helpers of the current account's database. The filter query takes nothing from the
 * caller: it reads the static filter of MainActivity when the query runs. Every write operation
 * throws.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.ui.activities.MainActivity;

/**
 * Read-only access to the contact list for the loaders of MainActivity.
 * Contact/FILTER/MainActivity gives the contacts of MainActivity.mFilter; Contact/MainActivity/ADDITIONAL
 * gives the lead data of the contact _ids passed as selection arguments.
 */
public class ContactProvider extends ContentProvider {
    public static final String AUTHORITY = "com.pelvetra.amocrm.contacts";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final int CONTACTS_FILTER = 1;
    private static final int CONTACTS_ADDITIONAL = 2;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The * matches one path segment of any text. On the FILTER route that segment is never
        // read.
        sUriMatcher.addURI(AUTHORITY, "Contact/FILTER/*", CONTACTS_FILTER);
        sUriMatcher.addURI(AUTHORITY, "Contact/*/ADDITIONAL", CONTACTS_ADDITIONAL);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sUriMatcher.match(uri)) {
            case CONTACTS_FILTER:
                // DbHelper.getInstance() is looked up on each query, so the cursor comes from the
                // database of whichever account is current at that moment.
                return DbHelper.getInstance().getContact()
                        .getAllByFilter(AmoAccount.getInstance(getContext()), MainActivity.mFilter);
            case CONTACTS_ADDITIONAL:
                // Projection, selection and sort order are ignored. Only selectionArgs are passed
                // on, as contact _ids.
                return DbHelper.getInstance().getLink().getLeadDataByContacts(selectionArgs);
            default:
                // Any other path, including one with extra or missing segments, is rejected here.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return AmoContact.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
