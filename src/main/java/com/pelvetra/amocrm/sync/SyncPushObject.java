package com.pelvetra.amocrm.sync;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the objects SyncManager posts: subclasses fill the form fields and handle the reply.
 */
public abstract class SyncPushObject implements SyncInterface {

    /**
     * "add" or "update"; it is the action segment of every form key.
     */
    public abstract String getAction();

    public abstract boolean hasDataToPush();

    /**
     * Subclasses add their fields and then call this; there are no common fields.
     */
    public void populateNameValuePairList(List<Map.Entry<String, String>> nameValuePairs) {
    }

    /**
     * The form body, "k=v&k=v" URL-encoded as UTF-8. A null value is sent as "k=".
     */
    public String getStringPostValues() throws UnsupportedEncodingException {
        List<Map.Entry<String, String>> nameValuePairs = new ArrayList<Map.Entry<String, String>>();
        // Subclasses add their fields to this fresh list on each call.
        populateNameValuePairList(nameValuePairs);

        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> pair : nameValuePairs) {
            if (result.length() > 0) {
                result.append("&");
            }
            // Form encoding: "request[notes]" becomes "request%5Bnotes%5D", and a space becomes
            // "+".
            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            if (pair.getValue() != null) {
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        }
        return result.toString();
    }

    public String getStringUrl() {
        // Same as getUrl unless a subclass overrides it.
        return getUrl();
    }

    /**
     * A file sent after the form as a multipart POST to the same URL; null when there is none.
     */
    public MultipartEntity getFile() {
        return null;
    }

    @Override
    public boolean onSuccess(int responseCode, JSONObject json) throws JSONException {
        // The base accepts every reply; subclasses decide what counts as failure.
        return true;
    }
}
