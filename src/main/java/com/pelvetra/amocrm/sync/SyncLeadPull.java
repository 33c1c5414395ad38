/*
 * Pulls the lead list into the local database. onSuccess turns each entry of the "leads" array
 * into an AmoLead: deleted entries mark the stored lead as deleted, while the rest are marked
 * synced, merged through the shadow helper when a local row exists, and saved together in one
 * bulkInsert. The watermark is kept in shared preferences under TAG; getLastModified reads it and
 * setAfterSync replaces it with the server time.
 */
package com.pelvetra.amocrm.sync;

import android.content.Context;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoLead;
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

public class SyncLeadPull extends SyncPullObject implements SyncInterface {
	public static final String TAG = SyncLeadPull.class.getSimpleName();

	Context mContext;
	AmoAccount mAmoAccount;
	DbHelper mDbHelper;

	@Override
	public String getSyncName() {
		return mContext.getString(R.string.notification_text_leads);
	}

	public SyncLeadPull(SyncManager syncManager) {
		this.mContext = syncManager.mContext;
		this.mAmoAccount = syncManager.mAmoAccount;
		this.mDbHelper = syncManager.mDbHelper;
	}

	@Override
	public int getLastModified() {
		return SharedPreferencesHelper.getInstance(mContext).getLM(TAG);
	}

	@Override
	public String getUrl() {
		return HttpRequestClient.getAccountUrl(mAmoAccount.subdomain, "private/api/v2/json/leads/list");
	}

	@Override
	public boolean onSuccess(int responseCode, JSONObject json) throws JSONException {
		// A missing reply or missing "response" returns false before the superclass handler runs.
		if (json == null || json.isNull("response")) {
			return false;
		}
		super.onSuccess(responseCode, json);
		JSONObject response = json.getJSONObject("response");
		boolean ret = false;
		if (!response.isNull("leads")) {
			ret = true;
			JSONArray arLeads = response.getJSONArray("leads");
			List<AmoLead> leads = new ArrayList<AmoLead>();
			for (int i = 0; i < arLeads.length(); i++) {
				// An entry that throws is dropped, and the loop goes on with the next one.
				try {
					JSONObject json_lead = arLeads.getJSONObject(i);
					AmoLead lead = new AmoLead(mContext);
					lead.populate(json_lead);
					if (json_lead.has("deleted") && json_lead.getInt("deleted") > 0) {
						// A deleted lead with no local row is ignored; a known one is saved on its
						// own, not through the bulk insert.
						lead = mDbHelper.getLead().get(lead.id,  true);
						if (lead != null) {
							lead.deleted = 1;
							lead.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
							mDbHelper.getLead().save(lead);
						}
					} else {
						// A getInnerId result above 0 means a local row exists, so the lead is
						// merged; if merging throws, the unmerged lead is kept.
						lead._id = mDbHelper.getLead().getInnerId(lead.id);
						lead.synced = 1;

						if(lead._id > 0) {
							try {
								lead = (AmoLead) mDbHelper.getShadow().merge(lead);
							} catch (Exception e) {
								if (Log.Enabled())Log.W(e);
							}
						}
						lead.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
						leads.add(lead);
					}
				} catch (Exception e) {
				}
			}
			mDbHelper.getLead().bulkInsert(leads);
		}
		return ret;
	}
	
	@Override
	public void setAfterSync(int servTime) {
		SharedPreferencesHelper.getInstance(mContext).setLM(TAG, servTime);
	}
}
