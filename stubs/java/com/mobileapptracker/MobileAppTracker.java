// Stand-in for the MobileAppTracker install-attribution library, which is not served by any
// repository this build can reach. It keeps the members SplashActivity calls and does nothing:
// no attribution data is collected or sent.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {
    private static MobileAppTracker sInstance;

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (sInstance == null) {
            sInstance = new MobileAppTracker();
        }
        return sInstance;
    }

    public static synchronized MobileAppTracker getInstance() {
        return sInstance;
    }

    public void setExistingUser(boolean existing) {
    }

    public void setGoogleAdvertisingId(String adId, boolean isLATEnabled) {
    }

    public void setAndroidId(String androidId) {
    }

    public void setReferralSources(Activity activity) {
    }

    public void measureSession() {
    }
}
