package com.pelvetra.amocrm.sync;

import android.net.Uri;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.amocrmApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the objects SyncManager pulls page by page. The server time of the last page is kept
 * here and handed to setAfterSync(int) when the server answers 204, so subclasses call
 * super.onSuccess first.
 */
public abstract class SyncPullObject implements SyncInterface {

    /**
     * server_time of the last page received in this run; 0 while none has come.
     */
    protected int mServTime = 0;

    /**
     * Text shown in the sync notification while this object is pulled.
     */
    public String getSyncName() {
        return amocrmApp.getContext().getString(R.string.notification_text);
    }

    /**
     * 0 asks for everything.
     */
    public int getLastModified() {
        return 0;
    }

    /**
     * E.g. offset 500 and limit 500 add "limit_rows=500&limit_offset=500".
     */
    public Uri getBuild(int offset, int limit) {
        Uri.Builder builder = Uri.parse(getUrl()).buildUpon();
        builder.appendQueryParameter("limit_rows", Integer.toString(limit));
        builder.appendQueryParameter("limit_offset", Integer.toString(offset));
        return builder.build();
    }

    /**
     * Value of the if-modified-since header: lastModified as the server's wall-clock time.
     * deltaOffset is the phone's raw zone offset minus the server's, in seconds, so formatting
     * lastModified - deltaOffset at the phone's raw offset (no daylight saving) gives the server's
     * local time.
     */
    public String getStringTime(int lastModified, int deltaOffset) {
        // Locale.US keeps day and month names in English whatever the phone's language.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        // E.g. phone offset 10800 s, server 7200 s, delta 3600: the text shows lastModified + 7200
        // s, the server's wall time.
        format.setTimeZone(new SimpleTimeZone(TimeZone.getDefault().getRawOffset(), ""));
        // 1000L makes the product a long; an int product would overflow for present-day times in
        // seconds.
        return format.format(new Date((lastModified - deltaOffset) * 1000L));
    }

    @Override
    public boolean onSuccess(int responseCode, JSONObject json) throws JSONException {
        if (!json.isNull("response")) {
            JSONObject response = json.getJSONObject("response");
            if (!response.isNull("server_time")) {
                // Each page overwrites it, so the last page's time wins.
                mServTime = response.getInt("server_time");
            }
        }
        return true;
    }

    /**
     * Called on 204, when every page has come. Stores the server time of the last page; with no
     * page in this run there is no server time and the stored mark stays as it is.
     */
    public void setAfterSync() {
        if (mServTime > 0) {
            setAfterSync(mServTime);
        }
    }

    public abstract void setAfterSync(int servTime);

    public void cleanUp() {
        // Cleared, so a later run with no page does not reuse this run's time.
        mServTime = 0;
    }
}
