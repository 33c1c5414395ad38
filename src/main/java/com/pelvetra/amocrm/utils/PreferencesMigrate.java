/*
 * Reads each setting straight from the underlying SharedPreferences with a fixed default,
 * overriding the parent getters. The two interval getters also repair values stored as long.
 * getInt on such a key throws ClassCastException, so they read the long, narrow it to int and pass
 * it to the parent's setter.
 */
package com.pelvetra.amocrm.utils;

import android.content.Context;

public class PreferencesMigrate extends SharedPreferencesHelper {
    public PreferencesMigrate(Context context) {
        super(context);
    }

    @Override
    public int getDeltaTime() {
        return mSharedPreferences.getInt(SHARE_SETTINGS_KEY_DELTA_TIME, 0);
    }

    @Override
    public Boolean getLockService() {
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_KEY_LOCK_SERVICE, false);
    }

    @Override
    public Boolean isAuth() {
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_KEY_AUTH, false);
    }

    @Override
    public int getLastSyncTime() {
        return mSharedPreferences.getInt(SHARE_SETTINGS_KEY_LAST_SYNC, 0);
    }

    @Override
    public int getSyncFrequency() {

        int result;

        try {
            // The default is 3,600,000 (60 * 60 * 1000). A stored long beyond the int range is
            // truncated by intValue.
            result = mSharedPreferences.getInt(SHARE_SETTINGS_KEY_SYNC_FREQ, 60 * 60 * 1000);
        } catch (ClassCastException e) {
            Long value = mSharedPreferences.getLong(SHARE_SETTINGS_KEY_SYNC_FREQ, 60 * 60 * 1000);
            result = value.intValue();
            setSyncFrequency(result);
        }

        return result;
    }

    @Override
    public int getTaskNotificationInterval() {

        int result;

        try {
            // The default is 900 (15 * 60); NotificationRepeatService treats this value as seconds
            // of look-ahead.
            result = mSharedPreferences.getInt(SHARE_SETTINGS_KEY_TASK_POSTPONE, 15 * 60);
        } catch (ClassCastException e) {
            Long value = mSharedPreferences.getLong(SHARE_SETTINGS_KEY_TASK_POSTPONE, 15 * 60);
            result = value.intValue();
            setTaskNotificationInterval(result);
        }

        return result;
    }

    @Override
    public int getDisplayWidth(int plusDp) {
        int result = 0;

        result = mSharedPreferences.getInt(SHARE_SETTINGS_KEY_DISPLAY_WIDTH, result);

        int plusPx = 0;
        // Extra dp are scaled by the stored density and truncated, e.g. density 1.5 and plusDp 10
        // add 15 px. With no stored width, the base is 0.
        if (plusDp != 0)
            plusPx = (int) (getDisplayDensity() * plusDp);

        return result + plusPx;
    }

    @Override
    public float getDisplayDensity() {
        return mSharedPreferences.getFloat(SHARE_SETTINGS_KEY_DISPLAY_DENSITY, 1f);
    }

    @Override
    public Integer getLM(String tag) {
        // Each tag gets its own key, made of the constant followed by tag.
        return mSharedPreferences.getInt(SHARE_SETTINGS_KEY_LAST_MODIFIED + tag, 0);
    }

    @Override
    public boolean getLogWritingEnabled() {
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_KEY_LOG_WRITING_ENABLED, false);
    }

    @Override
    public boolean isGoogleAnalyticsEnabled() {
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_KEY_GOOGLE_ANALYTICS_ENABLED, true);
    }

    @Override
    public boolean isNewAPI() {
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_KEY_IS_NEW_API, false);
    }
}
