/*
 * Robolectric tests of the local store, each starting from the records that signing in and a first
 * sync from the test server write. Every test reads seed records by server id (contact 1 Alice
 * Brown, company 2 Acme Corp, lead 3 Website redesign). It then saves new or changed models
 * through the DbHelper accessors and checks what comes back through getters, filter cursors, the
 * content providers or the shadow merge. The private helpers at the end turn cursors and model
 * lists into names or ids, sort them where the query order is not part of the check, and count
 * search-index rows by raw SQL.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.AmoTag;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.ContactProvider;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.model.helper.LeadProvider;
import com.pelvetra.amocrm.ui.activities.LeadsListActivity;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.filter.ContactFilter;
import com.pelvetra.amocrm.utils.filter.Filter;
import com.pelvetra.amocrm.utils.filter.LeadFilter;
import com.pelvetra.amocrm.utils.filter.TaskFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The local store, over the seed that the first sync brings: saving and reading back, search,
 * the list selections of the filters, the providers behind the lists, and the merge of a server
 * change over a local edit.
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    /**
     * Set again by signIn before every test, so each test gets the account and store of its own
     * sign-in and sync.
     */
    private Context ctx;
    private AmoAccount account;
    private DbHelper dbh;

    @Before
    public void signIn() throws Exception {
        TestSupport.server();
        ctx = RuntimeEnvironment.getApplication();
        account = TestSupport.signInAndSync();
        dbh = DbHelper.getInstance();
    }

    @Test
    public void contactSavedWithFieldsTagsCompanyAndLeadReadsBack() throws Exception {
        // Seed records fetched by server id: 2 is the company and 3 the lead, as the names
        // asserted below show.
        AmoContact company = dbh.getContact().get(2L);
        AmoLead lead = dbh.getLead().get(3L);

        AmoContact bob = new AmoContact(ctx);
        bob.setName("Bob Stone");
        // Field 10 of type 1 is the one whose code reads back as PHONE below; the enum 202 must
        // survive the round trip unchanged.
        AmoCustomFieldValue phone = new AmoCustomFieldValue(account.getCustomField(1, 10));
        phone.value = "+1 555 0177";
        phone.value_enum = 202;
        bob.setCustomFields(new ArrayList<>(Collections.singletonList(phone)));
        AmoTag.populateTags(ctx, new ArrayList<>(Arrays.asList("vip", "partner")), bob);
        bob.setCompany(company);
        bob.getLeads().add(lead);
        // Marking it unsynced is what puts this contact, and only it, in the getAllNewNotSynced(1)
        // result checked below; the synced seed contacts stay out.
        bob.synced = 0;
        dbh.getContact().save(bob);

        AmoContact stored = dbh.getContact().get(bob._id);
        assertEquals("Bob Stone", stored.name);
        assertEquals(1, stored.getCustomFields().size());
        AmoCustomFieldValue storedPhone = stored.getCustomFields().get(0);
        // Code, value and enum are joined into one string so that one assertion checks all three.
        assertEquals("PHONE +1 555 0177 202", storedPhone.code + " " + storedPhone.value + " " + storedPhone.value_enum);
        assertEquals(Arrays.asList("vip", "partner"), names(stored.getTags()));
        // the tag pool is shared: "vip" is the synced tag of Alice
        assertEquals(dbh.getContact().get(1L).getTags().get(0)._id, stored.getTags().get(0)._id);
        assertEquals("Acme Corp", stored.getCompany().name);
        assertEquals(Collections.singletonList("Website redesign"), names(stored.getLeads()));
        assertEquals(Collections.singletonList(bob._id), ids(dbh.getContact().getAllNewNotSynced(1)));

        List<String> members = new ArrayList<>();
        for (AmoContact c : dbh.getContact().getCompanyContacts(company)) {
            members.add(c.name);
        }
        // Alice is already a member of Acme in the seed, so the company lists both. The names are
        // sorted because the query order is not asserted.
        assertEquals(Arrays.asList("Alice Brown", "Bob Stone"), sorted(members));
        // The link Bob added from the contact side must also show from the lead side, so save
        // writes the contact–lead link both ways.
        assertEquals(Arrays.asList("Alice Brown", "Bob Stone"), sorted(names(dbh.getLead().get(3L).getContacts())));
    }

    @Test
    public void aListOfFieldsBecomesTheAccountsFields() throws Exception {
        // The given list replaces the account's type 1 fields in the order given, so the ids read
        // back as 10 then 9 and are not sorted.
        account.populateCustomFields(new ArrayList<>(Arrays.asList(account.getCustomField(1, 10), account.getCustomField(1, 9))), 1);
        List<Integer> ids = new ArrayList<>();
        for (AmoCustomField field : account.getCustomFields(1)) {
            ids.add(field.id);
        }
        assertEquals(Arrays.asList(10, 9), ids);
    }

    @Test
    public void leadTaskAndNoteSavedReadBack() throws Exception {
        AmoContact alice = dbh.getContact().get(1L);

        AmoLead lead = new AmoLead(ctx);
        lead.name = "Support contract";
        lead.status_id = 102;
        lead.price = "1200";
        lead.setContacts(new ArrayList<>(Collections.singletonList(alice)));
        lead.synced = 0;
        dbh.getLead().save(lead);

        AmoLead storedLead = dbh.getLead().get(lead._id);
        assertEquals("Support contract 102 1200", storedLead.name + " " + storedLead.status_id + " " + storedLead.price);
        assertEquals(Collections.singletonList("Alice Brown"), names(storedLead.getContacts()));
        // Linking Alice from the lead side adds the new lead to her leads beside the seed lead.
        assertEquals(Arrays.asList("Support contract", "Website redesign"), sorted(names(dbh.getContact().get(1L).getLeads())));

        AmoTask task = new AmoTask(ctx);
        // Element type 2 with the lead's local _id ties the task to the lead, which is how
        // getAllByLeadId finds it.
        task.element_type = 2;
        task._element_id = lead._id;
        task.task_type = 2;
        task.text = "Send the offer";
        // Due one hour from now, counting in seconds; the exact value must come back.
        task.complete_till = AmoAccount.getTimeStamp() + 3600;
        dbh.getTask().save(task);
        AmoTask storedTask = dbh.getTask().get(task._id);
        assertEquals("Send the offer 2 " + task.complete_till, storedTask.text + " " + storedTask.task_type + " " + storedTask.complete_till);
        assertEquals(Collections.singletonList(task._id), ids(dbh.getTask().getAllByLeadId(lead._id)));
        // a task of a lead is found by the lead's name
        TaskFilter byLead = search(new TaskFilter(), "support contract");
        // With the status set to all, only the search text limits the rows.
        byLead.set(TaskFilter.CODE_STATUS, TaskFilter.STATUS_ALL);
        assertEquals(Collections.singletonList(task._id), column(dbh.getTask().getAllCursor(account, byLead)));

        AmoNote note = new AmoNote(ctx);
        note.element_type = 2;
        note._element_id = lead._id;
        note.note_type = AmoNote.TYPE_COMMON;
        note.text = "Asked for a discount";
        dbh.getNote().save(note);
        AmoNote storedNote = dbh.getNote().get(note._id);
        // The note keeps the element type and the lead's local id it was saved with.
        assertEquals("2 " + lead._id + " Asked for a discount", storedNote.element_type + " " + storedNote._element_id + " " + storedNote.text);
    }

    /**
     * Links to records known only by their server ids (not stored here yet) are kept for each of
     * them, from either side, and join the records once these are stored.
     */
    @Test
    public void linksToRecordsNotStoredYetAreKeptForEach() throws Exception {
        AmoContact bob = new AmoContact(ctx);
        bob.setName("Bob Stone");
        AmoLead lead = dbh.getLead().get(3L);
        // Two leads (501, 502) and two contacts (601, 602) are known only by server id. They are
        // linked to Bob and to lead 3 before any of them is stored.
        for (int id = 501; id <= 502; id++) {
            AmoLead l = new AmoLead(ctx);
            l.id = id;
            bob.getLeads().add(l);
            AmoContact c = new AmoContact(ctx);
            c.id = id + 100;
            lead.getContacts().add(c);
        }
        // Both sides are saved while the link targets are still missing; each pending link must be
        // kept, not just the first one.
        dbh.getContact().save(bob);
        dbh.getLead().save(lead);
        // Records with those server ids are stored now, and the kept links must resolve to them.
        for (int id = 501; id <= 502; id++) {
            AmoLead l = new AmoLead(ctx);
            l.id = id;
            l.name = "Lead " + id;
            dbh.getLead().save(l);
            AmoContact c = new AmoContact(ctx);
            c.id = id + 100;
            c.setName("Contact " + c.id);
            dbh.getContact().save(c);
        }
        assertEquals(Arrays.asList("Lead 501", "Lead 502"), sorted(names(dbh.getContact().get(bob._id).getLeads())));
        assertEquals(Arrays.asList("Alice Brown", "Contact 601", "Contact 602"), sorted(names(dbh.getLead().get(3L).getContacts())));
    }

    @Test
    public void searchFindsByNameAndPhone() throws Exception {
        // Lower-case "brown" matches "Alice Brown", so name search ignores case.
        assertEquals(Collections.singletonList("Alice Brown"), contactNames(search(new ContactFilter(), "brown")));
        // A fragment of the stored phone, with its inner space, also finds the contact.
        assertEquals(Collections.singletonList("Alice Brown"), contactNames(search(new ContactFilter(), "555 0100")));
        // a contact is found by the name of its company too
        assertEquals(Arrays.asList("Acme Corp", "Alice Brown"), contactNames(search(new ContactFilter(), "acme corp")));

        AmoContact alice = dbh.getContact().get(1L);
        // The formatted number differs from the stored "+1 555 0100" by its brackets, so the match
        // depends on comparing normalized trailing digits.
        Cursor byPhone = dbh.getContact().searchByPhone(Utils.getLastNormalizedDigits("+1 (555) 0100"));
        assertEquals(Collections.singletonList(alice._id), column(byPhone));

        // a renamed contact is found by its new name only
        alice.setName("Alicia Green");
        dbh.getContact().save(alice);
        // After the save the old name no longer matches, so the rename replaced the contact's
        // index entry instead of adding to it.
        assertEquals(Collections.<String>emptyList(), contactNames(search(new ContactFilter(), "brown")));
        assertEquals(Collections.singletonList("Alicia Green"), contactNames(search(new ContactFilter(), "green")));

        // contactNames reads only the "name" column, so it serves the lead cursor as well.
        assertEquals(Collections.singletonList("Website redesign"),
                contactNames(dbh.getLead().getAllCursor(account, search(new LeadFilter(), "redesign"))));
        // "call" matches one seed task; the status is set to all so that no status default hides
        // it.
        TaskFilter tasks = search(new TaskFilter(), "call");
        tasks.set(TaskFilter.CODE_STATUS, TaskFilter.STATUS_ALL);
        assertEquals(1, dbh.getTask().getAllCursor(account, tasks).getCount());
    }

    /** Saving a record again replaces its row in the search index (a contact's also its lead's). */
    @Test
    public void searchIndexKeepsOneRowPerRecord() throws Exception {
        AmoContact alice = dbh.getContact().get(1L);
        AmoTask task = dbh.getTask().getAll().get(0);
        // Alice and the seed task are saved once more on top of the sync's own writes; each record
        // must still have exactly one row.
        dbh.getContact().save(alice);
        dbh.getTask().save(task);
        assertEquals(1, indexRows("SearchContact", "_contact_id", alice._id));
        // The lead row is counted after the contact save, which also rewrites it.
        assertEquals(1, indexRows("SearchLead", "_lead_id", dbh.getLead().get(3L)._id));
        assertEquals(1, indexRows("SearchTask", "_task_id", task._id));
    }

    @Test
    public void filtersSelectTheirRows() throws Exception {
        AmoContact alice = dbh.getContact().get(1L);
        ContactFilter contacts = new ContactFilter();
        // The company type selects only Acme, leaving out the person Alice.
        contacts.set(ContactFilter.CODE_TYPE, ContactFilter.TYPE_COMPANY);
        assertEquals(Collections.singletonList("Acme Corp"), contactNames(contacts));
        contacts = new ContactFilter();
        // Both contacts are linked to the seed lead, whose status is 101, so both are selected; no
        // contact has a lead in status 142.
        contacts.set(ContactFilter.CODE_LEAD_STATUS, new ArrayList<>(Collections.singletonList(101)));
        assertEquals(Arrays.asList("Acme Corp", "Alice Brown"), contactNames(contacts));
        contacts.set(ContactFilter.CODE_LEAD_STATUS, new ArrayList<>(Collections.singletonList(142)));
        assertEquals(Collections.<String>emptyList(), contactNames(contacts));
        contacts = new ContactFilter();
        // Alice's first tag is the synced "vip"; only she carries it.
        contacts.withTags = new LinkedHashSet<>(Collections.singletonList(alice.getTags().get(0)._id));
        assertEquals(Collections.singletonList("Alice Brown"), contactNames(contacts));
        contacts = new ContactFilter();
        // A bound two days ahead (2 × 86400 s) selects Alice, who has the seed task. The value 0
        // selects Acme, which has none.
        contacts.set(ContactFilter.CODE_WITH_TASKS, (long) AmoAccount.getTimeStamp() + 2 * 86400);
        assertEquals(Collections.singletonList("Alice Brown"), contactNames(contacts));
        contacts.set(ContactFilter.CODE_WITH_TASKS, 0L);
        assertEquals(Collections.singletonList("Acme Corp"), contactNames(contacts));
        contacts = new ContactFilter();
        // No seed contact has user 2 as responsible, so the list is empty.
        contacts.set(ContactFilter.CODE_RESPONSIBLE, new ArrayList<>(Collections.singletonList(2)));
        assertEquals(Collections.<String>emptyList(), contactNames(contacts));
        contacts = new ContactFilter();
        // A filter on field 10 with the text "0100", the tail of Alice's phone, finds only her.
        contacts.setCf(10, 8, "0100");
        assertEquals(Collections.singletonList("Alice Brown"), contactNames(contacts));

        LeadFilter leads = new LeadFilter();
        // The default lead filter shows the seed lead. Once the lead is moved to status 142 the
        // default hides it, and only asking for 142 brings it back.
        assertEquals(1, dbh.getLead().getAllCursor(account, leads).getCount());
        AmoLead lead = dbh.getLead().get(3L);
        lead.status_id = 142;
        dbh.getLead().save(lead);
        assertEquals(0, dbh.getLead().getAllCursor(account, leads).getCount());
        leads.setLeadStatus(142);
        assertEquals(1, dbh.getLead().getAllCursor(account, leads).getCount());

        TaskFilter tasks = new TaskFilter();
        // The seed holds one open task. Restricting to type 2 drops it, and no task is completed.
        tasks.set(TaskFilter.CODE_STATUS, TaskFilter.STATUS_NOT_COMPLETED);
        assertEquals(1, dbh.getTask().getAllCursor(account, tasks).getCount());
        tasks.set(TaskFilter.CODE_TYPE, new ArrayList<>(Collections.singletonList(2)));
        assertEquals(0, dbh.getTask().getAllCursor(account, tasks).getCount());
        tasks = new TaskFilter();
        tasks.set(TaskFilter.CODE_STATUS, TaskFilter.STATUS_COMPLETED);
        assertEquals(0, dbh.getTask().getAllCursor(account, tasks).getCount());
    }

    @Test
    public void providersAnswerTheListsQueries() throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        AmoContact alice = dbh.getContact().get(1L);
        AmoContact acme = dbh.getContact().get(2L);
        AmoLead lead = dbh.getLead().get(3L);

        // The provider reads its filter from the static MainActivity.mFilter named in the path, so
        // the filter must be set before the query.
        MainActivity.mFilter = new ContactFilter();
        Cursor list = resolver.query(Uri.withAppendedPath(ContactProvider.CONTENT_URI, "Contact/FILTER/MainActivity"),
                null, null, null, null);
        assertEquals(Arrays.asList("Acme Corp", "Alice Brown"), contactNames(list));

        // The selection args are the local ids of both contacts. Column 6 holds the company name,
        // Alice's company for her and null for Acme itself. Columns 1 and 3 come from the linked
        // lead, since they drop to 0 once the lead is deleted below.
        Cursor additional = resolver.query(Uri.withAppendedPath(ContactProvider.CONTENT_URI, "Contact/MainActivity/ADDITIONAL"),
                null, null, new String[]{String.valueOf(alice._id), String.valueOf(acme._id)}, null);
        List<String> rows = new ArrayList<>();
        while (additional.moveToNext()) {
            rows.add(additional.getInt(0) + ":" + additional.getInt(1) + "/" + additional.getInt(3) + "/" + additional.getString(6));
        }
        assertEquals(sorted(Arrays.asList(alice._id + ":5000/1/Acme Corp", acme._id + ":5000/1/null")), sorted(rows));

        LeadFilter filter = new LeadFilter();
        // The "0" passed as selection arg picks this filter from sFragmentsFilters, and wasUsed
        // confirms that the provider applied it.
        LeadsListActivity.sFragmentsFilters = new LeadFilter[]{filter};
        Uri leads = Uri.withAppendedPath(LeadProvider.CONTENT_URI, "Lead/LeadsListFragment");
        assertEquals(Collections.singletonList("Website redesign"), contactNames(resolver.query(leads, null, null, new String[]{"0"}, null)));
        assertTrue(filter.wasUsed());

        AmoTask task = new AmoTask(ctx);
        task.element_type = 2;
        task._element_id = lead._id;
        task.text = "Send the offer";
        // A fixed due time lets the provider's row be compared exactly.
        task.complete_till = 2000000000;
        dbh.getTask().save(task);
        // The TASKS row holds the lead id, the earliest due time and the number of open tasks of
        // the lead.
        Cursor tasks = resolver.query(Uri.withAppendedPath(leads, "/TASKS"), null, null, new String[]{String.valueOf(lead._id)}, null);
        assertTrue(tasks.moveToFirst());
        assertEquals(lead._id + " 2000000000 1", tasks.getInt(0) + " " + tasks.getInt(1) + " " + tasks.getInt(2));
        // a second open task counts once
        AmoTask call = new AmoTask(ctx);
        call.element_type = 2;
        call._element_id = lead._id;
        call.text = "Call back";
        call.complete_till = 2000003600;
        dbh.getTask().save(call);
        tasks = resolver.query(Uri.withAppendedPath(leads, "/TASKS"), null, null, new String[]{String.valueOf(lead._id)}, null);
        assertTrue(tasks.moveToFirst());
        // The later task leaves the earliest due time at 2000000000 and raises the count to 2.
        assertEquals(lead._id + " 2000000000 2", tasks.getInt(0) + " " + tasks.getInt(1) + " " + tasks.getInt(2));
        Cursor contacts = resolver.query(Uri.withAppendedPath(leads, "/CONTACTS"), null, null, new String[]{String.valueOf(lead._id)}, null);
        assertTrue(contacts.moveToFirst());
        // The CONTACTS row gives the contact's name in column 1 and its company's name in column
        // 2.
        assertEquals("Alice Brown, Acme Corp", contacts.getString(1) + ", " + contacts.getString(2));

        // a lead deleted on the server (flagged as the pull does) leaves the contacts' lead data
        lead.deleted = 1;
        lead.settings.add(1);
        dbh.getLead().save(lead);
        additional = resolver.query(Uri.withAppendedPath(ContactProvider.CONTENT_URI, "Contact/MainActivity/ADDITIONAL"),
                null, null, new String[]{String.valueOf(alice._id), String.valueOf(acme._id)}, null);
        rows.clear();
        while (additional.moveToNext()) {
            rows.add(additional.getInt(0) + ":" + additional.getInt(1) + "/" + additional.getInt(3));
        }
        // With the lead flagged as deleted, both contacts' lead columns read 0.
        assertEquals(sorted(Arrays.asList(alice._id + ":0/0", acme._id + ":0/0")), sorted(rows));
    }

    /**
     * A local edit (marked changed as the contact screen does when it links a lead, which keeps
     * the last synced copy as the shadow) and a later server change of the same contact: the
     * server removed the tag and added the phone that the user also added. The pull keeps the
     * server's deletion and the phone once.
     */
    @Test
    public void serverChangeMergesOverLocalEdit() throws Exception {
        AmoContact alice = dbh.getContact().get(1L);
        dbh.getContact().setSynced(alice._id, 0);
        AmoCustomFieldValue phone = new AmoCustomFieldValue(account.getCustomField(1, 10));
        phone.value = "+1 555 0199";
        phone.value_enum = 202;
        // The phone added locally has the same value and enum that the server copy gets below.
        alice.getCustomFields().add(phone);
        alice.synced = 0;
        dbh.getContact().save(alice);

        JSONObject row = null;
        // Finds the server's raw record with id 1 among the contacts of the test account.
        for (JSONObject r : TestSupport.server().records("acme", "contacts")) {
            if (r.getLong("id") == 1) {
                row = r;
            }
        }
        // On the server the tags are cleared and the same phone is appended to the first custom
        // field, with its enum given as the string "202".
        row.put("tags", new JSONArray());
        row.getJSONArray("custom_fields").getJSONObject(0).getJSONArray("values")
                .put(new JSONObject().put("value", "+1 555 0199").put("enum", "202"));
        // last_modified is set 60 seconds past now so that the pull sees the server copy as newer
        // than the local edit.
        TestSupport.server().put("acme", "contacts", row).put("last_modified", AmoAccount.getTimeStamp() + 60);
        // Runs a full sync through the app, which pulls the changed contact and merges it with the
        // local edit.
        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));

        AmoContact merged = dbh.getContact().get(1L);
        assertEquals(Collections.<String>emptyList(), names(merged.getTags()));
        List<String> phones = new ArrayList<>();
        for (AmoCustomFieldValue v : merged.getPhones()) {
            phones.add(v.value);
        }
        // The seed phone plus the added one, each once, even though both sides added "+1 555
        // 0199".
        assertEquals(Arrays.asList("+1 555 0100", "+1 555 0199"), sorted(phones));
    }

    /**
     * A contact pushed while its new lead and tag have no server ids yet, then given another new
     * lead and tag (the synced copy, with those ids 0, becomes the shadow): a later server change
     * of the contact keeps the second lead and tag.
     */
    @Test
    public void serverChangeKeepsNewItemsBesideOnesNotUploaded() throws Exception {
        AmoContact alice = dbh.getContact().get(1L);
        // newLead stores the lead without a server id, so it is still unsent when the contact is
        // pushed.
        alice.getLeads().add(newLead("Support contract"));
        AmoTag.populateTags(ctx, new ArrayList<>(Arrays.asList("vip", "hot")), alice);
        dbh.getContact().save(alice);
        // pushed, as the contact push marks it; then changed, as the contact screen marks it
        dbh.getContact().setSynced(alice._id, 1);
        dbh.getContact().setSynced(alice._id, 0);
        // The second lead and the "warm" tag are added after the push, so the shadow does not
        // contain them.
        alice.getLeads().add(newLead("Hosting"));
        AmoTag.populateTags(ctx, new ArrayList<>(Arrays.asList("vip", "hot", "warm")), alice);
        alice.synced = 0;
        dbh.getContact().save(alice);

        AmoContact fromServer = new AmoContact(ctx);
        for (JSONObject r : TestSupport.server().records("acme", "contacts")) {
            if (r.getLong("id") == 1) {
                // Populates from a copy of the server record, with last_modified moved 60 s ahead,
                // so the server's own record stays unchanged.
                fromServer.populate(new JSONObject(r.toString()).put("last_modified", AmoAccount.getTimeStamp() + 60));
            }
        }
        // Calls the shadow merge directly, without a sync, with the server copy that does not know
        // the new lead and tag.
        AmoContact merged = (AmoContact) dbh.getShadow().merge(fromServer);
        assertTrue(names(merged.getLeads()).contains("Hosting"));
        assertTrue(names(merged.getTags()).contains("warm"));
    }

    /** A user who may view only his own contacts edits a lead linked to a colleague's contact. */
    @Test
    public void leadSavedByAUserWhoMayNotViewItsContact() throws Exception {
        // The current user may now view contacts only where he is responsible; the lead's name
        // change must still persist.
        account.getCurrentUser().rights_contact_view = AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE;
        AmoLead lead = dbh.getLead().get(3L);
        lead.name = "Website relaunch";
        dbh.getLead().save(lead);
        assertEquals("Website relaunch", dbh.getLead().get(3L).name);
    }

    /**
     * Saves the lead and reads it back, so the returned model carries the local _id that the store
     * gave it.
     */
    private AmoLead newLead(String name) {
        AmoLead lead = new AmoLead(ctx);
        lead.name = name;
        dbh.getLead().save(lead);
        return dbh.getLead().get(lead._id);
    }

    /**
     * Table and column names cannot be bound as parameters, so they are joined into the statement;
     * only the id is bound.
     */
    private long indexRows(String table, String column, int id) {
        SQLiteStatement count = dbh.getReadableDatabase().compileStatement("SELECT COUNT(*) FROM " + table
                + " WHERE " + column + " = ?");
        count.bindLong(1, id);
        return count.simpleQueryForLong();
    }

    /**
     * Returns the same filter with the search text set, so the call can be nested in a query call.
     */
    private <F extends Filter> F search(F filter, String text) {
        filter.search(text);
        return filter;
    }

    private List<String> contactNames(ContactFilter filter) {
        return contactNames(dbh.getContact().getAllByFilter(account, filter));
    }

    /**
     * Reads the "name" column of every row and closes the cursor, so a cursor can be passed here
     * only once.
     */
    private static List<String> contactNames(Cursor c) {
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("name")));
        }
        c.close();
        return names;
    }

    /**
     * Collects the first column as ints and closes the cursor.
     */
    private static List<Integer> column(Cursor c) {
        List<Integer> values = new ArrayList<>();
        while (c.moveToNext()) {
            values.add(c.getInt(0));
        }
        c.close();
        return values;
    }

    /**
     * Anything that is neither a tag nor a lead is cast to AmoContact, so a list of another type
     * throws ClassCastException.
     */
    private static List<String> names(List<?> models) {
        List<String> names = new ArrayList<>();
        for (Object m : models) {
            names.add(m instanceof AmoTag ? ((AmoTag) m).name : m instanceof AmoLead ? ((AmoLead) m).name : ((AmoContact) m).name);
        }
        return names;
    }

    /**
     * Tasks give their local _id, and every other element is cast to AmoContact.
     */
    private static List<Integer> ids(List<?> models) {
        List<Integer> ids = new ArrayList<>();
        for (Object m : models) {
            ids.add(m instanceof AmoTask ? ((AmoTask) m)._id : ((AmoContact) m)._id);
        }
        return ids;
    }

    /**
     * Sorts in place and returns the same list, so the caller's list is reordered too.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
