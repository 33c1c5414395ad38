package com.pelvetra.amocrm;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.HashMap;

public class amocrmApp extends Application {

    /**
     * Analytics property of the app tracker; a placeholder, like the tracking keys in
     * SplashActivity.
     */
    private static final String PROPERTY_ID = "YOUR_TRACKING_ID";

    /**
     * Set in onCreate; code that reads it before Application.onCreate runs gets null.
     */
    private static Context sContext;

    public static Typeface font_bold;

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Same value as android:versionCode in the manifest; kept here so it can be read without a
     * context (Constants builds the user agent from it when first loaded).
     */
    public static int getVersionCode() {
        return 33;
    }

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(sContext);
        // Read before anything else at start-up, so later logging follows the saved setting.
        Log.enabled = sph.getLogWritingEnabled();

        // The domains of a signed-in account are saved with it; without an account the
        // locale decides, as it does for registration.
        if (sph.getAccountId().length() > 0) {
            // Index 0 becomes the base URL and index 1 the account URL, so the saved array must
            // hold both.
            String[] domains = sph.getAccountDomains();
            HttpRequestClient.BASE_URL = domains[0];
            HttpRequestClient.ACCOUNT_URL = domains[1];
        } else {
            useLocaleDomains();
        }

        // Views read the bold face from this static field, so it has to be set during start-up.
        font_bold = Typeface.DEFAULT_BOLD;
    }

    /**
     * The domains of the locale, used while the account's own are not known.
     */
    public static void useLocaleDomains() {
        if (HttpRequestClient.isCom()) {
            HttpRequestClient.BASE_URL = Constants.COM_BASE_URL;
            HttpRequestClient.ACCOUNT_URL = Constants.EN_ACCOUNT_URL;
        } else {
            HttpRequestClient.BASE_URL = Constants.RU_BASE_URL;
            HttpRequestClient.ACCOUNT_URL = Constants.RU_ACCOUNT_URL;
        }
    }

    /**
     * One tracker per name, made on first request; synchronized so two threads never create two
     * trackers for the same name.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTrackers.put(trackerId, analytics.newTracker(PROPERTY_ID));
        }
        return mTrackers.get(trackerId);
    }
}
