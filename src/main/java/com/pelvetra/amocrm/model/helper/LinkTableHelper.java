/*
 * Stores contact–lead pairs where each side may be known by a local row id, a server id, or both,
 * and keeps those pairs consistent with the Lead and Contact tables. Rows arrive from lists
 * through save or bulkInsert, or are rebuilt from one in-memory contact or lead by
 * updateForContact and updateForLead. Those two first find the affected records and snapshot them
 * or flag them for sync, then delete every old link of the entity and insert fresh unsynced rows.
 * For companies, the pairing lives in Lead._company_id instead of link rows. Two read queries join
 * links, leads and contacts into summary cursors keyed by local id.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoLink;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Table helper for the link table; it reaches the Lead, Contact and shadow helpers through dbh,
 * passed to the parent constructor.
 */
public class LinkTableHelper extends DbHelper.Table {
    public static final String TABLE_NAME = "ContactLeadLink";

    public static final String _ID = "_id";
    public static final String CONTACT_ID = "contact_id";
    public static final String LEAD_ID = "lead_id";
    /**
     * Underscored columns hold local row ids, the others hold server ids; every writer here stores
     * an id only when it is above zero and otherwise leaves the column NULL.
     */
    public static final String _CONTACT_ID = "_contact_id";
    public static final String _LEAD_ID = "_lead_id";
    public static final String LAST_MODIFIED = "last_modified";
    public static final String DELETED = "deleted";
    public static final String SYNCED = "synced";

    public LinkTableHelper(DbHelper dbh) {
        super(dbh);
    }

