/*
 * Robolectric tests of the contacts and companies list, the contact card with its feed and leads
 * tabs, and sharing text into a note. Before each test the app is signed in and synced against the
 * stub CRM server, seeding one contact that has a task and one company. The expected lists depend
 * on that seed. Tests drive screens through Start.launch, clicks and delivered results, then check
 * the local database through DbHelper. After running the service a save starts, they also check
 * the server's records. List loads finish asynchronously, so helpers such as awaitLoaded and
 * search idle the main looper until the progress view is gone.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.AmoStatus;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.ContactDetail2Activity;
import com.pelvetra.amocrm.ui.activities.LeadsListActivity;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.ui.activities.ShareActivity;
import com.pelvetra.amocrm.ui.adapters.ContactsAdapter;
import com.pelvetra.amocrm.ui.fragments.ContactLeadsFragment;
import com.pelvetra.amocrm.ui.fragments.FeedFragment;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.stubserver.CrmServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The contacts and companies list, the contact card and sharing text into a note. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    /**
     * Stub server from TestSupport.server(). serverNames and serverRecord read the "acme"
     * account's contacts from it to see what a save pushed.
     */
    private CrmServer server;

    @Before
    public void signIn() throws Exception {
        // Runs before each test, so every test starts signed in on freshly synced data from this
        // server.
        DeviceProvider.register();
        server = TestSupport.server();
        TestSupport.signInAndSync();
    }

    @Test
    public void listShowsStoredContactsAndNarrowsOnSearchAndFilter() throws Exception {
        MainActivity main = openList();
        // Right after sync the list shows only the one synced contact.
        assertEquals(Arrays.asList("Alice Brown"), names(main));

        // The search is a case-insensitive substring match on the name: "bro" keeps the contact,
        // "zz" empties the list and shows the empty-list text.
        search(main, "bro");
        assertEquals(Arrays.asList("Alice Brown"), names(main));
        search(main, "zz");
        assertEquals(Collections.emptyList(), names(main));
        assertEquals(main.getString(R.string.contacts_empty_list), ((TextView) main.findViewById(R.id.empty)).getText().toString());
        // The search is cleared so the presets below are not narrowed by it.
        search(main, "");

        // side menu presets: all companies, then contacts without tasks (Alice has one)
        ViewGroup presets = (ViewGroup) ((ViewGroup) main.lMenu.findViewById(R.id.filterPresets)).getChildAt(0);
        presets.getChildAt(1).performClick();
        awaitLoaded(main);
        assertEquals(Arrays.asList("Acme Corp"), names(main));
        presets.getChildAt(2).performClick();
        awaitLoaded(main);
        // The only contact has a task, so the "without tasks" preset leaves nothing.
        assertEquals(Collections.emptyList(), names(main));
    }

    @Test
    public void rowOpensItsCardAndTheBottomBarSwitchesToLeads() throws Exception {
        MainActivity main = openList();
        ListView list = main.getListView();
        // Clicks position 1, not 0: the list's first child is not a contact row. In the
        // nameless-contact test the second contact sits at child 2.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDetail2Activity.class.getName(), open.getComponent().getClassName());
        // The started card receives the local _id of the record that get(1L) returns.
        assertEquals(DbHelper.getInstance().getContact().get(1L)._id, open.getIntExtra("_id", 0));

        // The bottom bar button is found by its label text and must start the leads list.
        withText(main.findViewById(android.R.id.content), main.getString(R.string.menu_leads)).performClick();
        assertEquals(LeadsListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void letterIndexJumpsToTheFirstRowOfTheLetter() throws Exception {
        // Adds 40 contacts, "Bob 10".."Bob 29" and "Carl 10".."Carl 29", so the list is long
        // enough that jumping to C scrolls.
        for (String name : new String[]{"Bob", "Carl"}) {
            for (int i = 10; i < 30; i++) {
                AmoContact c = new AmoContact(RuntimeEnvironment.getApplication());
                c.type = AmoContact.TYPE_CONTACT;
                c.setName(name + " " + i);
                DbHelper.getInstance().getContact().save(c);
            }
        }
        MainActivity main = openList();
        // the index reads '#', A, B, C from the top, one letter per row of 13 dp; touch the C
        main.indexBar.draw(new Canvas(Bitmap.createBitmap(main.indexBar.getWidth(), main.indexBar.getHeight(), Bitmap.Config.ARGB_8888)));
        int row = (int) (13 * SharedPreferencesHelper.getInstance(main).getDisplayDensity());
        long now = SystemClock.uptimeMillis();
        // y = 3*row + row/2 is the middle of the fourth letter row. With '#' at 0, A at 1, B at 2,
        // that row is C. At density 1.0 a row is 13 px, so y = 45.
        main.indexBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 3 * row + row / 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.getListView();
        // After the jump, the first visible child must be the first C name in sort order.
        assertEquals("Carl 10", ((ContactsAdapter.ViewHolder) list.getChildAt(0).getTag()).mItem.name);
    }

    @Test
    public void aContactWithoutANameIsListedWithTheOthers() throws Exception {
        // Pushes a contact with an empty name to the server and runs a full sync, so it arrives
        // the same way real data does.
        server.put("acme", "contacts", new JSONObject().put("name", "").put("type", "contact").put("responsible_user_id", 2));
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        MainActivity main = openList();
        // The nameless contact sorts first. In the view it is child 1, so the named contact is
        // child 2 after the leading non-contact row.
        assertEquals(Arrays.asList("", "Alice Brown"), names(main));
        assertEquals("Alice Brown", ((ContactsAdapter.ViewHolder) main.getListView().getChildAt(2).getTag()).mItem.name);
    }

    @Test
    public void statusFilterShowsEachStatusInItsColour() throws Exception {
        ListView rows = statusFilter(openList());
        // Row 0 and row 3 of the status dialog must use the background colours of their statuses
        // from the synced data.
        assertEquals(Color.parseColor("#99ccff"), colour(rows.getChildAt(0)));
        assertEquals(Color.parseColor("#d5d8db"), colour(rows.getChildAt(3)));
    }

    @Test
    public void statusesCheckedAndScrolledOutOfTheFilterDialogStayChecked() throws Exception {
        // Adds 20 statuses, ids 200 to 219, sorted after the synced ones. The dialog list then has
        // to scroll, and row views get recycled.
        for (int i = 0; i < 20; i++) {
            AmoStatus s = new AmoStatus(RuntimeEnvironment.getApplication());
            s.id = 200 + i;
            s.name = "Stage " + i;
            s.color = "#ccccff";
            s.sort = String.valueOf(100 + i);
            DbHelper.getInstance().getStatus().save(s);
        }
        MainActivity main = openList();
        ListView rows = statusFilter(main);
        rows.getChildAt(0).performClick(); // "First contact"
        // Scrolling to the end pushes the first row out of view, so its checked state must survive
        // view recycling.
        rows.setSelection(rows.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(rows.getChildCount() - 1).performClick(); // "Lost"
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The static filter map holds, under filter code 2, the ids of the two statuses that were
        // checked.
        assertEquals(Arrays.asList(101, 143), MainActivity.mFilter.get(2));
    }

    @Test
    public void contactAndCompanyCreatedThroughTheScreenAreStoredAndPushed() throws Exception {
        MainActivity main = openList();
        String[] names = {"Zoe Young", "Globex"};
        // Options menu ids 2 and 3 open a new contact and a new company card, paired by index with
        // names and types.
        int[] menuIds = {2, 3};
        int[] types = {AmoContact.TYPE_CONTACT, AmoContact.TYPE_COMPANY};
        for (int i = 0; i < 2; i++) {
            main.onOptionsItemSelected(main.getMenu().findItem(menuIds[i]));
            Intent create = shadowOf(main).getNextStartedActivity();
            ContactDetail2Activity card = (ContactDetail2Activity) Start.launch(create);
            ((EditText) card.findViewById(R.id.contact_name_edit)).setText(names[i]);
            card.findViewById(R.id.actionbarSaveButton).performClick();

            // A successful save returns RESULT_OK with the new record's local _id in the "_id"
            // extra.
            assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
            int id = shadowOf(card).getResultIntent().getIntExtra("_id", 0);
            AmoContact stored = DbHelper.getInstance().getContact().get(id);
            assertEquals(names[i], stored.getName());
            assertEquals(types[i], stored.type);
            shadowOf(Looper.getMainLooper()).idle();
            // After saving, the card must show its feed. fragment() throws if FeedFragment is
            // absent.
            fragment(card, FeedFragment.class);

            // runStartedService is true when the after-save service had been started, and it runs
            // it. The server must then hold the new name.
            assertTrue(TestSupport.runStartedService(AmoService.ACTION_AFTER_CONTACT_SAVED));
            assertTrue(serverNames().contains(names[i]));

            // back in the list, the result reloads it
            shadowOf(main).receiveResult(create, Activity.RESULT_OK, shadowOf(card).getResultIntent());
            awaitLoaded(main);
        }
        // Only contacts are listed. The new company does not appear, and the new contact sorts
        // after the synced one.
        assertEquals(Arrays.asList("Alice Brown", "Zoe Young"), names(main));
    }

    @Test
    public void emptyNameIsRefusedAndNothingIsStored() throws Exception {
        // The card is opened in create mode for a contact, and save is pressed with the name left
        // empty.
        ContactDetail2Activity card = (ContactDetail2Activity) Start.launch(new Intent(RuntimeEnvironment.getApplication(),
                ContactDetail2Activity.class).putExtra("create_new", true).putExtra("type", AmoContact.TYPE_CONTACT));
        card.findViewById(R.id.actionbarSaveButton).performClick();

        EditText name = (EditText) card.findViewById(R.id.contact_name_edit);
        assertEquals(card.getString(R.string.error_field_required), String.valueOf(name.getError()));
        // _id 0 means nothing was stored, so no push service is started and the card's result
        // stays RESULT_CANCELED.
        assertEquals(0, card.getContact()._id);
        assertFalse(TestSupport.runStartedService(AmoService.ACTION_AFTER_CONTACT_SAVED));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(card).getResultCode());
    }

    @Test
    public void editedFieldIsSaved() throws Exception {
        // Alice's multiselect "Interests" is empty: the card draws it, and the save still goes through
        int alice = DbHelper.getInstance().getContact().get(1L)._id;
        ContactDetail2Activity card = openCard(alice);
        // Menu item 1 puts the card into editing, which makes the field rows editable.
        shadowOf(card).clickMenuItem(1);
        // Child 3 of the block is taken to be the position row, field id 9. This relies on the
        // block's row order.
        ViewGroup positionRow = (ViewGroup) ((ViewGroup) card.findViewById(R.id.ContactCompanyBlock)).getChildAt(3);
        ((EditText) positionRow.findViewById(R.id.editTextValue)).setText("Buyer");
        card.findViewById(R.id.actionbarSaveButton).performClick();

        String position = null;
        // Field 9's value is read back from the reloaded contact. If several values exist, the
        // last one wins.
        for (AmoCustomFieldValue v : DbHelper.getInstance().getContact().get(alice).getCustomFields()) {
            if (v.custom_field_id == 9) {
                position = v.value;
            }
        }
        assertEquals("Buyer", position);
        assertTrue(TestSupport.runStartedService(AmoService.ACTION_AFTER_CONTACT_SAVED));
        // The pushed server record with id 1 must contain the new value as a JSON string.
        assertTrue(serverRecord(1).toString().contains("\"Buyer\""));
    }

    @Test
    public void aMultilineFieldWithoutACodeIsDrawnOnTheCard() throws Exception {
        // one of the user's own fields: several lines with a kind each, and no code
        AmoAccount.getInstance().populateCustomFields(new JSONObject().put("contacts", new JSONArray()
                .put(new JSONObject().put("id", 13).put("name", "Messengers").put("type_id", 8).put("multiple", "Y")
                        .put("disabled", "0").put("enums", new JSONObject().put("231", "OTHER")))));
        ContactDetail2Activity card = openCard(DbHelper.getInstance().getContact().get(1L)._id);
        assertNotNull(withText(card.findViewById(android.R.id.content), "Messengers"));
    }

    @Test
    public void aLoginNotAmongTheAccountsUsersGetsNoContactRights() throws Exception {
        AmoContact alice = DbHelper.getInstance().getContact().get(1L);
        // Saves a login that is not one of the account's users, then reloads the account with a
        // forced refresh.
        SharedPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).saveCredential("gone@example.com", TestSupport.PASSWORD);
        AmoAccount account = AmoAccount.getInstance(RuntimeEnvironment.getApplication(), true);
        // After the reload, the synced contact is gone locally and the unknown user may not edit
        // it.
        assertNull(DbHelper.getInstance().getContact().get(alice._id));
        assertFalse(account.canEditContact(alice));
    }

    @Test
    public void noteAddedInTheFeedIsStored() throws Exception {
        int alice = DbHelper.getInstance().getContact().get(1L)._id;
        ContactDetail2Activity card = openCard(alice);
        // button2 of the feed opens the note dialog. Its edit text and OK button are then used
        // through the latest dialog.
        fragment(card, FeedFragment.class).getView().findViewById(android.R.id.button2).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("Asked for a quote");
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        AmoNote note = noteWithText("Asked for a quote");
        // The note is attached to the contact by element type and by the contact's local _id.
        assertEquals(AmoContact.TYPE_CONTACT, note.element_type);
        assertEquals(alice, note._element_id);
    }

    @Test
    public void feedHeaderFollowsTheContactsTasks() throws Exception {
        int alice = DbHelper.getInstance().getContact().get(1L)._id;
        ActivityController<ContactDetail2Activity> card = Robolectric.buildActivity(ContactDetail2Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), ContactDetail2Activity.class).putExtra("_id", alice)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TextView next = (TextView) fragment(card.get(), FeedFragment.class).getView().findViewById(android.R.id.text1);
        // Before the change, the header shows the next-action text, formatted with an empty
        // argument as the expected prefix.
        assertTrue(next.getText().toString().startsWith(card.get().getString(R.string.next_action, "")));

        // the task is completed on its own screen; back on the card the feed has no planned action
        for (AmoTask task : DbHelper.getInstance().getTask().getAll()) {
            task.status = 1;
            DbHelper.getInstance().getTask().save(task);
        }
        // pause then resume makes the feed reread the tasks, which are now all stored with status
        // 1.
        card.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(card.get().getString(R.string.no_planned_action), next.getText().toString());
    }

    @Test
    public void leadsAddedLinkedAndUnlinkedFromTheContactScreen() throws Exception {
        int alice = DbHelper.getInstance().getContact().get(1L)._id;
        int redesign = DbHelper.getInstance().getLead().get(3L)._id;
        ContactDetail2Activity card = openCard(alice);
        View leads = fragment(card, ContactLeadsFragment.class).getView();

        // quick add: a new lead linked to the contact
        View statusLine = leads.findViewById(R.id.status);
        // The invalidation flag is cleared first, so the check further down shows a redraw caused
        // by the quick add itself.
        shadowOf(statusLine).clearWasInvalidated();
        leads.findViewById(R.id.addLead).performClick();
        ((EditText) leads.findViewById(R.id.lead_name_edit)).setText("Support plan");
        leads.findViewById(android.R.id.button1).performClick();
        List<Integer> ids = leadIds(alice);
        assertEquals(2, ids.size());
        // The contact had one lead, so the quick-added one is second in the contact's lead list.
        int added = ids.get(1);
        assertEquals("Support plan", DbHelper.getInstance().getLead().get(added).name);

        // unlink it (rows: the form, then the active leads)
        shadowOf(Looper.getMainLooper()).idle();
        // the status line is drawn again in the colours of the leads' statuses
        assertTrue(shadowOf(statusLine).wasInvalidated());
        // Child 2 is the new lead. Child 0 is the form and child 1 the existing lead, matching the
        // row order noted above.
        View row = ((ListView) leads).getChildAt(2);
        assertEquals("Support plan", ((AmoLead) row.findViewById(R.id.deleteLeadBtn).getTag()).name);
        row.findViewById(R.id.deleteLeadBtn).performClick();
        // Unlinking asks for confirmation first. Only after the positive button is the link
        // removed, while the lead itself stays.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(redesign), leadIds(alice));

        // link it again through the leads picker
        leads.findViewById(android.R.id.button3).performClick();
        Intent pick = shadowOf(card).getNextStartedActivity();
        assertEquals(LeadsListActivity.class.getName(), pick.getComponent().getClassName());
        // The picker's result carries the lead's local _id, which links it again after the
        // existing lead.
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("_id", added));
        assertEquals(Arrays.asList(redesign, added), leadIds(alice));
    }

    @Test
    public void leadsAddedByAUserWhoSeesOnlyTheirOwnCanBeLinkedAndUnlinked() throws Exception {
        AmoLead office = new AmoLead(RuntimeEnvironment.getApplication());
        office.name = "Office move";
        office.responsible_user_id = 2;
        DbHelper.getInstance().getLead().save(office);
        AmoContact zoe = new AmoContact(RuntimeEnvironment.getApplication());
        zoe.type = AmoContact.TYPE_CONTACT;
        zoe.setName("Zoe Young");
        DbHelper.getInstance().getContact().save(zoe);
        // The user now sees only leads they are responsible for. The office lead is given
        // responsible user 2 so it stays visible.
        AmoAccount.getInstance().getCurrentUser().rights_lead_view = AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE;
        ContactDetail2Activity card = openCard(zoe._id);
        View leads = fragment(card, ContactLeadsFragment.class).getView();

        // the quick-added lead has no responsible user, so this user does not see it
        leads.findViewById(R.id.addLead).performClick();
        ((EditText) leads.findViewById(R.id.lead_name_edit)).setText("Support plan");
        leads.findViewById(android.R.id.button1).performClick();
        leads.findViewById(android.R.id.button3).performClick();
        Intent pick = shadowOf(card).getNextStartedActivity();
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("_id", office._id));
        // The quick-added lead has no responsible user, so it is left out. Only the picked lead is
        // counted.
        assertEquals(Arrays.asList(office._id), leadIds(zoe._id));

        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) leads).getChildAt(1).findViewById(R.id.deleteLeadBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), leadIds(zoe._id));
    }

    @Test
    public void sharedTextBecomesANoteOnThePickedContact() throws Exception {
        ShareActivity share = (ShareActivity) Start.launch(new Intent(Intent.ACTION_SEND)
                .setClass(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "http://example.com/offer"));
        share.findViewById(R.id.inBtn).performClick();
        // Item 0 of the choice dialog leads to picking a contact in the main list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent pick = shadowOf(share).getNextStartedActivity();
        MainActivity picker = (MainActivity) Start.launch(pick);
        awaitLoaded(picker);
        ListView list = picker.getListView();
        list.performItemClick(list.getChildAt(1), 1, 0);
        // In pick mode, tapping a row finishes the list with a result instead of opening the card.
        assertTrue(picker.isFinishing());
        // The picker's own result code and intent are fed back to the share screen, as the
        // platform would do.
        shadowOf(share).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        share.findViewById(R.id.actionbarSaveButton).performClick();

        int alice = DbHelper.getInstance().getContact().get(1L)._id;
        AmoNote note = noteWithText("http://example.com/offer");
        assertEquals(AmoContact.TYPE_CONTACT, note.element_type);
        assertEquals(alice, note._element_id);
        // After saving, the share screen opens the picked contact's card.
        assertEquals(ContactDetail2Activity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------------------------------

    private static MainActivity openList() throws Exception {
        // Launches the list and waits for its first load.
        MainActivity main = (MainActivity) Start.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        awaitLoaded(main);
        return main;
    }

    private static ContactDetail2Activity openCard(int id) throws Exception {
        return (ContactDetail2Activity) Start.launch(new Intent(RuntimeEnvironment.getApplication(),
                ContactDetail2Activity.class).putExtra("_id", id).putExtra("provide_inner_id", true));
    }

    /** Runs the main looper until the list's loader has delivered. */
    private static void awaitLoaded(MainActivity main) throws InterruptedException {
        View progress = main.findViewById(android.R.id.progress);
        // Stops when the progress view is GONE or after 10 seconds. On timeout it returns
        // silently, and the caller's asserts fail. The 20 ms sleep gives the background loader
        // time between idles. The do-while idles at least once, even if progress is already
        // hidden.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (progress.getVisibility() != View.GONE && System.currentTimeMillis() < end);
    }

    /** Opens the side menu's lead status filter (code 2) and returns the list of its dialog. */
    private static ListView statusFilter(MainActivity main) {
        // View id 2 inside the filter block is the status filter. The click posts the dialog, so
        // the looper is idled before the dialog is read.
        main.lMenu.findViewById(R.id.filterFields).findViewById(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
    }

    private static int colour(View row) {
        // The row background is a GradientDrawable. The default colour of its colour state list is
        // the status colour.
        return ((GradientDrawable) row.getBackground()).getColor().getDefaultColor();
    }

    private static void search(MainActivity main, String text) throws InterruptedException {
        EditText search = (EditText) main.findViewById(R.id.search);
        search.setText(text);
        // The search runs on the IME search action. It advances the main looper clock by 250 ms so
        // that delayed work up to then runs, and then waits for the reload.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        awaitLoaded(main);
    }

    private static List<String> names(MainActivity main) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = main.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Only Cursor rows are contacts. Rows of any other type, such as the first non-contact
            // row, are skipped.
            if (row instanceof Cursor) {
                names.add(((Cursor) row).getString(((Cursor) row).getColumnIndex("name")));
            }
        }
        return names;
    }

    private static <T extends Fragment> T fragment(ContactDetail2Activity card, Class<T> cls) {
        // Returns the first attached fragment of the class. It throws an AssertionError naming the
        // class if none is shown.
        for (Fragment f : card.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    private static List<Integer> leadIds(int contact) {
        List<Integer> ids = new ArrayList<>();
        // The local _ids of the leads linked to the contact with this local _id, in the order
        // getLeads returns them.
        for (AmoLead l : DbHelper.getInstance().getContact().get(contact).getLeads()) {
            ids.add(l._id);
        }
        return ids;
    }

    private static AmoNote noteWithText(String text) {
        for (AmoNote n : DbHelper.getInstance().getNote().getAll()) {
            // Prefix match, because the stored text may be longer than the typed text. Notes with
            // a null text are skipped, and the first match in getAll order is returned.
            if (n.text != null && n.text.startsWith(text)) {
                return n;
            }
        }
        throw new AssertionError("no note " + text);
    }

    private static View withText(View v, String text) {
        // A depth-first search that returns the first TextView whose whole text equals the given
        // text, or null if none matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The contacts and companies of the account on the server's side. */
    private List<String> serverNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject r : server.records("acme", "contacts")) {
            // optString yields "" when a record has no name.
            names.add(r.optString("name"));
        }
        return names;
    }

    private JSONObject serverRecord(long id) {
        for (JSONObject r : server.records("acme", "contacts")) {
            // Matches on the server's "id". optLong gives 0 when the key is missing, and null is
            // returned if no record matches.
            if (r.optLong("id") == id) {
                return r;
            }
        }
        return null;
    }
}
