/*
 * Handles the server's reply to pushing locally edited, unsynced contacts of one type
 * (getContactType) with action "update". onSuccess saves each contact the server echoes back
 * unless the local copy was modified later. updatePushedContacts then marks the other pushed rows
 * as synced and may lower the per-type pull watermark. The pushed list comes from getDataToPush,
 * with appendDelta adding the stored delta to last_modified, and is kept in updateContactList,
 * which is shared with the inherited push code; onSuccess reloads it if it is still null.
 */
package com.pelvetra.amocrm.sync;

import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class SyncContactPushUpdated extends SyncContactPushObject implements SyncInterface {
	public final String TAG = SyncContactPushUpdated.class.getName();
	
	public SyncContactPushUpdated(SyncManager syncManager)  {
		this.mContext = syncManager.mContext;
		this.mDbHelper = syncManager.mDbHelper;
	}
	
	
	@Override
	public String getAction() {
		return "update";
	}
	
	@Override
	public ArrayList<AmoContact> getDataToPush() {
		return appendDelta(mDbHelper.getContact().getAllUpdatedNotSynced(getContactType()));
	}
	
	
	@Override
	public boolean onSuccess(int code, JSONObject json) throws JSONException {
		super.onSuccess(code, json);
		// The list is normally filled before the request is built; reloading it here keeps
		// updatePushedContacts from iterating over null.
		if (updateContactList == null) {
			updateContactList = getDataToPush();
		}
		JSONObject response = json.getJSONObject("response");
		boolean ret = true;
		ArrayList<Long> responseContactIds = new ArrayList<Long>();
		// With no "contacts" in the reply the push failed: false is returned and the rows stay
		// unsynced, so they are pushed again.
		if (response.isNull("contacts")) {
			ret = false;
		} else {
			JSONObject contacts = response.getJSONObject("contacts");
			if (!contacts.isNull("update")) {
				JSONArray arContacts = contacts.getJSONArray("update");
				for (int i = 0; i < arContacts.length(); i++) {
					JSONObject json_contact = arContacts.getJSONObject(i);
					AmoContact contact = new AmoContact(mContext);
					contact.populate(json_contact);
					responseContactIds.add(contact.id);
					// Each echoed contact is matched by its server id. The server copy wins when
					// the local last_modified is equal or older: local 100 against server 120
					// saves the server values, while local 130 against 120 is only logged and
					// skipped.
					AmoContact currentContact = mDbHelper.getContact().get(contact.id, true);

					if (currentContact == null) {
						contact.synced = 1;
						contact.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
						mDbHelper.getContact().save(contact);
					} else if (currentContact.last_modified <= contact.last_modified) {
						currentContact.populate(contact);
						currentContact.synced = 1;
						currentContact.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
						mDbHelper.getContact().save(currentContact);
					} else {
						if (Log.Enabled()) Log.W(0, "skip pushUpd Contact=" + json_contact.toString());
					}
				}
			}
			// This runs whenever "contacts" is present, even when it has no "update" array, and
			// then every pushed contact is marked synced.
			updatePushedContacts(responseContactIds);
		}
		return ret;
	}

	private void updatePushedContacts(ArrayList<Long> responseContactIds) {
		int last_modified_contact = 0;
		int last_modified_company = 0;
		for (AmoContact contact : updateContactList) {
			// Contacts echoed by the server were already saved above, so only the rest are marked
			// synced here; with pushed ids 5, 6 and 7 and only 6 echoed, 5 and 7 are marked.
			if (responseContactIds != null && responseContactIds.contains(contact.id)) {
				continue;
			}
			mDbHelper.getContact().setSynced(contact._id, 1);
			// track the earliest last_modified per type (1 = contact, 3 = company)
			switch (contact.type) {
				case AmoContact.TYPE_CONTACT:
					if (last_modified_contact == 0 || last_modified_contact > contact.last_modified) {
						last_modified_contact = contact.last_modified;
					}
					break;
				case AmoContact.TYPE_COMPANY:
					if (last_modified_company == 0 || last_modified_company > contact.last_modified) {
						last_modified_company = contact.last_modified;
					}
					break;
			}
		}
		// Zero means nothing of that type was marked, so the stored watermark is left alone, and so
		// is a stored watermark that is already earlier (or 0, everything).
		if (last_modified_contact > 0 && last_modified_contact < SharedPreferencesHelper.getInstance(mContext).getLM(SyncContactPull.TAG + "1")) {
			SharedPreferencesHelper.getInstance(mContext).setLM(SyncContactPull.TAG + "1", last_modified_contact);
		}
		if (last_modified_company > 0 && last_modified_company < SharedPreferencesHelper.getInstance(mContext).getLM(SyncContactPull.TAG + "3")) {
			SharedPreferencesHelper.getInstance(mContext).setLM(SyncContactPull.TAG + "3", last_modified_company);
		}
	}
	
}
