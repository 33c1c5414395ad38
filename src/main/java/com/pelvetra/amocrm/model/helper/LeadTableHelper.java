/*
 * Stores leads in a local SQLite table and links them to tags through a second table, so leads can
 * be read, filtered and marked for syncing. Single-lead writes go through save, and batches go
 * through bulkInsert inside one transaction. Both first write the lead row and then update its
 * tags, custom fields, contact links and search entries through the shared DbHelper (dbh). Read
 * paths rebuild AmoLead objects from cursor rows, and most of them add a filter based on the
 * account's lead-view permission. A synced flag and the nullable remote id together tell which
 * rows still need uploading, and a shadow copy of the stored row is saved before some overwrites.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.model.AmoTag;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.filter.LeadFilter;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One table helper registered with DbHelper; it reaches the shadow, custom field, link, search,
 * tag and task data only through dbh or SQL joins.
 */
public class LeadTableHelper extends DbHelper.Table {

    @Override
    String getTableName() {
        return TABLE_NAME;
    }

    public LeadTableHelper(DbHelper dbh) {
        super(dbh);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The local key _ID is generated here, while ID holds the remote id. ID is UNIQUE but
        // nullable, and SQLite lets many rows have NULL in a UNIQUE column, so several
        // never-uploaded leads can coexist.
        db.execSQL("create table " + TABLE_NAME + " ( " +
            _ID + " integer primary key autoincrement, " +
            ID + " INTEGER unique, " +
            NAME + " TEXT, " +
            LAST_MODIFIED + " INTEGER, " +
            DATE_CREATE + " INTEGER, " +
            CREATED_BY + " INTEGER," +
            STATUS_ID + " INTEGER, " +
            PRICE + " INTEGER, " +
            RESPONSIBLE_USER_ID + " INTEGER, " +
            _COMPANY_ID + " INTEGER, " +
            DELETED + " INTEGER, " +
            SYNCED + " INTEGER, " +

            GROUP_ID + " INTEGER " +

            ")");
        // The three indexes cover the lookups used below: by local or remote id, by the list
        // filter columns, and by company.
        db.execSQL("create index ld1 on " + TABLE_NAME + " (" + _ID + ", " + ID +  ", " + DELETED + ")");
        db.execSQL("create index ld2 on " + TABLE_NAME + " (" + _ID + ", " + STATUS_ID + ", " + DELETED + ", " + GROUP_ID + ", " + RESPONSIBLE_USER_ID + ")");
        db.execSQL("create index ld3 on " + TABLE_NAME + " (" + _ID + ", " + _COMPANY_ID + ", " + DELETED + ")");

        // The tag table has no key or unique constraint, so one lead–tag pair could appear twice;
        // saveTags avoids this by deleting a lead's rows before writing them again.
        db.execSQL("create table " + TABLE_NAME_TAGS + " ( " +
                _TAG_ID + " INTEGER, " +
                _LEAD_ID + " INTEGER " +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public ArrayList<AmoLead> getAllNewNotSynced() {
        return getAllNotSynced(false);
    }
    public ArrayList<AmoLead> getAllUpdatedNotSynced() {
        return getAllNotSynced(true);
    }
    /**
     * Selects rows with local changes (SYNCED 0). If isPersistentRemote is false, it keeps rows
     * with no remote id, which are new leads. If true, it keeps rows that have one, which are
     * edited leads. For example, a row with synced=0 and id=NULL goes only to the "new" list.
     */
    private ArrayList<AmoLead> getAllNotSynced(boolean isPersistentRemote) {
        ArrayList<AmoLead> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(
                TABLE_NAME,
                null,
                SYNCED + " == 0" + " AND " + ID + (isPersistentRemote ? " NOT NULL" : " IS NULL"),
                null,
                null,
                null,
                null
        );
        // A null cursor yields an empty list; otherwise the cursor is always closed, even if
        // populate throws.
        if (c == null) return list;
        try {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    AmoLead lead = new AmoLead(getContext());
                    lead.populate(c);
                    list.add(lead);
                }
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * A lead with _id 0 is inserted and gets its generated _id. Any other lead is updated by _id,
     * and a missing row is only logged. The method returns true in every case.
     */
    public boolean save(AmoLead lead) {
        if (lead._id == 0) {
            SQLiteDatabase db = this.getWritableDatabase();
            insertLead(db, lead);
        } else {
            if (Log.Enabled()) Log.W(1, "uLead [name=" + lead.name + ", id=" + lead.id + ", _id=" + lead._id + "]");
            // Before an existing remote lead is overwritten, the stored copy looked up by lead.id
            // is written to the shadow table, but only when the lead's settings ask for it.
            if (lead.id > 0 && lead.settings.contains(AmoModel.Settings.BACKUP_SHADOW)) { // не новый, который будет сохранен первый раз, и надо сохранить Shadow!
                dbh.getShadow().save(get(lead.id));
            }
            // last_modified is set before the content values are built, so the new timestamp is
            // part of the same update.
            lead.last_modified = AmoAccount.getTimeStamp();
            SQLiteDatabase db = getWritableDatabase();
            int updatedLeads = db.update(TABLE_NAME, getLeadContentValues(lead), _ID + " = ?", new String[]{String.valueOf(lead._id)});
            if (updatedLeads == 1) {
                if (Log.Enabled()) Log.W(1, "updateLead = " + lead.getJSON());
            } else {
                if (Log.Enabled()) Log.W(2, "Lead not updated, updatedLeads = " + updatedLeads + ", Lead:" + lead.getJSON());
            }
        }
        // These steps must follow the row write, because saveTags keys the tag rows by lead._id,
        // which a new lead only gets from insertLead.
        saveTags(lead);
        dbh.getCustomField().saveModel(lead);
        dbh.getLink().updateForLead(lead);
        dbh.getSearch().updateLead(lead);
        return true;
    }

    public void bulkInsert(List<AmoLead> leads) {
        SQLiteDatabase db = this.getWritableDatabase();

        // All leads share one transaction. Any exception skips setTransactionSuccessful, so the
        // whole batch rolls back; it is logged and thrown on, so the caller learns of it.
        db.beginTransaction();
        try {
            for (AmoLead lead:leads) {
                // Each lead goes through saveLead, which works like the first half of save, and
                // then gets the same related updates as in save. The loop keeps using whatever
                // handle yieldContendedSafely returns.
                db = Utils.yieldContendedSafely(db);
                saveLead(db, lead);
                saveTags(lead);
                dbh.getCustomField().saveModel(lead);
                dbh.getLink().updateForLead(lead);
                dbh.getSearch().updateLead(lead);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            if (Log.Enabled()) Log.W("Lead bulkInsert error", ex);
            throw ex;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Chooses between insert and update by the local key, as save does, but it writes through the
     * given handle so that the work stays inside the caller's transaction.
     */
    private void saveLead(SQLiteDatabase db, AmoLead lead) {
        if (lead._id == 0) { // new
            insertLead(db, lead);
        } else {
            updateLead(db, lead);
        }
    }

    private void updateLead(SQLiteDatabase db, AmoLead lead) {
        if (Log.Enabled()) Log.W(1, "uLead [name=" + lead.name + ", id=" + lead.id + ", _id=" + lead._id + "]");
        // Same shadow backup rule as in save. The current row is read by remote id before it is
        // replaced.
        if (lead.id > 0 && lead.settings.contains(AmoModel.Settings.BACKUP_SHADOW)) { // не новый, который будет сохранен первый раз, и надо сохранить Shadow!
            dbh.getShadow().save(get(lead.id));
        }
        lead.last_modified = AmoAccount.getTimeStamp();
        int updatedLeads = db.update(TABLE_NAME, getLeadContentValues(lead), _ID + " = ?", new String[]{String.valueOf(lead._id)});
        // If no row matched _id, nothing is written, and the mismatch is only logged.
        if (updatedLeads != 1) {
            if (Log.Enabled()) Log.W(2, "Lead not updated, updatedLeads = " + updatedLeads + ", Lead:" + lead.getJSON());
        }
    }

    private void insertLead(SQLiteDatabase db, AmoLead lead) {
        // A new row starts with the creation time equal to the modification time.
        lead.date_create = lead.last_modified = AmoAccount.getTimeStamp();
        // set default group_id to lead
        if (lead.id<=0 ) {
            // For a lead not yet known to the server, group_id comes from the responsible user's
            // group, or from the current user's group if no responsible user is set. If that
            // lookup throws, it is logged and group_id keeps its earlier value.
            try {
                if (lead.responsible_user_id>0) {
                    lead.group_id = AmoAccount.getInstance().getUser(lead.responsible_user_id).group;
                } else {
                    lead.group_id = AmoAccount.getInstance().getCurrentUser().group;
                }
            } catch (Exception e) {
                if (Log.Enabled()) Log.W(e);
            }
        }
        // The row id returned by insert is cast to int and stored as lead._id.
        // SQLiteDatabase.insert returns -1 when the insert fails, so _id becomes -1 in that case.
        lead._id = (int) db.insert(TABLE_NAME, null, getLeadContentValues(lead));
        if (Log.Enabled()) Log.W(1, "insertLead [name=" + lead.name + ", id=" + lead.id + ", _id=" + lead._id + "]");
    }

    public ArrayList<AmoLead> getAllByContact(AmoContact contact) {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<AmoLead> list = new ArrayList<>();
        // The SQL filter starts as always-true. The switch narrows it to rows the user is
        // responsible for, to rows of the user's group, or to no rows. If a lookup throws, the
        // value set before the exception is kept.
        String canViewSub = "1=1";
        try {
            switch (AmoAccount.getInstance().canViewLead()) {
                default:
                    break; // показываем все лиды!
                case AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE:
                    canViewSub = "lead." + LeadTableHelper.RESPONSIBLE_USER_ID + "=" + AmoAccount.getInstance().getCurrentUser().id;
                    break;
                case AmoAccount.PERMISSION_ALLOWED_FOR_GROUP:
                    canViewSub = "lead." + LeadTableHelper.GROUP_ID + "=" + AmoAccount.getInstance().getCurrentUser().group;
                    break;
                case AmoAccount.PERMISSION_DENIED:
                    canViewSub = "0=1";
                    break;
            }
        } catch (Exception e) {
            if (Log.Enabled()) Log.W(e);
        }
        // A lead matches a link row by either its local or its remote id, and the contact matches
        // the same way. If the contact has no remote id, the test becomes "contact_id = NULL",
        // which is never true in SQL, so only the local id can match. GROUP BY collapses the
        // duplicates this OR-join can produce.
        Cursor c = db.rawQuery(
                "SELECT lead.* FROM "+LeadTableHelper.TABLE_NAME+" AS lead JOIN ContactLeadLink AS link ON (link._lead_id = lead."+LeadTableHelper._ID+"  OR link.lead_id = lead."+LeadTableHelper.ID+") AND (link._contact_id = " + contact._id + "  OR link.contact_id = " + (contact.id>0 ? contact.id : "NULL") + ")" +
                        " WHERE "+ canViewSub +" GROUP BY lead."+LeadTableHelper._ID,
                null
        );
        if (c == null) return list;
        try {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    AmoLead lead = new AmoLead(getContext());
                    lead.populate(c);
                    list.add(lead);
                }
            }
        } finally {
            c.close();
        }
        return list;
    }
    
    public ArrayList<AmoLead> getAllByCompany(AmoAccount amoAccount, int _company_id) {
        ArrayList<AmoLead> leads = new ArrayList<>();
        // A company key of 0 or below returns an empty list with no query.
        if (_company_id > 0) {
            // The permission filter here starts empty and is appended after the company condition,
            // so each case begins with "AND".
            String canViewSub = "";
            try {
                switch (amoAccount.canViewLead()) {
                    default:
                        break; // показываем все лиды!
                    case AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE:
                        canViewSub = "AND " + TABLE_NAME + "." + LeadTableHelper.RESPONSIBLE_USER_ID + "=" + amoAccount.getCurrentUser().id;
                        break;
                    case AmoAccount.PERMISSION_ALLOWED_FOR_GROUP:
                        canViewSub = "AND " + TABLE_NAME + "." + LeadTableHelper.GROUP_ID + "=" + amoAccount.getCurrentUser().group;
                        break;
                    case AmoAccount.PERMISSION_DENIED:
                        canViewSub = "AND 0=1";
                        break;
                }
            } catch (Exception e) {
                if (Log.Enabled()) Log.W(e);
            }
            String sql = String.format("select * from " + TABLE_NAME + " where " + _COMPANY_ID + " = %d " + canViewSub, _company_id);
            Cursor c = getReadableDatabase().rawQuery(sql, null);
            try {
                while (c.moveToNext()) {
                    AmoLead lead = new AmoLead(getContext());
                    lead.populate(c);
                    leads.add(lead);
                }
            } finally {
                c.close();
            }
        }
        return leads;
    }

    /**
     * Builds the table list, projection, WHERE parts and their arguments, grouping and order for
     * the lead list, combining the permission filter with whatever the LeadFilter sets. A null
     * filter gives only the permission, deleted and status conditions.
     */
    private DbHelper.Selector getSelector(AmoAccount amoAccount, LeadFilter oper_filter) {
        DbHelper.Selector s = new DbHelper.Selector();
        // Запрос должен учитывать DELETED - статус не показывать и лиды, в которых этот статус не указан.
        ArrayList<String> projection = new ArrayList<>();

        s.tablesFrom = TABLE_NAME;
        projection.add(TABLE_NAME + "." + _ID);
        projection.add(TABLE_NAME + "." + NAME);
        projection.add(TABLE_NAME + "." + STATUS_ID);
        projection.add(TABLE_NAME + "." + PRICE);

        try {
            switch (amoAccount.canViewLead()) {
                default:
                    break; // показываем все лиды!
                case AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE:
                    s.selection.add(TABLE_NAME + "." + RESPONSIBLE_USER_ID + " = ?", "" + amoAccount.getCurrentUser().id);
                    break;
                case AmoAccount.PERMISSION_ALLOWED_FOR_GROUP:
                    s.selection.add(TABLE_NAME + "." + GROUP_ID + " = ?", "" + amoAccount.getCurrentUser().group);
                    break;
                case AmoAccount.PERMISSION_DENIED:
                    s.selection.add("0=?", "1");
                    break;
            }
        } catch (Exception e) {
            if (Log.Enabled()) Log.W(e);
        }

        // The deleted and status conditions always apply. A row with status_id 0 or below never
        // appears in the list.
        s.selection.add(TABLE_NAME + "." + DELETED + " <> ?", "1");
        s.selection.add(TABLE_NAME + "." + STATUS_ID + " > ?", "0");

        if (oper_filter != null) { 
            if (oper_filter.getSearch() != null) {
                try {
                    // When the filter has a search text, it is joined against a temporary search
                    // table built by dbh, keyed by the lead's local id. If building that table
                    // throws, the search is skipped and every other condition still applies.
                    String tempSearch = dbh.createSearchTmp(AmoLead.TYPE_LEAD, oper_filter.getSearch());
                    s.tablesFrom += " JOIN " + tempSearch + " AS S ON S._element_id = " + TABLE_NAME + "." + _ID;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (oper_filter.withTags != null) {
                projection.add(TABLE_NAME_TAGS + "." + _TAG_ID);
                // An empty non-null tag set still adds the tag column, but through a LEFT JOIN
                // with no IN condition, so leads without tags are kept. A non-empty set uses an
                // inner join limited to those tag ids.
                boolean hasTags = oper_filter.withTags.size() > 0;
                // без выбранных тегов присоединяем через LEFT JOIN, чтобы не отсекать лиды
                s.tablesFrom += (hasTags ? "" : " LEFT") + " JOIN " + TABLE_NAME_TAGS + " as " + TABLE_NAME_TAGS + " ON " + TABLE_NAME_TAGS + "." + _LEAD_ID + " = " + TABLE_NAME + "." + _ID;
                if (hasTags) {
                    s.selection.addSql(TABLE_NAME_TAGS + "." + _TAG_ID + " IN (" + Utils.implode(",", new Object[]{oper_filter.withTags}) + ")");
                }
            }

            // A positive status picks exactly that status. Otherwise the closed statuses listed in
            // Constants.LEAD_CLOSED_STATUSES are left out.
            if (oper_filter.getLeadStatus() != null && oper_filter.getLeadStatus() > 0) {
                s.selection.add(TABLE_NAME + "." + STATUS_ID + " = ?", oper_filter.getLeadStatus().toString());
            } else {
                s.selection.addSql(TABLE_NAME + "." + STATUS_ID + " NOT IN (" + Utils.implode(", ", Constants.LEAD_CLOSED_STATUSES) + ")");
            }

            if (oper_filter.getResponsibleUID().size() > 0) {
                s.selection.addSql(TABLE_NAME + "." + RESPONSIBLE_USER_ID + " IN (" + Utils.implode(",", oper_filter.getResponsibleUID().toArray(new Integer[oper_filter.getResponsibleUID().size()])) + ")");
            }

            if (oper_filter.getWithTasks() != null) {
                // withTasks null means no task condition. 0 keeps leads whose joined task row is
                // missing or has status 1. -1 keeps leads with a task past its deadline whose
                // status is not 1. Any other value is an upper timestamp bound: with now = 1000
                // and withTasks = 5000, a lead matches if it has a task with status not 1 and
                // complete_till from 1000 to 5000.
                s.tablesFrom += " LEFT JOIN Task as Task ON Task._element_id = " + TABLE_NAME + "." + _ID + " AND Task.element_type = 2";

                if (oper_filter.getWithTasks() == 0) {
                    // без задач
                    // нужны только Лиды без задач или Лиды с выполненными задачами
                    s.selection.addSql("(Task." + _ID + " IS NULL OR Task.status = 1)"); // 1 или NULL - выполнено
                } else {
                    int current = AmoAccount.getTimeStamp();
                    if (oper_filter.getWithTasks() == -1) {
                        // просроченные
                        s.selection.add("Task.complete_till < ?", String.valueOf(current)); // complete_till < current И status не 1
                        s.selection.add("Task.status <> ?", "1");
                    } else {
                        // на сегодня или на выбранную дату
                        s.selection.add("Task.complete_till >= ?", String.valueOf(current));
                        s.selection.add("Task.complete_till <= ?", String.valueOf(oper_filter.getWithTasks()));
                        s.selection.add("Task.status <> ?", "1");
                    }
                }
            }

            // Remaining filter conditions are added by the filter itself, which gets the key
            // column and the lead type code.
            oper_filter.populateDbHelperSelect(s, TABLE_NAME+"."+_ID, String.valueOf(AmoLead.TYPE_LEAD));
        }

        // американский формат адреса
        Utils.addAmericanAddressFilter(oper_filter, s);

        s.projection = projection.toArray(new String[projection.size()]);

        // Grouping by the local key collapses the extra rows that the tag and task joins can
        // create per lead. Newest leads come first.
        s.groupBy = TABLE_NAME + "." + _ID;
        s.sortOrder = TABLE_NAME + "." + DATE_CREATE + " DESC";
        return s;
    }

    public Cursor getAllCursor(AmoAccount amoAccount, LeadFilter oper_filter) {

        SQLiteDatabase db = getReadableDatabase();
        // The caller gets an open cursor and must close it. The database reference is taken before
        // the query is built.
        db.acquireReference();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        DbHelper.Selector s = getSelector(amoAccount, oper_filter);
        qb.setTables(s.tablesFrom);

        return qb.query(db, s.projection, s.getSelection(), s.getSelectionArgs(), s.groupBy, s.having, s.sortOrder);

    }

    @Nullable
    public AmoLead get(int _id) {
        return get(_id, false);
    }
    @Nullable
    public AmoLead get(int _id, boolean dont_check_rights) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(
                TABLE_NAME,  // таблица
                null, // все колоноки
                _ID + "=?",
                new String[]{String.valueOf(_id)},
                null,
                null,
                null,
                null
        );
        boolean checkRights = !dont_check_rights;
        try {
            return _get(c, checkRights);
        } finally {
            c.close();
        }
    }

    @Nullable
    public AmoLead get(long id) {
        return get(id,false);
    }
    @Nullable
    public AmoLead get(long id, boolean dont_check_rights) {
        // A remote id of 0 or below returns a fresh empty lead, not null, without querying.
        if (id <= 0) {
            return new AmoLead(getContext());
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(
                TABLE_NAME,  // таблица
                null, // все колоноки
                ID + "=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null,
                null
        );
        boolean checkRights = !dont_check_rights;
        try {
            return _get(c, checkRights);
        } finally {
            c.close();
        }
    }

    @Nullable
    private AmoLead _get(Cursor c, boolean check_rights) {
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            AmoLead lead = new AmoLead(getContext());
            lead.populate(c);
            if (check_rights && !AmoAccount.getInstance(getContext()).canViewLead(lead)) lead = null;
            return lead;
        }
        return null;
    }

    private ContentValues getLeadContentValues(AmoLead lead) {
        ContentValues values = new ContentValues();
        // A lead with no positive remote id is stored with NULL in ID. This lets the unsync query
        // find it with IS NULL and keeps it clear of the UNIQUE constraint. _id is never put here,
        // so updates leave the key unchanged and inserts let SQLite assign it.
        values.put(LeadTableHelper.ID, lead.id > 0 ? lead.id : null);
        values.put(LeadTableHelper.NAME, lead.name);
        values.put(LeadTableHelper.DATE_CREATE, lead.date_create);
        values.put(LeadTableHelper.CREATED_BY, lead.created_user_id);
        values.put(LeadTableHelper.LAST_MODIFIED, lead.last_modified);
        values.put(LeadTableHelper.STATUS_ID, lead.status_id);
        values.put(LeadTableHelper.PRICE, lead.price);
        values.put(LeadTableHelper.RESPONSIBLE_USER_ID, lead.responsible_user_id);
        values.put(LeadTableHelper._COMPANY_ID, lead._company_id);
        values.put(LeadTableHelper.SYNCED, lead.synced);
        values.put(LeadTableHelper.DELETED, lead.deleted);
        values.put(LeadTableHelper.GROUP_ID, lead.group_id);
        if (Log.Enabled()) Log.W(1, " " + values.toString());
        return values;
    }

    /**
     * Ids of 0 or below are ignored. If the row is currently marked synced, its present copy is
     * saved to the shadow table before the flag and last_modified are overwritten. This means a
     * synced-to-unsynced change keeps the last synced version.
     */
    public void setSynced(int _lead_id, boolean synced) {
        if (_lead_id > 0) {
            if (Log.Enabled()) Log.W(1, "LeadDbOpenHelper.setSynced() _lead_id=" + _lead_id);
            ContentValues values = new ContentValues();
            values.put(SYNCED, synced ? 1 : 0);
            values.put(LAST_MODIFIED, AmoAccount.getTimeStamp());
            // The count query only tests whether this row exists with SYNCED=1, and the result is
            // 0 or 1 since _ID is the primary key.
            Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + LeadTableHelper.TABLE_NAME + " WHERE " + LeadTableHelper.SYNCED + "=1 AND " + _ID + "=" + _lead_id, null);
            if (c.moveToFirst()) {
                if (c.getInt(0) > 0) { // существует неотредактированная ранее версия
                    dbh.getShadow().save(get(_lead_id));
                }
            }
            c.close();
            this.getWritableDatabase().update(
                    LeadTableHelper.TABLE_NAME,
                    values,
                    LeadTableHelper._ID + " = ?",
                    new String[]{
                            String.valueOf(_lead_id)
                    }
            );
        }
    }

    /**
     * Column names shared by the queries above. Names starting with an underscore hold local row
     * keys, and the others hold remote values.
     */
    public static final String
            _ID = "_id",
            ID = "id",
            NAME = "name",
            LAST_MODIFIED = "last_modified", // внутреннее
            DATE_CREATE = "date_create",
            CREATED_BY = "created_user_id",
            STATUS_ID = "status_id",
            PRICE = "price",
            RESPONSIBLE_USER_ID = "responsible_user_id",
            _COMPANY_ID = "_company_id",
            GROUP_ID = "group_id",

            DELETED = "deleted",
            SYNCED = "synced", // Имеет ли изменения, которые следует синхронизировать?

            _LEAD_ID = "_lead_id",
            _TAG_ID = "_tag_id";

    public static final String
            TABLE_NAME = "Lead",
            TABLE_NAME_TAGS = "TagsLead";


    /**
     * Does nothing unless the lead reports changed tags. Otherwise it replaces the lead's tag
     * rows, keyed by the local _id, with one row per current tag.
     */
    public void saveTags(AmoLead lead) {
        if (lead.tagsHasChanged()) {
            SQLiteDatabase db = getWritableDatabase();
            // очищаем все
            db.delete(LeadTableHelper.TABLE_NAME_TAGS, _LEAD_ID + " = ?", new String[]{String.valueOf(lead._id)});
            // записываем новые теги
            for (AmoTag tag : lead.getTags()) {
                ContentValues cv = new ContentValues();
                cv.put(_LEAD_ID, lead._id);
                cv.put(_TAG_ID, tag._id);
                db.insert(LeadTableHelper.TABLE_NAME_TAGS, null, cv);
            }
        }
    }

    /**
     * Returns the distinct tag ids used by any of the given local lead ids, in the order the
     * cursor returns them. The array is sized from the cursor count, so it is filled exactly.
     */
    public Integer[] getTagIds(Integer... leadIds) {
        SQLiteDatabase db = getReadableDatabase();

        // GROUP BY makes each tag id appear once, even if several of the given leads share it.
        Cursor c = db.query(
                LeadTableHelper.TABLE_NAME_TAGS,
                new String[]{
                        _TAG_ID,
                },
                _LEAD_ID+" IN ("+ Utils.implode(",", leadIds)+")",
                null,
                _TAG_ID,
                null,
                null,
                null
        );

        try {
            Integer[] tagIds = new Integer[c.getCount()];
            int i = 0;
            int idx_tag_id = c.getColumnIndex(_TAG_ID);
            while (c.moveToNext()) {
                tagIds[i++] = c.getInt(idx_tag_id);
            }
            return tagIds;
        } finally {
            c.close();
        }
    }

    /**
     * Reads the lead's tag ids by local _id, then turns them into AmoTag objects through the tag
     * helper.
     */
    public ArrayList<AmoTag> getTags(AmoLead lead) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(
                LeadTableHelper.TABLE_NAME_TAGS,
                new String[]{
                        _TAG_ID,
                },
                _LEAD_ID+"=?",
                new String[]{
                        String.valueOf(lead._id)
                },
                null,
                null,
                null,
                null
        );
        ArrayList<Integer> tagIds = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                tagIds.add(c.getInt(c.getColumnIndex(_TAG_ID)));
            }
        } finally {
            c.close();
        }
        return dbh.getTag()._get(tagIds);
    }

    /**
     * A null or empty id list returns an empty list without a query. Otherwise it matches leads by
     * remote ID, filtered by permission in the same way as getAllByCompany.
     */
    public ArrayList<AmoLead> getAllByExternalIds(ArrayList<Integer> jsonLeads, AmoAccount amoAccount) {
        ArrayList<AmoLead> leads = new ArrayList<>();
        if (jsonLeads != null && jsonLeads.size() != 0) {
            String canViewSub = "";

            try {
                switch (amoAccount.canViewLead()) {
                    default:
                        break; // показываем все лиды!
                    case AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE:
                        canViewSub = "AND " + TABLE_NAME + "." + LeadTableHelper.RESPONSIBLE_USER_ID + "=" + amoAccount.getCurrentUser().id;
                        break;
                    case AmoAccount.PERMISSION_ALLOWED_FOR_GROUP:
                        canViewSub = "AND " + TABLE_NAME + "." + LeadTableHelper.GROUP_ID + "=" + amoAccount.getCurrentUser().group;
                        break;
                    case AmoAccount.PERMISSION_DENIED:
                        canViewSub = "AND 0=1";
                        break;
                }
            } catch (Exception e) {
                if (Log.Enabled()) Log.W(e);
            }

            // The remote ids are joined into a single IN list in the SQL text, so each id in the
            // list is matched at most once per row.
            String whereIn = Utils.implode(jsonLeads);

            String sql = "select * from " + TABLE_NAME + " where " + ID + " IN (" + whereIn + ") " + canViewSub;
            Cursor c = getReadableDatabase().rawQuery(sql, null);
            try {
                while (c.moveToNext()) {
                    AmoLead lead = new AmoLead(getContext());
                    lead.populate(c);
                    leads.add(lead);
                }
            } finally {
                c.close();
            }
        }
        return leads;
    }
}
