/*
 * Keeps full-text search indexes for contacts, leads and tasks in three FTS3 tables. Each update
 * method reloads the entity by its local id through DbHelper, builds an upper-cased search string,
 * deletes that entity's old index row and inserts a new one. Contacts and leads refresh each other
 * one level deep through the recursive flag. getDbName builds the database file name from the
 * current account id.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.pelvetra.amocrm.amocrmApp;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Locale;

public class SearchDbHelper extends DbHelper.Table {

    public static final String TABLE_NAME = "SearchContact";
    public static final String TABLE_NAME_LEAD = "SearchLead";
    public static final String TABLE_NAME_TASK = "SearchTask";
    public static final String TEXT = "text";
    public static final String _CONTACT_ID = "_contact_id";
    public static final String _LEAD_ID = "_lead_id";
    public static final String _TASK_ID = "_task_id";
    /**
     * Not final: getDbName overwrites it with the per-account name.
     */
    private static String DB_NAME = "Search.db";
    private final static int DB_VERSION = 5;
	private static SearchDbHelper instance = null;
	final String TAG = SearchDbHelper.class.getName();

    public SearchDbHelper(DbHelper dbh) {
        super(dbh);
    }

    @Override
    String getTableName() {
        return TABLE_NAME;
    }

	/**
	 * Функция, возвращающая имя БД, зависящее от id текущего аккаунта
	 * @return имя БД
	 */
	public static String getDbName() {
		// With account id 42 the name becomes Search_42.db; with a null or empty id the last
		// computed name is returned, or Search.db if none was ever built.
		String account_id = SharedPreferencesHelper.getInstance(amocrmApp.getContext()).getAccountId();
		if(account_id != null && account_id.length() > 0){
			DB_NAME = "Search" + "_" + account_id + ".db";
		}
		return DB_NAME;
	}

    public void updateContact(final AmoContact contact) {
        updateContact(contact, true);
    }

    /**
     * With recursive true, linked leads are refreshed with recursive false, so they don't refresh
     * this contact again and the calls never loop.
     */
    public void updateContact(final AmoContact contact, boolean recursive) {
        ContentValues cv;
        if (contact == null || contact._id <= 0)
            return;
        // The stored copy, not the argument, supplies the text, so the index follows what is
        // saved; an unsaved contact is not indexed.
        AmoContact storedContact = DbHelper.getInstance().getContact()
                .get(contact._id);

        if (storedContact == null)
            return;
        if (recursive) {
            for (AmoLead lead : storedContact.getLeads()) {
                updateLead(lead, false);
            }
        }

        cv = new ContentValues();
        cv.put(_CONTACT_ID, storedContact._id);
        // Text is stored upper-cased in the device's default locale, so a search must apply the
        // same case form to match.
        cv.put(TEXT, storedContact.toSearchString().toUpperCase(Locale.getDefault()));
        // FTS tables have no unique key, so the old row is deleted first; without this each update
        // would add another row for the same contact.
        getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + _CONTACT_ID + " = ?",
                new Object[]{storedContact._id});
        insert(TABLE_NAME, cv);
    }

    public void updateLead(final AmoLead lead) {
        updateLead(lead, true);
    }

    public void updateLead(final AmoLead lead, boolean recursive) {
        ContentValues cv;
        // Unlike the contact and task versions, there is no check for a non-positive _id here; a
        // missing lead just ends at the null check below.
        if (lead == null)
            return;
        AmoLead storedLead = DbHelper.getInstance().getLead().get(lead._id);

        if (storedLead == null)
            return;

        ArrayList<AmoContact> contacts = storedLead.getContacts();

        if (recursive) {
            for (AmoContact contact : contacts) {
                updateContact(contact, false);
            }
        }

        cv = new ContentValues();
        cv.put(_LEAD_ID, storedLead._id);
        cv.put(TEXT, storedLead.toSearchString().toUpperCase(Locale.getDefault()));
        getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME_LEAD + " WHERE " + _LEAD_ID + " = ?",
                new Object[]{storedLead._id});
        insert(TABLE_NAME_LEAD, cv);
    }

    public void updateTask(final AmoTask task) {
        ContentValues cv;
        if (task == null || task._id <= 0)
            return;
        AmoTask storedTask = DbHelper.getInstance().getTask()
                .get(task._id);

        if (storedTask == null)
            return;
        // The row holds no lead name (only the list query joins it), and a lead's task is
        // searched by it.
        if (storedTask.element_type == AmoLead.TYPE_LEAD) {
            AmoLead lead = DbHelper.getInstance().getLead().get(storedTask._element_id);
            if (lead != null)
                storedTask.lead_name = lead.name;
        }

        cv = new ContentValues();
        cv.put(_TASK_ID, storedTask._id);
        cv.put(TEXT, storedTask.toSearchString().toUpperCase(Locale.getDefault()));
        getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME_TASK + " WHERE " + _TASK_ID + " = ?",
                new Object[]{storedTask._id});
        // Delete then insert, as for contacts, keeps one index row per task.
        insert(TABLE_NAME_TASK, cv);
    }

    private void insert(String tableName, ContentValues cv) {
        SQLiteDatabase db = getWritableDatabase();
        db.insert(tableName, null, cv);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One FTS3 table per entity kind, each pairing the local id with its searchable text.
        db.execSQL("create VIRTUAL table " + TABLE_NAME + " USING fts3(" +
                _CONTACT_ID + " INTEGER, " +
                TEXT + " TEXT)");
        db.execSQL("create VIRTUAL table " + TABLE_NAME_LEAD + " USING fts3(" +
                _LEAD_ID + " INTEGER, " +
                TEXT + " TEXT)");
        db.execSQL("create VIRTUAL table " + TABLE_NAME_TASK + " USING fts3(" +
                _TASK_ID + " INTEGER, " +
                TEXT + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
