package com.pelvetra.amocrm.model.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvetra.amocrm.amocrmApp;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoSyncModel;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;

/**
 * The local store: one database file per account, holding the tables of every table helper.
 * Without an account id a temporary database is used instead.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "Data";
    private static final String TEMP_DB_NAME = "Temp.db";
    /**
     * Raising this runs onUpgrade of every table helper on each account database the next time it
     * is opened.
     */
    private static final int DB_VERSION = 3;

    private static DbHelper instance = null;

    private final Context mContext;

    private final ContactTableHelper mContact;
    private final LeadTableHelper mLead;
    private final TaskTableHelper mTask;
    private final NoteTableHelper mNote;
    private final TagTableHelper mTag;
    private final StatusTableHelper mStatus;
    private final LinkTableHelper mLink;
    private final ShadowTableHelper mShadow;
    private final SearchDbHelper mSearch;
    private final CustomFieldTableHelper mCustomField;
    private final AccountTableHelper mAccount;

    private DbHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
        mContext = context;
        // dbMigrate attaches the old database files on one connection, so the journal stays
        // out of WAL mode (this also turns off the compatibility WAL of newer systems).
        setWriteAheadLoggingEnabled(false);

        mContact = new ContactTableHelper(this);
        mLead = new LeadTableHelper(this);
        mTask = new TaskTableHelper(this);
        mNote = new NoteTableHelper(this);
        mTag = new TagTableHelper(this);
        mStatus = new StatusTableHelper(this);
        mLink = new LinkTableHelper(this);
        mShadow = new ShadowTableHelper(this);
        mSearch = new SearchDbHelper(this);
        mCustomField = new CustomFieldTableHelper(this);
        mAccount = new AccountTableHelper(this);
    }

    /**
     * Returns the helper of the current account's database. When the stored account id changes,
     * the next call opens the database of the new account.
     */
    public static synchronized DbHelper getInstance() {
        Context context = amocrmApp.getContext();
        String name = getDbName(context);
        // The helper is replaced when the app context object or the account id has changed, so one
        // helper never serves another account's file.
        if (instance == null || instance.mContext != context
                || !name.equals(instance.getDatabaseName())) {
            instance = new DbHelper(context, name);
        }
        return instance;
    }

    /**
     * Database name depending on the current account id, the temporary name when there is none.
     */
    private static String getDbName(Context context) {
        // Example: account id 123 gives the file Data_123.db. A null or empty id gives Temp.db.
        String account_id = SharedPreferencesHelper.getInstance(context).getAccountId();
        if (account_id != null && account_id.length() > 0) {
            return DB_NAME + "_" + account_id + ".db";
        }
        return TEMP_DB_NAME;
    }

    public boolean isTemp() {
        // True when no account id was stored at the moment this helper was made.
        return TEMP_DB_NAME.equals(getDatabaseName());
    }

    private Table[] getTables() {
        // onCreate and onUpgrade visit the tables in this order. A new table helper must be listed
        // here, or its tables are never created.
        return new Table[] {
                mContact, mLead, mTask, mNote, mTag, mStatus, mLink, mShadow, mSearch,
                mCustomField, mAccount
        };
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Table table : getTables()) {
            table.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Table table : getTables()) {
            table.onUpgrade(db, oldVersion, newVersion);
        }
    }

    public ContactTableHelper getContact() {
        return mContact;
    }

    public LeadTableHelper getLead() {
        return mLead;
    }

    public TaskTableHelper getTask() {
        return mTask;
    }

    public NoteTableHelper getNote() {
        return mNote;
    }

    public TagTableHelper getTag() {
        return mTag;
    }

    public StatusTableHelper getStatus() {
        return mStatus;
    }

    public LinkTableHelper getLink() {
        return mLink;
    }

    public ShadowTableHelper getShadow() {
        return mShadow;
    }

    public SearchDbHelper getSearch() {
        return mSearch;
    }

    public CustomFieldTableHelper getCustomField() {
        return mCustomField;
    }

    public AccountTableHelper getAccount() {
        return mAccount;
    }

    /**
     * Saves a model coming back from the server with the helper of its type.
     */
    public void saveModel(AmoSyncModel model) {
        // Models of any other type are skipped without error.
        if (model instanceof AmoContact) {
            mContact.save((AmoContact) model);
        } else if (model instanceof AmoLead) {
            mLead.save((AmoLead) model);
        } else if (model instanceof AmoTask) {
            mTask.save((AmoTask) model);
        }
    }

    /**
     * Helper of an element type: 1 and 3 contacts, 2 leads, 4 tasks.
     */
    public Table getTableByType(int elementType) {
        switch (elementType) {
            // Companies (3) are kept in the contact table.
            case 1:
            case 3:
                return mContact;
            case 2:
                return mLead;
            case 4:
                return mTask;
            default:
                throw new IllegalArgumentException("Unknown element type " + elementType);
        }
    }

    /**
     * Returns a subquery, to be joined "AS S ON S._element_id = ...", of the elements of a type
     * (1 contacts and companies, 2 leads, 4 tasks) whose search text matches the LIKE pattern.
     * A save replaces an element's index row; where an index still holds several rows of one
     * element, only the newest is matched.
     */
    public String createSearchTmp(int elementType, String like) throws Exception {
        String table, column;
        // Type 3 is rejected here; companies are searched under type 1 with contacts.
        switch (elementType) {
            case 1:
                table = SearchDbHelper.TABLE_NAME;
                column = SearchDbHelper._CONTACT_ID;
                break;
            case 2:
                table = SearchDbHelper.TABLE_NAME_LEAD;
                column = SearchDbHelper._LEAD_ID;
                break;
            case 4:
                table = SearchDbHelper.TABLE_NAME_TASK;
                column = SearchDbHelper._TASK_ID;
                break;
            default:
                throw new Exception("Unknown element type " + elementType);
        }
        // Example: type 2 with like "%acme%" selects the lead index's element column where the
        // newest row's text matches '%acme%'. sqlEscapeString quotes the pattern, so a quote
        // inside it stays text, while % and _ still act as wildcards.
        return "(SELECT " + column + " AS _element_id FROM " + table
                + " WHERE rowid IN (SELECT MAX(rowid) FROM " + table + " GROUP BY " + column + ")"
                + " AND " + SearchDbHelper.TEXT + " LIKE " + DatabaseUtils.sqlEscapeString(like) + ")";
    }

    /**
     * Base of the table helpers; each creates its own tables in onCreate.
     */
    public static abstract class Table {
        protected final DbHelper dbh;

        public Table(DbHelper dbh) {
            this.dbh = dbh;
        }

        abstract String getTableName();

        public abstract void onCreate(SQLiteDatabase db);

        public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

        public SQLiteDatabase getWritableDatabase() {
            return dbh.getWritableDatabase();
        }

        public SQLiteDatabase getReadableDatabase() {
            return dbh.getReadableDatabase();
        }

        public Context getContext() {
            return dbh.mContext;
        }

        /**
         * Local _id of the row with this server id, 0 when there is none.
         */
        public int getInnerId(long id) {
            // 0 can mean "none" because autoincrement _id values start at 1.
            int _id = 0;
            // Every table using this must have both an _id and an id column.
            Cursor c = getReadableDatabase().query(getTableName(), new String[] { "_id" },
                    "id = ?", new String[] { String.valueOf(id) }, null, null, null);
            try {
                if (c.moveToFirst()) {
                    // If the server id occurs more than once, the first row returned wins.
                    _id = c.getInt(0);
                }
            } finally {
                c.close();
            }
            return _id;
        }

        /**
         * Server id of the row with this local _id, 0 when there is none.
         */
        public long getExternalId(int _id) {
            long id = 0;
            Cursor c = getReadableDatabase().query(getTableName(), new String[] { "id" },
                    "_id = ?", new String[] { String.valueOf(_id) }, null, null, null);
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                }
            } finally {
                c.close();
            }
            return id;
        }
    }

    /**
     * Parts of a query built by the list helpers and the filters.
     */
    public static class Selector {
        public String tablesFrom;
        public String[] projection;
        /**
         * The selection keeps the SQL and its arguments together, so the placeholders and values
         * stay in step.
         */
        public SqlSelection selection = new SqlSelection();
        public String groupBy;
        public String having;
        public String sortOrder;

        public String getSelection() {
            return selection.getSql();
        }

        public String[] getSelectionArgs() {
            return selection.getArray();
        }
    }
}
