package com.pelvetra.amocrm.model.helper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.ui.activities.LeadsListActivity;
import com.pelvetra.amocrm.utils.filter.LeadFilter;

/**
 * Read-only access to the lead lists for the loaders of LeadsListFragment.
 * Lead/LeadsListFragment gives the leads of the page whose position is the first selection
 * argument, with the filter of that page; .../TASKS and .../CONTACTS give the task and contact
 * data of the lead _ids passed as selection arguments.
 */
public class LeadProvider extends ContentProvider {
    public static final String AUTHORITY = "com.pelvetra.amocrm.leads";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final int LEADS = 1;
    private static final int LEADS_TASKS = 2;
    private static final int LEADS_CONTACTS = 3;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The fragment appends "/TASKS" and "/CONTACTS", which leaves an empty segment that the
        // matcher skips.
        sUriMatcher.addURI(AUTHORITY, "Lead/*", LEADS);
        sUriMatcher.addURI(AUTHORITY, "Lead/*/TASKS", LEADS_TASKS);
        sUriMatcher.addURI(AUTHORITY, "Lead/*/CONTACTS", LEADS_CONTACTS);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sUriMatcher.match(uri)) {
            case LEADS:
                // The filter of the page as LeadsListFragment.getFilter() reads it: none when the
                // array, sized from the first status list, has no slot for the page.
                int position = Integer.parseInt(selectionArgs[0]);
                // selectionArgs[0] must hold the page position as a decimal integer. The filters
                // are a static field of LeadsListActivity, so only the process that set them sees
                // them.
                LeadFilter filter = (LeadsListActivity.sFragmentsFilters == null
                        || LeadsListActivity.sFragmentsFilters.length <= position)
                        ? null : LeadsListActivity.sFragmentsFilters[position];
                // A null filter is passed on unchanged. Projection, selection and sort order from
                // the caller are ignored.
                return DbHelper.getInstance().getLead()
                        .getAllCursor(AmoAccount.getInstance(getContext()), filter);
            case LEADS_TASKS:
                // Each selection argument is a lead _id.
                return DbHelper.getInstance().getTask().getLinkedByLeads(selectionArgs);
            case LEADS_CONTACTS:
                // The middle segment is only matched; the lead _ids come from the selection
                // arguments.
                return DbHelper.getInstance().getLink().getContactDataByLeads(selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // One type is given for every URI.
        return AmoLead.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: insert, delete and update always throw.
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
