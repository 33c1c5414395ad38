/*
 * Handles the server's reply to pushing new, unsynced leads with action "add". onSuccess returns
 * false when the reply has no "leads", no "add" array, or an empty one. Otherwise the request_id
 * of each entry finds the local lead, which takes the server id, is marked synced and is saved.
 */
package com.pelvetra.amocrm.sync;

import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLeadPushNew extends SyncLeadPushObject implements SyncInterface {
	public final String TAG = SyncLeadPushNew.class.getName();
	
	public SyncLeadPushNew(SyncManager syncManager)  {
		this.mContext = syncManager.mContext;
		this.mDbHelper = syncManager.mDbHelper;
	}
	
	@Override
	public String getAction() {
		return "add";
	}
	
	@Override
	public ArrayList<AmoLead> getDataToPush() {
		return appendDelta(mDbHelper.getLead().getAllNewNotSynced());
	}

	@Override
	public boolean onSuccess(int code, JSONObject json) throws JSONException {
		super.onSuccess(code,json);
		JSONObject response = json.getJSONObject("response");
		boolean ret = true;
		if (response.isNull("leads")) {
			ret=false;
		} else {
			JSONObject leads = response.getJSONObject("leads");
			if (leads.isNull("add")) {
				ret = false;
			} else {
				JSONArray arLeads = leads.getJSONArray("add");
				if (arLeads.length() == 0 ) {
					ret = false;
				} else {
					for (int i = 0; i < arLeads.length(); i++) {
						JSONObject json_lead = arLeads.getJSONObject(i);
						// An entry whose request_id matches no local lead is logged and skipped,
						// and nothing changes for it.
						AmoLead lead = mDbHelper.getLead().get( json_lead.getInt("request_id"), true);
						if (lead != null) {
							// The fallback argument is parsed from the string form of "id" before
							// optLong runs, so both reads happen for every entry.
							lead.id = json_lead.optLong("id", Long.valueOf(json_lead.getString("id")));
							lead.synced = 1;
							lead.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
							mDbHelper.getLead().save(lead);
						} else {
							if (Log.Enabled()) Log.W(0, "skip pushNew Lead=" + json_lead.toString());
						}
					}
				}
			}
		}
		return ret;
	}
	
}
