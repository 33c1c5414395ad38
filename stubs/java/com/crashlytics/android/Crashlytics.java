// Stand-in for the Crashlytics crash-reporting library, which is not served by any repository this
// build can reach. It keeps the three static calls the app makes and writes them to the Android
// log instead of sending them to a crash-reporting service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void setString(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }
}
