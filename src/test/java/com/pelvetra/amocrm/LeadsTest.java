/*
 * Robolectric tests that drive the leads list (one pager page per status plus page 0) and the lead
 * screen against a stub CRM server. Each test first signs in and syncs, which copies the server's
 * leads into the local database behind the DbHelper singleton. Tests then work the screens through
 * clicks, touches dispatched to the window, menu items and results delivered by hand, and read
 * back the local rows, the server's records or the filter's values. Pages load through background
 * loaders, so every look at a page goes through idle, which pumps the main looper until that
 * page's cursor and filter are in place. The server-date helper swaps the AmoAccount singleton for
 * a copy with a pinned calendar.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.BisCardScanActivity;
import com.pelvetra.amocrm.ui.activities.LeadDetailActivity;
import com.pelvetra.amocrm.ui.activities.LeadsListActivity;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.ui.adapters.LeadsAdapter;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.ui.fragments.LeadsListFragment;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.stubserver.CrmServer;
import com.squareup.timessquare.CalendarPickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The leads list by status (LeadsListActivity) and the lead screen (LeadDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest {
    /**
     * Stub server from TestSupport; setUp adds two leads to it, and the tests change its records
     * and read them back through serverLead.
     */
    private CrmServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // besides the seed's "Website redesign" (status 101, Dana's): one lead of Sam's in 102, one won
        server.put("acme", "leads", new JSONObject().put("name", "Office move").put("status_id", 102)
                .put("price", "700").put("responsible_user_id", 2));
        // Status 142 puts this lead on the Won page, and page 0 leaves it out.
        server.put("acme", "leads", new JSONObject().put("name", "Old deal").put("status_id", 142)
                .put("responsible_user_id", 2));
    }

    @Test
    public void eachStatusPageListsItsLeads() throws Exception {
        TestSupport.signInAndSync();
        LeadsListActivity list = openList();
        // statusNames skips page 0, so pages 1 to 4 are these four statuses in this order.
        assertEquals(Arrays.asList("First contact", "Negotiation", "Won", "Lost"), statusNames(list));
        // Page 0 holds the leads of First contact and Negotiation but not the won one.
        assertEquals(set("Website redesign", "Office move"), set(page(list, 0)));
        assertEquals(set("Website redesign"), set(page(list, 1)));
        assertEquals(set("Office move"), set(page(list, 2)));
        assertEquals(set("Old deal"), set(page(list, 3)));
        // The Lost page loads with an empty cursor, so page returns no names.
        assertEquals(set(), set(page(list, 4)));
    }

    @Test
    public void theOpenLeadsPageShowsEachLeadInItsStatusColour() throws Exception {
        TestSupport.signInAndSync();
        LeadsListActivity list = openList();
        // colour reads the fill of each row's status badge; on page 0 each lead takes the colour
        // of its own status, 101 for one row and 102 for the other.
        assertEquals(Color.parseColor("#99ccff"), colour(row(list, 0, "Website redesign").lead_status));
        assertEquals(Color.parseColor("#ffcc66"), colour(row(list, 0, "Office move").lead_status));
    }

    @Test
    public void searchAndFilterNarrowTheList() throws Exception {
        TestSupport.signInAndSync();
        LeadsListActivity list = openList();
        // The lower-case query still finds "Office move"; search waits for page 0 to reload before
        // it is read.
        search(list, "office");
        assertEquals(set("Office move"), set(page(list, 0)));
        // An empty query brings back every open lead.
        search(list, "");
        assertEquals(set("Website redesign", "Office move"), set(page(list, 0)));

        // the side menu's preset "My leads": Sam's open leads
        ViewGroup presets = (ViewGroup) ((ViewGroup) list.menu.findViewById(R.id.filterPresets)).getChildAt(0);
        // "My leads" keeps only the signed-in user's open leads: "Office move" stays, "Old deal"
        // is won and so not on page 0, and "Website redesign" belongs to another user.
        presetNamed(presets, list.getString(R.string.filter_my_leads)).performClick();
        assertEquals(set("Office move"), set(page(list, 0)));
    }

    @Test
    public void statusChangeMovesTheLeadAndMarksItForSync() throws Exception {
        TestSupport.signInAndSync();
        LeadsListActivity list = openList();
        // Bringing page 1 to the front first lays out its rows, since row only searches rows that
        // are on screen.
        page(list, 1);
        LeadsAdapter.ViewHolder row = row(list, 1, "Website redesign");
        // the swipe moves the row's front aside and uncovers its "change status" button
        View front = swipe(list.mStatusAdapter.getItem(1).getListView(), row.name);
        // After the swipe the row's front has moved by its whole width, to within half a pixel, so
        // the button under it can be clicked.
        assertEquals(front.getWidth(), front.getTranslationX(), 0.5f);
        row.change_status.performClick();
        // The latest dialog is the status chooser that the button opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // opening the dialog (which shows the current status) changes nothing
        assertEquals(1, lead("Website redesign").synced);

        ListView choices = (ListView) dialog.findViewById(android.R.id.list);
        choices.getAdapter().getView(1, null, choices).performClick(); // "Negotiation"
        // The lead is read again from the database: the choice alone moved it to 102 and cleared
        // synced, leaving exactly one lead waiting to be pushed.
        AmoLead lead = lead("Website redesign");
        assertEquals(102, lead.status_id);
        assertEquals(0, lead.synced);
        assertTrue(DbHelper.getInstance().getLead().getAllUpdatedNotSynced().size() == 1);
        // The lead now sits on the Negotiation page and has gone from First contact.
        assertEquals(set("Office move", "Website redesign"), set(page(list, 2)));
        assertFalse(page(list, 1).contains("Website redesign"));
    }

    @Test
    public void aLeadDeletedOnTheServerLeavesTheList() throws Exception {
        TestSupport.signInAndSync();
        LeadsListActivity list = openList();
        assertTrue(page(list, 0).contains("Office move"));
        // The server's own record is marked deleted and stored again, and then a full sync runs
        // through the app's handler.
        JSONObject office = serverLead("Office move");
        server.put("acme", "leads", office.put("deleted", 1));
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        // The sync changes the database behind the page, so page 0 is waited on before it is read
        // again.
        idle(list, 0);
        assertEquals(set("Website redesign"), set(page(list, 0)));
    }

    @Test
    public void aNewLeadIsStoredLinkedAndPushed() throws Exception {
        TestSupport.signInAndSync();
        LeadsListActivity list = openList();
        // Menu item 1 is "+"; from a plain list it asks for a result with code 105, and from a
        // picker with 102, as a later test shows.
        shadowOf(list).clickMenuItem(1); // "+"
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(105, add.requestCode);
        LeadDetailActivity detail = (LeadDetailActivity) Start.launch(add.intent);

        // contact and company come from the contacts list as a picker
        AmoContact alice = DbHelper.getInstance().getContact().get(1L);
        AmoContact acme = DbHelper.getInstance().getContact().get(2L);
        // Type 1 asks the contacts list for a contact and type 3 for a company; local records 1
        // and 2 are the answers.
        pick(detail, R.id.ContactsBlock, 1, alice._id);
        pick(detail, R.id.CompanyBlock, 3, acme._id);
        ((EditText) detail.findViewById(R.id.lead_name_edit)).setText("Fleet renewal");
        // The space is dropped on save, so "12 000" is stored as "12000".
        budget(detail).setText("12 000");
        detail.findViewById(R.id.actionbarSaveButton).performClick();

        AmoLead lead = lead("Fleet renewal");
        assertEquals("12000", lead.price);
        assertEquals(alice._id, lead.getContacts().get(0)._id);
        assertEquals(acme._id, lead.getCompany()._id);
        // The result carries the new lead's local _id, which the list uses after the result
        // arrives.
        assertEquals(lead._id, shadowOf(detail).getResultIntent().getIntExtra("_id", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // runStartedService is true only if saving started the after-save action; running it
        // pushes the lead, so the server has it and the local row gets a server id above 0.
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_AFTER_LEAD_SAVED));
        assertNotNull(serverLead("Fleet renewal"));
        assertTrue(lead("Fleet renewal").id > 0);

        // back in the list, the open page is loaded again and shows it
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        // Receiving the result reloads page 0, which is waited on here.
        idle(list, 0);
        assertTrue(page(list, 0).contains("Fleet renewal"));
    }

    @Test
    public void editingALeadFromTheListSavesAndPushesIt() throws Exception {
        TestSupport.signInAndSync();
        LeadsListActivity list = openList();
        // tap sends real touch events through the window, so the list's own item handling opens
        // the lead, not a direct click on the view.
        tap(row(list, 0, "Website redesign").name);
        Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
        LeadDetailActivity detail = (LeadDetailActivity) Start.launch(open);
        assertEquals("Website redesign", ((TextView) detail.findViewById(R.id.lead_name)).getText().toString());

        // On the lead screen menu item 1 switches to edit mode.
        shadowOf(detail).clickMenuItem(1); // edit
        ((EditText) detail.findViewById(R.id.lead_name_edit)).setText("Website relaunch");
        budget(detail).setText("123456789012345"); // 15 digits: the budget keeps 14
        detail.findViewById(R.id.actionbarSaveButton).performClick();

        // Local lead 3 is the seed's "Website redesign", now renamed; synced 0 marks it as waiting
        // to be pushed.
        AmoLead lead = DbHelper.getInstance().getLead().get(3L);
        assertEquals("Website relaunch", lead.name);
        assertEquals("12345678901234", lead.price);
        assertEquals(0, lead.synced);
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_AFTER_LEAD_SAVED));
        assertEquals("Website relaunch", serverLead("Website relaunch").getString("name"));
    }

    @Test
    public void aLoginNotAmongTheAccountsUsersGetsNoLeadRights() throws Exception {
        TestSupport.signInAndSync();
        AmoLead lead = lead("Website redesign");
        // Saving a login that no account user has and rebuilding the account (the true argument)
        // leaves the lead hidden and not editable.
        SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).saveCredential("gone@example.com", TestSupport.PASSWORD);
        AmoAccount account = AmoAccount.getInstance(RuntimeEnvironment.getApplication(), true);
        assertNull(DbHelper.getInstance().getLead().get(lead._id));
        assertFalse(account.canEditLead(lead));
    }

    @Test
    public void asAPickerTheListReturnsTheTappedLead() throws Exception {
        TestSupport.signInAndSync();
        // The as_selector extra makes the list a picker: a tap finishes it with RESULT_OK and the
        // tapped lead's local _id.
        LeadsListActivity list = openList(new Intent().putExtra("as_selector", true));
        tap(row(list, 0, "Office move").name);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(lead("Office move")._id, shadowOf(list).getResultIntent().getIntExtra("_id", 0));
    }

    @Test
    public void asAPickerTheListReturnsANewLead() throws Exception {
        TestSupport.signInAndSync();
        LeadsListActivity list = openList(new Intent().putExtra("as_selector", true));
        shadowOf(list).clickMenuItem(1); // "+"
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        // As a picker, "+" uses request code 102 rather than the 105 of the plain list.
        assertEquals(102, add.requestCode);
        LeadDetailActivity detail = (LeadDetailActivity) Start.launch(add.intent);
        ((EditText) detail.findViewById(R.id.lead_name_edit)).setText("Picked deal");
        detail.findViewById(R.id.actionbarSaveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the pager lays out with the saved lead's pages
        assertTrue(detail.isFinishing());
        assertEquals(lead("Picked deal")._id, shadowOf(detail).getResultIntent().getIntExtra("_id", 0));
    }

    @Test
    public void aScannedCardOpensANewLeadForItsContactAndCompany() throws Exception {
        TestSupport.signInAndSync();
        LeadsListActivity list = openList();
        // Menu item 6 starts the card scanner with request code 321.
        shadowOf(list).clickMenuItem(6); // scan
        ShadowActivity.IntentForResult scan = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BisCardScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(321, scan.requestCode);

        // what the recognised card opens (MainActivity.openRecognizedContact)
        AmoContact alice = DbHelper.getInstance().getContact().get(1L);
        AmoContact acme = DbHelper.getInstance().getContact().get(2L);
        // The lead screen is opened straight away with the extras a recognised card leads to, so
        // the scanner itself is not run.
        LeadDetailActivity detail = (LeadDetailActivity) Start.launch(new Intent(RuntimeEnvironment.getApplication(),
                LeadDetailActivity.class).putExtra(Constants.FROM_BIZ_CARD, true)
                .putExtra(Constants.CONTACT_INNER_ID, alice._id).putExtra(Constants.COMPANY_INNER_ID, acme._id));
        EditText name = (EditText) detail.findViewById(R.id.lead_name_edit);
        // A lead from a card opens in edit mode, with its name field shown.
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Card lead");
        detail.findViewById(R.id.actionbarSaveButton).performClick();
        AmoLead lead = lead("Card lead");
        assertEquals(alice._id, lead.getContacts().get(0)._id);
        assertEquals(acme._id, lead.getCompany()._id);
    }

    @Test
    public void aLeadOfAStatusNotKnownHereOpens() throws Exception {
        // Status 150 is none of the four pages' statuses, yet the lead screen still opens and
        // shows the name.
        server.put("acme", "leads", new JSONObject().put("name", "Mystery").put("status_id", 150));
        TestSupport.signInAndSync();
        LeadDetailActivity detail = (LeadDetailActivity) Start.launch(new Intent(RuntimeEnvironment.getApplication(),
                LeadDetailActivity.class).putExtra("_id", lead("Mystery")._id));
        assertEquals("Mystery", ((TextView) detail.findViewById(R.id.lead_name)).getText().toString());
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        TestSupport.signInAndSync();
        // create_new opens a blank lead; the budget is filled but the name is left empty.
        LeadDetailActivity detail = (LeadDetailActivity) Start.launch(new Intent(RuntimeEnvironment.getApplication(),
                LeadDetailActivity.class).putExtra("create_new", true));
        budget(detail).setText("100");
        detail.findViewById(R.id.actionbarSaveButton).performClick();
        assertEquals(detail.getString(R.string.error_field_required),
                ((EditText) detail.findViewById(R.id.lead_name_edit)).getError().toString());
        // Still the three seeded leads: the refused save stored nothing, kept the screen open and
        // started no push.
        assertEquals(3, DbHelper.getInstance().getLead().getAllCursor(AmoAccount.getInstance(), null).getCount());
        assertFalse(detail.isFinishing());
        assertFalse(TestSupport.runStartedService(AmoService.ACTION_AFTER_LEAD_SAVED));
    }

    @Test
    public void aDateFieldFarAheadOpensItsPickerOnThatDate() throws Exception {
        // A date fifteen years ahead, written as yyyy-MM-dd, becomes the value of custom field 21
        // on the server.
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.YEAR, 15);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ahead.getTime());
        server.put("acme", "leads", new JSONObject().put("name", "Long contract").put("status_id", 101)
                .put("custom_fields", new JSONArray().put(new JSONObject().put("id", 21)
                        .put("values", new JSONArray().put(new JSONObject().put("value", date))))));
        TestSupport.signInAndSync();
        LeadDetailActivity detail = (LeadDetailActivity) Start.launch(new Intent(RuntimeEnvironment.getApplication(),
                LeadDetailActivity.class).putExtra("_id", lead("Long contract")._id));
        shadowOf(detail).clickMenuItem(1); // edit
        ((ViewGroup) field(detail.getWindow().getDecorView(), 21)).getChildAt(1).performClick();
        // The calendar dialog opens with that far date selected, so its range reaches at least
        // that far.
        CalendarPickerView picker = (CalendarPickerView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals(date, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(picker.getSelectedDate()));
    }

    @Test
    public void aDateTypedFarAheadIsKept() throws Exception {
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.YEAR, 15);
        TestSupport.signInAndSync();
        LeadDetailActivity detail = (LeadDetailActivity) Start.launch(new Intent(RuntimeEnvironment.getApplication(),
                LeadDetailActivity.class).putExtra("_id", lead("Website redesign")._id));
        shadowOf(detail).clickMenuItem(1); // edit
        View renewal = field(detail.getWindow().getDecorView(), 21);
        ((ViewGroup) renewal).getChildAt(1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText typed = (EditText) dialog.findViewById(R.id.dateEdit);
        // The text uses the account's own edit format, so it parses the same way the app's date
        // parsing does.
        typed.setText(AmoAccount.getInstance().getFormattedDateForEditText(ahead.getTime()));
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done on the keyboard takes the typed date, and button1 (the positive button) confirms
        // it.
        dialog.findViewById(android.R.id.button1).performClick();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The field's tag holds the raw stored value; parsed back, it must be the same day fifteen
        // years ahead.
        assertEquals(day.format(ahead.getTime()),
                day.format(AmoAccount.getDateFromRawDate(((AmoCustomFieldValue) renewal.getTag()).value)));
    }

    @Test
    public void theDatePresetsEndTodayThisMonthAndThisQuarter() throws Exception {
        TestSupport.signInAndSync();
        // The account must exist after sign-in before its calendar can be pinned, and the list is
        // opened only after that so its menu sees 20 April 2026.
        fixServerDate(2026, Calendar.APRIL, 20);
        LeadsListActivity list = openList();
        View tasks = list.menu.findViewById(R.id.filterFields).findViewById(1); // the tasks filter (code 1)
        // Option 1 ends today, 4 the month and 5 the quarter: from 20 April these give 20 April,
        // 30 April and 30 June, each at 23:59:59 UTC in seconds.
        assertEquals(end(2026, Calendar.APRIL, 20), taskPreset(list, tasks, 1));
        assertEquals(end(2026, Calendar.APRIL, 30), taskPreset(list, tasks, 4));
        assertEquals(end(2026, Calendar.JUNE, 30), taskPreset(list, tasks, 5));
    }

    @Test
    public void aPastWeekEarlyInJanuaryStartsInLastYearsDecember() throws Exception {
        TestSupport.signInAndSync();
        fixServerDate(2026, Calendar.JANUARY, 3);
        LeadsListActivity list = openList();
        // Option 3 is the past week: seven days before 3 January 2026 is 27 December 2025, the
        // previous year.
        chooseField(list, "Renewal", 3); // past week
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The range is a pair of dates and first is its start, formatted in UTC.
        assertEquals("2025-12-27", day.format(((Pair<Date, Date>) list.mFilter.getCf(21).second).first));
    }

    // --- helpers ---

    private LeadsListActivity openList() throws Exception {
        return openList(new Intent());
    }

    private LeadsListActivity openList(Intent intent) throws Exception {
        // The class is set on the caller's intent, so extras such as as_selector reach the list.
        LeadsListActivity list = (LeadsListActivity) Start.launch(
                intent.setClass(RuntimeEnvironment.getApplication(), LeadsListActivity.class));
        idle(list, 0);
        return list;
    }

    /** Runs the main looper until the page's loader has delivered its leads. */
    private static void idle(LeadsListActivity list, int position) throws Exception {
        // Polls up to 200 times, sleeping 20 ms each round so work on other threads can post back,
        // about four seconds plus looper time in all; it stops once the page has an adapter with a
        // cursor and a filter that has been used.
        final LeadsListFragment f = list.mStatusAdapter.getItem(position);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (f.mAdapter != null && f.mAdapter.getCursor() != null && f.getFilter() != null && f.getFilter().wasUsed()) {
                // One more idle delivers work the loaded cursor has just posted, such as laying
                // out its rows.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("page " + position + " did not load");
    }

    /** Brings the page to the front as the pager's page listener does, and returns its lead names. */
    private static List<String> page(LeadsListActivity list, int position) throws Exception {
        // setCurrentItem without smooth scroll jumps to the page, and the pager's private listener
        // is then told that scrolling settled, as it would be after a finger swipe; this depends
        // on ViewPager keeping a field of that name.
        if (list.mCurrentPosition != position) {
            list.mViewPager.setCurrentItem(position, false);
            Field f = ViewPager.class.getDeclaredField("mOnPageChangeListener");
            f.setAccessible(true);
            ((ViewPager.OnPageChangeListener) f.get(list.mViewPager)).onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        }
        idle(list, position);
        List<String> names = new ArrayList<>();
        // Names come from the page's own cursor in its order; an empty cursor is after its last
        // row at once, giving an empty list.
        Cursor c = list.mStatusAdapter.getItem(position).mAdapter.getCursor();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }

    private static List<String> statusNames(LeadsListActivity list) {
        List<String> names = new ArrayList<>();
        // Starts at 1 to skip page 0, the open-leads page, so only the status pages are named.
        for (int i = 1; i < list.mStatusAdapter.getCount(); i++) {
            names.add(list.mStatusAdapter.getItem(i).mStatus.name);
        }
        return names;
    }

    /**
     * Only rows laid out as children of the list are searched, matched by the name of the lead in
     * their holder, so a row scrolled off screen is not found.
     */
    private static LeadsAdapter.ViewHolder row(LeadsListActivity list, int position, String name) {
        ListView lv = list.mStatusAdapter.getItem(position).getListView();
        for (int i = 0; i < lv.getChildCount(); i++) {
            Object tag = lv.getChildAt(i).getTag();
            if (tag instanceof LeadsAdapter.ViewHolder && name.equals(((LeadsAdapter.ViewHolder) tag).mItem.name)) {
                return (LeadsAdapter.ViewHolder) tag;
            }
        }
        throw new AssertionError("no row " + name + " on page " + position);
    }

    private static int colour(View v) {
        // Assumes the view's background is a GradientDrawable and reads the default colour of its
        // fill.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    private static void search(LeadsListActivity list, String text) throws Exception {
        list.mSearch.setText(text);
        // The search action then runs delayed work on the main looper by moving its clock 250 ms
        // ahead before waiting for page 0.
        list.mSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        idle(list, 0);
    }

    private static View presetNamed(ViewGroup presets, String name) {
        for (int i = 0; i < presets.getChildCount(); i++) {
            ViewGroup preset = (ViewGroup) presets.getChildAt(i);
            // Each preset is a group whose second child is its label.
            if (name.equals(((TextView) preset.getChildAt(1)).getText().toString())) {
                return preset;
            }
        }
        throw new AssertionError("no preset " + name);
    }

    /** Chooses the option of the side menu's custom field with this name. */
    private static void chooseField(LeadsListActivity list, String name, int option) {
        // Opening the spinner shows its choices as a dialog list, and the option's view is clicked
        // there.
        spinnerNamed(list.menu.findViewById(R.id.filterCustomFields), name).performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        choices.getAdapter().getView(option, null, choices).performClick();
    }

    /** The spinner with this name in the view. */
    private static View spinnerNamed(View v, String name) {
        // A spinner is a view tagged with a SpinnerAdapter whose text2 label matches; the search
        // goes depth first and returns null when no view matches.
        if (v.getTag() instanceof SpinnerAdapter
                && name.equals(((TextView) v.findViewById(android.R.id.text2)).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = spinnerNamed(((ViewGroup) v).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap in the middle of the view, through the window as a finger would. */
    private static void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre of the view in window coordinates; down at 0 ms and up at 10 ms on the same
        // point make a short tap, and the idle lets click handling run.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the row to the right from its right edge, as a finger would, and returns its front. */
    private static View swipe(ListView lv, View inRow) {
        // Climbs from the given view to the list's direct child, the whole row.
        View row = inRow;
        while (row.getParent() != lv) {
            row = (View) row.getParent();
        }
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // Starts 2 px inside the right edge; moves go at 4, 32, 60 and so on to 200 px right,
        // eight in all, and the up lands at 200 px after 300 ms.
        float x = at[0] + row.getWidth() - 2, y = at[1] + row.getHeight() / 2f;
        View root = row.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dx = 4; dx <= 200; dx += 28) {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 10 + dx, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, x + 200, y, 0));
        // A second of looper time lets the row's slide settle before its front is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return row.findViewById(R.id.listViewFront);
    }

    /** Taps the block's add button and answers the contacts list picker with the record. */
    private static void pick(LeadDetailActivity detail, int block, int type, int innerId) {
        ((ViewGroup) detail.findViewById(block)).getChildAt(2).performClick();
        // The add button must open the contacts list as a picker of the given type; the test then
        // answers it as if that record had been chosen.
        ShadowActivity.IntentForResult picker = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MainActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(type, picker.intent.getIntExtra("type", 0));
        assertTrue(picker.intent.getBooleanExtra("as_selector", false));
        shadowOf(detail).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("_id", innerId));
    }

    /** The view of the custom field with the given id. */
    private static View field(View v, int id) {
        // A field's view is tagged with its AmoCustomFieldValue; the search goes depth first and
        // returns null if no tag has this id.
        if (v.getTag() instanceof AmoCustomFieldValue && ((AmoCustomFieldValue) v.getTag()).custom_field_id == id) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = field(((ViewGroup) v).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static EditText budget(LeadDetailActivity detail) {
        // The budget block holds its edit box under the platform's edit id.
        return (EditText) detail.findViewById(R.id.budget).findViewById(android.R.id.edit);
    }

    /** Chooses the option of the side menu's tasks filter and returns the value the filter gets. */
    private static long taskPreset(LeadsListActivity list, View spinner, int option) {
        spinner.performClick();
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        choices.getAdapter().getView(option, null, choices).performClick();
        // The filter stores the chosen end as seconds, the unit end returns.
        return list.mFilter.getWithTasks();
    }

    private static long end(int year, int month, int day) {
        // clear zeroes every field, milliseconds too, so end(2026, APRIL, 20) is exactly 20 April
        // 2026 23:59:59 UTC divided down to seconds.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month, day, 23, 59, 59);
        return c.getTimeInMillis() / 1000L;
    }

    /** The account's server calendar reads the given day (at the current time of day). */
    private static void fixServerDate(final int year, final int month, final int day) throws Exception {
        final AmoAccount real = AmoAccount.getInstance();
        // The subclass takes the real account's server calendar and sets only year, month and day,
        // so the time of day stays current.
        AmoAccount fixed = new AmoAccount(RuntimeEnvironment.getApplication()) {
            @Override
            public Calendar getServerCalendar() {
                Calendar c = real.getServerCalendar();
                c.set(year, month, day);
                return c;
            }
        };
        // Copies every non-static field declared by AmoAccount and its superclasses from the real
        // account, so the copy keeps its state; the loop starts at AmoAccount, so the subclass's
        // captured values are left alone.
        for (Class<?> c = AmoAccount.class; c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(fixed, f.get(real));
                }
            }
        }
        // Puts the copy into the static instance field, so later reads of that field see the
        // pinned date.
        Field instance = AmoAccount.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, fixed);
    }

    private static AmoLead lead(String name) {
        // Finds the row by name with raw SQL, fails if none, and loads it through the lead helper
        // for a full model; with several rows of one name the first returned is used.
        Cursor c = DbHelper.getInstance().getReadableDatabase().rawQuery("select _id from Lead where name = ?", new String[]{name});
        assertTrue("no local lead " + name, c.moveToFirst());
        AmoLead lead = DbHelper.getInstance().getLead().get(c.getInt(0));
        c.close();
        return lead;
    }

    private JSONObject serverLead(String name) {
        // Scans the server's lead records by name and gives null when none matches.
        for (JSONObject o : server.records("acme", "leads")) {
            if (name.equals(o.optString("name"))) {
                return o;
            }
        }
        return null;
    }

    /**
     * Sets make the page checks ignore row order and repeated names.
     */
    private static HashSet<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    private static HashSet<String> set(List<String> names) {
        return new HashSet<>(names);
    }
}
