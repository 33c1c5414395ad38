package com.pelvetra.amocrm.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvetra.amocrm.AmoService;
import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.amocrmApp;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.helper.ContactTableHelper;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.model.helper.LeadTableHelper;
import com.pelvetra.amocrm.sync.LoginHandler;
import com.pelvetra.amocrm.sync.SyncContactPull;
import com.pelvetra.amocrm.sync.SyncLeadPull;
import com.pelvetra.amocrm.sync.SyncLink;
import com.pelvetra.amocrm.sync.SyncManager;
import com.pelvetra.amocrm.sync.SyncNotePull;
import com.pelvetra.amocrm.sync.SyncStartServiceReceiver;
import com.pelvetra.amocrm.sync.SyncTaskPull;
import com.pelvetra.amocrm.ui.activities.LeadsListActivity;
import com.pelvetra.amocrm.ui.activities.LoginActivity;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.amocrm.ui.activities.TasksListActivity;
import com.pelvetra.amocrm.utils.filter.Filter;
import com.pelvetra.amocrm.utils.filter.LeadFilter;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Phone numbers are matched on this many trailing digits, so that national and international
     * forms of one number (8 912..., +7 912...) match.
     */
    private static final int PHONE_MATCH_DIGITS = 10;

    /**
     * Subtype key of the country part of an American style address (AmoCustomFieldValue).
     */
    private static final String AMERICAN_ADDRESS_COUNTRY_KEY = "6";

    /**
     * Broadcast action that signOut sends to the open screens.
     */
    private static final String ACTION_LOGOUT = "totouch.amocrm.ACTION_LOGOUT";

    // ---------------------------------------------------------------------------------------
    // Session

    /**
     * Makes account the current one: stores the credential, the account id, the account row and
     * the domains in use, marks the session as authorised and schedules the background sync.
     * Returns true when the account can be loaded back as the current one.
     */
    public static boolean startApplication(Context context, AmoAccount account, String login, String password) {
        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(context);
        sph.saveCredential(login, password);
        sph.saveAccountId(account.id);
        sph.saveAccountDomains(new String[]{HttpRequestClient.BASE_URL, HttpRequestClient.ACCOUNT_URL});
        DbHelper.getInstance().getAccount().save(account);
        // Auth is marked only after the credential, id, domains and account row are stored.
        sph.saveAuth(true);

        // Uses the stored frequency; 0 or less leaves no alarm scheduled.
        setAlarmManager(context, sph.getSyncFrequency());

        return AmoAccount.getInstance(context, true) != null;
    }

    /**
     * Signs in to the account with the stored credential and keeps the session cookies. Blocks,
     * so it must run off the main thread. Returns true when the server accepted the credential.
     */
    public static boolean simpleUnsafeLogin(Context context, String subdomain) {
        SharedPreferencesHelper.Credential credential = SharedPreferencesHelper.getInstance(context).getCredential();
        // Without both parts of the credential no request is made.
        if (credential.login == null || credential.password == null) {
            return false;
        }
        // the credential goes in a form body, out of the URL
        byte[] body = LoginHandler.getCredentialBody(credential.login, credential.password);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(HttpRequestClient.getAccountUrl(subdomain, HttpRequestClient.IP_LOGIN_PATH)).openConnection();
            // Must come before getOutputStream, which connects. After that, addTlsSupport leaves
            // the connection as it is.
            addTlsSupport(conn);
            conn.addRequestProperty("User-Agent", Constants.USER_AGENT);
            conn.setRequestProperty("connection", "close");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setConnectTimeout(15000);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();

            // Sends the body and waits for the response.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                // HTTP 200 alone is not success: the JSON must also hold response.auth true. A
                // body that is not JSON throws JSONException and ends as false.
                JSONObject response = new JSONObject(getResponseBodyFromConnection(conn)).optJSONObject("response");
                if (response != null && response.optBoolean("auth", false)) {
                    // Cookies are stored only after a successful sign-in.
                    CookieManager.getInstance().storeCookies(conn);
                    return true;
                }
            }
            if (Log.Enabled()) Log.W(2, "simpleUnsafeLogin failed, code=" + code);
        } catch (IOException | JSONException e) {
            if (Log.Enabled()) Log.W(e);
        } finally {
            if (conn != null) {
                // Runs on every path, including the early return true.
                conn.disconnect();
            }
        }
        return false;
    }

    /**
     * Ends the session: stops the sync, forgets cookies, the account and every stored setting
     * (the credential is cleared with the whole preferences file), tells open screens to close
     * and opens the login screen. The caller finishes itself.
     */
    public static void signOut(Activity activity) {
        // The sync stops and its alarm is cancelled (frequency 0) before the account and settings
        // are cleared.
        SyncManager.stopRunning();
        setAlarmManager(activity, 0);
        unlockService(activity);
        CookieManager.getInstance().clear();

        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(activity);
        sph.saveAuth(false);
        sph.clearCredential();
        AmoAccount.clearInstance();

        Intent logout = new Intent();
        logout.setAction(ACTION_LOGOUT);
        activity.sendBroadcast(logout);

        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Stores server_time minus the local timestamp. Example: server 1000 and local 990 give 10. A
     * missing or zero server_time leaves the stored delta as it was.
     */
    public static void saveDeltaTime(JSONObject response) {
        int serverTime = response.optInt("server_time", 0);
        if (serverTime > 0) {
            SharedPreferencesHelper.getInstance(amocrmApp.getContext())
                    .saveDeltaTime(serverTime - AmoAccount.getTimeStamp());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sync service

    public static void sync(Context context) {
        Intent intent = new Intent(context, AmoService.class);
        intent.setAction(AmoService.ACTION_SYNC_ALL);
        context.startService(intent);
    }

    /**
     * Schedules the repeating check that starts a sync once frequency (ms) has passed since the
     * last one (SyncStartServiceReceiver decides); a frequency of 0 or less cancels it. The check
     * runs twice per period, at most every 15 minutes, so a sync is not put off by a whole period
     * when the previous one ended a little after its alarm.
     */
    public static void setAlarmManager(Context context, int frequency) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncStartServiceReceiver.class);
        // Same request code and intent every time, so this PendingIntent matches the one scheduled
        // before and cancel below removes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancelled first, so a change of frequency never leaves two schedules running.
        alarmManager.cancel(pendingIntent);
        if (frequency > 0) {
            // Example: 3600000 (1 h) gives min(1800000, 900000) = 900000, every 15 minutes; 600000
            // (10 min) gives 300000. frequency / 2 is integer division.
            long interval = Math.min(frequency / 2, AlarmManager.INTERVAL_FIFTEEN_MINUTES);
            // RTC_WAKEUP wakes the device. The first check comes one interval from now, not at
            // once. From API 19 repeating alarms are inexact, so the checks may drift.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
                    interval, pendingIntent);
        }
    }

    public static void clearLastModification(Context context) {
        clearLastModification(context, 0);
    }

    /**
     * Sets the last-modified mark of every pull to value, so the next sync asks the server for
     * everything changed since then (0: everything).
     */
    public static void clearLastModification(Context context, int value) {
        // Every key a pull keeps its mark under must be listed here, or that pull keeps its old
        // mark.
        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(context);
        sph.setLM(SyncLeadPull.TAG, value);
        sph.setLM(SyncLink.TAG, value);
        sph.setLM(SyncTaskPull.TAG, value);
        sph.setLM(SyncContactPull.TAG + "1", value);
        sph.setLM(SyncContactPull.TAG + "3", value);
        sph.setLM(SyncNotePull.TAG + "company", value);
        sph.setLM(SyncNotePull.TAG + "contact", value);
        sph.setLM(SyncNotePull.TAG + "lead", value);
        sph.setLM(SyncNotePull.TAG + "task", value);
    }

    public static void lockService(Context context) {
        // The lock is a stored preference, so it outlasts the process until unlockService or
        // signOut clears it.
        SharedPreferencesHelper.getInstance(context).saveLockService(true);
    }

    public static void unlockService(Context context) {
        SharedPreferencesHelper.getInstance(context).saveLockService(false);
    }

    public static boolean isServiceLocked(Context context) {
        return SharedPreferencesHelper.getInstance(context).getLockService();
    }

    public static void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification AmoService posts under mNotifyId.
        manager.cancel(AmoService.mNotifyId);
    }

    // ---------------------------------------------------------------------------------------
    // Network

    /**
     * For background work: also false when the "Wi-Fi only" setting is on and the connection is
     * not Wi-Fi.
     */
    public static boolean isOnline(Context context) {
        return isOnline(context, true);
    }

    /**
     * checkWifiOnly false: any connection will do (the user asked for this request).
     */
    public static boolean isOnline(Context context, boolean checkWifiOnly) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as offline.
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (checkWifiOnly && SettingsActivity.getBoolean(SettingsActivity.SETTINGS_KEY_SYNC_WIFI_ONLY, context)) {
            // With Wi-Fi only on, mobile, Ethernet and other types count as offline.
            return info.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return true;
    }

    /**
     * For HTTPS connections: enables TLS 1.1 and 1.2 on the sockets, which older devices
     * support but do not enable. Plain HTTP connections, and connections already connected, are
     * left as they are.
     */
    public static void addTlsSupport(HttpURLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            // setSSLSocketFactory throws IllegalStateException once the connection is connected.
            try {
                SSLSocketFactory factory = https.getSSLSocketFactory();
                // A connection handled before keeps its one wrapper rather than getting a second.
                if (!(factory instanceof TlsSocketFactory)) {
                    // The existing factory is wrapped, not replaced, so whatever it does when
                    // creating sockets still applies.
                    https.setSSLSocketFactory(new TlsSocketFactory(factory));
                }
            } catch (IllegalStateException e) {
                // already connected: the factory is no longer used
            }
        }
    }

    public static String getResponseBodyFromConnection(HttpURLConnection connection) throws IOException {
        return readStream(connection.getInputStream());
    }

    /**
     * null when the response has no error body.
     */
    public static String getErrorBodyFromConnection(HttpURLConnection connection) throws IOException {
        InputStream es = connection.getErrorStream();
        if (es == null) {
            return null;
        }
        return readStream(es);
    }

    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Decoded with Constants.ENCODING whatever charset the response declares.
        Reader reader = new InputStreamReader(is, Constants.ENCODING);
        try {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        } finally {
            // Closing the reader also closes the stream.
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Delegates every socket to the wrapped factory and then widens the protocols enabled on it.
     */
    private static class TlsSocketFactory extends SSLSocketFactory {
        private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};
        private final SSLSocketFactory mDelegate;

        TlsSocketFactory(SSLSocketFactory delegate) {
            mDelegate = delegate;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return mDelegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mDelegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return enableTls(mDelegate.createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTls(mDelegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls(mDelegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls(mDelegate.createSocket(address, port, localAddress, localPort));
        }

        private Socket enableTls(Socket socket) {
            // Sockets that are not SSLSocket pass through unchanged.
            if (socket instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) socket;
                // Starts from the protocols already enabled, so none is dropped; LinkedHashSet
                // keeps their order and drops duplicates. Example: enabled {TLSv1} with all three
                // supported gives {TLSv1, TLSv1.1, TLSv1.2}.
                LinkedHashSet<String> enabled = new LinkedHashSet<String>(Arrays.asList(ssl.getEnabledProtocols()));
                List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
                for (String protocol : TLS_PROTOCOLS) {
                    // Only supported protocols are added, since setEnabledProtocols throws
                    // IllegalArgumentException on an unsupported one.
                    if (supported.contains(protocol)) {
                        enabled.add(protocol);
                    }
                }
                ssl.setEnabledProtocols(enabled.toArray(new String[enabled.size()]));
            }
            return socket;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Strings

    /**
     * Joins items with glue. Collections and arrays among the items are joined in place, so
     * implode(",", new Object[]{list}) gives "1,2,3".
     */
    public static String implode(String glue, Object... items) {
        // Nested items are flattened first, so the glue goes only between leaf items.
        ArrayList<Object> flat = new ArrayList<Object>();
        flatten(flat, items);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < flat.size(); i++) {
            if (i > 0) {
                sb.append(glue);
            }
            // A null item is appended as "null".
            sb.append(flat.get(i));
        }
        return sb.toString();
    }

    public static String implode(String glue, Collection<?> items) {
        // Wrapped in Object[] so the varargs overload is chosen. Passing items directly would
        // resolve to this method again and recurse.
        return implode(glue, new Object[]{items});
    }

    public static String implode(Collection<?> items) {
        return implode(",", items);
    }

    public static String implode(Object[] items) {
        return implode(",", items);
    }

    private static void flatten(ArrayList<Object> flat, Object items) {
        // Collections and arrays are flattened at any depth. A Map is not Iterable, so it is added
        // as one item.
        if (items instanceof Iterable) {
            for (Object item : (Iterable<?>) items) {
                flatten(flat, item);
            }
        } else if (items != null && items.getClass().isArray()) {
            int length = Array.getLength(items);
            for (int i = 0; i < length; i++) {
                flatten(flat, Array.get(items, i));
            }
        } else {
            // null is added as an item too.
            flat.add(items);
        }
    }

    /**
     * The digits of a phone number, for the value_search column that searchByPhone matches.
     */
    public static String normalizePhone(String phone) {
        if (phone == null) {
            return "";
        }
        // Example: "+7 (912) 345-67-89" gives "79123456789".
        return phone.replaceAll("[^0-9]", "");
    }

    /**
     * Search text of a phone: the number as written and, when it differs, its digits.
     */
    public static String getNormalizedForSearch(String phone) {
        String digits = normalizePhone(phone);
        // Example: "+7 912" gives "+7 912 7912"; "7912" stays "7912"; null gives "".
        if (phone == null || digits.equals(phone)) {
            return digits;
        }
        return phone + " " + digits;
    }

    /**
     * The last PHONE_MATCH_DIGITS digits of a phone number (all of them when it has fewer), ""
     * when it has none.
     */
    public static String getLastNormalizedDigits(String phone) {
        String digits = normalizePhone(phone);
        // Example: "+7 912 345 67 89" has 11 digits and gives "9123456789"; "8 912 345 67 89"
        // gives the same, so both forms match.
        if (digits.length() > PHONE_MATCH_DIGITS) {
            digits = digits.substring(digits.length() - PHONE_MATCH_DIGITS);
        }
        return digits;
    }

    public static String replaceFromQuotAndAmp(String s) {
        // &amp; is replaced last, so "&amp;quot;" becomes "&quot;", not a quote.
        return s.replace("&quot;", "\"").replace("&amp;", "&");
    }

    /**
     * "count unit" with the unit from arrayRes, which holds four forms: for 0 (used alone), for
     * 1, for 2 to 4 and for 5 or more; the suffix, if any, follows after a space.
     */
    public static String timeAgo(Context context, int arrayRes, int count, String suffix) {
        // The array must have at least four entries, or a lookup below throws.
        String[] forms = context.getResources().getStringArray(arrayRes);
        String text;
        // 0 shows forms[0] alone, with no number. Examples: 1 gives "1 " + forms[1], 3 uses
        // forms[2], 21 uses forms[3]. A negative count falls in the 2-to-4 branch.
        if (count == 0) {
            text = forms[0];
        } else if (count == 1) {
            text = count + " " + forms[1];
        } else if (count < 5) {
            text = count + " " + forms[2];
        } else {
            text = count + " " + forms[3];
        }
        if (suffix != null && suffix.length() > 0) {
            text += " " + suffix;
        }
        return text;
    }

    // ---------------------------------------------------------------------------------------
    // Database

    public static SQLiteDatabase yieldContendedSafely(SQLiteDatabase db) {
        // Lets a waiting transaction on another thread run. Returns db so the call can be chained.
        db.yieldIfContendedSafely();
        return db;
    }

    /**
     * Adds to the list query a condition per value of the American address filter: the element
     * must have an American address whose text contains the value; the country must be one of
     * the address parts exactly.
     */
    public static void addAmericanAddressFilter(Filter<?> filter, DbHelper.Selector selector) {
        if (filter == null) {
            return;
        }
        HashMap<String, String> values = filter.getAmericanAddressValues();
        // No values: the query is left unchanged.
        if (values.isEmpty()) {
            return;
        }

        String elementId;
        String elementType;
        if (filter instanceof LeadFilter) {
            elementId = LeadTableHelper.TABLE_NAME + "." + LeadTableHelper._ID;
            // Leads use element type 2; contacts take the type from their own row.
            elementType = "2";
        } else {
            elementId = ContactTableHelper.TABLE_NAME + "." + ContactTableHelper._ID;
            elementType = ContactTableHelper.TABLE_NAME + "." + ContactTableHelper.TYPE;
        }
        // The subquery is left open after "AND ", and each condition below closes it with ")".
        String exists = "EXISTS (SELECT 1 FROM CustomFieldValue AS AA"
                + " WHERE AA._element_id = " + elementId
                + " AND AA.element_type = " + elementType
                + " AND AA.type = " + AmoCustomField.TYPE_AMERICAN_ADDRESS + " AND ";
        String divide = AmoCustomFieldValue.DIVIDE_KEY;

        for (Map.Entry<String, String> value : values.entrySet()) {
            if (AMERICAN_ADDRESS_COUNTRY_KEY.equals(value.getKey())) {
                // For the country, both the stored value and the search value are wrapped in the
                // divider, so only a whole part matches. With divider d, stored "AdB" becomes
                // "dAdBd" and contains "dBd", while a part that only starts with B does not match.
                selector.selection.add(exists + "('" + divide + "' || AA.value || '" + divide + "') LIKE ? ESCAPE '\\')",
                        "%" + escapeLike(divide + value.getValue() + divide) + "%");
            } else {
                selector.selection.add(exists + "AA.value LIKE ? ESCAPE '\\')",
                        "%" + escapeLike(value.getValue()) + "%");
            }
        }
    }

    private static String escapeLike(String s) {
        // The backslash is escaped first; doing it later would double the escapes added for % and
        // _.
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    // ---------------------------------------------------------------------------------------
    // Calls and SMS of the phone

    /**
     * Saves the answered calls of the phone's call log with the contact's phone numbers as
     * incoming (10) or outgoing (11) call notes of the contact; calls already saved are skipped by
     * the notes table.
     */
    public static void fetchCallsForContact(DbHelper dbh, AmoContact contact) {
        // Deleted contacts get no notes.
        if (contact.deleted == 1) {
            return;
        }
        Context context = contact.getContext();
        AmoAccount account = AmoAccount.getInstance(context);

        for (String digits : getPhoneDigits(contact)) {
            Cursor calls = null;
            try {
                calls = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION},
                        CallLog.Calls.NUMBER + " LIKE ?", new String[]{"%" + digits}, null);
                while (calls != null && calls.moveToNext()) {
                    int noteType;
                    // Missed, rejected and other call types are skipped.
                    switch (calls.getInt(1)) {
                        case CallLog.Calls.INCOMING_TYPE:
                            noteType = AmoNote.TYPE_CALL_IN;
                            break;
                        case CallLog.Calls.OUTGOING_TYPE:
                            noteType = AmoNote.TYPE_CALL_OUT;
                            break;
                        default:
                            continue;
                    }
                    int duration = calls.getInt(3);
                    // A zero duration means the call was not answered.
                    if (duration <= 0) {
                        continue;
                    }
                    // The call log gives milliseconds; notes hold seconds.
                    int date = (int) (calls.getLong(2) / 1000);

                    AmoNote note = newPhoneNote(context, contact, account, noteType, date);
                    note.setCall(String.valueOf(date), calls.getString(0), String.valueOf(duration), "");
                    dbh.getNote().save(note);
                }
            } catch (Exception e) {
                if (Log.Enabled()) Log.W("fetchCallsForContact", e);
            } finally {
                if (calls != null) {
                    calls.close();
                }
            }
        }
    }

    /**
     * Saves the received (102) and sent (103) SMS with the contact's phone numbers as SMS notes of
     * the contact, when SMS sync is on; messages already saved are skipped by the notes table.
     */
    public static void fetchSMSForContact(DbHelper dbh, AmoContact contact, AmoAccount account) {
        if (contact.deleted == 1) {
            return;
        }
        Context context = contact.getContext();
        // With SMS sync off nothing is read.
        if (!SettingsActivity.getBoolean(SettingsActivity.SETTINGS_KEY_SYNC_SMS, context)) {
            return;
        }

        for (String digits : getPhoneDigits(contact)) {
            fetchSms(dbh, contact, account, "content://sms/inbox", AmoNote.TYPE_SMS_IN, digits);
            fetchSms(dbh, contact, account, "content://sms/sent", AmoNote.TYPE_SMS_OUT, digits);
        }
    }

    private static void fetchSms(DbHelper dbh, AmoContact contact, AmoAccount account, String uri, int noteType, String digits) {
        Context context = contact.getContext();
        Cursor sms = null;
        try {
            sms = context.getContentResolver().query(Uri.parse(uri),
                    new String[]{"address", "body", "date"}, "address LIKE ?", new String[]{"%" + digits}, null);
            while (sms != null && sms.moveToNext()) {
                String text = sms.getString(1);
                // Messages without a body are skipped.
                if (text == null) {
                    continue;
                }
                // SMS dates are milliseconds; notes hold seconds.
                int date = (int) (sms.getLong(2) / 1000);

                AmoNote note = newPhoneNote(context, contact, account, noteType, date);
                note.setSms(String.valueOf(date), sms.getString(0), text, "");
                dbh.getNote().save(note);
            }
        } catch (Exception e) {
            if (Log.Enabled()) Log.W("fetchSMSForContact " + uri, e);
        } finally {
            if (sms != null) {
                sms.close();
            }
        }
    }

    /**
     * A new, unsynced, read-only note of the contact, as NotePhoneTask and NoteSmsTask make them.
     */
    public static AmoNote newPhoneNote(Context context, AmoContact contact, AmoAccount account, int noteType, int date) {
        AmoNote note = new AmoNote(context);
        note.element_type = contact.type;
        note._element_id = contact._id;
        note.note_type = noteType;
        note.date_create = date;
        note.last_modified = AmoAccount.getTimeStamp();
        // Without a current user the note is still made, and created_user_id keeps the value
        // AmoNote gave it.
        try {
            note.created_user_id = account.getCurrentUser().id;
        } catch (Exception e) {
            if (Log.Enabled()) Log.W(e);
        }
        note.editable = "N";
        note.deleted = 0;
        note.synced = 0;
        return note;
    }

    private static LinkedHashSet<String> getPhoneDigits(AmoContact contact) {
        // A number entered twice, or in both national and international form, is queried only
        // once. Numbers with no digits are dropped.
        LinkedHashSet<String> phones = new LinkedHashSet<String>();
        for (AmoCustomFieldValue phone : contact.getPhones()) {
            String digits = getLastNormalizedDigits(phone.value);
            if (digits.length() > 0) {
                phones.add(digits);
            }
        }
        return phones;
    }

    // ---------------------------------------------------------------------------------------
    // Analytics

    /**
     * Sends a screen view, unless the user turned analytics off.
     */
    public static void sendScreenName(Context context, String screenName) {
        if (!SharedPreferencesHelper.getInstance(context).isGoogleAnalyticsEnabled()) {
            return;
        }
        // Throws ClassCastException unless the application is amocrmApp.
        Tracker tracker = ((amocrmApp) context.getApplicationContext()).getTracker(amocrmApp.TrackerName.APP_TRACKER);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The screen is left: later hits (sync events) no longer carry its name.
     */
    public static void stopTrack(Context context) {
        if (!SharedPreferencesHelper.getInstance(context).isGoogleAnalyticsEnabled()) {
            return;
        }
        Tracker tracker = ((amocrmApp) context.getApplicationContext()).getTracker(amocrmApp.TrackerName.APP_TRACKER);
        tracker.setScreenName(null);
    }

    // ---------------------------------------------------------------------------------------
    // Views

    public static void hideKeyboard(View view) {
        // A null view does nothing.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        // Focus comes first, because showSoftInput does nothing for a view without focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Adds the bottom navigation bar (contacts, leads, tasks, settings) over the bottom of the
     * activity's content; the lists leave room for it with footers of R.dimen.bottom_bar_height.
     * The item of the current screen is marked.
     */
    public static void setBottomBar(final Activity activity) {
        Resources res = activity.getResources();
        LinearLayout bar = new LinearLayout(activity);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(res.getColor(R.color.menu_bgr));

        // screens and titles are parallel arrays and must keep the same order and length.
        Class<?>[] screens = {MainActivity.class, LeadsListActivity.class, TasksListActivity.class, SettingsActivity.class};
        int[] titles = {R.string.menu_contacts, R.string.menu_leads, R.string.menu_tasks, R.string.menu_settings};
        for (int i = 0; i < screens.length; i++) {
            final Class<?> screen = screens[i];
            // Exact class match: a subclass of a listed screen marks no item.
            boolean current = screen == activity.getClass();

            TextView item = new TextView(activity);
            item.setText(titles[i]);
            item.setGravity(Gravity.CENTER);
            item.setSingleLine(true);
            item.setSelected(current);
            item.setTextColor(res.getColor(current ? R.color.blue : R.color.text_grey));
            // The current item gets no click listener.
            if (!current) {
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, screen);
                        if (screen != SettingsActivity.class) {
                            // REORDER_TO_FRONT brings an existing instance forward instead of
                            // stacking a new one. Settings always starts anew.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }
                        activity.startActivity(intent);
                    }
                });
            }
            // Width 0 with weight 1: the four items share the width equally.
            bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Added last to the content FrameLayout, so it is drawn over the content at the bottom.
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                res.getDimensionPixelSize(R.dimen.bottom_bar_height), Gravity.BOTTOM));
    }

    // ---------------------------------------------------------------------------------------
    // Files, images, device

    /**
     * File path of a file or media content Uri; the Uri's own path when the provider does not
     * give one.
     */
    public static String getPath(Context context, Uri uri) {
        // File Uris already carry the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = getDataColumn(context, uri, null, null);
        if (path == null) {
            // Fallback: the Uri's path, or the whole Uri when it has none.
            path = uri.getPath() != null ? uri.getPath() : uri.toString();
        }
        return path;
    }

    /**
     * Like getPath, and also resolves the document Uris of the storage, downloads and media
     * providers (API 19 and later).
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getPathKitKat(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids look like "type:id". split[1] is missing when there is no colon, hence
            // the length checks below.
            String[] split = docId.split(":");
            String path = null;
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                        // Only the primary volume is mapped; other volumes fall through to
                        // getPath.
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    break;
                case "com.android.providers.downloads.documents":
                    try {
                        // Downloads use a numeric id; a non-numeric id leaves path null.
                        path = getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                    } catch (NumberFormatException e) {
                        // not a numeric download id
                    }
                    break;
                case "com.android.providers.media.documents":
                    Uri contentUri = null;
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if (contentUri != null && split.length > 1) {
                        path = getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                    }
                    break;
            }
            // Document Uris left unresolved fall back to getPath.
            if (path != null) {
                return path;
            }
        }
        return getPath(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the DATA column is read. Any failure, such as a missing column or permission,
            // gives null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            if (Log.Enabled()) Log.W(uri.toString(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Turns the picture a quarter: clockwise for direction 0, counter-clockwise otherwise.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, Context context, int direction) {
        Matrix matrix = new Matrix();
        // Positive degrees turn the picture clockwise on screen.
        matrix.postRotate(direction == 0 ? 90 : -90);
        // filter true smooths the result. Width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static boolean isDeviceSupportCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
}
