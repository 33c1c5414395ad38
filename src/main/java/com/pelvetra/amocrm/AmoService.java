/*
 * Runs background sync work for the CRM client on the IntentService worker thread, one intent at a
 * time. onHandleIntent dispatches on the intent action. After a contact, lead or task is saved
 * locally, it checks that the records it links to already have server ids and then pushes it
 * through syncModel. The other actions run a full SyncManager pass, or copy contacts into the
 * phone book, under a foreground notification. syncModel keeps the model being pushed in a static
 * field that the anonymous push objects read when asked for their action and data, so reassigning
 * that field changes what is sent. Bound clients register callbacks through the binder, and report
 * posts a message to a Handler that broadcasts the code to each registered callback.
 */
package com.pelvetra.amocrm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoSyncModel;
import com.pelvetra.amocrm.model.AmoSystemContact;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.sync.IRemoteService;
import com.pelvetra.amocrm.sync.IRemoteServiceCallback;
import com.pelvetra.amocrm.sync.SyncContactPushObject;
import com.pelvetra.amocrm.sync.SyncLeadPushObject;
import com.pelvetra.amocrm.sync.SyncManager;
import com.pelvetra.amocrm.sync.SyncPushObject;
import com.pelvetra.amocrm.sync.SyncTaskPushObject;
import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.amocrm.utils.CookieManager;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.SystemContactUtils;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmoService extends IntentService {


    /**
     * Action that copies stored contacts into the device phone book; the handler runs it only when
     * the sync_sys_contacts setting is on.
     */
    public static final String ACTION_INSERT_CONTACTS_TO_PHONE_BOOK =
            "amocrm.insert.contacts.to.phone.book";
    /**
     * The three after-saved actions read an int extra named _id holding the local row id; a
     * missing or non-positive value makes the handler do nothing for that intent.
     */
    public static final String ACTION_AFTER_CONTACT_SAVED = "amocrm.AFTER_CONTACT_SAVED";
    public static final String ACTION_AFTER_LEAD_SAVED = "amocrm.AFTER_LEAD_SAVED";
    public static final String ACTION_AFTER_TASK_SAVED = "amocrm.AFTER_TASK_SAVED";
    /**
     * Full sync; the handler ignores it unless the device is online, the service lock is free and
     * the user is authenticated.
     */
    public static final String ACTION_SYNC_ALL = "amocrm.SYNC_ALL";

    /**
     * Model currently being pushed by syncModel. The push objects built there read this field each
     * time they are called, not when they are created, so a later reassignment changes what they
     * send.
     */
    private static AmoSyncModel syncModel;
    /**
     * Built anew by each call to the private startForeground overload.
     */
    public NotificationCompat.Builder mBuilder;
    public NotificationManager mNotifyManager;
    /**
     * Notification id shared by both foreground modes, so a later foreground notification replaces
     * an earlier one.
     */
    public static final int mNotifyId = 46984;

    // Used to notify the Activity so it can update the UI
    final RemoteCallbackList<IRemoteServiceCallback> mCallbacks =
            new RemoteCallbackList<IRemoteServiceCallback>();

    /**
     * The IRemoteInterface is defined through IDL
     */
    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
        // Null callbacks are ignored; RemoteCallbackList also drops callbacks whose client process
        // has died.
        public void registerCallback(IRemoteServiceCallback cb) {
            if (cb != null) mCallbacks.register(cb);
        }

        public void unregisterCallback(IRemoteServiceCallback cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }
    };

    /**
     * Created with no Looper argument, so it attaches to the thread that constructs the service,
     * which for an Android service is the main thread; messages posted by report from the worker
     * thread are delivered there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Broadcast to all clients the new value.
            final int N = mCallbacks.beginBroadcast();
            // Walks indexes N-1 down to 0; beginBroadcast and finishBroadcast must bracket every
            // getBroadcastItem call, even when N is 0.
            for (int i = N; i > 0; ) {
                i--;
                try {
                    // msg.what carries the code passed to report, for example
                    // Constants.MODEL_SYNCED.
                    mCallbacks.getBroadcastItem(i).valueChanged(msg.what);
                } catch (RemoteException e) {
                    // The RemoteCallbackList will take care of removing
                    // the dead object for us.
                }
            }
            mCallbacks.finishBroadcast();

        }
    };

    /**
     * Uses the class name as the name of the IntentService worker thread.
     */
    public AmoService() {
        this(AmoService.class.getName());
    }

    public AmoService(String name) {
        super(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding exposes only callback registration; sync work itself arrives as started intents
        // handled in onHandleIntent.
        return mBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            if (Log.Enabled())
                Log.W(3, "amoService intent == null");
            return;
        }
        if (intent.getAction() == null) {
            if (Log.Enabled())
                Log.W(3, "amoService intent.getAction == null");
            return;
        }
        // Without a current account there is nothing to sync against, so every action is skipped.
        if (AmoAccount.getInstance() == null)
            return;

        // Actions not listed below match no case and have no effect.
        switch (intent.getAction()) {
            case ACTION_AFTER_CONTACT_SAVED:
                int _id = intent.getIntExtra("_id", 0);
                if (_id > 0) {
                    AmoContact contact = DbHelper.getInstance().getContact().get(_id);
                    if (contact != null) {

                        // allSynced stays true only if two conditions hold: a linked company that
                        // exists locally (_id > 0) must already have a server id, and every linked
                        // lead must have one. Otherwise the push is postponed. Example: a company
                        // with _id 4 and id 0 blocks it.
                        boolean allSynced = true;
                        if (contact.getCompany()._id > 0 && contact.getCompany().id <= 0)
                            allSynced = false;

                        for (AmoLead l : contact.getLeads()) {
                            if (l.id <= 0 && allSynced)
                                allSynced = false;
                        }
                        //company and leads of _contact are already synced
                        if (allSynced && syncModel(contact))
                            report(Constants.MODEL_SYNCED);


                        // The system-contact update and the call and SMS import run whether or not
                        // the push above succeeded.
                        AmoAccount account = AmoAccount.getInstance();
                        if (account != null) {  //get account
                            AmoSystemContact systemContactHelper = new AmoSystemContact(
                                    contact.getContext(), contact);
                            //Sync contact with system
                            systemContactHelper.sync();

                            /* Fetching call logs's for a contact */
                            if (contact.getPhones().size() > 0) {
                                // Call log and SMS import run only for contacts with at least one
                                // phone number.
                                Utils.fetchCallsForContact(DbHelper.getInstance(), contact);
                                Utils.fetchSMSForContact(DbHelper.getInstance(), contact, account);
                                // With phone-book sync enabled, the copy runs here on the worker
                                // thread, without the foreground notification that the dedicated
                                // action uses.
                                if (SettingsActivity.getBoolean("sync_sys_contacts", getApplicationContext()))
                                    SystemContactUtils.insertContactsToPhoneBook(this);

                            }
                        }
                    }
                } //end if
                break;
            case ACTION_AFTER_LEAD_SAVED:
                // Reuses the _id variable declared in the first case, since all cases share the
                // switch's scope.
                _id = intent.getIntExtra("_id", 0);
                if (_id > 0) {
                    AmoLead lead = DbHelper.getInstance().getLead().get(_id);

                    if (lead != null) {
                        // Same rule as for contacts, with linked contacts in place of leads.
                        boolean allSynced = true;
                        if (lead.getCompany()._id > 0 && lead.getCompany().id <= 0)
                            allSynced = false;

                        for (AmoContact contact : lead.getContacts()) {
                            if (contact.id <= 0 && allSynced)
                                allSynced = false;
                        }

                        //company and contacts of lead are already synced
                        if (allSynced && syncModel(lead)) {
                            // Linked contacts still flagged unsynced are pushed only after the
                            // lead itself succeeded; their results are not checked, and
                            // MODEL_SYNCED is reported once for the whole step.
                            for (AmoContact contact : lead.getContacts()) {
                                if (contact.synced == 0)
                                    syncModel(contact);
                            }
                            report(Constants.MODEL_SYNCED);
                        }
                    }
                }
                break;
            case ACTION_AFTER_TASK_SAVED:
                _id = intent.getIntExtra("_id", 0);
                if (_id > 0) {
                    AmoTask task = DbHelper.getInstance().getTask().get(_id);
                    if (task != null) {
                        boolean allSynced = true;
                        // A task with no linked element (_element_id 0) is pushed straight away.
                        // For a linked lead, contact or company, the local row must exist and
                        // carry a server id. Any other element_type leaves allSynced true.
                        if (task._element_id > 0) {
                            switch (task.element_type) {
                                case AmoLead.TYPE_LEAD:
                                    AmoLead l = DbHelper.getInstance().getLead()
                                            .get(task._element_id);
                                    if (l == null || l.id <= 0)
                                        allSynced = false;
                                    break;
                                case AmoContact.TYPE_CONTACT:
                                case AmoContact.TYPE_COMPANY:
                                    AmoContact c = DbHelper.getInstance().getContact()
                                            .get(task._element_id);
                                    if (c == null || c.id <= 0)
                                        allSynced = false;
                                    break;
                            }
                        }
                        //element (lead, company, customer) of task are already synced
                        if (allSynced && syncModel(task))
                            report(Constants.MODEL_SYNCED);

                    }
                }
                break;
            case ACTION_SYNC_ALL:

                // All three conditions must hold; when the lock is already held, this intent is
                // dropped rather than waiting.
                if (Utils.isOnline(getApplicationContext()) && !Utils.isServiceLocked(getApplicationContext())
                        && SharedPreferencesHelper.getInstance(getApplicationContext()).isAuth()) {

                    // Taken before the sync starts, so a second SYNC_ALL intent queued meanwhile
                    // finds it held.
                    Utils.lockService(getApplicationContext());

                    // Foreground status with a visible notification covers the long sync;
                    // stopForeground(true) afterwards also removes that notification.
                    startForeground(getApplicationContext().getString(R.string.notification_title),
                            getApplicationContext().getString(R.string.notification_text));

                    SyncManager syncManager = new SyncManager(this);
                    syncManager.sync();

                    stopForeground(true);

                }

                break;

            case ACTION_INSERT_CONTACTS_TO_PHONE_BOOK:
                boolean sync_contacts = SettingsActivity.getBoolean("sync_sys_contacts",
                        getApplicationContext());

                if (sync_contacts) {

                    // Empty text, so only the title shows in the notification.
                    startForeground(getApplicationContext().getString(R.string.system_contact_sync_title),
                            "");

                    SystemContactUtils.insertContactsToPhoneBook(this);

                    stopForeground(true);

                }

                break;
        }
    }

    /**
     * Builds the sync notification and hands it to the platform startForeground. The PendingIntent
     * wraps an empty Intent with request code 0, and FLAG_UPDATE_CURRENT makes repeated calls
     * reuse that same PendingIntent.
     */
    private void startForeground(String contentTitle, String contentText) {
        mNotifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        // Calls the platform overload taking an id and a Notification, not this method again.
        startForeground(mNotifyId, mBuilder.build());
    }

    /**
     * Pushes one contact, lead or task to the server. It returns true only when the model was
     * saved as synced: false when offline, when the type is unsupported, on a non-200 response,
     * when the server copy is missing or cannot be merged, when an exception was caught or when
     * no add entry matched. The model's synced flag records the same outcome.
     */
    private static boolean syncModel(final AmoSyncModel model) {
        // Going offline returns false before the static field is touched, so it still holds the
        // previous model.
        if (!Utils.isOnline(model.getContext()))
            return false;

        syncModel = model;


        //prepare data for sync
        SyncPushObject sync = null;
        String responseKey = null;
        String urlGet = null;

        // Each branch picks two things: the key the server uses in its JSON response, and the list
        // endpoint that fetches the current server copy. Companies are AmoContact rows with
        // TYPE_COMPANY but are read from the company list.
        if (syncModel instanceof AmoContact) {
            final int type = ((AmoContact) syncModel).type;
            responseKey = "contacts";
            urlGet = type == AmoContact.TYPE_COMPANY ? "private/api/v2/json/company/list" : "private/api/v2/json/contacts/list";
            sync = new SyncContactPushObject() {

                @Override
                public String getAction() {
                    // Reads the static field at call time: id > 0 means a server copy exists, so
                    // the request updates it; otherwise it adds. Example: id 0 gives add.
                    return syncModel.id > 0 ? "update" : "add";
                }

                @Override
                public ArrayList<AmoContact> getDataToPush() {
                    ArrayList<AmoContact> res = new ArrayList<AmoContact>();
                    // A single-element list, so each push sends exactly this one model.
                    res.add((AmoContact) syncModel);
                    return res;
                }

                @Override
                public int getContactType() {
                    return type;
                }

            };
        } else if (syncModel instanceof AmoLead) {
            responseKey = "leads";
            urlGet = "private/api/v2/json/leads/list";
            sync = new SyncLeadPushObject() {

                @Override
                public String getAction() {
                    return syncModel.id > 0 ? "update" : "add";
                }

                @Override
                public ArrayList<AmoLead> getDataToPush() {
                    ArrayList<AmoLead> res = new ArrayList<AmoLead>();
                    res.add((AmoLead) syncModel);
                    return res;
                }

            };
        } else if (syncModel instanceof AmoTask) {
            responseKey = "tasks";
            urlGet = "private/api/v2/json/tasks/list";
            sync = new SyncTaskPushObject() {
                {
                    // read when a task's contact or lead is checked for deletion
                    mDbHelper = DbHelper.getInstance();
                }

                @Override
                public String getAction() {
                    return syncModel.id > 0 ? "update" : "add";
                }

                @Override
                public ArrayList<AmoTask> getDataToPush() {
                    ArrayList<AmoTask> res = new ArrayList<AmoTask>();
                    res.add((AmoTask) syncModel);
                    return res;
                }

            };
        } else {
            // Models of any other type are not pushed.
            return false;
        }

        // Update path: fetch the server copy, merge it with local state, then push. The add path
        // below pushes directly and reads back the new server id.
        if (syncModel.id > 0) {
            //for update we need to check is something really needs to be updated
            urlGet = HttpRequestClient.getAccountUrl(AmoAccount.getInstance().subdomain,
                    urlGet + "?id=" + syncModel.id);
            Object jsonResponse;
            int statusCode;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(
                        urlGet).openConnection();

                Utils.addTlsSupport(urlConnection);
                urlConnection.addRequestProperty("User-Agent", Constants.USER_AGENT);
                //Disabling keep alive
                urlConnection.setRequestProperty("connection", "close");
                // The connect timeout is 15 * 1000 = 15000 ms, the read timeout 10 s as for the push.
                urlConnection.setConnectTimeout(SyncManager.TIMEOUT_MILLIS);
                urlConnection.setReadTimeout(10000);
                // Attaches the stored session cookies before the connection opens, since request
                // properties cannot be set after connect.
                setCookie(urlConnection);

                urlConnection.connect();
                statusCode = urlConnection.getResponseCode();

                // A non-200 answer returns false and leaves the model's flag and the database
                // untouched.
                if (statusCode != 200) {
                    return false;
                }

                String response = Utils
                        .getResponseBodyFromConnection(urlConnection);
                jsonResponse = HttpRequestClient.parseResponse(response);
                // If the body does not parse to a JSONObject, both the merge and the push are
                // skipped. The method then ends by returning whatever synced flag the model
                // already had.
                if (jsonResponse instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) jsonResponse;

                    JSONObject jModel = null;
                    JSONObject jResponse = jsonObject.getJSONObject("response");
                    JSONArray jGetArray = jResponse.getJSONArray(responseKey);

                    // Scans response.<responseKey> for the element whose id equals the model's
                    // server id and stops at the first match; all three cases make the same
                    // comparison.
                    for (int i = 0; i < jGetArray.length(); i++) {
                        switch (responseKey) {
                            case "tasks":
                                if (jGetArray.getJSONObject(i).optInt("id") == model.id) {
                                    jModel = jGetArray.getJSONObject(i);
                                }
                                break;
                            case "leads":
                                if (jGetArray.getJSONObject(i).optInt("id") == model.id) {
                                    jModel = jGetArray.getJSONObject(i);
                                }
                                break;
                            case "contacts":
                                if (jGetArray.getJSONObject(i).optInt("id") == model.id) {
                                    jModel = jGetArray.getJSONObject(i);
                                }
                                break;
                        }
                        if (jModel != null) {
                            break;
                        }
                    }

                    // No matching server copy was returned, so nothing is pushed.
                    if (jModel == null) {
                        return false;
                    }

                    // Builds a fresh model from the server JSON and lets the shadow table merge it
                    // with local state. From here on, syncModel holds the merged object, and that
                    // object is what the push objects send.
                    switch (responseKey) {
                        case "tasks":
                            AmoTask t = new AmoTask(syncModel.getContext());
                            t.populate(jModel);
                            syncModel = DbHelper.getInstance().getShadow().merge(t);
                            break;
                        case "leads":
                            AmoLead l = new AmoLead(syncModel.getContext());
                            l.populate(jModel);
                            syncModel = DbHelper.getInstance().getShadow().merge(l);
                            break;
                        case "contacts":
                            AmoContact c = new AmoContact(syncModel.getContext());
                            c.populate(jModel);
                            syncModel = DbHelper.getInstance().getShadow().merge(c);
                            break;
                    }

                    // A null merge result means there is nothing to push.
                    if (syncModel == null)
                        return false;

                    //we need this field for matching offline models
                    syncModel._id = model._id;


                    // The push object reads syncModel, so it sends the merged model. Only a 200
                    // response marks it synced, and only then is it saved.
                    HttpsURLConnection connection = SyncManager.getHttpsURLConnection(sync);
                    connection.connect();
                    statusCode = connection.getResponseCode();

                    if (statusCode == 200) {
                        syncModel.synced = 1;
                        DbHelper.getInstance().saveModel(syncModel);
                    } else {
                        // A failed push is not saved; only the in-memory flag changes.
                        syncModel.synced = 0;
                    }

                }
            } catch (Exception e) {
                // On any exception, synced is set to 0 on whatever syncModel currently holds, so
                // the caller receives false.
                syncModel.synced = 0;
                if (Log.Enabled())
                    Log.W(e);
            }
        } else {
            try {
                // No explicit connect here; getResponseCode opens the connection itself if it is
                // not open yet.
                HttpsURLConnection connection = SyncManager.getHttpsURLConnection(sync);
                int statusCode = connection.getResponseCode();

                if (statusCode == 200) {
                    String response = Utils
                            .getResponseBodyFromConnection(connection);
                    Object jsonObject = HttpRequestClient
                            .parseResponse(response);

                    if (jsonObject instanceof JSONObject) {
                        JSONObject jResponse = ((JSONObject) jsonObject)
                                .getJSONObject("response");
                        JSONObject jArray = jResponse
                                .getJSONObject(responseKey);
                        // The add response lists each new record under response.<key>.add,
                        // together with the request_id it was sent with, and the local _id is
                        // compared against that request_id.
                        JSONArray jAddArray = jArray.getJSONArray("add");

                        for (int i = 0; i < jAddArray.length(); i++) {
                            // Example: a contact with _id 7 is sent. An entry {request_id: 7, id:
                            // 1234} sets id to 1234 and synced to 1, saves the row and returns
                            // true.
                            if (syncModel._id == jAddArray.getJSONObject(i)
                                    .optInt("request_id")) {
                                syncModel.id = jAddArray.getJSONObject(i)
                                        .optInt("id");
                                syncModel.synced = 1;
                                DbHelper.getInstance().saveModel(syncModel);

                                return true;
                            } else {
                                // Non-matching entries mark the model unsynced. If nothing
                                // matches, the loop ends and the method falls through to return
                                // false.
                                syncModel.synced = 0;
                            }
                        }
                    }
                } else {
                    // On a non-200 response the flag is left as it was and false is returned.
                    return false;
                }
            } catch (Exception e) {
                syncModel.synced = 0;
                if (Log.Enabled())
                    Log.W(e);
            }
        }


        // In the update path syncModel may be the merged object rather than the argument, so the
        // result is read from the field.
        return syncModel.synced == 1;
    }

    /**
     * Copies the stored cookies onto the connection; an IOException from the cookie manager
     * propagates into syncModel's catch block.
     */
    private static void setCookie(HttpURLConnection connection)
            throws IOException {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookies(connection);
    }

    /**
     * Queues msg for broadcast to bound clients after time milliseconds; delivery runs on the
     * Handler's thread, not the caller's.
     */
    public void report(int msg, long time) {
        // Send the update to the UI thread
        mHandler.sendEmptyMessageDelayed(msg, time);
    }


    /**
     * Immediate variant, used after each successful model push with MODEL_SYNCED.
     */
    public void report(int msg) {
        mHandler.sendEmptyMessage(msg);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Clears the sync notification when the service is destroyed, which for an IntentService
        // follows once its queue of intents is empty.
        Utils.clearNotification(getApplicationContext());
        super.onDestroy();
    }


}
