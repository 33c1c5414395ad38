/*
 * Drives the Settings screen the way a user does: it taps rows by their visible text and picks
 * spinner items by position. It then checks what each row changes: preferences, the database, the
 * scheduled sync alarm, analytics opt-out, log files and the activities started. The static click
 * and choose helpers are also used by PhoneBookTest and PhoneNotesTest. Every test first signs in
 * and syncs against the stub server. Each tap then runs the main looper so the row's work has
 * finished before the assertions.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.sync.SyncLeadPull;
import com.pelvetra.amocrm.sync.SyncStartServiceReceiver;
import com.pelvetra.amocrm.ui.activities.LoginActivity;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.amocrm.ui.activities.SplashActivity;
import com.pelvetra.amocrm.ui.activities.TourActivity;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;
import com.pelvetra.amocrm.utils.trash.ConvertAccActivity;
import com.pelvetra.stubserver.CrmServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The bottom bar opens Settings, which shows the account and its last sync; "sync now" and
     * "full sync" start a sync (the full one from scratch); the frequency row reschedules the
     * background sync; the reminder row sets how early tasks are reminded.
     */
    @Test
    public void syncRows() throws Exception {
        CrmServer server = TestSupport.server();
        TestSupport.signInAndSync();
        Activity main = Start.launch(new Intent(app, MainActivity.class));
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        // The last child of the content view is taken as the bottom bar, and the Settings entry is
        // tapped there by its label.
        click(content.getChildAt(content.getChildCount() - 1), app.getString(R.string.menu_settings));
        Intent next = Start.awaitNextActivity(1000);
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        Activity settings = Start.launch(next);

        assertEquals("Acme", text(settings, R.id.account_name));
        // Right after the sync in sign-in, the last-sync line reads with the "just now" wording.
        assertEquals(app.getString(R.string.last_sync, app.getString(R.string.just_now)), text(settings, R.id.last_sync_txt));

        server.put("acme", "contacts", new JSONObject().put("name", "Bob Green").put("type", "contact"));
        click(settings, R.string.settings_sync_now);
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_SYNC_ALL));
        // Contacts of type 1 now number two: Alice and Bob, who was added to the server before
        // "sync now".
        assertEquals(2, count("SELECT count(*) FROM Contact WHERE type = 1"));

        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(app);
        // The sync stored a last-modified mark for leads. "Full sync" resets it to 0 so the next
        // sync starts from scratch and sets it again.
        assertTrue(sph.getLM(SyncLeadPull.TAG) > 0);
        click(settings, R.string.settings_full_sync);
        assertEquals(0, (int) sph.getLM(SyncLeadPull.TAG));
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_SYNC_ALL));
        assertTrue(sph.getLM(SyncLeadPull.TAG) > 0);

        // Position 3 is every 3 hours, stored in milliseconds: 3 × 3600000 = 10800000.
        choose(settings, R.id.sync_freq_btn, 3); // every 3 hours
        assertEquals(3 * 3600000, sph.getSyncFrequency());
        assertNotNull(syncAlarm());
        // Position 6 is manual only: the frequency is 0 and the sync alarm is gone.
        choose(settings, R.id.sync_freq_btn, 6); // manually only
        assertEquals(0, sph.getSyncFrequency());
        assertNull(syncAlarm());

        choose(settings, R.id.task_reminder_timer_btn, 4); // 1 hour before
        // The reminder interval is stored in seconds, so "1 hour before" is 3600.
        assertEquals(3600, sph.getTaskNotificationInterval());
    }

    /**
     * Wi-Fi only holds the background sync back on a mobile network; the tasks row turns the
     * calendar off, and on again with a full sync; the analytics row opts out and in.
     */
    @Test
    public void toggleRows() throws Exception {
        CrmServer server = TestSupport.server();
        TestSupport.signInAndSync();
        Activity settings = Start.launch(new Intent(app, SettingsActivity.class));
        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(app);

        // The network is mobile when Wi-Fi only is turned on, so the next sync must skip Bob.
        // Switching to Wi-Fi lets him through.
        network(ConnectivityManager.TYPE_MOBILE);
        server.put("acme", "contacts", new JSONObject().put("name", "Bob Green").put("type", "contact"));
        click(settings, R.string.settings_sync_wifi_only);
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        assertEquals(1, count("SELECT count(*) FROM Contact WHERE type = 1"));
        network(ConnectivityManager.TYPE_WIFI);
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        assertEquals(2, count("SELECT count(*) FROM Contact WHERE type = 1"));

        click(settings, R.string.settings_sync_tasks);
        assertFalse(SettingsActivity.getBoolean(SettingsActivity.SETTINGS_KEY_SYNC_SYS_TASKS, app));
        click(settings, R.string.settings_sync_tasks);
        assertTrue(SettingsActivity.getBoolean(SettingsActivity.SETTINGS_KEY_SYNC_SYS_TASKS, app));
        // Turning the tasks row back on resets the lead mark to 0 and starts a sync, which the
        // next line checks ran.
        assertEquals(0, (int) sph.getLM(SyncLeadPull.TAG));
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_SYNC_ALL));

        click(settings, R.string.settings_google_analytics);
        assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
        click(settings, R.string.settings_google_analytics);
        assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
    }

    /**
     * With the log row on, the app writes its log files (a sync starts a new one and keeps the
     * previous); "send the log" offers them to a mail app; with the row off nothing is written.
     */
    @Test
    public void logRows() throws Exception {
        TestSupport.server();
        TestSupport.signInAndSync();
        Activity settings = Start.launch(new Intent(app, SettingsActivity.class));
        View send = settings.findViewById(R.id.sendLogsContainer);
        assertEquals(View.GONE, send.getVisibility());

        click(settings, R.string.settings_log_writing);
        assertTrue(Log.Enabled());
        assertEquals(View.VISIBLE, send.getVisibility());
        // Two syncs with logging on leave the current log and the previous one. The phone-state
        // broadcast after them writes the call log, giving three files.
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "IDLE"));
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<File> files = Log.getLogFiles(app);
        assertEquals(3, files.size()); // the log, the previous one and the call log
        for (File f : files) {
            assertTrue(f.getName(), f.length() > 0);
        }

        click(settings, R.string.settings_send_logs);
        // The started activity is a chooser, with the mail intent wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(3, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        click(settings, R.string.settings_log_writing);
        assertEquals(View.GONE, send.getVisibility());
        // With logging off, a further log call must leave the current file's size unchanged.
        long size = files.get(0).length();
        Log.W(2, "not written");
        assertEquals(size, files.get(0).length());
    }

    /**
     * The account row signs in again, the tour opens from Settings, the convert screen closes with
     * nothing to convert, and sign out forgets the account and opens the sign-in screen.
     */
    @Test
    public void accountRows() throws Exception {
        TestSupport.server();
        TestSupport.signInAndSync();
        Activity settings = Start.launch(new Intent(app, SettingsActivity.class));

        settings.findViewById(R.id.containerOnclick).performClick();
        // Tapping the account row starts the splash screen within 10 seconds, which signs in
        // again.
        assertEquals(SplashActivity.class.getName(), Start.awaitNextActivity(10000).getComponent().getClassName());

        click(settings, R.string.settings_show_tour);
        Intent tour = shadowOf(app).getNextStartedActivity();
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        assertTrue(tour.getBooleanExtra("from_settings", false));

        click(settings, R.string.settings_convert_account);
        Activity convert = Start.launch(shadowOf(app).getNextStartedActivity());
        assertEquals(ConvertAccActivity.class, convert.getClass());
        // With nothing to convert, the convert screen finishes as soon as it is launched.
        assertTrue(convert.isFinishing());

        click(settings, R.string.settings_sign_out);
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        // Signing out clears the stored account and the signed-in flag, and finishes Settings.
        assertNull(AmoAccount.getInstance(app));
        assertFalse(SharedPreferencesHelper.getInstance(app).isAuth());
    }

    /** The repeating alarm that checks whether a background sync is due. */
    private ShadowAlarmManager.ScheduledAlarm syncAlarm() {
        // The alarm is recognised by the receiver class its pending intent targets. The method
        // returns null when no scheduled alarm targets it.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (SyncStartServiceReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected network of the given type (mobile or Wi-Fi) the active one that the
        // sync checks.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int textRes) {
        // Searches the whole window, not only the content view, for the resolved string.
        click(a.getWindow().getDecorView(), a.getString(textRes));
    }

    /** Clicks the row that holds the text, as a user's tap on it would. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        // The matching text view is often a label inside a row, so the search climbs its parents
        // to the first view with a click listener, the one a tap would reach.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the given one, or
     * null.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the spinner row and picks the item at this position in its list. */
    static void choose(Activity a, int spinnerId, int position) {
        View spinner = a.findViewById(spinnerId);
        // The activity keeps the spinner's adapter in its tag. The item view built for the
        // position is clicked, as if picked from the opened list.
        spinner.performClick();
        ((SpinnerAdapter<?>) spinner.getTag()).getView(position, null, null).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int count(String sql) {
        // Returns the number in the first column of the query's first row, so the SQL must be a
        // single count(*).
        return (int) DatabaseUtils.longForQuery(DbHelper.getInstance().getReadableDatabase(), sql, null);
    }
}
