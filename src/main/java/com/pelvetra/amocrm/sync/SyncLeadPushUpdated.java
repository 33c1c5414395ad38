/*
 * Handles the server's reply to pushing locally edited, unsynced leads with action "update".
 * onSuccess applies each lead the server echoes when the local copy is not newer.
 * updatePushedLeads then marks the other pushed leads synced and may move the lead pull watermark
 * back to the earliest of their last_modified values. The pushed list is the shared
 * updateLeadList, loaded here if it is still null.
 */
package com.pelvetra.amocrm.sync;

import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLeadPushUpdated extends SyncLeadPushObject implements
		SyncInterface {
	public final String TAG = SyncLeadPushUpdated.class.getName();

	public SyncLeadPushUpdated(SyncManager syncManager) {
		this.mContext = syncManager.mContext;
		this.mDbHelper = syncManager.mDbHelper;
	}

	@Override
	public String getAction() {
		return "update";
	}

	@Override
	public ArrayList<AmoLead> getDataToPush() {
		return appendDelta(mDbHelper.getLead().getAllUpdatedNotSynced());
	}

	@Override
	public boolean onSuccess(int code, JSONObject json) throws JSONException {
		super.onSuccess(code, json);
		if (updateLeadList == null) {
			updateLeadList = getDataToPush();
		}
		JSONObject response = json.getJSONObject("response");
		boolean ret = true;
		ArrayList<Long> responseLeadIds = new ArrayList<Long>();
		if (response.isNull("leads")) {
			ret = false;
		} else {
			JSONObject leads = response.getJSONObject("leads");
			if (!leads.isNull("update")) {
				JSONArray arLeads = leads.getJSONArray("update");
				if (arLeads.length() > 0) {
					for (int i = 0; i < arLeads.length(); i++) {
						JSONObject json_lead = arLeads.getJSONObject(i);
						AmoLead lead = new AmoLead(mContext);
						lead.populate(json_lead);
						responseLeadIds.add(lead.id);
						// The echoed lead wins when its last_modified is equal or later; local 200
						// against server 180 is kept locally and only logged.
						AmoLead currentLead = mDbHelper.getLead().get(lead.id,	true);
						if (null == currentLead) {
							lead.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
							mDbHelper.getLead().save(lead);
						} else if (currentLead.last_modified <= lead.last_modified) {
							currentLead.populate(lead);
							currentLead.synced = 1;
							currentLead.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
							mDbHelper.getLead().save(currentLead);
						} else {
							if (Log.Enabled()) Log.W(0, "skip pushUpd Lead=" + json_lead.toString());
						}

					}
				}
			}
			// This runs whenever "leads" is present, even with no "update" entries.
			updatePushedLeads(responseLeadIds);
		}

		return ret;
	}

	private void updatePushedLeads(ArrayList<Long> responseLeadIds) {
		int last_modified = 0;

		for (AmoLead lead : updateLeadList) {
			// Leads echoed in the reply were already saved above and are skipped here.
			if (responseLeadIds != null && responseLeadIds.contains(lead.id))
				continue;

			mDbHelper.getLead().setSynced(lead._id, true);
			if (last_modified == 0 || last_modified > lead.last_modified) {
				last_modified = lead.last_modified;
			}
		}
		// Lowering the value under SyncLeadPull.TAG makes SyncLeadPull.getLastModified return the
		// earlier time: stored 500 with an earliest pushed value of 420 stores 420. A value of 0
		// means no lead was marked.
		if (last_modified > 0 && last_modified < SharedPreferencesHelper.getInstance(mContext).getLM(SyncLeadPull.TAG)) {
			SharedPreferencesHelper.getInstance(mContext).setLM(SyncLeadPull.TAG, last_modified);
		}
	}
}
