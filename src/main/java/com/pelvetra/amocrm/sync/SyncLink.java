/*
 * Pulls contact links and stores them locally in one bulkInsert. onSuccess reads the "links" array
 * of the reply, populates an AmoLink from each entry and saves them together. The watermark lives
 * in shared preferences under TAG; getLastModified reads it and setAfterSync replaces it with the
 * server time.
 */
package com.pelvetra.amocrm.sync;

import android.content.Context;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoLink;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncLink extends SyncPullObject implements SyncInterface {
	public static final String TAG = SyncLink.class.getSimpleName();

	Context mContext;
	AmoAccount mAmoAccount;
	DbHelper mDbHelper;

	@Override
	public String getSyncName() {
		return mContext.getString(R.string.linkSyncName);
	}
	
	public SyncLink(SyncManager syncManager) {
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
		return HttpRequestClient.getAccountUrl(mAmoAccount.subdomain, "private/api/v2/json/contacts/links");
	}
	
	@Override
	public boolean onSuccess(int responseCode, JSONObject json) throws JSONException {
		// The superclass handler runs before the null check, so it also receives a null reply.
		super.onSuccess(responseCode, json);
		if (json != null && !json.isNull("response")) {
			// A JSON error is logged with the response code and the reply, and links parsed before
			// the error are not stored.
			try {
				JSONObject response = json.getJSONObject("response");
				if (!response.isNull("links")) {
					JSONArray arLinks = response.getJSONArray("links");
					ArrayList<AmoLink> links = new ArrayList<AmoLink>();
					for (int i=0; i < arLinks.length(); i++){
						JSONObject l = arLinks.getJSONObject(i);
						AmoLink link = new AmoLink(mContext);
						link.populate(l);
						links.add(link);
					}
					mDbHelper.getLink().bulkInsert(links);
				}
			} catch (JSONException e) {
				if (Log.Enabled()) Log.W(responseCode+" "+json.toString(), e);
			}
		}
		// The result is true for every reply, including a missing or broken one.
		return true;
	}
	
	@Override
	public void setAfterSync(int servTime) {
		SharedPreferencesHelper.getInstance(mContext).setLM(TAG, servTime);
	}
}
