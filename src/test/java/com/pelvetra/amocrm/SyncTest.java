/*
 * Tests the sync with the server replacement; before each test, signIn() signs in and completes a
 * first full sync. A test changes data on the server, through server.put or by editing a record
 * that onServer returns, or on the phone, by saving a model with synced set to 0. It then calls
 * sync() or saved(), which hand an intent straight to TestamocrmApp.handle, and reads the results
 * back through DbHelper and onServer. server.answer replaces the reply on a path to force errors,
 * empty bodies or stalls, and tests set it back to null after the failing call. Assertions follow
 * each handle call directly, so the tests rely on the work being finished when it returns.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.sync.IRemoteService;
import com.pelvetra.amocrm.sync.IRemoteServiceCallback;
import com.pelvetra.amocrm.sync.SyncStartServiceReceiver;
import com.pelvetra.amocrm.syncadapter.SyncAccountService;
import com.pelvetra.amocrm.ui.activities.LoginActivity;
import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.amocrm.ui.activities.TasksListActivity;
import com.pelvetra.amocrm.utils.CookieManager;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.stubserver.CrmServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** Sync with the server replacement: the full sync, the push after a save, and what starts a sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in signIn() before each test; it holds the records of the account "acme".
     */
    private CrmServer server;
    /**
     * Taken after the sign-in and first sync, so each test starts with the server's records
     * already stored on the phone.
     */
    private DbHelper db;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.server();
        DeviceProvider.register();
        // Must come after the server and DeviceProvider setup, because it is the sign-in and first
        // sync that fill the local database.
        TestSupport.signInAndSync();
        db = DbHelper.getInstance();
    }

    /**
     * Scans the account's records of one store for the server id and returns null when none
     * matches. A put on the returned object without server.put changes the record but gives it no
     * new stamp, as aSecondSyncAsksOnlyForWhatChanged relies on.
     */
    private JSONObject onServer(String store, long id) {
        for (JSONObject r : server.records("acme", store)) {
            if (r.optLong("id") == id) {
                return r;
            }
        }
        return null;
    }

    /**
     * Starts a full sync the way the ACTION_SYNC_ALL intent would.
     */
    private static void sync() {
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
    }

    /**
     * _id is the local row id of the saved record, not its server id.
     */
    private static void saved(String action, int _id) {
        TestamocrmApp.handle(new Intent(action).putExtra("_id", _id));
    }

    private void forgetStartedServices() {
        // Drains the queue of started services, so the next getNextStartedService call sees only
        // starts that happen afterwards.
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    private AmoContact contact(long id) {
        return db.getContact().get(id, true);
    }

    @Test
    public void fullSyncBringsTheServerRecords() throws Exception {
        // Two users, four statuses and the linked contact, company, lead, task and note are all
        // expected after the single sync run in signIn().
        AmoAccount account = AmoAccount.getInstance(app, true);
        assertEquals("Acme", account.name);
        assertEquals("demo@example.com", account.getUser(1).login);
        assertEquals("solo@example.com", account.getUser(2).login);
        for (int status : new int[]{101, 102, 142, 143}) {
            assertNotNull(db.getStatus().get(status));
        }
        AmoContact alice = contact(1);
        assertEquals("Alice Brown", alice.getName());
        assertEquals(2, alice.getCompany().id);
        assertEquals("Acme Corp", alice.getCompany().getName());
        assertEquals("+1 555 0100", alice.getPhones().get(0).value);
        assertEquals("vip", alice.getTags().get(0).name);
        assertEquals(3, alice.getLeads().get(0).id); // the link
        AmoLead lead = db.getLead().get(3L, true);
        assertEquals("Website redesign", lead.name);
        assertEquals(101, lead.status_id);
        assertEquals("5000", lead.price);
        AmoTask task = db.getTask().get(4L);
        assertEquals("Call Alice", task.text);
        // Tasks and notes point at the contact by its local _id, not by its server id 1.
        assertEquals(alice._id, task._element_id);
        AmoNote note = db.getNote().get(5L);
        assertEquals("Met at the fair", note.text);
        assertEquals(alice._id, note._element_id);
    }

    @Test
    public void aSecondSyncAsksOnlyForWhatChanged() throws Exception {
        // a change that keeps its old stamp is not asked for again; a stamped one is
        onServer("contacts", 2).put("name", "Acme Renamed");
        // server.put stamps the lead, so only the lead is fetched again: the contact keeps "Acme
        // Corp" while the price becomes 6500.
        server.put("acme", "leads", onServer("leads", 3).put("price", "6500"));
        sync();
        assertEquals("Acme Corp", contact(2).getName());
        assertEquals("6500", db.getLead().get(3L, true).price);
    }

    @Test
    public void aChangeOfRightsFetchesEverythingAgainAlsoWhenAUserJoined() throws Exception {
        // the last sync knew only this user, who could see the group's contacts only
        JSONObject solo = new JSONObject().put("id", 2).put("login", TestSupport.LOGIN).put("name", "Sam")
                .put("rights_contact_view", "G");
        // Gives the user full rights on everything else, so contact view, at G, is the only right
        // narrower than what the server now reports.
        for (String right : new String[]{"contact_add", "contact_edit", "lead_view", "lead_add", "lead_edit"}) {
            solo.put("rights_" + right, "A");
        }
        AmoAccount account = AmoAccount.getInstance(app, true);
        // Replaces the stored users with this single one and saves the account, so the next sync
        // sees a different set of rights.
        account.populateUsers(new JSONArray().put(solo));
        db.getAccount().save(account);
        onServer("contacts", 2).put("name", "Acme Renamed"); // keeps its old stamp
        sync();
        // The unstamped rename still arrives, which shows that a change of rights makes the sync
        // fetch everything again.
        assertEquals("Acme Renamed", contact(2).getName());
    }

    @Test
    public void aSecondSyncOnAPhoneInDaylightSavingTimeAsksFromTheLastSync() throws Exception {
        TimeZone phone = TimeZone.getDefault();
        TimeZone sydney = TimeZone.getTimeZone("Australia/Sydney");
        // Sydney and Berlin keep daylight saving time in opposite halves of the year, so whichever
        // of the two is chosen is in it on most dates.
        TimeZone.setDefault(sydney.inDaylightTime(new Date()) ? sydney : TimeZone.getTimeZone("Europe/Berlin"));
        try {
            server.put("acme", "leads", onServer("leads", 3).put("price", "6500"));
            sync();
            assertEquals("6500", db.getLead().get(3L, true).price);
        } finally {
            // Restores the default zone even on failure, so the tests that follow keep the zone
            // they started with.
            TimeZone.setDefault(phone);
        }
    }

    @Test
    public void localChangesReachTheServerByTheFullSync() throws Exception {
        AmoContact alice = contact(1);
        alice.setName("Alice Green");
        // synced = 0 marks the record as waiting to be pushed; each change below is set up the
        // same way.
        alice.synced = 0;
        db.getContact().save(alice);
        AmoContact company = new AmoContact(app);
        company.type = AmoContact.TYPE_COMPANY;
        company.setName("Beta LLC");
        company.synced = 0;
        db.getContact().save(company);
        AmoLead lead = db.getLead().get(3L, true);
        lead.price = "7000";
        lead.synced = 0;
        db.getLead().save(lead);
        AmoTask task = new AmoTask(app);
        task.text = "Send the offer";
        task.element_type = 1;
        task._element_id = alice._id;
        // An hour ahead: the timestamp counts seconds, so 3600 is added.
        task.complete_till = AmoAccount.getTimeStamp() + 3600;
        task.synced = 0;
        db.getTask().save(task);
        AmoNote note = db.getNote().get(5L);
        note.text = "Met at the fair, twice";
        note.synced = 0;
        db.getNote().save(note);
        AmoNote newNote = new AmoNote(app);
        newNote.note_type = 4;
        newNote.element_type = 1;
        newNote._element_id = alice._id;
        newNote.text = "Wants a call";
        newNote.synced = 0;
        db.getNote().save(newNote);

        sync();

        assertEquals("Alice Green", onServer("contacts", 1).getString("name"));
        assertEquals("7000", onServer("leads", 3).getString("price"));
        assertEquals("Met at the fair, twice", onServer("notes", 5).getString("text"));
        // new records get the server's ids and are no longer waiting
        company = db.getContact().get(company._id, true);
        assertEquals("company", onServer("contacts", company.id).getString("type"));
        assertEquals("Beta LLC", onServer("contacts", company.id).getString("name"));
        task = db.getTask().get(task._id);
        assertEquals(1, task.synced);
        // The server gets element_id 1, Alice's server id, although the task was saved with her
        // local _id.
        assertEquals(1, onServer("tasks", task.id).getLong("element_id"));
        newNote = db.getNote().get(newNote._id);
        assertEquals("Wants a call", onServer("notes", newNote.id).getString("text"));
        assertEquals(1, onServer("notes", newNote.id).getLong("element_id"));
    }

    @Test
    public void editsThatTheServerRefusesAreSentAgain() throws Exception {
        // A reply that has a response with an error, which marks the push as refused.
        JSONObject refused = new JSONObject().put("response", new JSONObject().put("error", "Try again later"));
        server.answer("leads/set", refused);
        server.answer("contacts/set", refused);
        server.answer("tasks/set", refused);
        editLeadContactAndTask();
        sync();
        server.answer("leads/set", null);
        server.answer("contacts/set", null);
        server.answer("tasks/set", null);
        // The refused edits arrive only on this second sync, so they must have stayed waiting
        // after the first.
        sync();
        assertEquals("7000", onServer("leads", 3).getString("price"));
        assertEquals("Alice Green", onServer("contacts", 1).getString("name"));
        assertEquals("Call Alice again", onServer("tasks", 4).getString("text"));
    }

    @Test
    public void serverChangesThatAFailedPullMissedComeWithTheNextSync() throws Exception {
        // Each server.put returns the stored record, with the id the server replacement gave it.
        long hosting = server.put("acme", "leads", new JSONObject().put("name", "Hosting").put("status_id", 101)
                .put("responsible_user_id", 2)).getLong("id");
        long bob = server.put("acme", "contacts", new JSONObject().put("name", "Bob Stone").put("type", "contact")
                .put("responsible_user_id", 2)).getLong("id");
        long callBack = server.put("acme", "tasks", new JSONObject().put("element_id", 1).put("element_type", 1)
                .put("task_type", 1).put("text", "Call back").put("status", 0).put("responsible_user_id", 2)
                .put("complete_till", AmoAccount.getTimeStamp() + 7200)).getLong("id");
        Thread.sleep(2100); // edited here later than that
        editLeadContactAndTask();
        // An int answer makes the three list calls fail while the pushes still work.
        server.answer("leads/list", 500);
        server.answer("contacts/list", 500);
        server.answer("tasks/list", 500);
        sync(); // the edits go up, the pulls of leads, contacts and tasks fail
        server.answer("leads/list", null);
        server.answer("contacts/list", null);
        server.answer("tasks/list", null);
        // The three records made before the failed pull must still arrive now, so the failure
        // cannot move forward the point the next sync asks from.
        sync();
        assertNotNull(db.getLead().get(hosting, true));
        assertNotNull(contact(bob));
        assertNotNull(db.getTask().get(callBack));
    }

    /** Edits lead 3, contact 1 and task 4 here, each to be pushed. */
    private void editLeadContactAndTask() {
        // Each record is saved with synced = 0, so the next sync or push sends it.
        AmoLead lead = db.getLead().get(3L, true);
        lead.price = "7000";
        lead.synced = 0;
        db.getLead().save(lead);
        AmoContact alice = contact(1);
        alice.setName("Alice Green");
        alice.synced = 0;
        db.getContact().save(alice);
        AmoTask task = db.getTask().get(4L);
        task.text = "Call Alice again";
        task.synced = 0;
        db.getTask().save(task);
    }

    @Test
    public void savedRecordsArePushedAtOnce() throws Exception {
        AmoContact alice = contact(1);
        alice.setName("Alice Green");
        alice.synced = 0;
        db.getContact().save(alice);
        // Within handle, the push after a save sends the contact to the server at once, without a
        // full sync.
        saved(AmoService.ACTION_AFTER_CONTACT_SAVED, alice._id);
        assertEquals("Alice Green", onServer("contacts", 1).getString("name"));

        AmoContact acme = contact(2);
        acme.setName("Acme Inc");
        acme.synced = 0;
        db.getContact().save(acme);
        saved(AmoService.ACTION_AFTER_CONTACT_SAVED, acme._id);
        assertEquals("Acme Inc", onServer("contacts", 2).getString("name"));
        // A successful push clears the waiting mark.
        assertEquals(1, contact(2).synced);

        AmoLead lead = new AmoLead(app);
        lead.name = "Support plan";
        lead.status_id = 102;
        lead.price = "100";
        lead.synced = 0;
        db.getLead().save(lead);
        saved(AmoService.ACTION_AFTER_LEAD_SAVED, lead._id);
        // Read again to pick up the server id given by the push.
        lead = db.getLead().get(lead._id, true);
        assertEquals("Support plan", onServer("leads", lead.id).getString("name"));

        // a task on a contact: its contact is looked at before the push
        AmoTask task = db.getTask().get(4L);
        task.text = "Call Alice again";
        task.synced = 0;
        db.getTask().save(task);
        saved(AmoService.ACTION_AFTER_TASK_SAVED, task._id);
        assertEquals("Call Alice again", onServer("tasks", 4).getString("text"));
        assertEquals(1, db.getTask().get(4L).synced);
    }

    @Test
    public void aPushAfterASaveThatFailsIsNotReportedAsDone() throws Exception {
        List<Integer> events = new ArrayList<>();
        // Binds to the service and records every value it reports, so the end of the test can
        // check that no MODEL_SYNCED event was sent.
        IRemoteService.Stub.asInterface(TestamocrmApp.service.onBind(new Intent()))
                .registerCallback(new IRemoteServiceCallback.Stub() {
                    @Override
                    public void valueChanged(int value) {
                        events.add(value);
                    }
                });
        AmoContact alice = contact(1);
        alice.setName("Alice Green");
        alice.synced = 0;
        db.getContact().save(alice);
        // The first push meets a contacts/list reply with no response in it.
        server.answer("contacts/list", new JSONObject()); // the server copy comes without a response
        saved(AmoService.ACTION_AFTER_CONTACT_SAVED, alice._id);
        server.answer("contacts/list", null);
        // The second push fails on contacts/set with a status 500.
        server.answer("contacts/set", 500);
        saved(AmoService.ACTION_AFTER_CONTACT_SAVED, alice._id);
        AmoContact bob = new AmoContact(app);
        bob.setName("Bob Stone");
        bob.synced = 0;
        db.getContact().save(bob);
        // The third push is a new contact whose add gets a reply with no response in it.
        server.answer("contacts/set", new JSONObject()); // the add's reply comes without a response
        saved(AmoService.ACTION_AFTER_CONTACT_SAVED, bob._id);
        // Runs any callbacks posted to the main looper before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains(Constants.MODEL_SYNCED));
    }

    @Test
    public void deletionsReachTheOtherSide() throws Exception {
        // the server flags what it deletes; the phone flags its copies, which the lists leave out
        server.put("acme", "contacts", onServer("contacts", 1).put("deleted", 1));
        // Each put marks one record of a store as deleted and stamps it, so the sync brings the
        // flag down.
        server.put("acme", "leads", onServer("leads", 3).put("deleted", 1));
        server.put("acme", "tasks", onServer("tasks", 4).put("deleted", 1));
        server.put("acme", "notes", onServer("notes", 5).put("deleted", 1));
        sync();
        // Deleted records keep their local rows, flagged with deleted = 1.
        assertEquals(1, contact(1).deleted);
        assertEquals(1, db.getLead().get(3L, true).deleted);
        assertEquals(1, db.getTask().get(4L).deleted);
        assertEquals(1, db.getNote().get(5L).deleted);
        // getAll leaves out the flagged rows, so only Acme Corp is counted; the cursor is closed
        // once it has been read.
        Cursor contacts = db.getContact().getAll(AmoAccount.getInstance());
        assertEquals(1, contacts.getCount()); // Acme Corp
        contacts.close();
    }

    @Test
    public void aLinkRemovedOnEitherSideIsGoneOnTheOther() throws Exception {
        // the contact screen's "delete link": the contact is saved with fewer leads
        AmoContact alice = contact(1);
        // Removes Alice's only lead link, the one to lead 3.
        alice.getLeads().remove(0);
        alice.synced = 0;
        db.getContact().save(alice);
        sync();
        assertEquals(0, onServer("contacts", 1).getJSONArray("linked_leads_id").length());
        // and one removed on the server is gone on the phone
        server.put("acme", "contacts", onServer("contacts", 1).put("linked_leads_id", new JSONArray().put(3)));
        // The link that is added again on the server comes back to the phone, and clearing it on
        // the server then removes it here too.
        sync();
        assertEquals(1, contact(1).getLeads().size());
        server.put("acme", "contacts", onServer("contacts", 1).put("linked_leads_id", new JSONArray()));
        sync();
        assertEquals(0, contact(1).getLeads().size());
    }

    @Test
    public void sentSmsToAContactBecomeItsNotesWhenSmsSyncIsOn() throws Exception {
        // A sent SMS from a minute ago, to a number that belongs to Alice, is put into the system
        // SMS provider.
        ContentValues sms = new ContentValues();
        sms.put("address", "+15550100");
        sms.put("body", "See you at ten");
        sms.put("date", System.currentTimeMillis() - 60000);
        app.getContentResolver().insert(Uri.parse("content://sms/sent"), sms);
        sync();
        // With SMS sync off, nothing is sent.
        assertEquals(0, smsNotesOnServer());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SettingsActivity.SETTINGS_KEY_SYNC_SMS, true).commit();
        sync();
        sync();
        // After two syncs there is exactly one note, so the message is not sent twice.
        assertEquals(1, smsNotesOnServer());
    }

    private int smsNotesOnServer() {
        // Counts outgoing SMS notes on Alice, element 1, whose text contains the message.
        int n = 0;
        for (JSONObject note : server.records("acme", "notes")) {
            if (note.optInt("note_type") == AmoNote.TYPE_SMS_OUT && note.optLong("element_id") == 1
                    && note.optString("text").contains("See you at ten")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void anExpiredSessionIsRenewed() throws Exception {
        // Clearing the cookies drops the session, so the sync must sign in again before it can
        // pull.
        CookieManager.getInstance().clear();
        server.put("acme", "leads", onServer("leads", 3).put("price", "6500"));
        // Only requests sent after this point are searched below.
        int before = server.requests().size();
        sync();
        assertEquals("6500", db.getLead().get(3L, true).price);
        // the stored credential goes in the body, out of the URL
        assertTrue(server.requests().subList(before, server.requests().size())
                .contains("/private/api/auth.php?type=json&ACTION=AUTH_USER"));
    }

    @Test
    public void aServerThatStallsHoldsNeitherTheSyncNorAPushForLong() throws Exception {
        // Both paths hold their reply for 60 seconds.
        server.answer("accounts/current", 60000L);
        server.answer("contacts/list", 60000L);
        long start = System.currentTimeMillis();
        sync();
        saved(AmoService.ACTION_AFTER_CONTACT_SAVED, contact(1)._id);
        // Both calls together finish within 40 seconds, so neither one waits out a full 60-second
        // stall.
        assertTrue(System.currentTimeMillis() - start < 40000);
    }

    @Test
    public void aRefusedSignInEndsTheSession() throws Exception {
        // the password was changed on another device: the new session is refused
        SharedPreferencesHelper.getInstance(app).saveCredential(TestSupport.LOGIN, "changed-elsewhere");
        // Without a cookie the sync must sign in, and the changed password is refused.
        CookieManager.getInstance().clear();
        sync();
        // The refused sign-in opens the login screen and releases the service lock, so a later
        // sync can run.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Utils.isServiceLocked(app));
    }

    @Test
    public void aSyncStartsWhenItIsDue() throws Exception {
        // the sign-in scheduled the check; just after a sync it starts nothing
        PendingIntent alarm = null;
        // Finds the scheduled alarm whose intent targets SyncStartServiceReceiver; if several
        // match, the last one wins.
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                    .equals(SyncStartServiceReceiver.class.getName())) {
                alarm = a.operation;
            }
        }
        forgetStartedServices();
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the sync done in signIn() the check finds nothing due, so no service starts.
        assertNull(shadowOf(app).getNextStartedService());

        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(app);
        // Frequency is in milliseconds and the stamp in seconds; e.g. with 3600000 ms the last
        // sync becomes now − 3600 − 2, just past due.
        sph.setLastSyncTime(AmoAccount.getTimeStamp() - sph.getSyncFrequency() / 1000 - 2);
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AmoService.ACTION_SYNC_ALL, started.getAction());
        server.put("acme", "leads", onServer("leads", 3).put("price", "6500"));
        // The started intent is handled directly, and the price change made just before shows the
        // sync really ran.
        TestamocrmApp.handle(started);
        assertEquals("6500", db.getLead().get(3L, true).price);

        // the system's sync of the account does the same: it binds the adapter and starts a sync
        forgetStartedServices();
        // The adapter's binder is called as the system uid, the way the system's sync would call
        // it.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        IBinder binder = Robolectric.setupService(SyncAccountService.class).onBind(new Intent("android.content.SyncAdapter"));
        // ISyncAdapter and ISyncContext are not in the public SDK, so they are reached by
        // reflection.
        Object adapter = Class.forName("android.content.ISyncAdapter$Stub").getMethod("asInterface", IBinder.class)
                .invoke(null, binder);
        adapter.getClass().getMethod("startSync", Class.forName("android.content.ISyncContext"), String.class,
                Account.class, Bundle.class)
                .invoke(adapter, null, "com.android.contacts", new Account(TestSupport.LOGIN, "com.pelvetra.amocrm"), new Bundle());
        long end = System.currentTimeMillis() + 5000;
        // The start can come from another thread, so this polls every 20 ms for up to five
        // seconds.
        while ((started = shadowOf(app).getNextStartedService()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(AmoService.ACTION_SYNC_ALL, started.getAction());
    }

    @Test
    public void serviceEventsReachTheScreen() throws Exception {
        TasksListActivity list = Robolectric.buildActivity(TasksListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Row count before the sync; one new server task must add exactly one row.
        int before = shown(list);
        server.put("acme", "tasks", new JSONObject().put("element_id", 1).put("element_type", 1).put("task_type", 1)
                .put("text", "Call back").put("status", 0).put("responsible_user_id", 2)
                .put("complete_till", AmoAccount.getTimeStamp() + 7200));
        sync();
        shadowOf(Looper.getMainLooper()).idle();
        // The sync's event reached the open list, which reloaded its cursor without any other
        // call.
        assertEquals(before + 1, shown(list));
    }

    private static int shown(TasksListActivity list) {
        // The list view wraps its adapter in a HeaderViewListAdapter, so the CursorAdapter is
        // unwrapped to count its rows.
        return ((CursorAdapter) ((HeaderViewListAdapter) list.getListView().getAdapter()).getWrappedAdapter())
                .getCursor().getCount();
    }
}
