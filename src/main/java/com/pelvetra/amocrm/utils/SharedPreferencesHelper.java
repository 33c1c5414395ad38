/*
 * Stores this app's settings in one private SharedPreferences file, shared through a lazily
 * created singleton. Most keys get the current account id appended, so saveAccountId must run
 * before per-account values are read or written, or they land under the bare key. The same key
 * strings are used by each getter and its setter. Storage paths are resolved on demand:
 * getStoragePath calls initStoragePath when the saved folder is missing. Writes mostly use
 * apply(), which updates memory at once and persists later.
 */
package com.pelvetra.amocrm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

public class SharedPreferencesHelper {
    private static SharedPreferencesHelper instance;
    protected SharedPreferences mSharedPreferences;
    protected Context mContext;

    /**
     * Name of the preferences file; the strings below are keys inside it. Keys with the account id
     * appended are formed as key + id, e.g. auth for account "42" is "__amocrm_auth42". Account
     * hash, domains, the old flag, app version, credentials and the storage path are stored
     * without the suffix.
     */
    protected String SHARE_SETTINGS_NAME = "__amocrm";
    protected String SHARE_SETTINGS_KEY_ACCOUNT_ID = "__amocrm_account_id";
    protected String SHARE_SETTINGS_KEY_CREDENTIAL_LOGIN = "__amocrm_credential_login";
    protected String SHARE_SETTINGS_KEY_CREDENTIAL_PASSWORD = "__amocrm_credential_password";
    protected String SHARE_SETTINGS_KEY_DELTA_TIME = "__amocrm_account_last_modified";
    protected String SHARE_SETTINGS_KEY_LOCK_SERVICE = "__amocrm_service_lock";
    protected String SHARE_SETTINGS_KEY_AUTH = "__amocrm_auth";
    protected String SHARE_SETTINGS_KEY_STORAGE = "__amocrm_storage";
    protected String SHARE_SETTINGS_KEY_LAST_SYNC = "__amocrm_last_sync";
    protected String SHARE_SETTINGS_KEY_SYNC_FREQ = "__amocrm_sync_freq";
    protected String SHARE_SETTINGS_KEY_TASK_POSTPONE = "__amocrm_task_postpone";
    protected String SHARE_SETTINGS_KEY_DISPLAY_DENSITY = "__amocrm_display_density";
    protected String SHARE_SETTINGS_KEY_DISPLAY_WIDTH = "__amocrm_display_width";
    protected String SHARE_SETTINGS_KEY_APP_VERSION = "__amocrm_app_version";
    protected String SHARE_SETTINGS_KEY_LAST_MODIFIED = "__amocrm_last_modified_";
    protected String SHARE_SETTINGS_KEY_LOG_WRITING_ENABLED = "__amocrm_log_writing_enabled";
    protected String SHARE_SETTINGS_KEY_GOOGLE_ANALYTICS_ENABLED = "__amocrm_google_analytics_enabled";
    protected String SHARE_SETTINGS_KEY_IS_NEW_API = "__amocrm_is_new_api";
    protected String SHARE_SETTINGS_NEW_CF_ID = "__amocrm_new_cf_id";
    protected String SHARE_SETTINGS_ACCOUNT_BASE_DOMAIN = "__amocrm_account_base_domain";
    protected String SHARE_SETTINGS_ACCOUNT_DOMAIN = "__amocrm_account_domain";
    protected String SHARE_SETTINGS_ACCOUNT_HASH = "__amocrm_account_hash";
    protected String SHARE_SETTINGS_IS_OLD = "__amocrm_account_is_old";

    private static final String SHARE_SETTINGS_KEY_ACCOUNT_LANGUAGE = "__amocrm_account_language";

    /**
     * Plain holder returned by getCredential; both fields are null when nothing was saved.
     */
    public class Credential {
        public String login;
        public String password;
    }

    public SharedPreferencesHelper(Context context) {
        super();
        mSharedPreferences = context.getSharedPreferences(
                SHARE_SETTINGS_NAME,
                Context.MODE_PRIVATE);
        mContext = context;
    }

