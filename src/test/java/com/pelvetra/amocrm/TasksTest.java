/*
 * Robolectric tests that drive the task list, the task screen, task reminders and the
 * device-calendar mirror against a stub CRM server. Each test seeds server records with the task
 * helper, signs in and syncs through TestSupport, then launches activities with Start.launch and
 * works their views, dialogs, alarms and notifications. Between steps, the main looper is idled so
 * that posted work settles before anything is asserted. The local database, read through DbHelper,
 * and the stub server's records are the two stores the assertions check. The last test registers
 * the in-memory DeviceCalendar provider as the calendar authority, so the app's event writes can
 * be read back.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoSystemCalendar;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.CalendarActivity;
import com.pelvetra.amocrm.ui.activities.ContactDetail2Activity;
import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.amocrm.ui.activities.TaskPostponeActivity;
import com.pelvetra.amocrm.ui.activities.TasksListActivity;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.utils.Notification;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.filter.TaskFilter;
import com.pelvetra.stubserver.CrmServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Tasks: the list and its filters, the task screen, reminders and the device calendar. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * Robolectric's application, used to build intents, read strings and reach system services in
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A task of the signed-in user (Sam, id 2) on contact 1 or lead 3, due in the given seconds. */
    private static JSONObject task(String text, int type, int elementType, long dueIn) throws Exception {
        // Due time is in epoch seconds, the unit of complete_till; for example, dueIn -7200 gives
        // a task that went overdue two hours ago.
        long due = System.currentTimeMillis() / 1000 + dueIn;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(due * 1000);
        // Shifting by 60 seconds turns a 23:59 due time into 00:00 of the next day, which keeps
        // the task's reminder.
        if (c.get(Calendar.HOUR_OF_DAY) == 23 && c.get(Calendar.MINUTE) == 59) {
            due += 60; // the app takes 23:59 for "all day", which has no reminder
        }
        // Any elementType other than 2 gets element_id 1; the status is 0 and both user ids are 2.
        return new JSONObject().put("element_id", elementType == 2 ? 3 : 1).put("element_type", elementType)
                .put("task_type", type).put("text", text).put("status", 0).put("responsible_user_id", 2)
                .put("created_user_id", 2).put("complete_till", due);
    }

    private static void idle() {
        // Runs main-looper messages due within 300 ms of virtual time, so clicks that post work or
        // delayed filter runs finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** The texts of the tasks that the list shows, in its order. */
    private static List<String> shown(TasksListActivity list) {
        // The search row is a list header, so the list's adapter is a HeaderViewListAdapter;
        // unwrapping it reaches the CursorAdapter whose cursor holds the shown rows.
        Cursor c = ((CursorAdapter) ((HeaderViewListAdapter) list.getListView().getAdapter()).getWrappedAdapter()).getCursor();
        List<String> texts = new ArrayList<>();
        // On an empty cursor, moveToFirst fails and isAfterLast is true, so an empty list comes
        // back; the cursor is left past its end.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            texts.add(c.getString(c.getColumnIndex("text")));
        }
        return texts;
    }

    private static void find(TasksListActivity list) {
        // Filter choices take effect only when the filter panel's find button is pressed, so every
        // filter step below ends with this call.
        list.menu.findViewById(R.id.filterFindButton).performClick();
        idle();
    }

    private static List<String> list(String... texts) {
        // A fixed-size list; assertEquals compares it with the ArrayList from shown element by
        // element through List.equals.
        return java.util.Arrays.asList(texts);
    }

    private static View saveButton(CalendarActivity screen) {
        // The save button sits in the action bar's custom view, not in the activity's content
        // view.
        return screen.getSupportActionBar().getCustomView().findViewById(R.id.actionbarSaveButton);
    }

    @Test
    public void listNarrowsOnSearchTypeAndDueDate() throws Exception {
        // Seeded: one task two hours overdue, one due in an hour, both of type 1 on element type
        // 1, and a type-2 task on element type 2 due in 20 days.
        CrmServer server = TestSupport.server();
        server.put("acme", "tasks", task("Pay the invoice", 1, 1, -7200));
        server.put("acme", "tasks", task("Send the offer", 1, 1, 3600));
        server.put("acme", "tasks", task("Visit the office", 2, 2, 20 * 86400));
        AmoAccount account = TestSupport.signInAndSync();
        TasksListActivity list = (TasksListActivity) Start.launch(new Intent(app, TasksListActivity.class));
        assertEquals(list("Pay the invoice", "Send the offer", "Visit the office"), shown(list));

        EditText search = (EditText) list.findViewById(R.id.search);
        search.setText("offer");
        // The search runs on the keyboard's search action, not on each text change.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(list("Send the offer"), shown(list));
        // Clearing the search and running it again restores all three tasks before the filter
        // panel is used.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();

        // type: meetings
        ViewGroup fields = (ViewGroup) list.menu.findViewById(R.id.filterFields);
        // Each filter field keeps its SpinnerAdapter as the view tag, keyed by the TaskFilter code
        // used as the view id.
        SpinnerAdapter<?> types = (SpinnerAdapter<?>) fields.findViewById(TaskFilter.CODE_TYPE).getTag();
        types.getSpinner().performClick();
        idle();
        Dialog typeDialog = ShadowDialog.getLatestDialog();
        ((ListView) typeDialog.findViewById(android.R.id.list)).getChildAt(1).performClick();
        typeDialog.findViewById(android.R.id.button1).performClick();
        find(list);
        assertEquals(list("Visit the office"), shown(list));
        // Clearing the type choice leaves the due-date filter below as the only narrowing.
        types.reset(null, true);

        // due date: the overdue row applies at once
        SpinnerAdapter<?> due = (SpinnerAdapter<?>) fields.findViewById(TaskFilter.CODE_WITH_TASKS).getTag();
        TextView dueLabel = (TextView) due.getSpinner().findViewById(android.R.id.text1);
        // The latest dialog is remembered here so the identity check can prove the overdue row
        // opens no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // getView builds the row view of position 6 and clicks it directly, which selects it
        // without opening the spinner.
        due.getView(6, null, null).performClick();
        idle();
        assertEquals(app.getString(R.string.filter_overdue), dueLabel.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() == before);
        find(list);
        assertEquals(list("Pay the invoice"), shown(list));

        // the period row asks for an interval; cancelled, the overdue row stays
        due.getView(7, null, null).performClick();
        idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.findViewById(android.R.id.button2).performClick();
        find(list);
        assertEquals(app.getString(R.string.filter_overdue), dueLabel.getText().toString());
        assertEquals(list("Pay the invoice"), shown(list));
        // Choosing the period again shows the same dialog object, which is why picker is reused.
        due.getView(7, null, null).performClick();
        idle();
        assertTrue(picker.isShowing());
        // Each pair is an edit box and a day offset; the interval from 15 to 25 days ahead takes
        // in only the task due in 20 days.
        for (int[] box : new int[][]{{R.id.dateEdit, 15}, {R.id.dateEdit2, 25}}) {
            EditText edit = (EditText) picker.findViewById(box[0]);
            // box[1] * 86400000L is computed in long, so 25 days (2,160,000,000 ms) does not
            // overflow an int.
            edit.setText(account.getFormattedDateForEditText(new Date(System.currentTimeMillis() + box[1] * 86400000L)));
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        picker.findViewById(android.R.id.button1).performClick();
        find(list);
        assertEquals(list("Visit the office"), shown(list));
        // A chosen interval is shown in the label as two dates joined by " - ".
        assertTrue(dueLabel.getText().toString().contains(" - "));

        // the period with the "failed" status: a task due in it but not yet overdue is not listed
        SpinnerAdapter<?> status = (SpinnerAdapter<?>) fields.findViewById(TaskFilter.CODE_STATUS).getTag();
        // Status position 1 combined with the 15-to-25-day period leaves nothing, because the only
        // task in that period is not yet overdue.
        status.getView(1, null, null).performClick();
        idle();
        find(list);
        assertEquals(list(), shown(list));
    }

    @Test
    public void listOpensTasksAndTheirContacts() throws Exception {
        // Only one task is seeded here; the second one in the list comes from the sync's own
        // fixture data.
        TestSupport.server().put("acme", "tasks", task("Send the offer", 1, 1, 3600));
        TestSupport.signInAndSync();
        SharedPreferencesHelper.getInstance(app).setDisplayWidth(480); // as the start stores it
        TasksListActivity list = (TasksListActivity) Start.launch(new Intent(app, TasksListActivity.class));
        assertEquals(list("Send the offer"), shown(list));
        // the "all tasks" preset adds Dana's task
        ViewGroup presets = (ViewGroup) ((ViewGroup) list.menu.findViewById(R.id.filterPresets)).getChildAt(0);
        // The fourth child of the presets row is the "all tasks" preset, which applies at once
        // without the find button.
        presets.getChildAt(3).performClick();
        idle();
        assertEquals(list("Send the offer", "Call Alice"), shown(list));

        // the search header is no task to open
        ListView lv = list.getListView();
        // Position 0 is the search header; clicking it must not start any activity.
        lv.performItemClick((View) list.findViewById(R.id.search).getParent(), 0, 0);
        assertNull(shadowOf(list).getNextStartedActivity());

        // Child views are indexed from the first visible row, so subtracting it reaches the row at
        // adapter position 1.
        View row = lv.getChildAt(1 - lv.getFirstVisiblePosition());
        // the creator's name starts after the date on the row's first line
        Layout name = ((TextView) row.findViewById(R.id.created_by)).getLayout();
        // The text up to the end of the layout's first line is the creator's name alone.
        assertEquals("Sam Lee", name.getText().subSequence(0, name.getLineEnd(0)).toString());
        // The first character's horizontal offset must not start left of the date view's right
        // edge, so the name and date do not overlap.
        assertTrue(name.getPrimaryHorizontal(0) >= row.findViewById(R.id.taskDate).getRight());
        // Rows open the task screen for a result, with the local id in "_id" and is_edit set.
        lv.performItemClick(row, 1, lv.getItemIdAtPosition(1));
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CalendarActivity.class.getName(), open.getComponent().getClassName());
        AmoTask offer = DbHelper.getInstance().getTask().get(open.getIntExtra("_id", 0));
        assertEquals("Send the offer", offer.text);
        assertTrue(open.getBooleanExtra("is_edit", false));

        // Menu item id 0 is the "+" item; the intent it starts carries no "_id", which marks a new
        // task.
        list.onOptionsItemSelected(list.getMenu().findItem(0)); // "+"
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(CalendarActivity.class.getName(), add.getComponent().getClassName());
        assertFalse(add.hasExtra("_id"));

        // the link offers the contact and its company
        row.findViewById(R.id.task_in_action).performClick();
        // Item 1 of the link dialog is the contact's company; item 0 opens the contact itself.
        AlertDialog links = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acme Corp", links.getListView().getAdapter().getItem(1));
        shadowOf(links).clickOnItem(0);
        Intent contact = shadowOf(list).getNextStartedActivity();
        assertEquals(ContactDetail2Activity.class.getName(), contact.getComponent().getClassName());
        // The contact screen receives the task's local element id, not the server id.
        assertEquals(offer._element_id, contact.getIntExtra("_id", 0));
    }

    @Test
    public void taskScreenSavesNewAndEditedTasks() throws Exception {
        CrmServer server = TestSupport.server();
        AmoAccount account = TestSupport.signInAndSync();
        // getInnerId maps the server's contact id 1 to its local id, which the screen expects in
        // "_contact_id".
        int alice = DbHelper.getInstance().getContact().getInnerId(1L);
        // The task count before saving shows that the refused save below stores nothing.
        int before = DbHelper.getInstance().getTask().getAll().size();

        // a new task on a contact, as the contact's feed opens it
        CalendarActivity screen = (CalendarActivity) Start.launch(new Intent(app, CalendarActivity.class).putExtra("_contact_id", alice));
        assertTrue(((TextView) screen.findViewById(R.id.task_element)).getText().toString().endsWith("Alice Brown"));
        // the harmless mistake: a task without text is not saved
        saveButton(screen).performClick();
        // A save with empty text sets an error on the text field and keeps the screen open.
        assertNotNull(((EditText) screen.findViewById(R.id.task_text)).getError());
        assertFalse(screen.isFinishing());
        assertEquals(before, DbHelper.getInstance().getTask().getAll().size());

        ((EditText) screen.findViewById(R.id.task_text)).setText("Prepare the contract");
        Calendar day = Calendar.getInstance();
        // Three days ahead, so the due date falls on a different day from the save.
        day.add(Calendar.DAY_OF_MONTH, 3);
        screen.findViewById(R.id.task_due).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((EditText) date.findViewById(R.id.dateEdit)).setText(account.getFormattedDateForEditText(day.getTime()));
        date.findViewById(android.R.id.button1).performClick();
        screen.findViewById(R.id.task_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting a time of 15:30 clears the all-day box checked just below.
        time.updateTime(15, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(((CheckBox) screen.findViewById(R.id.task_all_day)).isChecked());
        View responsible = ((ViewGroup) screen.findViewById(R.id.task_responsible)).getChildAt(0);
        ((SpinnerAdapter<?>) responsible.getTag()).getView(0, null, null).performClick(); // Dana
        saveButton(screen).performClick();

        // A successful save finishes with RESULT_OK and returns the new local id in "_id".
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        int id = shadowOf(screen).getResultIntent().getIntExtra("_id", 0);
        AmoTask task = DbHelper.getInstance().getTask().get(id);
        assertEquals("Prepare the contract", task.text);
        assertEquals(1, task.element_type);
        assertEquals(alice, task._element_id);
        // Row 0 of the responsible spinner is user 1; the creator stays the signed-in user 2.
        assertEquals(1, task.responsible_user_id);
        assertEquals(2, task.created_user_id);
        Calendar due = task.getCompleteTillTime();
        assertEquals(day.get(Calendar.YEAR), due.get(Calendar.YEAR));
        assertEquals(day.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(15, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));
        // The save must have queued AmoService with this action; running it pushes the task to the
        // server.
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_AFTER_TASK_SAVED));
        // After the push, the local row holds the id that the server assigned, which record uses
        // to find the server copy.
        long serverId = DbHelper.getInstance().getTask().get(id).id;
        JSONObject pushed = record(server, serverId);
        assertEquals("Prepare the contract", pushed.getString("text"));
        // The server copy links to the contact's server id 1, not to its local id.
        assertEquals(1, pushed.getInt("element_id"));

        // the same task edited: new text, completed with a result. An edit in the same second
        // as the server's copy loses the merge to it, so the edit comes a second later.
        long second = System.currentTimeMillis() / 1000;
        // Polls every 20 ms until the wall-clock second changes.
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.sleep(20);
        }
        // "_id" together with is_edit opens the stored task for editing rather than as a new task.
        screen = (CalendarActivity) Start.launch(new Intent(app, CalendarActivity.class).putExtra("_id", id).putExtra("is_edit", true));
        EditText text = (EditText) screen.findViewById(R.id.task_text);
        assertEquals("Prepare the contract", text.getText().toString());
        text.setText("Sign the contract");
        ((CheckBox) screen.findViewById(R.id.task_complete)).setChecked(true);
        ((EditText) screen.findViewById(R.id.task_result)).setText("Signed by both");
        saveButton(screen).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(screen).getResultCode());
        task = DbHelper.getInstance().getTask().get(id);
        assertEquals("Sign the contract", task.text);
        assertTrue(task.isCompleted());
        // The result text is stored as a note attached to the task, not as a task field.
        assertEquals("Signed by both", DbHelper.getInstance().getNote().getTaskResult(task));
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_AFTER_TASK_SAVED));
        pushed = record(server, serverId);
        assertEquals("Sign the contract", pushed.getString("text"));
        // A completed task reaches the server with status 1.
        assertEquals(1, pushed.getInt("status"));
    }

    /**
     * Looks tasks up by text and returns the first match's local id; a missing text fails the test
     * with an AssertionError naming it.
     */
    private static int localId(String text) {
        for (AmoTask t : DbHelper.getInstance().getTask().getAll()) {
            if (text.equals(t.text)) {
                return t._id;
            }
        }
        throw new AssertionError(text + " is not stored");
    }

    /**
     * Finds a server record by its id; optLong gives 0 for a record without an id, so id 0 would
     * match such a record.
     */
    private static JSONObject record(CrmServer server, long id) {
        for (JSONObject r : server.records("acme", "tasks")) {
            if (r.optLong("id") == id) {
                return r;
            }
        }
        throw new AssertionError("task " + id + " is not on the server");
    }

    @Test
    public void reminderCompletesAndPostpones() throws Exception {
        CrmServer server = TestSupport.server();
        // Four tasks due 300, 400, 500 and 600 seconds ahead; the third is deleted on the server
        // after the first sync.
        server.put("acme", "tasks", task("Call Bob", 1, 1, 300));
        server.put("acme", "tasks", task("Call Carol", 1, 1, 400));
        JSONObject gone = server.put("acme", "tasks", task("Call Dave", 1, 1, 500));
        server.put("acme", "tasks", task("Call Erin", 1, 1, 600));
        TestSupport.signInAndSync();
        server.put("acme", "tasks", gone.put("deleted", 1));
        // A second full sync brings the deletion down, and the local row is kept with deleted set
        // to 1 instead of being removed.
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        DbHelper db = DbHelper.getInstance();
        int bob = localId("Call Bob");
        int carol = localId("Call Carol");
        int dave = localId("Call Dave");
        assertEquals(1, db.getTask().get(dave).deleted);

        // Schedules the reminder alarm; sending the next scheduled alarm's PendingIntent fires it
        // at once instead of waiting for its time.
        new Notification(app).startAlarmManager();
        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
        // Reminders are posted with the tag "task" and the task's local id as the notification id.
        android.app.Notification bobNote = shadowOf(nm).getNotification("task", bob);
        assertNotNull(bobNote);
        assertNotNull(shadowOf(nm).getNotification("task", carol));
        // A deleted task gets no reminder even though it is still stored.
        assertNull(shadowOf(nm).getNotification("task", dave));

        // the reminder itself opens the task
        shadowOf(nm).getNotification("task", localId("Call Erin")).contentIntent.send();
        CalendarActivity screen = (CalendarActivity) Start.launch(shadowOf(app).getNextStartedActivity());
        assertEquals("Call Erin", ((EditText) screen.findViewById(R.id.task_text)).getText().toString());
        assertNull(shadowOf(nm).getNotification("task", localId("Call Erin")));

        // "complete"
        bobNote.actions[0].actionIntent.send();
        idle();
        assertTrue(db.getTask().get(bob).isCompleted());
        assertEquals(0, db.getTask().get(bob).synced);
        assertNull(shadowOf(nm).getNotification("task", bob));

        // "postpone" by an hour
        int till = db.getTask().get(carol).complete_till;
        shadowOf(nm).getNotification("task", carol).actions[1].actionIntent.send();
        Intent postpone = shadowOf(app).getNextStartedActivity();
        Start.launch(postpone);
        // Item 2 of the postpone dialog is the one-hour choice, and it applies without any further
        // button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(till + 3600, db.getTask().get(carol).complete_till);
        assertNull(shadowOf(nm).getNotification("task", carol));

        // a postpone without a task asks nothing
        ShadowAlertDialog.reset();
        // Started without a task, the postpone screen finishes at once and shows no dialog.
        TaskPostponeActivity none = (TaskPostponeActivity) Start.launch(new Intent(app, TaskPostponeActivity.class));
        assertTrue(none.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void savedTasksFollowTheDeviceCalendarSetting() throws Exception {
        // The calendar id is a private static cache, so it is set to 0 through reflection before
        // the in-memory provider is registered.
        Field cached = AmoSystemCalendar.class.getDeclaredField("calendarId");
        cached.setAccessible(true);
        cached.set(null, 0);
        // Registers DeviceCalendar under the calendar authority, so the app's calendar Uris
        // resolve to it.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        CrmServer server = TestSupport.server();
        server.put("acme", "tasks", task("Send the offer", 1, 1, 3600));
        TestSupport.signInAndSync();
        // The first sync already writes the seeded task as a device calendar event.
        assertEquals(list("Send the offer"), events());

        CalendarActivity screen = (CalendarActivity) Start.launch(new Intent(app, CalendarActivity.class));
        ((EditText) screen.findViewById(R.id.task_text)).setText("Book the hall");
        saveButton(screen).performClick();
        int id = shadowOf(screen).getResultIntent().getIntExtra("_id", 0);
        assertEquals(list("Send the offer", "Book the hall"), events());

        screen = (CalendarActivity) Start.launch(new Intent(app, CalendarActivity.class).putExtra("_id", id).putExtra("is_edit", true));
        ((EditText) screen.findViewById(R.id.task_text)).setText("Book the big hall");
        saveButton(screen).performClick();
        // Editing changes the existing event's title rather than adding a second event.
        assertEquals(list("Send the offer", "Book the big hall"), events());

        SettingsActivity settings = (SettingsActivity) Start.launch(new Intent(app, SettingsActivity.class));
        ((View) settings.findViewById(R.id.is_sync_sys_tasks).getParent()).performClick();
        assertEquals(list(), events());
        screen = (CalendarActivity) Start.launch(new Intent(app, CalendarActivity.class));
        ((EditText) screen.findViewById(R.id.task_text)).setText("Order the chairs");
        saveButton(screen).performClick();
        // With the option off, a newly saved task adds no event.
        assertEquals(list(), events());
    }

    /** The titles of the device calendar's events, in the order they were added. */
    private List<String> events() {
        // Sorting by _id gives insertion order, because ids come from AUTOINCREMENT.
        Cursor c = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, "_id");
        List<String> titles = new ArrayList<>();
        while (c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndex(CalendarContract.Events.TITLE)));
        }
        c.close();
        return titles;
    }

    /**
     * The device's calendar provider, which Robolectric lacks: tables "calendars" and "events"
     * take any column written to them; a sync adapter's call (account in the Uri) touches only
     * its own account's events.
     */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * In-memory database created in onCreate and kept for the provider's lifetime.
         */
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so each provider instance
            // starts with empty tables.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)");
            // Only the columns needed for lookups are declared; any other column is added on its
            // first write by table().
            mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, "
                    + "calendar_id INTEGER, _sync_id TEXT, title TEXT)");
            return true;
        }

        private String table(Uri uri, ContentValues values) {
            String table = uri.getPathSegments().get(0);
            if (values != null) {
                List<String> columns = new ArrayList<>();
                Cursor c = mDb.rawQuery("PRAGMA table_info(" + table + ")", null);
                while (c.moveToNext()) {
                    columns.add(c.getString(1));
                }
                c.close();
                for (String column : values.keySet()) {
                    if (!columns.contains(column)) {
                        mDb.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
                    }
                }
            }
            return table;
        }

        private static String where(Uri uri, String selection) {
            // A null selection becomes "1", which is always true, so the AND clauses below still
            // join onto it. For example, events/5 with account_name x and selection "title=?"
            // gives "(title=?) AND _id = 5 AND account_name = 'x'".
            String where = selection == null ? "1" : "(" + selection + ")";
            if (uri.getPathSegments().size() > 1) {
                where += " AND _id = " + ContentUris.parseId(uri);
            }
            if (uri.getQueryParameter("account_name") != null) {
                where += " AND account_name = " + android.database.DatabaseUtils.sqlEscapeString(uri.getQueryParameter("account_name"));
            }
            return where;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return mDb.query(table(uri, null), projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Works on a copy, so stamping the account below does not change the caller's values.
            values = new ContentValues(values);
            if (uri.getQueryParameter("account_name") != null) {
                // A sync adapter's insert gets the account from the Uri written into the row;
                // account_type is null when the Uri lacks it.
                values.put("account_name", uri.getQueryParameter("account_name"));
                values.put("account_type", uri.getQueryParameter("account_type"));
            }
            // insertOrThrow throws on failure instead of returning -1, and the new row id is
            // appended to the Uri it returns.
            return ContentUris.withAppendedId(uri, mDb.insertOrThrow(table(uri, values), null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Missing columns are added before the update, and the where clause limits it to the
            // Uri's row and account.
            return mDb.update(table(uri, values), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // With no values, no columns are added; the same where rules as query apply.
            return mDb.delete(table(uri, null), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            // No MIME types are reported for any Uri.
            return null;
        }
    }
}
