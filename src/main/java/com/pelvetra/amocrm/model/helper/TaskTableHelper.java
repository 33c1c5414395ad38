/*
 * Persists tasks in the SQLite table Task and answers the queries that the task lists and sync
 * need. save and bulkInsert choose insert or update by whether _id is 0, then refresh the search
 * index through dbh and mirror the task into the device calendar, removing it there when it is
 * complete or deleted. Writes stamp timestamps, and new tasks without a server id get group_id
 * from the account, before _prepareValues builds the column values. Updates of tasks with a server
 * id may first copy the stored row to the shadow table. Reads turn cursors into AmoTask objects
 * through populate, while getAllCursor and getLinkedByLeads return open cursors that the caller
 * must close.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Pair;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.CalendarManager;
import com.pelvetra.amocrm.model.CalendarManagerCreator;
import com.pelvetra.amocrm.utils.FilterDateHelper;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.filter.TaskFilter;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class TaskTableHelper extends DbHelper.Table {

    public static final String TABLE_NAME = "Task";

    public static final String _ID = "_id";
    /**
     * Local _id of the element the task is attached to; the joins compare it with Lead._id.
     */
    public static final String _ELEMENT_ID = "_element_id";
    /**
     * Server id, declared BIGINT UNIQUE; it stays NULL until the task has a positive id.
     */
    public static final String ID = "id";
    public static final String ELEMENT_TYPE = "element_type";

    public static final String LAST_MODIFIED = "last_modified";
    public static final String DATE_CREATE = "date_create";
    public static final String CREATED_BY = "created_user_id";
    public static final String TEXT = "text"; // Message of Task
    public static final String RESPONSIBLE_USER_ID = "responsible_user_id";
    public static final String COMPLETE_TILL = "complete_till";
    public static final String STATUS = "status";
    public static final String TASK_TYPE = "task_type";
    public static final String GROUP_ID = "group_id";
    public static final String DELETED = "deleted";
    public static final String SYNCED = "synced";

    /**
     * Compared with the deleted column: a row whose deleted value equals 1 counts as removed.
     */
    public static final int TaskStatusDeleted = 1;
    /**
     * Compared with the status column: a status of 1 counts as done.
     */
    public static final int TaskStatusComplete = 1;

    public TaskTableHelper(DbHelper dbh) {
        super(dbh);
    }

    @Override
    String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(
                "create table " + TABLE_NAME +
                        " ( " + _ID + " integer primary key autoincrement, " +
                        ID + " BIGINT unique, " +
                        LAST_MODIFIED + " INTEGER, " +
                        DATE_CREATE + " INTEGER, " +
                        CREATED_BY + " INTEGER, " +
                        TEXT + " TEXT, " +
                        RESPONSIBLE_USER_ID + " INTEGER, " +
                        _ELEMENT_ID + " INTEGER, " +
                        ELEMENT_TYPE + " INTEGER, " +
                        COMPLETE_TILL + " INTEGER, " +
                        STATUS + " INTEGER, " +
                        TASK_TYPE + " INTEGER, " +
                        GROUP_ID + " INTEGER, " +
                        DELETED + " INTEGER, " +
                        SYNCED + " INTEGER )"
        );
        db.execSQL("create index tsk1 on " + TABLE_NAME + " (" + _ID + ", " + ID + ", " + DELETED + ")");
        // Column order matches the filters in getAllNotCompletedBetween and getAllCursor, which
        // test deleted, status and complete_till.
        db.execSQL("create index tsk2 on " + TABLE_NAME + " (" + DELETED + ", " + STATUS + ", " + COMPLETE_TILL + "," + ELEMENT_TYPE + ")");
        // Serves getIdsByElement and getAllByLeadId, which filter by attached element and type.
        db.execSQL("create index tsk3 on " + TABLE_NAME + " (" + _ELEMENT_ID + ", " + ELEMENT_TYPE + "," + DELETED + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public boolean save(AmoTask task) {

        // The calendar manager is created before the write, but it is used only after the row
        // exists.
        final CalendarManager calendarManager = CalendarManagerCreator.createCalendarManager(getContext());

        if (task._id == 0) {
            task.date_create = task.last_modified;
            insert(task);
        } else
            update(task);
        // Runs after insert so that a new task already carries its generated _id when search and
        // calendar see it.
        dbh.getSearch().updateTask(task);
        syncWithCalendar(calendarManager, task);

        return true;
    }


    /**
     * All tasks are written in one transaction. Any exception is logged and the transaction is
     * left unmarked, so endTransaction rolls back every row in the batch, while search and
     * calendar updates already made for earlier tasks stay in place. The exception is then thrown
     * on to the caller.
     */
    public void bulkInsert(final List<AmoTask> taskList) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        final CalendarManager calendarManager = CalendarManagerCreator.createCalendarManager(getContext());
        try {
            for (AmoTask task : taskList) {
                // The returned database replaces db, so the remaining writes and endTransaction
                // use that instance.
                db = Utils.yieldContendedSafely(db);
                if (task._id == 0) {
                    insertTask(db, task);
                } else {
                    updateTask(db, task);
                }

                dbh.getSearch().updateTask(task);
                syncWithCalendar(calendarManager, task);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            if (Log.Enabled())
                Log.W("Task bulkInsert error", ex);
            throw ex;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Complete or deleted tasks are removed from the calendar, and every other task is inserted or
     * updated there.
     */
    private void syncWithCalendar(CalendarManager calendarManager, AmoTask task) {
        if (task.status == TaskStatusComplete || task.deleted == TaskStatusDeleted) {
            calendarManager.deleteTask(task);
        } else {
            calendarManager.insertOrUpdateTask(task);
        }
    }

    /**
     * Same steps as update, but it writes through the db passed in, so it joins the caller's
     * transaction.
     */
    private void updateTask(SQLiteDatabase db, AmoTask task) {
        // When the task is known to the server and asks for it, the currently stored version,
        // looked up by task.id, goes to the shadow table before it is overwritten.
        if (task.id > 0 && task.settings.contains(AmoModel.Settings.BACKUP_SHADOW)) {
            dbh.getShadow().save(get(task.id)); // elementShadow
        }

        task.last_modified = AmoAccount.getTimeStamp();

        ContentValues values = getContentValues(task);
        // Matches by local _id. A count other than 1 is only logged, and the method returns
        // normally.
        int updatedTasks = db.update(TABLE_NAME, values, _ID + " = ?", new String[]{String.valueOf(task._id)});

        if (updatedTasks == 1) {
            if (Log.Enabled()) Log.W(1, "updateTask = " + task.getJSON());
        } else if (Log.Enabled()) Log.W(2, "task not updated, " +
                "updated task = " + updatedTasks + ", task:" + task.getJSON() );
    }

    /**
     * Creation and modification times get the same account timestamp. A task without a server id
     * takes its group from the responsible user, or from the current user when there is none. A
     * failed lookup is logged and group_id keeps its previous value.
     */
    private void insertTask(SQLiteDatabase db, AmoTask task) {
        task.date_create = task.last_modified;
        task.date_create = AmoAccount.getTimeStamp();
        task.last_modified = task.date_create;

        if (task.id <= 0) {
            try {
                if (task.responsible_user_id > 0)
                    task.group_id = AmoAccount.getInstance().getUser(task.responsible_user_id).group;
                else
                    task.group_id = AmoAccount.getInstance().getCurrentUser().group;
            } catch (Exception e) {
                if (Log.Enabled()) Log.W(e);
            }
        }

        ContentValues values = getContentValues(task);
        // A failed insert yields -1, which is stored in task._id.
        task._id = (int) db.insert(TABLE_NAME, null, values);
        if (Log.Enabled()) Log.W(1, "insertTask = " + task.getJSON());
    }

    private ContentValues getContentValues(AmoTask task) {
        ContentValues values = new ContentValues();
        _prepareValues(values, task);
        return values;
    }

    /**
     * Only rows with element_type 2 are returned. The value is written into the SQL text, so a
     * null _element_id gives "= null", which matches no row.
     */
    public ArrayList<AmoTask> getAllByLeadId(Integer _element_id) {
        ArrayList<AmoTask> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null,
                        _ELEMENT_ID + " = " + _element_id + " AND "
                                +  ELEMENT_TYPE + " = 2",
                        null, null, null, null);
        try {
            return _getByCursor(c, list);
        } finally {
            c.close();
        }
    }

    public ArrayList<AmoTask> getAll() {

        ArrayList<AmoTask> list = new ArrayList<>();

        return _getAll(list);
    }

    private ArrayList<AmoTask> _getAll(ArrayList<AmoTask> list) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
        try {
            return _getByCursor(c, list);
        } finally {
            c.close();
        }
    }

    /**
     * Appends to the given list and returns that same list; a null or empty cursor leaves it
     * unchanged.
     */
    private ArrayList<AmoTask> _getByCursor(Cursor c, ArrayList<AmoTask> list) {
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    AmoTask task = new AmoTask(getContext());
                    task.populate(c);
                    list.add(task);
                }
            }
        }
        return list;
    }

    public ArrayList<AmoTask> getAllNewNotSynced() {
        return getAllNotSynced(false);
    }

    public ArrayList<AmoTask> getAllUpdatedNotSynced() {
        return getAllNotSynced(true);
    }

    /**
     * Selects rows with synced 0. With false it keeps rows whose server id is NULL, meaning never
     * sent; with true it keeps rows whose server id is set but whose local changes are unsent.
     * This split depends on _prepareValues storing NULL for ids of 0 or below.
     */
    private ArrayList<AmoTask> getAllNotSynced(Boolean isPersistentRemote) {
        ArrayList<AmoTask> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, SYNCED + " == 0 AND " + ID + (isPersistentRemote ? " NOT NULL" : " IS NULL"), null, null, null, null);
        if (c != null)
            try {
                if (c.getCount() > 0) {
                    while (c.moveToNext()) {
                        AmoTask task = new AmoTask(getContext());
                        task.populate(c);
                        list.add(task);
                    }
                }
            } finally {
                c.close();
            }
        return list;

    }

    /**
     * Looks up by local _id. Java picks this overload for an int argument and get(long) for a long
     * one, so the static type of the argument decides which column is searched.
     */
    @Nullable
    public AmoTask get(int _id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, _ID + "=?", new String[]{String.valueOf(_id)}, null, null, null, null);
        try {
            return _get(c);
        } finally {
            c.close();
        }
    }

    /**
     * Looks up by server id.
     */
    @Nullable
    public AmoTask get(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_NAME, null, ID + "=?", new String[]{Long.toString(id)}, null, null, null, null);
        try {
            return _get(c);
        } finally {
            c.close();
        }
    }

    /**
     * Returns the first row as a task, or null when the cursor is null or empty.
     */
    private AmoTask _get(Cursor c) {
        AmoTask task = null;
        if (c != null)
            if (c.getCount() > 0) {
                c.moveToFirst();
                task = new AmoTask(getContext());
                task.populate(c);
            }
        return task;
    }

    /**
     * Same stamping as insertTask, but it opens its own writable database and runs outside any
     * transaction.
     */
    public int insert(AmoTask task) {
        task.date_create = AmoAccount.getTimeStamp();
        task.last_modified = task.date_create;

        if (task.id <= 0) {
            try {
                if (task.responsible_user_id > 0) {
                    task.group_id = AmoAccount.getInstance().getUser(task.responsible_user_id).group;
                } else
                    task.group_id = AmoAccount.getInstance().getCurrentUser().group;
            } catch (Exception e) {
                if (Log.Enabled()) Log.W(e);
            }
        }

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = getContentValues(task);
        task._id = (int) db.insert(TABLE_NAME, null, values);

        if (Log.Enabled()) Log.W(1, "insertTask = " + task.getJSON());

        return task._id;
    }

    public int update(AmoTask task) {
        if (task.id > 0 && task.settings.contains(AmoModel.Settings.BACKUP_SHADOW)) {
            dbh.getShadow().save(get(task.id)); // elementShadow
        }

        task.last_modified = AmoAccount.getTimeStamp();

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = getContentValues(task);
        int updatedTasks = db.update(TABLE_NAME, values, _ID + " = ?", new String[]{String.valueOf(task._id)});

        if (updatedTasks == 1) {
            if (Log.Enabled()) Log.W(1, "updateTask = " + task.getJSON());
        } else if (Log.Enabled()) Log.W(2, "task not updated, " +
                "updated task = " + updatedTasks + ", task:" + task.getJSON() );
        return task._id;
    }

    private void _prepareValues(ContentValues values, AmoTask task) {
        // Keeps last_modified no earlier than date_create and changes the task object itself. For
        // example, date_create 1000 and last_modified 900 store 1000 in both columns.
        if (task.last_modified < task.date_create)
            task.last_modified = task.date_create;
        // Unlike the tag table, an id of 0 or below writes an explicit NULL, so an update also
        // clears any server id stored before.
        values.put(ID, task.id > 0 ? task.id : null);
        values.put(ELEMENT_TYPE, task.element_type);
        values.put(LAST_MODIFIED, task.last_modified);
        values.put(DATE_CREATE, task.date_create);
        values.put(CREATED_BY, task.created_user_id);
        values.put(TEXT, task.text);
        values.put(RESPONSIBLE_USER_ID, task.responsible_user_id);
        values.put(_ELEMENT_ID, task._element_id);
        values.put(DELETED, task.deleted);
        values.put(SYNCED, task.synced);
        values.put(COMPLETE_TILL, task.complete_till);
        values.put(STATUS, task.status);
        values.put(TASK_TYPE, task.task_type);
        values.put(GROUP_ID, task.group_id);
    }

    /**
     * BETWEEN includes both ends. start and end must not be null, because toString is called on
     * them. SQLite converts the string arguments to numbers when comparing them with the INTEGER
     * column.
     */
    public ArrayList<AmoTask> getAllNotCompletedBetween(Long start, Long end) {
        Cursor c = getReadableDatabase().query(TABLE_NAME, null,
                STATUS + " = 0 AND " + DELETED + " <> ? AND " + COMPLETE_TILL + " BETWEEN ? AND ?",
                new String[]{String.valueOf(TaskStatusDeleted), start.toString(), end.toString()}, null, null, null, null);
        ArrayList<AmoTask> list = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                AmoTask task = new AmoTask(getContext());
                task.populate(c);
                list.add(task);
            }
        } finally {
            c.close();
        }
        return list;
    }


    /**
     * Clauses are collected as keys of a HashMap, each holding exactly one ?, with its argument as
     * the value. keySet and values iterate the unmodified map in the same order, so each
     * placeholder lines up with its argument. A later put with the same clause text replaces the
     * earlier argument.
     */
    public Cursor getAllCursor(AmoAccount amoAccount, TaskFilter filter) {
        SQLiteDatabase db = getReadableDatabase();
        db.acquireReference();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        HashMap<String,String> projection = new HashMap<String,String>();
        HashMap<String,String> selection = new HashMap<>();
        String tables;

        String canViewLead = "";
        try {
            // The permission condition goes into the ON clause of the LEFT JOIN, not into WHERE.
            // Tasks on leads the user cannot view still appear, but with NULL lead_name and
            // lead_status. If the check throws, the error is logged and no condition is added.
            switch (amoAccount.canViewLead()) {
                case AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE: {
                    canViewLead = " AND L.responsible_user_id="+amoAccount.getCurrentUser().id+" ";
                    break;
                }
                case AmoAccount.PERMISSION_ALLOWED_FOR_GROUP: {
                    canViewLead = " AND L.group_id="+amoAccount.getCurrentUser().group+" ";
                    break;
                }
                case AmoAccount.PERMISSION_DENIED: {
                    canViewLead = " AND 0=1 ";
                    break;
                }
            }
        } catch (Exception e) {
            if (Log.Enabled()) Log.W(e);
        }

        tables = TABLE_NAME + " LEFT JOIN Lead as L " +
                    "ON (" +
                        TABLE_NAME+"." + TaskTableHelper._ELEMENT_ID +
                        " = L._id" +
                        " AND " + TABLE_NAME+"." + TaskTableHelper.ELEMENT_TYPE +
                        " = 2" + canViewLead +
                    ")";

        // qb.query gets null columns, so SQLiteQueryBuilder selects every value in this projection
        // map.
        projection.put(TABLE_NAME, TABLE_NAME+".*");
        projection.put("lead_name", "L.name AS lead_name");
        projection.put("lead_status", "L.status_id AS lead_status");

        selection.put(TABLE_NAME + "." + DELETED + " <> ?", "1");

        if (filter!=null) {
            if (filter.getSearch()!=null) {
                // Joins the search result table on task _id, so only matching tasks remain. If
                // building that table fails, the stack trace is printed and the search is left out
                // of the query.
                try {
                    tables += " JOIN " + dbh.createSearchTmp(4, filter.getSearch()) + " AS S " +
                                "ON S._element_id = "+TABLE_NAME+"."+_ID;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Status codes: 1 means overdue (open and due before now), 2 means status 1, any other
            // positive code and -1 mean status 0, and 0 or other negatives add no status clause.
            if (filter.getStatus()==1) {
                selection.put(TABLE_NAME + "." + TaskTableHelper.COMPLETE_TILL + " < ?",
                        String.valueOf(AmoAccount.getTimeStamp()));
                selection.put(TABLE_NAME + "." + TaskTableHelper.STATUS + " = ?", "0");
            } else if (filter.getStatus()>0) {
                selection.put(TABLE_NAME + "." + TaskTableHelper.STATUS + " = ?",
                        filter.getStatus()==2?"1":"0");
            } else if (filter.getStatus()==-1) {
                selection.put(TABLE_NAME + "." + TaskTableHelper.STATUS + " = ?", "0");
            }
            if (filter.getResponsibleUID().size()>0) {
                // The ids are written straight into the SQL. The trailing "AND ?" with a constant
                // argument keeps this key paired with exactly one value.
                selection.put(TABLE_NAME + "." + RESPONSIBLE_USER_ID + " IN (" +
                        Utils.implode(",", filter.getResponsibleUID().toArray(new Integer[filter.getResponsibleUID().size()]))
                        + ") AND ?", "1=1");
            }
            if (filter.getTypes().size()>0) {
                selection.put(TABLE_NAME + "." + TASK_TYPE + " IN (" +
                        Utils.implode(",", filter.getTypes().toArray(new Integer[filter.getTypes().size()]))
                        + ") AND ?", "1=1");
            }
            // A positive value is an upper bound, with now as the lower bound. If it equals the
            // end of tomorrow, the lower bound becomes the last second of today instead, so only
            // tomorrow's tasks match. A value of -1 uses the stored date interval, and 0 or other
            // negatives keep only tasks due before now.
            if (filter.getTaskTimeUntil() != null) {
                int current = AmoAccount.getTimeStamp();
                if (filter.getTaskTimeUntil() > 0) {
                    if (!filter.getTaskTimeUntil().equals(getTomorrowTimeStamp())){
                        selection.put(TABLE_NAME + "." + TaskTableHelper.COMPLETE_TILL + " >= ?",
                                String.valueOf(current));
                        selection.put(TABLE_NAME + "." + TaskTableHelper.COMPLETE_TILL + " <= ?",
                                String.valueOf(filter.getTaskTimeUntil()));
                    }else { // tomorrow tasks, from end of current day to end of tomorrow
                        selection.put(TABLE_NAME + "." + TaskTableHelper.COMPLETE_TILL + " > ?",
                                String.valueOf(new FilterDateHelper().getCurrentDayLastSecTimeStamp()));
                        selection.put(TABLE_NAME + "." + TaskTableHelper.COMPLETE_TILL + " <= ?",
                                    String.valueOf(filter.getTaskTimeUntil()));
                    }
                } else if (filter.getTaskTimeUntil() == -1) {
                    @Nullable
                    final Pair<Date, Date> interval = (Pair<Date, Date>) filter.get(TaskFilter.CODE_WITH_TASKS_INTERVAL);
                    // Without a stored interval no date bounds are added.
                    if (interval != null) {
                        AmoAccount.getInstance();
                        selection.put(TABLE_NAME + "." + TaskTableHelper.COMPLETE_TILL + " >= ?",
                                String.valueOf(interval.first.getTime() / 1000));
                        // The end date is inclusive: the bound is the last second of that day, so
                        // a second of 2024-01-02 00:00 gives 2024-01-02 23:59:59. It is a key of its
                        // own, so the overdue status bound "< ?" stays beside it.
                        selection.put(TABLE_NAME + "." + TaskTableHelper.COMPLETE_TILL + " <= ?",
                                String.valueOf((interval.second.getTime() + TimeUnit.DAYS.toMillis(1)) / 1000 - 1));
                    }
                } else { //Expired
                    selection.put(TABLE_NAME + "." + TaskTableHelper.COMPLETE_TILL + " < ?",
                            String.valueOf(current));
                }
            }
        }

        qb.setTables(tables);
        qb.setProjectionMap(projection);

        // Grouping by task _id collapses duplicate rows that the joins can produce. The result is
        // ordered by due time, earliest first.
        Cursor c = qb.query(
                db,
                null,
                Utils.implode(" AND ", selection.keySet().toArray(new String[selection.size()])),
                selection.values().toArray(new String[selection.size()]),
                TABLE_NAME + "." + _ID,
                null,
                COMPLETE_TILL + " ASC"
        );

        return c;
    }

    /**
     * Last second of today plus 86400 seconds, which is the last second of tomorrow.
     */
    private Long getTomorrowTimeStamp() {
        final FilterDateHelper dateHelper = new FilterDateHelper();
        return dateHelper.getCurrentDayLastSecTimeStamp()
                + TimeUnit.DAYS.toSeconds(1);
    }

    public int[] getIdsByContact(int _element_id) {
        return getIdsByElement(_element_id, AmoContact.TYPE_CONTACT);
    }

    public int[] getIdsByLead(int _element_id) {
        return getIdsByElement(_element_id, AmoLead.TYPE_LEAD);
    }

    /**
     * The array is sized from getCount; when nothing matches, an empty array is returned.
     */
    public int[] getIdsByElement(int _element_id, int element_type) {
        Cursor c = getReadableDatabase().rawQuery("select _id from " + TABLE_NAME +" where "+_ELEMENT_ID+" = ? AND "+ELEMENT_TYPE+" = ?",
                new String[] {String.valueOf(_element_id), String.valueOf(element_type)});
        try {
            int len = c.getCount();
            int[] ids = new int[0];
            if (len > 0) {
                ids = new int[len];
                int i = 0;
                while (c.moveToNext()) {
                    ids[i] = c.getInt(c.getColumnIndex(_ID));
                    i++;
                }
            }
            return ids;
        } finally {
            c.close();
        }
    }

    public Cursor getLinkedByLeads(String[] selectionArgs) {
        SQLiteDatabase db = getReadableDatabase();
        // For each lead _id given, returns the earliest due time among its open tasks and the
        // number of its non-deleted tasks, both limited to element_type 2. The two LEFT JOINs
        // multiply rows, so the count uses DISTINCT, while MIN is unaffected. MIN is NULL when no
        // open task exists. The ids are joined into the SQL text, no arguments are bound, and ids
        // with no Lead row return nothing.
        return db.rawQuery(
                "SELECT " +
                "lead._id" +
                ",MIN(task_out." + COMPLETE_TILL + ")" +
                ",COUNT(DISTINCT task2_exist."+_ID+")" +
                " FROM Lead as lead " +
                    "LEFT JOIN "+ TaskTableHelper.TABLE_NAME + " as task_out " +
                    " ON task_out." + _ELEMENT_ID + " == lead._id " +
                    " AND task_out." + TaskTableHelper.ELEMENT_TYPE + " == 2 " +
                    " AND task_out." + TaskTableHelper.STATUS + " <> " + TaskStatusComplete +
                        "   AND task_out." + TaskTableHelper.DELETED + " <> " + TaskStatusDeleted + " " +
                    " LEFT JOIN "+ TaskTableHelper.TABLE_NAME + " as task2_exist " +
                    " ON task2_exist." + _ELEMENT_ID + " == lead._id " +
                    " AND task2_exist." + TaskTableHelper.ELEMENT_TYPE + " == 2 " +
                    " AND task2_exist." + TaskTableHelper.DELETED + " <> " + TaskStatusDeleted +
                " WHERE lead._id IN (" + Utils.implode(",", selectionArgs) + ")" +
                    " GROUP BY lead._id", null);
    }


    /**
     * Asks the table helper for the task's element_type to turn the local _element_id into an
     * external id. Any exception, including one from the lookup of the table, gives -1.
     */
    public long getElementId(AmoTask amoTask){
        long externalId;
        try {
            externalId = dbh.getTableByType(amoTask.element_type).getExternalId(amoTask._element_id);
        }catch (Exception e){
            if (Log.Enabled()) Log.W(e);
            externalId = -1;
        }
        return externalId;
    }


}
