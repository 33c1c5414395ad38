/*
 * Runs one two-way sync of the account's data with the server. sync() calls onPreExecute, main and
 * onPostExecute in that order. main first walks a fixed list of pull objects, requesting each one
 * page by page with an if-modified-since header and handing each JSON page to that object's
 * onSuccess. It then walks a list of push objects that POST pending local changes and optional
 * files. Progress goes into the notification builder shared with the service, and the static runAt
 * timestamp lets stopRunning or a newer run cancel the loop between requests.
 */
package com.pelvetra.amocrm.sync;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelvetra.amocrm.AmoService;
import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.amocrmApp;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.LoginActivity;
import com.pelvetra.amocrm.utils.CookieManager;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager  {
    /**
     * Connect timeout for every request made here; read timeouts are set separately to 10000 ms.
     */
    public static final int TIMEOUT_MILLIS = 15000;
    public static boolean isRunning; // dirty, please, don't use this ever!
    /**
     * Start time of the current main run in ms. main compares it with its own saved copy before
     * reading each page body and before each push, so zeroing it through stopRunning, or a newer
     * run overwriting it, cancels the older run.
     */
    private static long runAt;
    final AmoService mService;
    public final String TAG = SyncManager.class.getName();
    public static final String LABLE_SUCCESS = "success";
    public static final String LABEL_FAIL = "fail";
    public static final String SYNC_CATEGORIES = "sync_categories";
    /**
     * Set only by logout; it ends the page loop of the current pull object and of every later one
     * for the rest of this instance.
     */
    private boolean stopDownloading = false;
    ArrayList<SyncPullObject> mSyncPullList;
    ArrayList<SyncPushObject> mSyncPushList;
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotifyManager;
    public AmoAccount mAmoAccount;
    public DbHelper mDbHelper;
    Context mContext;
    /**
     * Totals handed in through setTotal; the next page iteration of main uses them once to enlarge
     * the progress maximum and then clears them.
     */
    JSONObject totals;
    private final int mNotifyId;
    boolean mContinueSync = true;
    /**
     * Paging position of the current pull object, reset to 0 for each one and raised by
     * Constants.LIMIT after every 200 answer.
     */
    int mOffset = 0;
    int mLastModified = 0;
    /**
     * Both counters live for the whole instance and are never reset, so their limits are shared by
     * all pull objects of a run.
     */
    int mLoginAttepts = 0;
    int mRequestAttempts = 0;

    /**
     * The notification builder, manager and id come from the service, so progress updates change
     * the service's own notification.
     */
    public SyncManager(AmoService service) {
        mService = service;
        mContext = mService.getApplicationContext();
        mAmoAccount = AmoAccount.getInstance(mContext);
        this.mBuilder = service.mBuilder;
        this.mNotifyManager = service.mNotifyManager;
        mNotifyId = AmoService.mNotifyId;
        init();
    }

    /**
     * With runAt at 0, main's runAt != _runAt check fails at its next check point, which calls
     * onCancelled and returns; onPostExecute then also skips the list refresh and the phone book
     * insert.
     */
    public static void stopRunning() {
        runAt = 0;
    }

    /**
     * The pull and push lists are built only when an account instance exists; sync repeats the
     * same null check, so main never runs with null lists.
     */
    private void init() {
        Log.rotate();

        this.mDbHelper = DbHelper.getInstance();

        if (mAmoAccount != null) {

            // Pull order: account, link, companies, leads, contacts, tasks, then notes attached to
            // companies, contacts, leads and tasks.
            mSyncPullList = new ArrayList<SyncPullObject>();
            mSyncPullList.add(new SyncAccount(this));
            mSyncPullList.add(new SyncLink(this));
            mSyncPullList.add(new SyncContactPull(AmoContact.TYPE_COMPANY, this));
            mSyncPullList.add(new SyncLeadPull(this));
            mSyncPullList.add(new SyncContactPull(AmoContact.TYPE_CONTACT, this));
            mSyncPullList.add(new SyncTaskPull(this));
            mSyncPullList.add(new SyncNotePull("company", this));
            mSyncPullList.add(new SyncNotePull("contact", this));
            mSyncPullList.add(new SyncNotePull("lead", this));
            mSyncPullList.add(new SyncNotePull("task", this));

            // Push order: companies (updated, then new), leads, contacts, tasks (new, then
            // updated), notes, then outgoing SMS notes. The anonymous subclasses only choose which
            // contact type each handler works on.
            mSyncPushList = new ArrayList<SyncPushObject>();
            mSyncPushList.add(new SyncContactPushUpdated(this) {
                @Override
                public int getContactType() {
                    return AmoContact.TYPE_COMPANY;
                }
            });

            mSyncPushList.add(new SyncContactPushNew(this) {
                @Override
                public int getContactType() {
                    return AmoContact.TYPE_COMPANY;
                }
            });

            mSyncPushList.add(new SyncLeadPushUpdated(this));
            mSyncPushList.add(new SyncLeadPushNew(this));

            mSyncPushList.add(new SyncContactPushUpdated(this) {
                @Override
                public int getContactType() {
                    return AmoContact.TYPE_CONTACT;
                }
            });

            mSyncPushList.add(new SyncContactPushNew(this) {
                @Override
                public int getContactType() {
                    return AmoContact.TYPE_CONTACT;
                }
            });

            mSyncPushList.add(new SyncTaskPushNew(this));
            mSyncPushList.add(new SyncTaskPushUpdated(this));

            mSyncPushList.add(new SyncNotePushUpdated(this));
            mSyncPushList.add(new SyncNotePushNew(this));
            mSyncPushList.add(new SyncNoteSmsOut(this));
        }
    }

    /**
     * Without an account it does nothing; otherwise all three stages run on the calling thread,
     * and onPostExecute is still reached when main returns early on cancellation.
     */
    public void sync() {
        if (mAmoAccount != null) {
           onPreExecute();
           main();
           onPostExecute();
        }
    }

    void onPreExecute() {
        String amo_inst_uid = "";
        // If the current user can't be read, the start log line simply carries an empty uid.
        try {
            amo_inst_uid = mAmoAccount.getCurrentUser().id + " (" + mAmoAccount.getCurrentUser().login + ")";
        } catch (Exception e){
            if (Log.Enabled()) Log.W(e);
        }
        if (Log.Enabled()) Log.W(0, "!START SYNC FOR uid=" + amo_inst_uid + " v="+ amocrmApp.getVersionCode());

        HashMap<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("Account name", mAmoAccount.name);

        // mContinueSync is reset here and again before each pull object.
        mContinueSync = true;
        SyncManager.isRunning = true;
    }

    void main() {
        // Stamping runAt here also cancels any older run still looping, because that run's saved
        // copy no longer matches.
        runAt = AmoAccount.getTimeStampInMillis();
        final long _runAt = runAt;
        int it_sync = mSyncPullList.size();
        int i = 0;

        // Initial progress maximum: with the ten pull objects set up in init this is 14. It grows
        // from any totals received, and publishProgress switches to an indeterminate bar whenever
        // i passes it.
        int total_it = it_sync + 4;

        publishProgress(i, 100);
        pull:
        for (SyncPullObject s : mSyncPullList) {
            // Start time used for every analytics event about this pull object, so each reported
            // duration covers all of its pages so far.
            Long startDownload = GregorianCalendar.getInstance().getTimeInMillis();
            mOffset = 0;
            mContinueSync = true;
            // Each pull object supplies its own last-modified time, which is sent with every page
            // request as if-modified-since.
            mLastModified = s.getLastModified();
            mBuilder.setContentText(s.getSyncName());
            publishProgress(i, total_it);
            int code;
            pages:
            while (mContinueSync && !stopDownloading) {
                String responseBody = "";
                // Integer division drops remainders: 250 contacts and 99 leads add 2 + 0 = 2
                // steps. Math.floor has no further effect on the int result.
                if (totals != null) {
                    try {
                        if (!totals.isNull("contacts")) {
                            total_it += (int) Math.floor(totals.getInt("contacts") / 100);
                        }
                        if (!totals.isNull("companies")) {
                            total_it += (int) Math.floor(totals.getInt("companies") / 100);
                        }
                        if (!totals.isNull("leads")) {
                            total_it += (int) Math.floor(totals.getInt("leads") / 100);
                        }
                        if (!totals.isNull("notes")) {
                            total_it += (int) Math.floor(totals.getInt("notes") / 100);
                        }
                        if (!totals.isNull("tasks")) {
                            total_it += (int) Math.floor(totals.getInt("tasks") / 100);
                        }
                    } catch (JSONException e) {
                        if (Log.Enabled()) Log.W(totals.toString(), e);
                    }
                    totals = null;
                }
                try {
                    HttpURLConnection client;
                    // The same offset is requested again after a successful re-login or a failed
                    // request, because mOffset only moves on 200.
                    URL url = new URL(s.getBuild(mOffset, Constants.LIMIT).toString());
                    android.util.Log.d("sync_trace", "SYNC URL " +  s.getBuild(mOffset, Constants.LIMIT).toString());
                    client = (HttpURLConnection) url.openConnection();
                    Utils.addTlsSupport(client);
                    // Formats the last-modified time, shifted by the account's delta offset, into
                    // the header value.
                    String modifiedSince = s.getStringTime(mLastModified, AmoAccount.getInstance().getDeltaOffset());
                    client.addRequestProperty("if-modified-since", modifiedSince);
                    client.addRequestProperty("User-Agent", Constants.USER_AGENT);
                    client.setRequestProperty("connection", "close");
                    client.setConnectTimeout(TIMEOUT_MILLIS);
                    client.setReadTimeout(10000);
                    // Cookies come from the shared CookieManager; that is how the login session
                    // reaches these requests.
                    setCookie(client);

                    if (Log.Enabled()) Log.W(0, "< " + url.toString());
                    if (Log.Enabled())
                        Log.W(0, "modified since = " + modifiedSince);

                    client.connect();
                    // If reading the code throws, it is read once more. A second failure goes to
                    // the generic catch below, which ends the whole pull stage.
                    try {
                        code = client.getResponseCode();
                    } catch (IOException e) {
                        code = client.getResponseCode();
                    }
                    android.util.Log.d("sync_trace","in sync code " + code);
                    switch (code) {
                        case HttpURLConnection.HTTP_OK:
                            // The offset moves before the body is parsed, so the next iteration
                            // asks for the next page: offset 0 becomes LIMIT, then 2 × LIMIT.
                            mOffset += Constants.LIMIT;
                            // A success event is sent for every 200 page.
                            setupGoogleAnalyticsEvent(SYNC_CATEGORIES, s.getClass().getSimpleName(), LABLE_SUCCESS, getDownloadDuration(startDownload));
                            break;
                        // 204 means no more pages. setAfterSync runs before the loop moves on to
                        // the next pull object.
                        case HttpURLConnection.HTTP_NO_CONTENT:
                            client.disconnect();
                            if (Log.Enabled())
                                Log.W(0, "  " + code + " (SC_NO_CONTENT) We are finish, next");
                            s.setAfterSync();
                            mContinueSync = false;
                            break pages;
                        // A permanent redirect logs out, shows the toast on the main thread and,
                        // through stopDownloading, stops all further pages.
                        case HttpURLConnection.HTTP_MOVED_PERM:
                            client.disconnect();
                            logout();
                            makeToast();
                            Log.W(0, "301 error");
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            if (Log.Enabled()) writeErrorToLog(client, code);
                            client.disconnect();
                            // A successful re-login repeats the same page at once. Each failed
                            // attempt is counted, and the third failure (counter already at 2)
                            // logs out and stops this pull object.
                            if (!Utils.simpleUnsafeLogin(mContext, mAmoAccount.subdomain)) {
                                if (mLoginAttepts < 2) {
                                    mLoginAttepts++;
                                } else {
                                    if (Log.Enabled()) {
                                        Log.W(0, "  AutoLogin failed at all, breaking sync and logout");
                                    }
                                    mContinueSync = false;
                                    logout();
                                    break pages;
                                }
                            } else {
                                continue;
                            }
                            break;
                        // Other codes are retried with the same offset while mRequestAttempts is
                        // at most 3, which gives four retries for the whole run. After that the
                        // current pull object is abandoned.
                        default:
                            setupGoogleAnalyticsEvent(SYNC_CATEGORIES, s.getClass().getSimpleName(), LABEL_FAIL, getDownloadDuration(startDownload));
                            if (Log.Enabled()) writeErrorToLog(client, code);
                            client.disconnect();
                            if (mRequestAttempts > 3) {
                                mContinueSync = false;
                                break pages;
                            }
                            mRequestAttempts++;
                            continue;
                    }
                    // Reached only when the switch breaks instead of continuing or leaving the
                    // page loop; the connection is closed before returning.
                    if (runAt != _runAt) {
                        onCancelled();
                        client.disconnect();
                        return;
                    }
                    try {
                        responseBody = Utils.getResponseBodyFromConnection(client);
                    } catch (IOException e) {
                        if (Log.Enabled()) Log.W(e);
                    } finally {
                        client.disconnect();
                    }

                    // Only a JSONObject body reaches onSuccess, whose return value decides whether
                    // paging goes on. An array or any other body leaves mContinueSync as it was,
                    // so the loop requests again.
                    if (responseBody != null) {
                        Object jsonResponse = HttpRequestClient.parseResponse(responseBody);

                        if (jsonResponse instanceof JSONObject) {
                            if (Log.Enabled()) Log.W(0, "  jsonResponse=" + jsonResponse.toString());
                            mContinueSync = s.onSuccess(code, ((JSONObject) jsonResponse));
                            // SyncLink pages don't advance the progress bar.
                            if (!(s instanceof SyncLink)) publishProgress(++i, total_it);
                        } else if (jsonResponse instanceof JSONArray) {
                            if (Log.Enabled())
                                Log.W(0, "  jsonResponse is  JSONArray jsonResponse=" + jsonResponse.toString());
                        } else {
                            if (Log.Enabled())
                                Log.W(0, "  Unknown object jsonResponse=" + jsonResponse.toString());
                        }
                    } else {
                        if (Log.Enabled()) Log.W(0, "  responseBody is null");
                    }
                } catch (JSONException e) {
                    // A JSON error ends only this pull object; the outer loop moves on to the next
                    // one.
                    if (Log.Enabled()) Log.W(e);
                    setupGoogleAnalyticsEvent(SYNC_CATEGORIES, s.getClass().getSimpleName(), LABEL_FAIL, getDownloadDuration(startDownload));
                    mContinueSync = false;
                } catch (Exception e) {
                    setupGoogleAnalyticsEvent(SYNC_CATEGORIES, s.getClass().getSimpleName(), LABEL_FAIL, getDownloadDuration(startDownload));
                    if (Log.Enabled()) Log.W(e);
                    mContinueSync = false;
                    // any other error skips the remaining pull objects and goes on with the push
                    break pull;
                }
                sleep();
            }
            // One progress step for each finished pull object, then cleanUp once its paging has
            // stopped.
            i++;
            sleep();
            mContinueSync = false;
            s.cleanUp();
        }
        for (SyncPushObject p : mSyncPushList) {
            Long startDownload = GregorianCalendar.getInstance().getTimeInMillis();
            // Cancellation is checked before each push object, so a push that has already started
            // always finishes.
            if (runAt != _runAt) {
                onCancelled();
                return;
            }
            if (!p.hasDataToPush()) {
                if (Log.Enabled()) {
                    Log.W(0, ">> " + p.getClass().getSimpleName() + " Nothing to sync, database is up to date");
                }
                continue;
            } else {
                String responseBody = "";
                try {
                    // Opening the connection also writes the form body. getResponseCode below
                    // sends the request and waits for the answer.
                    HttpsURLConnection conn = getHttpsURLConnection(p);
                    Utils.addTlsSupport(conn);

                    if (Log.Enabled()) Log.W(0, "> " + p.getStringUrl());
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        responseBody = Utils.getResponseBodyFromConnection(conn);
                        setupGoogleAnalyticsEvent(SYNC_CATEGORIES, p.getClass().getSimpleName(), LABLE_SUCCESS, getDownloadDuration(startDownload));
                        if (responseBody != null) {
                            Object jsonResponse = HttpRequestClient.parseResponse(responseBody);

                            if (jsonResponse instanceof JSONObject) {
                                JSONObject jsonObject = ((JSONObject) jsonResponse);
                                if (Log.Enabled()) Log.W(0, "  < JSONObject=" + jsonObject.toString());
                                p.onSuccess(responseCode, jsonObject);
                            } else {
                                if (Log.Enabled())
                                    Log.W(0, "  jsonResponse not JSONObject=" + jsonResponse.toString());
                            }
                        } else {
                            if (Log.Enabled()) Log.W(0, "  push updated responseBody is null");
                        }
                    } else {
                        if (Log.Enabled()) writeErrorToLog(conn, responseCode);
                        setupGoogleAnalyticsEvent(SYNC_CATEGORIES, p.getClass().getSimpleName(), LABEL_FAIL, getDownloadDuration(startDownload));
                    }
                    // The file upload runs after the form POST, whatever code that returned. Its
                    // JSON counts only when it has a response key, and is then passed to onSuccess
                    // as a 200.
                    if (p.getFile() != null) {

                        MultipartEntity data = p.getFile();
                        String jsonString = multipost(p.getStringUrl(), data);
                        JSONObject json = new JSONObject(jsonString);
                        if (json.has("response")) {
                            try {
                                if (Log.Enabled()) Log.W(0, "  < JSONObject=" + json.toString());
                                p.onSuccess(200, json);
                            } catch (JSONException e) {
                                if (Log.Enabled()) Log.W(200 + " " + json.toString(), e);
                            }
                        } else {
                            if (Log.Enabled()) Log.W(0, " error JSONObject " + json.toString());
                        }

                        if (Log.Enabled()) {
                            Log.W(0, "  post file objects: " + p.getFile().toString());
                            Log.W(0, "  url: " + p.getUrl());
                        }
                    }

                } catch (Exception e) {
                    // A failure of one push object is logged, and the loop goes on with the next.
                    if (Log.Enabled()) Log.W(responseBody, e);
                }
            }
            // Progress moves one step for each push object that had data, even if its request
            // failed.
            publishProgress(++i, total_it);
            sleep();
        }
        // Reached after both loops unless the run was cancelled, so the last sync time is saved
        // even when the pull stage broke off early.
        SharedPreferencesHelper.getInstance(mContext).setLastSyncTime(AmoAccount.getTimeStamp());
        if (Log.Enabled()) Log.W(0, " !SYNC END Success");


    }

    private static void setCookie(HttpURLConnection client) throws IOException {
        CookieManager.getInstance().setCookies(client);
    }

    /**
     * Logs the error body parsed as JSON. A null body or unparsable text leaves an empty JSON
     * object in the log line.
     */
    private void writeErrorToLog(HttpURLConnection client, int code) {
        JSONObject errorText = new JSONObject();
        try {
            String errorBodyFromConnection = Utils.getErrorBodyFromConnection(client);
            errorText = new JSONObject(errorBodyFromConnection);
        } catch (NullPointerException e) {
            Log.W("response body null", e);
        } catch (JSONException | IOException e) {
            Log.W(e);
        }
        Log.W(0, "  Error " + code + ", error text = " + errorText.toString());
    }

    /**
     * The cast requires an https URL. The body is written and the streams are closed here, so
     * callers only read the response.
     */
    public static HttpsURLConnection getHttpsURLConnection(SyncPushObject p) throws IOException {
        String data = p.getStringPostValues();
        URL url = new URL(p.getStringUrl());
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        Utils.addTlsSupport(conn);
        SyncManager.setSettings(conn);
        SyncManager.setCookie(conn);
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(data);
        writer.flush();
        writer.close();
        os.close();
        return conn;
    }

    /**
     * POST with both input and output enabled; output must be on before the caller asks for
     * getOutputStream.
     */
    private static void setSettings(HttpsURLConnection conn) throws ProtocolException {
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
    }

    private void makeToast() {
        // Toast needs a Looper thread, so it is posted to the service's main looper instead of
        // being shown from the sync thread.
        Handler h = new Handler(mService.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mService, mService.getApplicationContext().getString(R.string.Account_address_has_changed), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * stopDownloading is set first so that every remaining page loop in main exits. The login
     * activity needs FLAG_ACTIVITY_NEW_TASK because it is started from the application, not from
     * an activity. The broadcast lets other components react to the logout.
     */
    private void logout(){
        stopDownloading = true;
        Utils.unlockService(mContext);
        CookieManager.getInstance().clear();
        AmoAccount.clearInstance();
        Intent i = new Intent(mService.getBaseContext(), LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent logoutIntent = new Intent();
        logoutIntent.setAction("totouch.amocrm.ACTION_LOGOUT");
        mService.getApplication().startActivity(i);
        mService.getBaseContext().sendBroadcast(logoutIntent);
    }

    private long getDownloadDuration(Long startDownload) {
        return GregorianCalendar.getInstance().getTimeInMillis() - startDownload;
    }

    /**
     * value is in ms and is divided by 1000 with integer division, so 2999 ms is reported as 2.
     */
    private void setupGoogleAnalyticsEvent(String category, String action, String label, Long value) {
        Tracker t = ((amocrmApp) mContext.getApplicationContext()).getTracker(amocrmApp.TrackerName.APP_TRACKER);
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value/1000);
        t.send(builder.build());
    }

    /**
     * values are (progress, max). The bar becomes indeterminate when progress exceeds max, for
     * example (15, 14). isRunning is set again on every call.
     */
    void publishProgress(Integer... values) {
        isRunning = true;
        boolean indeterminate = values[1] < values[0];
        mBuilder.setProgress(values[1], values[0], indeterminate);
        mNotifyManager.notify(mNotifyId, mBuilder.build());
    }

    /**
     * Only clears the page flag; main returns right after calling it.
     */
    void onCancelled() {
        if (Log.Enabled()) Log.W(0, " !SYNC END Cancelled");
        mContinueSync = false;
    }

    /**
     * The final notify shows completion, but cancelAll then removes every notification of this
     * app. The list refresh and phone book insert run only when stopRunning hasn't zeroed runAt.
     */
    void onPostExecute() {
        isRunning = false;
        Log.close();
        mBuilder.setContentText("Syncing complete")
                .setProgress(0, 0, false);
        mNotifyManager.notify(mNotifyId, mBuilder.build());
        mNotifyManager.cancelAll();
        if (runAt!=0) {
            mService.report(Constants.UPDATE_LIST);

            Intent intent = new Intent(mContext, AmoService.class);
            intent.setAction(AmoService.ACTION_INSERT_CONTACTS_TO_PHONE_BOOK);
            mContext.startService(intent);
        }
        Utils.unlockService(mContext);
    }

    /**
     * Stored here and folded into the progress maximum on the next page iteration of main.
     */
    public void setTotal(JSONObject total) {
        totals = total;
    }

    /**
     * Pauses 500 ms between requests only on API level 9; on any other version it returns at once.
     */
    private void sleep() {
        if (Build.VERSION.SDK_INT == 9) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the multipart entity with its own content type and length, plus the session cookies.
     * Returns the body on 200, and null on any other code or on an exception.
     */
    private String multipost(String urlString, MultipartEntity reqEntity) {
        try {
            URL url;
            url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            Utils.addTlsSupport(conn);
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.addRequestProperty("Content-length", reqEntity.getContentLength() + "");
            conn.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

            CookieManager.getInstance().setCookies(conn);

            reqEntity.writeTo(conn.getOutputStream());
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return readStream(conn.getInputStream());
            } else {
                if (Log.Enabled()) Log.W(1, "the file is not sent, response code =  " + conn.getResponseCode());
            }
        } catch (Exception e) {
            if (Log.Enabled()) Log.W("multipart post error " + e + "(" + urlString + ")", e);
        }
        return null;
    }

    /**
     * Lines are joined with no separators, so line breaks in the body are dropped, and a read
     * error returns whatever was read so far. Closing the reader also closes the stream.
     */
    private static String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

}
