package com.pelvetra.amocrm.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request in the sync run: where it goes and how its reply is applied.
 */
public interface SyncInterface {
	/**
	 * Url of the request
	 * @return
	 */
	String getUrl();
	/**
	 * Handles the server response of a successful request.
	 * 
	 * @param responseCode
	 * @param response
	 * @return
	 * @throws JSONException
	 */
	boolean onSuccess(int responseCode, JSONObject response) throws JSONException;

}