    /**
     * The context passed on the first call is the one kept; later arguments are ignored once the
     * instance exists.
     */
    public static SharedPreferencesHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SharedPreferencesHelper.class) {
                if (instance == null) {
                    instance = new SharedPreferencesHelper(context);
                }
            }
        }

        return instance;
    }

    public int getDeltaTime() {
        return mSharedPreferences.getInt(SHARE_SETTINGS_KEY_DELTA_TIME + getAccountId(), 0);
    }

    public void saveDeltaTime(int timestamp) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SHARE_SETTINGS_KEY_DELTA_TIME + getAccountId(), timestamp);
        editor.apply();
    }

    public void saveAccountHash(String hash) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SHARE_SETTINGS_ACCOUNT_HASH, hash);
        editor.apply();
    }

    public String getAccountHash() {
        return mSharedPreferences.getString(SHARE_SETTINGS_ACCOUNT_HASH, null);
    }

    public boolean getIsOld() {
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_IS_OLD, false);
    }

    public void setIsOld(boolean ok) {
        // Uses commit(), so the write reaches disk before returning, unlike the apply() calls
        // elsewhere.
        mSharedPreferences.edit().putBoolean(SHARE_SETTINGS_IS_OLD, ok).commit();
    }

    public void saveAccLanguage(String language) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SHARE_SETTINGS_KEY_ACCOUNT_LANGUAGE + getAccountId(), language);
        editor.apply();
    }

    public String getAccountLanguage() {
        return mSharedPreferences.getString(SHARE_SETTINGS_KEY_ACCOUNT_LANGUAGE + getAccountId(), "");
    }

    /**
     * clear() removes every key in this preferences file, including the account id, per-account
     * settings, domains and storage path, not only the login and password.
     */
    public void clearCredential() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Login is lowercased here as well as in saveCredential, so values saved before lowercasing
     * still come back lowercased.
     */
    public Credential getCredential() {
        Credential credential = new Credential();
        credential.login = mSharedPreferences.getString(SHARE_SETTINGS_KEY_CREDENTIAL_LOGIN,
                null);

        if (credential.login != null) {
            credential.login = credential.login.toLowerCase();
        }

        credential.password = mSharedPreferences.getString(SHARE_SETTINGS_KEY_CREDENTIAL_PASSWORD,
                null);
        return credential;
    }

    /**
     * Throws NullPointerException when login is null.
     */
    public void saveCredential(String login, String password) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SHARE_SETTINGS_KEY_CREDENTIAL_LOGIN, login.toLowerCase());
        editor.putString(SHARE_SETTINGS_KEY_CREDENTIAL_PASSWORD, password);
        editor.apply();
    }

    /**
     * Returns "" until saveAccountId is called; every per-account key is built from this value.
     */
    public String getAccountId() {
        return mSharedPreferences.getString(SHARE_SETTINGS_KEY_ACCOUNT_ID, "");
    }

    public void saveAccountId(String id) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SHARE_SETTINGS_KEY_ACCOUNT_ID, id);
        editor.apply();
    }

    public Boolean getLockService() {
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_KEY_LOCK_SERVICE + getAccountId(), false);
    }

    public void saveLockService(boolean lock) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(SHARE_SETTINGS_KEY_LOCK_SERVICE + getAccountId(), lock);
        editor.apply();
    }

    /**
     * Expects at least two elements: index 0 is the base domain and index 1 the account domain; a
     * shorter array throws ArrayIndexOutOfBoundsException before anything is written.
     */
    public void saveAccountDomains(String[] domains) {
        mSharedPreferences.edit()
                .putString(SHARE_SETTINGS_ACCOUNT_BASE_DOMAIN, domains[0])
                .putString(SHARE_SETTINGS_ACCOUNT_DOMAIN, domains[1])
                .apply();
    }

    /**
     * Writes the same values getAccountDomains uses as defaults, so after this call reads match an
     * unset state.
     */
    public void clearDomains() {
        mSharedPreferences.edit()
                .putString(SHARE_SETTINGS_ACCOUNT_BASE_DOMAIN, "https://www.amocrm.com/")
                .putString(SHARE_SETTINGS_ACCOUNT_DOMAIN, "https://%s.amocrm.com/")
                .apply();
    }

    /**
     * Returns a new two-element array, base domain first, with the defaults filling any unset
     * entry, and logs it under the "DOMAIN" tag.
     */
    public String[] getAccountDomains() {
        String[] strings = new String[]{
                mSharedPreferences.getString(SHARE_SETTINGS_ACCOUNT_BASE_DOMAIN, "https://www.amocrm.com/"),
                mSharedPreferences.getString(SHARE_SETTINGS_ACCOUNT_DOMAIN, "https://%s.amocrm.com/")
        };

        Log.d("DOMAIN", Arrays.toString(strings));

        return strings;
    }

    /**
     * Returns the key name, not the stored domain.
     */
    public String getSHARE_SETTINGS_ACCOUNT_DOMAIN() {
        return SHARE_SETTINGS_ACCOUNT_DOMAIN;
    }

    public Boolean isAuth() {
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_KEY_AUTH + getAccountId(), false);
    }

    public void saveAuth(boolean state) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(SHARE_SETTINGS_KEY_AUTH + getAccountId(), state);
        editor.apply();
    }

    /**
     * Picks the internal cache directory only when external storage is removable and not mounted;
     * otherwise the external cache directory. getExternalCacheDir can return null, so the
     * NullPointerException is caught and a path under the external storage root is used instead.
     * mkdir creates only the last level of the path.
     */
    public void initStoragePath() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        String path = "";

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) { //removable external storage that is not mounted
            try {
                path = mContext.getCacheDir().getPath();
            } catch (Exception e) {
                path = Environment.getDataDirectory().getPath() + "/amocrm";
            }
        } else {
            try {
                path = mContext.getExternalCacheDir().getPath();
            } catch (Exception e) {
                path = Environment.getExternalStorageDirectory().getPath() + "/amocrm";
            }
        }

        editor.putString(SHARE_SETTINGS_KEY_STORAGE, path);

        File f = new File(path);
        if (!f.exists()) {
            f.mkdir();
        }

        editor.apply();
    }

    /**
     * Re-runs initStoragePath when the saved folder is empty or no longer a directory, then
     * appends each non-empty segment of subFolder, creating it if needed. Example: saved "/cache"
     * and subFolder "img//thumbs/" gives "/cache/img/thumbs", creating both levels in order.
     */
    public String getStoragePath(String subFolder) {
        String folder = mSharedPreferences.getString(SHARE_SETTINGS_KEY_STORAGE, "");

        if (folder == null || folder.length() == 0) {
            initStoragePath();
            folder = mSharedPreferences.getString(SHARE_SETTINGS_KEY_STORAGE, "");
        } else {
            File dir = new File(folder);
            if (!dir.isDirectory()) {
                initStoragePath();
                folder = mSharedPreferences.getString(SHARE_SETTINGS_KEY_STORAGE, "");
            }
        }

        if (subFolder != null) {
            String[] subFolderPaths = subFolder.split("/");
            for (String fp : subFolderPaths) {
                if (fp.length() > 0) {
                    folder += "/" + fp;
                    File f = new File(folder);
                    if (!f.exists()) {
                        f.mkdir();
                    }
                }
            }
        }

        return folder;
    }

    public void setLastSyncTime(int timeStamp) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SHARE_SETTINGS_KEY_LAST_SYNC + getAccountId(), timeStamp);
        editor.apply();
    }

    public int getLastSyncTime() {
        return mSharedPreferences.getInt(SHARE_SETTINGS_KEY_LAST_SYNC + getAccountId(), 0);
    }

    public void setSyncFrequency(int frequency) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SHARE_SETTINGS_KEY_SYNC_FREQ + getAccountId(), frequency);
        editor.apply();
    }

    /**
     * Default is 1000*60*60 = 3,600,000.
     */
    public int getSyncFrequency() {

        int interval;
        try {
            interval = mSharedPreferences.getInt(SHARE_SETTINGS_KEY_SYNC_FREQ + getAccountId(), 1000 * 60 * 60);
        } catch (ClassCastException e) {
            Long l = mSharedPreferences.getLong(SHARE_SETTINGS_KEY_SYNC_FREQ, 1000 * 60 * 60);
            interval = l.intValue();
            setSyncFrequency(interval);
        }
        return interval;
    }

    public void setTaskNotificationInterval(int frequency) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SHARE_SETTINGS_KEY_TASK_POSTPONE + getAccountId(), frequency);
        editor.apply();
    }

    /**
     * Same fallback as getSyncFrequency; the default is 60*15 = 900.
     */
    public int getTaskNotificationInterval() {

        int interval;
        try {
            interval = mSharedPreferences.getInt(SHARE_SETTINGS_KEY_TASK_POSTPONE + getAccountId(), 60 * 15);
        } catch (ClassCastException e) {
            Long l = mSharedPreferences.getLong(SHARE_SETTINGS_KEY_TASK_POSTPONE, 60 * 15);
            interval = l.intValue();
            setTaskNotificationInterval(interval);
        }
        return interval;
    }

    public void setDisplayWidth(int w) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SHARE_SETTINGS_KEY_DISPLAY_WIDTH + getAccountId(), w);
        editor.apply();
    }

    public int getDisplayWidth() {
        return getDisplayWidth(0);
    }

    /**
     * Adds plusDp scaled by the saved density and truncated toward zero. Example: saved width 720,
     * density 1.5, plusDp 3 gives 720 + (int) 4.5 = 724. With no width saved the base is 0.
     */
    public int getDisplayWidth(int plusDp) {
        int displayWidth = mSharedPreferences.getInt(SHARE_SETTINGS_KEY_DISPLAY_WIDTH + getAccountId(), 0);
        int plus = 0;
        if (plusDp != 0) {
            plus = (int) (plusDp * getDisplayDensity());
        }
        return displayWidth + plus;
    }

    public void setDisplayDensity(float density) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(SHARE_SETTINGS_KEY_DISPLAY_DENSITY + getAccountId(), density);
        editor.apply();
    }

    public float getDisplayDensity() {
        // Defaults to 1, so unscaled dp are used until a density is saved.
        return mSharedPreferences.getFloat(SHARE_SETTINGS_KEY_DISPLAY_DENSITY + getAccountId(), 1);
    }

    public void setAppVersion(int version) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SHARE_SETTINGS_KEY_APP_VERSION, version);
        editor.apply();
    }

    public int getLastAppVersion() {
        return mSharedPreferences.getInt(SHARE_SETTINGS_KEY_APP_VERSION, 0);
    }

    /**
     * Key is prefix + tag + account id, e.g. tag "leads" and account "42" give
     * "__amocrm_last_modified_leads42".
     */
    public void setLM(String tag, Integer timestamp) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SHARE_SETTINGS_KEY_LAST_MODIFIED + tag + getAccountId(), timestamp);
        editor.apply();
    }

    public Integer getLM(String tag) {
        return mSharedPreferences.getInt(SHARE_SETTINGS_KEY_LAST_MODIFIED + tag + getAccountId(), 0);
    }

    public void setLogWritingEnabled(boolean b) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(SHARE_SETTINGS_KEY_LOG_WRITING_ENABLED + getAccountId(), b);
        editor.apply();
        // Also flips the static switch in the app's log class, so logging changes at once instead
        // of on the next read of this setting.
        com.pelvetra.amocrm.utils.log.Log.enabled = b;
    }

    public void setGoogleAnalyticsEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(SHARE_SETTINGS_KEY_GOOGLE_ANALYTICS_ENABLED + getAccountId(), isEnabled);
        editor.apply();
    }

    public boolean getLogWritingEnabled() {
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_KEY_LOG_WRITING_ENABLED + getAccountId(), false);
    }

    public boolean isGoogleAnalyticsEnabled() {
        // Unlike the other flags this one defaults to true when unset.
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_KEY_GOOGLE_ANALYTICS_ENABLED + getAccountId(), true);
    }

    public boolean isNewAPI() {
        return mSharedPreferences.getBoolean(SHARE_SETTINGS_KEY_IS_NEW_API + getAccountId(), false);
    }

    public void setIsNewAPI(boolean b) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(SHARE_SETTINGS_KEY_IS_NEW_API + getAccountId(), b);
        editor.apply();
    }

    /**
     * Hands out decreasing negative ids per account: the stored counter starts at 0, so calls
     * return -1, -2, -3 and so on. apply() updates the in-memory value immediately, so
     * back-to-back calls see the new counter.
     */
    public int getNewCFInnerId() {
        final int id = mSharedPreferences.getInt(SHARE_SETTINGS_NEW_CF_ID + getAccountId(), 0) - 1;
        mSharedPreferences.edit().putInt(SHARE_SETTINGS_NEW_CF_ID + getAccountId(), id).apply();

        return id;
    }
}
