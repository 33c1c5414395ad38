/*
 * Pulls contacts or companies, chosen by the element type passed in, and writes them to the local
 * contact table. The element type selects the notification text, the list URL and the preferences
 * key for the last-modified time. getLastModified and setAfterSync read and write that same key,
 * so each type keeps its own sync point. onSuccess turns each returned record into an AmoContact,
 * marks server deletions on stored rows, merges updates with local shadow copies and bulk-inserts
 * the result.
 */
package com.pelvetra.amocrm.sync;

import android.content.Context;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncContactPull extends SyncPullObject implements SyncInterface {
    public static final String TAG = SyncContactPull.class.getSimpleName();

    final SyncManager mSyncManager;

    Context mContext;
    DbHelper mDbHelper;
    AmoAccount mAmoAccount;

    /**
     * Expected to be AmoContact.TYPE_CONTACT or TYPE_COMPANY; other values fall back to the
     * superclass name and last-modified time and give a null URL.
     */
    int mElementType = 0;

    public SyncContactPull(int elementType, SyncManager syncManager) {
        mContext = syncManager.mContext;
        mAmoAccount = syncManager.mAmoAccount;
        mDbHelper = syncManager.mDbHelper;
        mElementType = elementType;
        mSyncManager = syncManager;
    }

    @Override
    public String getSyncName() {
        String string;
        switch (mElementType) {
            case AmoContact.TYPE_CONTACT:
                string = mContext.getString(R.string.notification_text_contacts);
                break;
            case AmoContact.TYPE_COMPANY:
                string = mContext.getString(R.string.notification_text_cmpanies);
                break;
            default:
                string = super.getSyncName();
                break;
        }

        return string;
    }

    @Override
    public int getLastModified() {
        int intValue;
        switch (mElementType) {
            case AmoContact.TYPE_CONTACT:
                // The key is TAG followed by the type number, so contacts and companies are
                // tracked under separate keys.
                intValue = SharedPreferencesHelper.getInstance(mContext).getLM(TAG + mElementType);
                break;
            case AmoContact.TYPE_COMPANY:
                intValue = SharedPreferencesHelper.getInstance(mContext).getLM(TAG + mElementType);
                break;
            default:
                intValue = super.getLastModified();
                break;
        }

        return intValue;
    }

    @Override
    public String getUrl() {
        String accountUrl = null;
        switch (mElementType) {
            case AmoContact.TYPE_CONTACT:
                accountUrl = HttpRequestClient.getAccountUrl(mAmoAccount.subdomain, "private/api/v2/json/contacts/list");
                break;
            case AmoContact.TYPE_COMPANY:
                accountUrl = HttpRequestClient.getAccountUrl(mAmoAccount.subdomain, "private/api/v2/json/company/list");
                break;
        }

        return accountUrl;
    }

    @Override
    public boolean onSuccess(int code, JSONObject json) throws JSONException {
        boolean result = false;

        super.onSuccess(code, json);

        if (json != null && !json.isNull("response")) {
            JSONObject response = json.getJSONObject("response");
            if (!response.isNull("contacts")) {
                JSONArray contacts = response.getJSONArray("contacts");

                if (contacts.length() != 0) {
                    List<AmoContact> amoContacts = new ArrayList<AmoContact>();
                    for (int i = 0; i < contacts.length(); i++) {
                        // An exception for one record drops only that record, because the empty
                        // catch below lets the loop go on to the next.
                        try {
                            JSONObject json_contact = contacts.getJSONObject(i);
                            AmoContact contact = new AmoContact(mContext);
                            contact.populate(json_contact);

                            // A record with deleted above zero is not inserted. Instead the stored
                            // row with that id is loaded, marked deleted and synced, and saved on
                            // its own; an id with no stored row is ignored.
                            if (json_contact.has("deleted") && json_contact.getInt("deleted") > 0) {
                                contact = mDbHelper.getContact().get(contact.id, true);

                                if (contact != null) {
                                    contact.deleted = 1;
                                    contact.synced = 1;
                                    contact.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
                                    mDbHelper.getContact().save(contact);
                                }
                            } else {
                                // getInnerId maps the server id to the local row id. A positive
                                // result means the record is already stored, and only then is it
                                // merged with its shadow; a failed merge is logged and the
                                // unmerged server record is kept.
                                contact._id = mDbHelper.getContact().getInnerId(contact.id);
                                contact.synced = 1;

                                if (contact._id > 0) {
                                    try {
                                        contact = (AmoContact) mDbHelper.getShadow().merge(contact);
                                    } catch (Exception e) {
                                        if (Log.Enabled()) {
                                            Log.W(e);
                                        }
                                    }
                                }

                                contact.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
                                amoContacts.add(contact);
                            }
                        } catch (Exception e) {
                        }
                    }

                    // All non-deleted records, each marked synced and flagged
                    // DONT_SYNC_DEPENDENCIES, go in one bulkInsert after the loop.
                    mDbHelper.getContact().bulkInsert(amoContacts);

                    mSyncManager.mService.report(Constants.UPDATE_LIST);
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public void setAfterSync(int servTime) {
        switch (mElementType) {
            case AmoContact.TYPE_CONTACT:
                SharedPreferencesHelper.getInstance(mContext).setLM(TAG + mElementType, servTime);
                break;
            case AmoContact.TYPE_COMPANY:
                SharedPreferencesHelper.getInstance(mContext).setLM(TAG + mElementType, servTime);
                break;
        }
    }

}
