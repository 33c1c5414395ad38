/*
 * Checks the upgrade that runs at start under Robolectric. The first test builds an install of
 * version 23 out of raw preference writes and one SQLite file per table, launches SplashActivity,
 * and reads back the settings, the sign-in and the rows that reach the store DbHelper now opens.
 * The second test keeps the upgrade's AsyncTask in a list, so the dialog of a recreated start
 * screen can be seen while the upgrade runs and again after it ends. old() writes the older
 * database files, and query() reads single values back through DbHelper.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.sync.SyncContactPull;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.ui.activities.SplashActivity;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    /**
     * The Robolectric application, which is TestamocrmApp; its onCreate clears the app's
     * singletons, so no state carries over from another test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * An install of version 23 (a database file per table, settings kept without the account in
     * their keys) is upgraded at start: the account's contacts, phones, tasks and notes move to
     * the current store (deleted rows and other accounts' rows stay behind, a note on a task still
     * points at its task), the settings move to the account's keys, and the sign-in still holds:
     * the app goes on to the main screen.
     */
    @Test
    public void olderInstallUpgradesAndKeepsItsDataAndSignIn() throws Exception {
        // Starts the server replacement and resets it to its seed before the launch, so the
        // network calls the app makes after the upgrade reach the seeded account.
        TestSupport.server();
        // Ten minutes before now, in whole seconds as an int; the assertion below expects exactly
        // this value after the settings have moved.
        int lastSync = (int) (System.currentTimeMillis() / 1000) - 600;
        // Writes the older layout: keys in the "__amocrm" file with no account in their names. The
        // stored version 23 tells the app it is running over an older install. commit() writes at
        // once, so the values are there before the launch.
        app.getSharedPreferences("__amocrm", Context.MODE_PRIVATE).edit()
                .putInt("__amocrm_app_version", 23)
                .putString("__amocrm_account_id", "1001")
                .putString("__amocrm_credential_login", TestSupport.LOGIN)
                .putString("__amocrm_credential_password", TestSupport.PASSWORD)
                .putBoolean("__amocrm_auth", true)
                .putInt("__amocrm_last_sync", lastSync)
                .putInt("__amocrm_last_modified_" + SyncContactPull.TAG + "1", 1234)
                .commit();
        // The account row's id '1001' matches the stored __amocrm_account_id, so this is the
        // signed-in account.
        old("Account.db",
                "CREATE TABLE Account (_id INTEGER PRIMARY KEY, id TEXT, name TEXT, last_modified INTEGER, currency TEXT,"
                        + " date_pattern TEXT, language TEXT, timezone TEXT, timezoneoffset TEXT, subdomain TEXT,"
                        + " users_base64 TEXT, task_types_base64 TEXT, cf_contacts_base64 TEXT,"
                        + " cf_companies_base64 TEXT, cf_leads_base64 TEXT)",
                "INSERT INTO Account (id, name, currency, date_pattern, language, timezone, timezoneoffset, subdomain)"
                        + " VALUES ('1001', 'Acme', 'USD', 'm/d/Y', 'en', 'UTC', '+00:00', 'acme')");
        // Four contacts: 1 and 2 are live rows of account 1001, 3 is marked deleted, and 4 belongs
        // to account 1002. Only 1 and 2 should come through. Alice's synced column is 2 here,
        // while the checks below expect 1.
        old("Contact.db",
                "CREATE TABLE Contact (_id INTEGER PRIMARY KEY, id INTEGER, date_create INTEGER, created_user_id INTEGER,"
                        + " name TEXT, sname TEXT, type INTEGER, photo TEXT, responsible_user_id INTEGER,"
                        + " last_modified INTEGER, company_id INTEGER, deleted INTEGER, synced INTEGER, group_id INTEGER,"
                        + " account_id INTEGER)",
                "CREATE TABLE Tags (_tag_id INTEGER, _contact_id INTEGER)",
                "INSERT INTO Contact VALUES (1, 1, 0, 2, 'Alice Brown', 'ALICE BROWN', 1, NULL, 2, 0, 2, 0, 2, 0, 1001)",
                "INSERT INTO Contact VALUES (2, 2, 0, 2, 'Acme Corp', 'ACME CORP', 3, NULL, 2, 0, 0, 0, 1, 0, 1001)",
                "INSERT INTO Contact VALUES (3, 7, 0, 2, 'Gone Away', 'GONE AWAY', 1, NULL, 2, 0, 0, 1, 1, 0, 1001)",
                "INSERT INTO Contact VALUES (4, 8, 0, 2, 'Other Account', 'OTHER ACCOUNT', 1, NULL, 2, 0, 0, 0, 1, 0, 1002)");
        // A phone whose _element_id 1 is Alice's local _id; searching later by the digits
        // "15550100" must find her in the new store.
        old("CustomField.db",
                "CREATE TABLE CustomFieldValue (_id INTEGER PRIMARY KEY, custom_field_id INTEGER, _element_id INTEGER,"
                        + " element_type INTEGER, value TEXT, value_enum INTEGER, subtype TEXT, code TEXT, type INTEGER)",
                "INSERT INTO CustomFieldValue VALUES (1, 10, 1, 1, '+1 555 0100', 201, NULL, 'PHONE', 8)");
        // A note with element_type 4 and element_id 4, the server id of the task below; afterwards
        // its _element_id must point at that task's new local _id.
        old("Note.db",
                "CREATE TABLE Note (_id INTEGER PRIMARY KEY, id TEXT, element_id INTEGER, _element_id INTEGER,"
                        + " element_type INTEGER, note_type TEXT, last_modified INTEGER, date_create INTEGER,"
                        + " created_user_id INTEGER, text TEXT, editable TEXT, deleted INTEGER, synced INTEGER,"
                        + " account_id INTEGER)",
                "INSERT INTO Note VALUES (1, '5', 4, 0, 4, '13', 1, 1, 2, 'Called, no answer', 'Y', 0, 1, 1001)");
        // Alice's task: its element_id 1 is her server id and its _element_id is 0, so the upgrade
        // has to fill in her new local _id.
        old("Task.db",
                "CREATE TABLE Task (_id INTEGER PRIMARY KEY, id INTEGER, element_id INTEGER, _element_id INTEGER,"
                        + " element_type INTEGER, last_modified INTEGER, date_create INTEGER, created_user_id INTEGER,"
                        + " text TEXT, responsible_user_id INTEGER, complete_till INTEGER, status INTEGER,"
                        + " task_type INTEGER, group_id INTEGER, deleted INTEGER, synced INTEGER, account_id INTEGER)",
                "INSERT INTO Task VALUES (9, 4, 1, 0, 1, 1, 1, 2, 'Call Alice', 2, 0, 0, 1, 0, 0, 1, 1001)");

        Start.launch(new Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity.class));
        // Waits up to 20 seconds. Reaching MainActivity instead of the sign-in screen shows that
        // the stored credentials were kept.
        Intent next = Start.awaitNextActivity(20000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(app);
        assertEquals(amocrmApp.getVersionCode(), sph.getLastAppVersion());
        assertTrue(sph.isAuth());
        assertEquals(lastSync, sph.getLastSyncTime());
        assertEquals(1234, (int) sph.getLM(SyncContactPull.TAG + "1"));
        // No older key for this setting was written, so this checks what the upgraded settings
        // report when nothing was stored.
        assertTrue(sph.isGoogleAnalyticsEnabled());
        // The per-table file of the older version is gone once its rows have moved.
        assertFalse(app.getDatabasePath("Contact.db").exists());

        // Names in sorted order joined by commas: "Gone Away" (deleted) and "Other Account"
        // (account 1002) must not appear.
        assertEquals("Acme Corp,Alice Brown", query("SELECT group_concat(name) FROM (SELECT name FROM Contact ORDER BY name)"));
        assertEquals("1", query("SELECT synced FROM Contact WHERE id = 1"));
        Cursor byPhone = DbHelper.getInstance().getContact().searchByPhone("15550100");
        assertEquals(1, byPhone.getCount());
        byPhone.close();
        String alice = query("SELECT _id FROM Contact WHERE id = 1");
        assertEquals(alice, query("SELECT _element_id FROM Task WHERE id = 4"));
        assertEquals(query("SELECT _id FROM Task WHERE id = 4"), query("SELECT _element_id FROM Note WHERE id = '5'"));
    }

    /**
     * The start screen made again (the phone turned) while the upgrade runs: the new screen's
     * upgrade dialog closes when the upgrade ends.
     */
    @Test
    public void upgradeDialogShownAgainClosesWhenTheUpgradeEnds() throws Exception {
        // Only an older version number is written, with no older databases, so the splash screen
        // starts the upgrade and shows its dialog.
        app.getSharedPreferences("__amocrm", Context.MODE_PRIVATE).edit().putInt("__amocrm_app_version", 32).commit();
        List<Runnable> held = new ArrayList<>();
        // Robolectric's paused AsyncTask then hands each task to held instead of running it, which
        // keeps the upgrade going for as long as the test needs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // recreate() destroys the screen and builds it again while the upgrade is still held, as
        // turning the phone would.
        Robolectric.buildActivity(SplashActivity.class).setup().recreate();
        // The newest dialog belongs to the recreated screen, not to the first one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Runs the held background work. Its result is posted to the main looper, so idle() is
        // needed before the dialog can close.
        held.remove(0).run(); // the upgrade ends
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** A database file of the older version, with these statements run on it. */
    private void old(String name, String... sql) {
        // Creates the file in the app's database folder, the same place getDatabasePath checks
        // above.
        SQLiteDatabase db = app.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        for (String s : sql) {
            db.execSQL(s);
        }
        // Closed so that the upgrade can open the file by itself.
        db.close();
    }

    private static String query(String sql) {
        // Returns the first column of the first row; a query that finds no row throws
        // SQLiteDoneException instead of returning null.
        return DatabaseUtils.stringForQuery(DbHelper.getInstance().getReadableDatabase(), sql, null);
    }
}