    @Override
    String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The CHECKs require at least one id on each side. Because SQLite treats NULLs as distinct
        // in UNIQUE, a pair such as (_contact_id 3, _lead_id NULL, lead_id 40) only conflicts with
        // another row on the server-id pair if both server ids are present.
        db.execSQL("create table " + TABLE_NAME + " ( " +
                _ID + " integer primary key autoincrement, " +
                CONTACT_ID + " LONG, " +    // ID контакта
                LEAD_ID + " LONG, " +       // ID сделки
                _CONTACT_ID + " INTEGER, " +    // _ID контакта
                _LEAD_ID + " INTEGER, " +   // _ID сделки
                LAST_MODIFIED + " INTEGER, " +
                DELETED + " INTEGER, " +    // Отмечено на удаление
                SYNCED + " INTEGER, " +     // Признак синхронизации

                // В паре всегда должен присутствовать хотя бы один ID
                "CHECK(NOT (" + CONTACT_ID + " IS NULL AND " + _CONTACT_ID + " IS NULL)), " +
                "CHECK(NOT (" + LEAD_ID + " IS NULL AND " + _LEAD_ID + " IS NULL)), " +

                // Следим чтобы не было дублей в паре (с учётом локальных ID)
                "UNIQUE(" + CONTACT_ID + "," + LEAD_ID + "), " +
                "UNIQUE(" + _CONTACT_ID + "," + _LEAD_ID + "), " +
                "UNIQUE(" + CONTACT_ID + "," + LEAD_ID + "," + _CONTACT_ID + "," + _LEAD_ID + ")" +
                ")"
        );
        // lnk1 and lnk2 cover lookups by the local pair and the server pair; lnk3 and lnk4 cover
        // the conditions that match one side by either of its ids.
        db.execSQL("create index lnk1 on " + TABLE_NAME + " (" +
                _CONTACT_ID + ", " +
                _LEAD_ID + ")"
        );
        db.execSQL("create index lnk2 on " + TABLE_NAME + " (" +
                CONTACT_ID + ", " +
                LEAD_ID + ")"
        );
        db.execSQL("create index lnk3 on " + TABLE_NAME + " (" +
                CONTACT_ID + ", " +
                _CONTACT_ID + ")"
        );
        db.execSQL("create index lnk4 on " + TABLE_NAME + " (" +
                LEAD_ID + ", " +
                _LEAD_ID + ")"
        );
    }

    /**
     * Empty body: a schema version change leaves this table and its indexes unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Each insert runs outside an explicit transaction, so rows written before a failure stay
     * written. REPLACE only resolves UNIQUE conflicts; a row that breaks a CHECK makes
     * insertWithOnConflict throw, which leaves this loop and skips the remaining links.
     */
    public void save(ArrayList<AmoLink> links) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = getWritableDatabase();
        for (AmoLink link : links) {
            // cv is reused, so clearing it stops an id of the previous link from leaking into a
            // link that lacks that id.
            cv.clear();
            if (link._contact_id > 0) {
                cv.put(_CONTACT_ID, link._contact_id);
            }
            if (link.contact_id > 0) {
                cv.put(CONTACT_ID, link.contact_id);
            }

            if (link._lead_id > 0) {
                cv.put(_LEAD_ID, link._lead_id);
            }
            if (link.lead_id > 0) {
                cv.put(LEAD_ID, link.lead_id);
            }

            cv.put(DELETED, link.deleted);
            cv.put(SYNCED, link.synced);
            cv.put(LAST_MODIFIED, link.last_modified);
            db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Same column mapping as save, but inside one transaction. Any exception is logged and
     * setTransactionSuccessful is skipped, so endTransaction rolls back every row of the batch,
     * not just the failing one.
     */
    public void bulkInsert(ArrayList<AmoLink> links) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (AmoLink link : links) {
                // The handle is reassigned from the call's return value, so later inserts and
                // endTransaction use whatever handle it hands back.
                db = Utils.yieldContendedSafely(db);
                cv.clear();
                if (link._contact_id > 0) {
                    cv.put(_CONTACT_ID, link._contact_id);
                }
                if (link.contact_id > 0) {
                    cv.put(CONTACT_ID, link.contact_id);
                }

                if (link._lead_id > 0) {
                    cv.put(_LEAD_ID, link._lead_id);
                }
                if (link.lead_id > 0) {
                    cv.put(LEAD_ID, link.lead_id);
                }

                cv.put(DELETED, link.deleted);
                cv.put(SYNCED, link.synced);
                cv.put(LAST_MODIFIED, link.last_modified);
                db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            if (Log.Enabled()) Log.W("Error during link bulkInsert", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rebuilds links with the contact's own shadow snapshot enabled.
     */
    public void updateForContact(AmoContact contact) {
        updateForContact(contact, true);
    }
    /**
     * updateShadow only controls the final snapshot of the contact itself; lead snapshots depend
     * on setSynced alone. A null contact does nothing.
     */
    public void updateForContact(AmoContact contact, boolean updateShadow) {
        if (contact != null) {
            boolean setSynced = false;
            // When DONT_SYNC_DEPENDENCIES is set, no lead is snapshotted or marked unsynced, but
            // links and company ids are still rewritten.
            if (!contact.settings.contains(AmoModel.Settings.DONT_SYNC_DEPENDENCIES)) {
                setSynced = true;
            }

            // Собираем локальные и глобальные ID связанных сделок
            HashMap<Integer, Long> lids = new HashMap<>();
            for (AmoLead lead : contact.getLeads()) {
                if (lead != null) {
                    // Ids of zero or less become null keys or values. A HashMap keeps one null
                    // key, so leads (_id 0, id 50) and (_id 0, id 60) end up as a single entry
                    // {null: 60}.
                    lids.put(lead._id > 0 ? lead._id : null, lead.id > 0 ? lead.id : null);
                }
            }

            if (contact.type == AmoContact.TYPE_CONTACT) {
                if (setSynced) {
                    // This runs before the delete below so existing links are still visible. It
                    // picks synced leads linked to the contact now by either id, plus leads in the
                    // new list, and snapshots each one once thanks to GROUP BY.
                    Cursor c = getReadableDatabase().rawQuery("SELECT " +
                            "lead._id " +
                            "FROM Lead AS lead " +
                            "LEFT JOIN " + TABLE_NAME + " AS link " +
                            "ON link." + _LEAD_ID + "=lead._id OR (lead.id>0 AND link." + LEAD_ID + "=lead.id) " +
                            "WHERE lead.synced>0 " +
                            "AND (" +
                            "link." + _CONTACT_ID + "=" + contact._id +
                            (contact.id > 0 ? " OR link." + CONTACT_ID + "=" + contact.id : "") +
                            (lids.keySet().size() > 0 ? " OR lead._id IN (" + Utils.implode(lids.keySet()) + ")" : "") +
                            (lids.values().size() > 0 ? " OR lead.id IN (" + Utils.implode(lids.values()) + ")" : "") +
                            ")" +
                            "GROUP BY lead._id",
                            null
                    );
                    while (c.moveToNext()) {
                        // Шэдоу обновляем до того как изменим данные в связи
                        dbh.getShadow().save(dbh.getLead().get(c.getInt(0)));
                    }
                    c.close();
                }

                // Удаляем прошлые связи
                getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME + " WHERE " +
                        _CONTACT_ID + "=" + contact._id +
                        (contact.id > 0 ? " OR " + CONTACT_ID + "=" + contact.id : ""));

                // The old rows of this contact were removed just above. New rows are all unsynced,
                // not deleted and stamped with the current time; the contact columns are set once
                // and only the lead columns change per iteration.
                if (lids.size() > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put(SYNCED, 0);
                    cv.put(DELETED, 0);
                    cv.put(LAST_MODIFIED, AmoAccount.getTimeStamp());
                    if (contact._id > 0) {
                        cv.put(_CONTACT_ID, contact._id);
                    }
                    if (contact.id > 0) {
                        cv.put(CONTACT_ID, contact.id);
                    }

                    SQLiteDatabase db = getWritableDatabase();
                    for (AmoLead lead : contact.getLeads()) {
                        if (lead == null) continue;
                        // A lead without a local id is put as NULL; if the contact also has no
                        // local id, the row relies on the server ids to satisfy the CHECK constraints.
                        cv.put(_LEAD_ID, lead._id > 0 ? lead._id : null);
                        Long lid = lead.id > 0 ? lead.id : null;
                        // remove is needed because cv is reused: without it a lead with no server
                        // id would inherit the previous lead's lead_id.
                        if (lid != null && lid > 0) {
                            cv.put(LEAD_ID, lid);
                        } else {
                            cv.remove(LEAD_ID);
                        }
                        db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }

                // Привязываем к связанным сделкам компанию если контакт слинкован с ней
                if (contact._company_id > 0) {
                    // Only leads with no company yet take the contact's company. They also receive
                    // the contact's settings object and, when setSynced, are marked unsynced, then
                    // saved through the lead helper.
                    for (AmoLead lead : contact.getLeads()) {
                        if (lead != null && lead._company_id <= 0) {
                            lead._company_id = contact._company_id;
                            lead.settings = contact.settings;
                            if (setSynced) {
                                lead.synced = 0;    // Отмечаем связанную сделку что нужно синхронизировать
                            }
                            dbh.getLead().save(lead);
                        }
                    }
                }
            } else if (contact.type == AmoContact.TYPE_COMPANY) {
                // Selects leads currently attached to this company plus every lead in the new
                // list. Each synced one is snapshotted before its company id is touched.
                Cursor c = getWritableDatabase().rawQuery("SELECT " +
                        "_id," +
                        "id," +
                        "synced" +
                        " FROM Lead" +
                        " WHERE " +
                        "_company_id=" + contact._id +
                        (lids.keySet().size() > 0 ? " OR _id IN (" + Utils.implode(lids.keySet()) + ")" : "") +
                        (lids.values().size() > 0 ? " OR id IN (" + Utils.implode(lids.values()) + ")" : ""),
                        null);
                ArrayList<Integer> _unlink_lead_ids = new ArrayList<>();
                while (c.moveToNext()) {
                    int _lead_id = c.getInt(0);
                    long lead_id = c.getLong(1);
                    // Шэдоу обновляем до того как изменим данные в сделке в этой связи
                    if (setSynced && c.getInt(2) > 0) {
                        dbh.getShadow().save(dbh.getLead().get(_lead_id));
                    }
                    // The two checks are independent: lead (_id 7, id 90) stays linked only if 7
                    // is a key and 90 appears as any value in lids.
                    if (!lids.containsKey(_lead_id) || !lids.containsValue(lead_id)) {
                        _unlink_lead_ids.add(_lead_id);
                    }
                }
                c.close();
                // Отвязываем у связанных сделок компанию если они не слинкованы
                if (_unlink_lead_ids.size() > 0) {
                    // Unlinking runs before linking, so a lead that fails the check above but is
                    // still in the list gets the company back from the next statement.
                    getWritableDatabase().execSQL("UPDATE Lead" +
                            " SET _company_id=0" +
                            (setSynced ? ",synced=0" : "") +
                            " WHERE _id IN (" + Utils.implode(_unlink_lead_ids) + ")"
                    );
                }
                // Привязываем к слинкованным сделкам компанию
                // и отмечаем всех слинкованных на синхронизацию
                getWritableDatabase().execSQL("UPDATE Lead" +
                        " SET _company_id=" + contact._id +
                        (setSynced ? ",synced=0" : "") +
                        " WHERE _id IN (" + Utils.implode(lids.keySet()) + ")" +
                        " OR id IN (" + Utils.implode(lids.values()) + ")"
                );
            } else { // Для остальных типов ничего не делаем
                // Types other than contact and company leave links and the contact's shadow
                // untouched.
                return;
            }

            // The contact's own row is looked up with its server id, so the snapshot is skipped
            // while no server id is known.
            if (updateShadow && contact.id > 0 && contact.settings.contains(AmoModel.Settings.BACKUP_SHADOW)) {
                dbh.getShadow().save(dbh.getContact().get(contact.id));
            }
        }
    }

    /**
     * Mirrors updateForContact from the lead side, with no shadow snapshots and no company
     * handling. Affected contacts are only flagged unsynced, and a null lead does nothing.
     */
    public void updateForLead(AmoLead lead) {
        if (lead != null) {
            boolean setSynced = false;
            if (!lead.settings.contains(AmoModel.Settings.DONT_SYNC_DEPENDENCIES)) {
                setSynced = true;
            }

            // Собираем локальные и глобальные ID связанных контактов
            HashMap<Integer, Long> cids = new HashMap<>();
            for (AmoContact contact : lead.getContacts()) {
                if (contact != null) {
                    cids.put(contact._id > 0 ? contact._id : null, contact.id > 0 ? contact.id : null);
                }
            }

            // Covers synced contacts linked to the lead by either id and contacts in the new list;
            // it runs before the delete so old links still match.
            if (setSynced) {
                // Отмечаем связанные контакты на синхронизацию
                Cursor c = getReadableDatabase().rawQuery("SELECT " +
                        "contact._id " +
                        "FROM Contact AS contact " +
                        "LEFT JOIN " + TABLE_NAME + " AS link " +
                        "ON link." + _CONTACT_ID + "=contact._id" +
                        " OR (contact.id>0 AND link." + CONTACT_ID + "=contact.id) " +
                        "WHERE contact.synced>0 " +
                        "AND (" +
                        "link." + _LEAD_ID + "=" + lead._id +
                        (lead.id > 0 ? " OR link." + LEAD_ID + "=" + lead.id : "") +
                        (cids.keySet().size() > 0 ? " OR contact._id IN (" + Utils.implode(cids.keySet()) + ")" : "") +
                        (cids.values().size() > 0 ? " OR contact.id IN (" + Utils.implode(cids.values()) + ")" : "") +
                        ")" +
                        "GROUP BY contact._id",
                        null
                );
                while (c.moveToNext()) {
                    int _cid = c.getInt(0);
                    if (_cid > 0) {
                        dbh.getContact().setSynced(_cid, 0);
                    }
                }
                c.close();
            }

            // Удаляем прошлые связи
            getWritableDatabase().execSQL("DELETE FROM " + TABLE_NAME + " WHERE " +
                    _LEAD_ID + "=" + lead._id +
                    (lead.id > 0 ? " OR " + LEAD_ID + "=" + lead.id : ""));

            // Lead columns are fixed for the batch, while contact columns change per iteration. As
            // in updateForContact, a contact without a local id is written with a NULL
            // _contact_id.
            if (cids.size() > 0) {
                ContentValues cv = new ContentValues();
                if (lead._id > 0) {
                    cv.put(_LEAD_ID, lead._id);
                }
                if (lead.id > 0) {
                    cv.put(LEAD_ID, lead.id);
                }
                cv.put(SYNCED, 0);
                cv.put(DELETED, 0);
                cv.put(LAST_MODIFIED, AmoAccount.getTimeStamp());

                SQLiteDatabase db = getWritableDatabase();
                for (AmoContact contact : lead.getContacts()) {
                    if (contact == null) continue;
                    cv.put(_CONTACT_ID, contact._id > 0 ? contact._id : null);
                    Long cid = contact.id > 0 ? contact.id : null;
                    // Clearing CONTACT_ID keeps the previous contact's server id off a contact
                    // that has none.
                    if (cid != null && cid > 0) {
                        cv.put(CONTACT_ID, cid);
                    } else {
                        cv.remove(CONTACT_ID);
                    }
                    db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
        }
    }

    /**
     * Builds one copy of the subquery per element of leads and joins them with UNION; each ? is
     * bound to the next element in order. Each copy yields at most one row: lead local id, contact
     * name and company name of one linked, non-deleted contact. Since SQLite sorts NULL first in
     * ASC, a link without a server contact id wins over one with it. For {"5","9"} there are two
     * copies and up to two rows; UNION removes duplicate rows, so passing "5" twice gives one row.
     */
    public Cursor getContactDataByLeads(String[] leads) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM (" +
                "SELECT lead._id," +
                "contact.name," +
                "company.name" +
                " FROM " + TABLE_NAME + " AS link" +
                " JOIN Lead as lead" +
                " ON (link." + _LEAD_ID + " = lead._id" +
                " OR link." + LEAD_ID + " = lead.id)" +
                " AND lead.deleted <> 1" +
                " JOIN Contact as contact" +
                " ON (link." + _CONTACT_ID + " = contact._id" +
                " OR link." + CONTACT_ID + " = contact.id)" +
                " AND contact.deleted <> 1" +
                " LEFT JOIN Contact as company" +
                " ON contact._company_id = company._id" +
                " AND company.deleted <> 1" +
                " WHERE lead._id = ?" +
                " ORDER BY link." + CONTACT_ID + " ASC" +
                " LIMIT 1)";
        String union = sql;
        for(int i=1; i< leads.length; i++) {
            union += " UNION " +sql;
        }
        return db.rawQuery(union, leads);
    }

    /**
     * Contact ids are inlined with Utils.implode rather than bound. Because every join is LEFT, a
     * listed contact with no live leads still appears, with NULL sums and zero counts. For a
     * company with leads priced 100 at status 142, 50 at 143 and 30 at 10, the second part returns
     * 30, 100, 1, 1, 1.
     */
    public Cursor getLeadDataByContacts(String[] contacts) {
        SQLiteDatabase db = getReadableDatabase();
        // The first part covers type 1 contacts through link rows, and the second covers type 3
        // companies through Lead._company_id; UNION merges both into one result with the same
        // seven columns. Status 142 is counted as won, 143 as failed, and any other status as
        // open; deleted leads are not counted. Open sum, won sum, then open/won/failed counts.
        return db.rawQuery("SELECT " +
                "contact._id," +
                    "SUM(lead_norm.price)," +
                    "SUM(lead_won.price)," +
                    "COUNT(lead_norm._id)," +
                    "COUNT(lead_won._id)," +
                    "COUNT(lead_fail._id)," +
                    "company.name as company_name" +
                " FROM Contact as contact" +
                " LEFT JOIN " + LinkTableHelper.TABLE_NAME + " AS link" +
                    " ON (contact._id = link." + _CONTACT_ID +
                    " OR contact.id = link." + CONTACT_ID + ")" +

                " LEFT JOIN Lead as lead_norm" +
                    " ON (lead_norm._id = link." + _LEAD_ID +
                    " OR lead_norm.id = link." + LEAD_ID + ")" +
                    " AND lead_norm.status_id      NOT IN (" +
                "143," +
                "142" +
                ")" +
                    " AND lead_norm.deleted <> 1" +

                " LEFT JOIN Lead as lead_won" +
                    " ON (lead_won._id = link." + _LEAD_ID +
                    " OR lead_won.id = link." + LEAD_ID + ")" +
                    " AND lead_won.status_id = 142" +
                    " AND lead_won.deleted <> 1" +

                " LEFT JOIN Lead as lead_fail" +
                " ON (lead_fail._id = link." + _LEAD_ID +
                " OR lead_fail.id = link." + LEAD_ID + ")" +
                    " AND lead_fail.status_id = 143" +
                    " AND lead_fail.deleted <> 1" +

                " LEFT JOIN Contact as company " +
                    "ON contact._company_id = company._id " +
                "WHERE contact._id IN (" + Utils.implode(contacts) +
                ") AND contact.type = 1 AND contact.deleted <> 1" +
                " GROUP BY contact._id" +
                " UNION " +
                    "SELECT contact._id," +
                    "SUM(case when lead.status_id NOT IN(142,143) then lead.price else null end)," +
                    "SUM(case when lead.status_id IN(142) then lead.price else null end)," +
                    "COUNT(case when lead.status_id NOT IN(142,143) then 1 else null end)," +
                    "COUNT(case lead.status_id when '142' then 1 else null end)," +
                    "COUNT(case lead.status_id when '143' then 1 else null end)," +
                    "null as company_name"+
                " FROM Contact as contact" +
                " LEFT JOIN Lead as lead" +
                " ON lead._company_id = contact._id" +
                " AND lead.deleted <> 1" +
                " WHERE contact._id IN (" + Utils.implode(contacts) + ")" +
                " AND contact.type = 3 AND contact.deleted <> 1" +
                " GROUP BY contact._id",
                null
        );
    }
}
