/*
 * Pushes locally created, not yet synced contacts with the add action and records the ids the
 * server assigns. Subclasses give the contact type. getDataToPush loads the new unsynced rows of
 * that type, and appendDelta shifts their last_modified before the parent class builds the
 * request.
 */
package com.pelvetra.amocrm.sync;

import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class SyncContactPushNew extends SyncContactPushObject implements SyncInterface {
    public final String TAG = SyncContactPushNew.class.getName();

    /**
     * Sets the context and database helper that appendDelta and getDataToPush read, since the
     * parent constructor leaves them unset.
     */
    public SyncContactPushNew(SyncManager syncManager) {
        mContext = syncManager.mContext;
        mDbHelper = syncManager.mDbHelper;
    }

    @Override
    public String getAction() {
        return "add";
    }

    @Override
    public ArrayList<AmoContact> getDataToPush() {
        return appendDelta(mDbHelper.getContact().getAllNewNotSynced(getContactType()));
    }

    @Override
    public boolean onSuccess(int code, JSONObject json) throws JSONException {
        boolean result = false;

        super.onSuccess(code, json);

        JSONObject response = json.getJSONObject("response");

        if (!response.isNull("contacts")) {
            JSONObject contacts = response.getJSONObject("contacts");

            if (!contacts.isNull("add")) {
                JSONArray add_contacts = contacts.getJSONArray("add");

                if (add_contacts.length() != 0) {
                    for (int i = 0; i < add_contacts.length(); i++) {
                        JSONObject json_contact = add_contacts.getJSONObject(i);

                        AmoContact contact = mDbHelper.getContact().get(json_contact.getInt("request_id"), true);

                        if (contact != null) {
                            contact.id = json_contact.optLong("id", Long.valueOf(json_contact.getString("id")));
                            contact.synced = 1;
                            contact.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
                            mDbHelper.getContact().save(contact);
                        } else if (Log.Enabled()) {
                            Log.W(0, "skip pushNew Contact=" + json_contact.toString());
                        }
                    }

                    result = true;
                }
            }
        }

        return result;
    }

}
