/*
 * Stores contacts and companies in a local SQLite table, plus a tag-link table, using the shared
 * DbHelper and the account's view permissions. save and bulkInsert write the row first, keyed on
 * the local _id, then rewrite tags, custom fields, lead links and the search index. The order
 * matters because the later steps need the _id that insertContact fills in. Read methods return
 * models or cursors. getSelector builds filtered list queries whose joins to lead, task, search
 * and custom-field tables are collapsed by grouping on _id. Rows carry a local _id, an optional
 * remote id and a synced flag that drives the sync queries.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.model.AmoTag;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.filter.ContactFilter;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ContactTableHelper extends DbHelper.Table {
	public static final String TABLE_NAME = "Contact";
	/**
	 * Link table with no key or uniqueness constraint, holding one row per tag and contact pair;
	 * saveTags deletes and rewrites a contact's rows as a whole.
	 */
	public static final String TABLE_NAME_TAGS = "TagsContact";

	/**
	 * _ID is the local autoincrement key used by every join in this class; ID is the remote id,
	 * stored as NULL while a record has no positive remote id (see getContactContentValues).
	 */
	public static final String
			_ID = "_id", ID = "id", DATE_CREATE = "date_create",
			NAME = "name", SNAME = "sname", PHOTO = "photo",
			TYPE = "type", DELETED = "deleted",
			_COMPANY_ID = "_company_id",
			CREATED_BY = "created_user_id",
			// ответственный
			RESPONSIBLE_USER_ID = "responsible_user_id",
			LAST_MODIFIED = "last_modified",
			GROUP_ID = "group_id",
			SYNCED = "synced";

	public static final String _TAG_ID = "_tag_id";

	/**
	 * Holds the local Contact._id, not the remote id, as written by saveTags.
	 */
	public static final String _CONTACT_ID = "_contact_id";

	public ContactTableHelper(DbHelper dbh) {
		super(dbh);
	}

	@Override
	String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because SQLite lets a unique column hold many NULLs, any number of rows still lacking a
		// remote id can coexist under the unique ID constraint.
		db.execSQL("create table "
				+ TABLE_NAME
				+ " ( "
				+ _ID
				+ " integer primary key autoincrement, "
				+ ID + " INTEGER unique, "
				+ DATE_CREATE + " INTEGER, "
				+ CREATED_BY + " INTEGER,"
				+ NAME + " TEXT, "
				+ SNAME + " TEXT, "
				+ PHOTO + " TEXT, "
				+ RESPONSIBLE_USER_ID + " INTEGER, "
				+ TYPE + " INTEGER, "
				+ LAST_MODIFIED + " INTEGER, "
				+ _COMPANY_ID + " INTEGER, "
				+ DELETED + " INTEGER, "
				+ SYNCED + " INTEGER, "
				+ GROUP_ID + " INTEGER"
				+ ")");

		db.execSQL("create index cntct1 on "
				+ TABLE_NAME
				+ " (" + _ID + ", " + TYPE + ", " + NAME + ", " + DELETED
				+ ", " + _COMPANY_ID + ")");

		db.execSQL("create index cntct2 on " +
				TABLE_NAME +
				" (" +
				_ID + ", " +
				ID + ", " +
				DELETED +
				")"
		);
		db.execSQL("create table "
				+ TABLE_NAME_TAGS
				+ " ( "
				+ _TAG_ID + " INTEGER, "
				+ _CONTACT_ID + " INTEGER "
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Always returns true; errors surface as exceptions. DONT_SYNC_DEPENDENCIES is added before
	 * the link update and is not removed here, so it stays in contact.settings after the call.
	 */
	public boolean save(AmoContact contact) {
		if (contact._id == 0) {
			insertContact(contact);
		} else {
			updateContact(contact);
		}
		saveTags(contact);

		this.dbh.getCustomField().saveModel(contact);

		contact.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
		this.dbh.getLink().updateForContact(contact, false);
		this.dbh.getSearch().updateContact(contact);

		return true;
	}

	/**
	 * Runs the same per-contact steps as save, but inside one transaction so the whole batch
	 * commits or rolls back together.
	 */
	public void bulkInsert(List<AmoContact> contacts) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (AmoContact contact : contacts) {
				// db is reassigned on every pass, and the finally block ends the transaction on
				// whichever handle the last call returned.
				db = Utils.yieldContendedSafely(db);
				saveContact(contact);
				saveTags(contact);

				this.dbh.getCustomField().saveModel(contact);
				contact.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
				this.dbh.getLink().updateForContact(contact, false);
				this.dbh.getSearch().updateContact(contact);
			}
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			if (Log.Enabled()) {
				Log.W("Contact bulkInsert error", ex);
			}
			throw ex;
		} finally {
			// If any contact throws, setTransactionSuccessful is skipped. Every write of the batch
			// made on this connection is then rolled back, and the exception goes on to the caller.
			db.endTransaction();
		}
	}

	/**
	 * Only the row write, without the tag, custom field, link and search steps that save adds.
	 */
	private void saveContact(AmoContact contact) {
		if (contact._id == 0) {
			insertContact(contact);
		} else {
			updateContact(contact);
		}
	}

	/**
	 * Updates by local _id and always stamps a fresh last_modified, whatever value the caller set.
	 */
	private void updateContact(AmoContact contact) {
		// The shadow copy is read before the update runs, so it holds the stored values rather
		// than the new ones.
		if (contact.id > 0 && contact.settings.contains(AmoModel.Settings.BACKUP_SHADOW)) {
			this.dbh.getShadow().save(get(contact.id));
		}
		contact.last_modified = AmoAccount.getTimeStamp();

		ContentValues values = getContactContentValues(contact);
	
		int updateContCount = getWritableDatabase().update(
				TABLE_NAME,
				values,
				_ID + " = ?",
				new String[] { String.valueOf(contact._id) });

		writeToLog(contact, updateContCount);
	}
	
	private void writeToLog(AmoContact contact, int updateContCount)
	{
		// _id is the primary key, so 1 is the only success count; 0 means no row carries this _id.
		if (updateContCount == 1 ) {
			                            if (Log.Enabled()) {
                                                Log.W(1,"updateCont [name=" + contact.name + ", id="
                                                    + contact.id + ", _id=" + contact._id + "]");
                                            };
		} else {
		                            if (Log.Enabled()) {
                                            Log.W(2,"Contact not updated, "
                                                        + "updateContCount = " + updateContCount + " "
                                                        + "Contact [name=" + contact.name + ", id="
                                                        + contact.id + ", _id=" + contact._id + "]");
		}
		}
	}

	private void insertContact(AmoContact contact) {
		// date_create and last_modified get the same timestamp on insert.
		contact.date_create = AmoAccount.getTimeStamp();
		contact.last_modified = contact.date_create;

		// group_id is derived only for records without a positive remote id. It comes from the
		// responsible user's group, or from the current user's group when no responsible user is
		// set. If that lookup throws, the error is logged and group_id keeps its prior value.
		if (contact.id <= 0) {
			try {
				if (contact.responsible_user_id > 0) {
					contact.group_id = AmoAccount.getInstance().getUser(contact.responsible_user_id).group;
				} else {
					contact.group_id = AmoAccount.getInstance().getCurrentUser().group;
				}
			} catch (Exception e) {
				if (Log.Enabled()) {
					Log.W(e);
				}
			}
		}

		ContentValues values = getContactContentValues(contact);
		
		// SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is narrowed
		// to int and stored as the model's _id.
		contact._id = (int) getWritableDatabase().insert(TABLE_NAME, null, values);

		if (Log.Enabled()) {
			 Log.W(1,"insertCont [name=" + contact.name + ", id="
			 + contact.id + ", _id=" + contact._id + "]");
		}
	}

	public ArrayList<AmoContact> getAllNewNotSynced(int contactType) {
		return getAllNotSynced(contactType, false);
	}

	public ArrayList<AmoContact> getAllUpdatedNotSynced(int contactType) {
		return getAllNotSynced(contactType, true);
	}

	/**
	 * isPersistentRemote picks rows that already have a remote id (true) or not (false). For
	 * example, true yields "type == ? AND synced == 0 AND id NOT NULL". The cursor is closed in
	 * finally even if populate throws.
	 */
	private ArrayList<AmoContact> getAllNotSynced(int contactType,
												  Boolean isPersistentRemote) {
		ArrayList<AmoContact> list = new ArrayList<AmoContact>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, TYPE + " == ? AND " + SYNCED
						+ " == 0 AND " + ID + (isPersistentRemote ? " NOT NULL" : " IS NULL"),
				new String[] { Integer.toString(contactType) }, null, null,
				null);
		try {
			while (c.moveToNext()) {
				AmoContact contact = new AmoContact(getContext());
				contact.populate(c);
				list.add(contact);
			}
		} finally {
			c.close();
		}

		return list;
	}

	/**
	 * Selects only the id and _id of contact-type rows whose synced flag is 1. getCount runs the
	 * query to count rows for the log; the caller owns and must close the returned cursor.
	 */
	public Cursor getAllNotSyncedWithPhone() {
		Cursor cursor;
		String query = "SELECT " + ID + "," + _ID + " FROM " + TABLE_NAME
				+ " WHERE " + TYPE + " = ? AND " + SYNCED + " == 1";
		SQLiteDatabase db = getReadableDatabase();
		cursor = db.rawQuery(query, new String[] { String.valueOf(AmoContact.TYPE_CONTACT) });

		int notSyncedWithPhoneContactCount = cursor.getCount();
		if (Log.Enabled()) {
			Log.W(3, "notSyncedWithPhoneContactCount = "
					+ notSyncedWithPhoneContactCount);
		}

		return cursor;
	}

	/**
	 * With a null filter the query keeps only the permission condition and the deleted = 0
	 * condition.
	 */
	public Cursor getAll(AmoAccount amoAccount) {
		return getAllByFilter(amoAccount, null);
	}

	/**
	 * Builds the FROM clause, projection, selection, grouping and ordering for list queries. Most
	 * filter parts either append a JOIN to tablesFrom or add a condition to the selection.
	 */
	private DbHelper.Selector getSelector(AmoAccount amoAccount,
										  ContactFilter filter) {

		DbHelper.Selector dbhSelector = new DbHelper.Selector();
		ArrayList<String> projection = new ArrayList<String>();
		dbhSelector.tablesFrom = TABLE_NAME;
		projection.add(TABLE_NAME + '.' + _ID);
		projection.add(TABLE_NAME + '.' + NAME);
		projection.add(TABLE_NAME + '.' + TYPE);
		projection.add(TABLE_NAME + '.' + _COMPANY_ID);

		// visibility conditions: whereT1 for contacts (type 1), whereT2 for companies (type 3)
		String where = "";
		// "1 = 1" stays in place for any permission value the switches below do not match, so that
		// type is then unrestricted.
		String whereT1 = "1 = 1", whereT2 = "1 = 1";
		try {
			switch (amoAccount.canViewContact(AmoContact.TYPE_CONTACT)) {
				case AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE:
					whereT1 = TABLE_NAME + '.' + RESPONSIBLE_USER_ID + '='
							+ amoAccount.getCurrentUser().id;
					break;
				case AmoAccount.PERMISSION_ALLOWED_FOR_GROUP:
					whereT1 = TABLE_NAME + '.' + GROUP_ID + '='
							+ (amoAccount.getCurrentUser().group);
					break;
				case AmoAccount.PERMISSION_DENIED:
					whereT1 = "0=1";
					break;
			}
			switch (amoAccount.canViewContact(AmoContact.TYPE_COMPANY)) {
				case AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE:
					whereT2 = TABLE_NAME + '.' + RESPONSIBLE_USER_ID + '='
							+ amoAccount.getCurrentUser().id;
					break;
				case AmoAccount.PERMISSION_ALLOWED_FOR_GROUP:
					whereT2 = TABLE_NAME + '.' + GROUP_ID + '='
							+ (amoAccount.getCurrentUser().group);
					break;
				case AmoAccount.PERMISSION_DENIED:
					whereT2 = "0=1";
					break;
			}
			// A filter of contact or company type uses only that type's condition. Any other type
			// leaves where empty, so the CASE below applies each condition per row. With contacts
			// limited to responsible user 7 and companies denied, the CASE reads "(CASE WHEN
			// Contact.type=TYPE_CONTACT THEN Contact.responsible_user_id=7 ELSE 0=1 END)".
			if (filter != null) {
				switch (filter.getType()) {
					case AmoContact.TYPE_CONTACT:
						where = whereT1;
						break;
					case AmoContact.TYPE_COMPANY:
						where = whereT2;

						break;
				}
			}
			if ( where.length() == 0) {
				where = "(CASE WHEN " + TABLE_NAME + '.' + TYPE
						+ "=" + AmoContact.TYPE_CONTACT + " THEN "
						+ whereT1 + " ELSE " + whereT2 + " END)";
			}

		} catch (Exception e) {
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		// where is still empty here only when an exception was thrown before the CASE was built;
		// in that case no visibility condition is applied.
		if (where.equals("")) {
			where = "1 = 1";
		}
		dbhSelector.selection.addSql(where);
		// Rows flagged deleted are left out of every list query.
		dbhSelector.selection.add(TABLE_NAME + '.' + DELETED + " = ?", "0");

		if (filter != null) {
			// A non-empty tag list uses an inner join plus an IN condition, so only contacts with
			// at least one listed tag remain. An empty but non-null list uses a LEFT JOIN that
			// adds the _tag_id column without dropping rows.
			if (filter.withTags != null) {
				projection.add(TABLE_NAME_TAGS + '.' + _TAG_ID);
				boolean isFullJoin = filter.withTags.size() > 0;
				dbhSelector.tablesFrom += ((isFullJoin) ? ("") : (" LEFT"))
						+ " JOIN "
						+ TABLE_NAME_TAGS
						+ " AS "
						+ TABLE_NAME_TAGS
						+ " ON "
						+ TABLE_NAME_TAGS
						+ '.' + _CONTACT_ID + " = "
						+ TABLE_NAME
						+ '.'
						+ _ID
				;

				if (isFullJoin) {
					dbhSelector.selection.addSql('('
							+ TABLE_NAME_TAGS + '.' + _TAG_ID
							+ " IN ("
							+ Utils.implode(",", new Object[] {
							filter.withTags })
							+ "))"
					);
				}
			}

			if ( filter.getSearch() != null) {
				try {
					// If building the search temp table throws, the trace is printed and the query
					// runs without the search join.
					dbhSelector.tablesFrom += " JOIN " + dbh.createSearchTmp(AmoContact.TYPE_CONTACT, filter.getSearch()) + " AS S ON "
							+ "S._element_id = " + TABLE_NAME + '.' + _ID;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (filter.getType() > 0) {
				dbhSelector.selection.add(
						TABLE_NAME + '.' + TYPE + " = ? ",
						String.valueOf(filter.getType()));
			}
			// Leads come from two sources: leads linked through ContactLeadLink as L1, and leads
			// whose _company_id is this row when it is a company, as L2. The lead permission
			// condition sits in L1's ON clause, so a lead the user may not see joins as NULL and
			// fails the status test. A row matches if any visible linked or company lead has a
			// listed status.
			if (filter.getLeadStatus().size() > 0) {
				String where2 = "";
				try {
					switch (amoAccount.canViewLead()) {
                        case AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE:
                            where2 = " AND L1.responsible_user_id="
                                    + amoAccount.getCurrentUser().id + " ";
                            break;
                        case AmoAccount.PERMISSION_ALLOWED_FOR_GROUP:
                            try {
                            	 where2 = " AND L1.group_id="
                            	+ (amoAccount.getCurrentUser().group) + " ";
                            } catch (Exception e) {
                            	if (Log.Enabled()) {
                        			Log.W(e);
                        		}
                            }
                            break;
                        case AmoAccount.PERMISSION_DENIED:
                        	where2 = " AND 0=1 ";
                    }
				}  catch (Exception e) {
					if (Log.Enabled()) {
						Log.W(e);
					}
				}
				dbhSelector.tablesFrom += " LEFT JOIN ContactLeadLink AS LINK ON " +
						TABLE_NAME + '.' + _ID + " = LINK." + _CONTACT_ID
						+ " LEFT JOIN Lead AS L1 ON LINK._lead_id = L1._id" + where2 +  " AND L1.deleted <> 1 LEFT JOIN Lead" +
						" AS L2 ON L2._company_id = " + TABLE_NAME + '.' + _ID +
						" AND " + TABLE_NAME + '.' + TYPE + " = 3" +
						" AND L2.deleted <> 1";
				String statuses = Utils.implode(",", filter.getLeadStatus().toArray(new Integer[filter.getLeadStatus().size()]));
				dbhSelector.selection.addSql("(L1.status_id IN (" + statuses + ") OR L2.status_id IN (" + statuses + "))");
			}

			// Joins tasks attached to element types 1 and 3 on this row's _id. A value of 0 keeps
			// rows with no task or a task whose status is 1. A value of -1 keeps rows with an
			// overdue task whose status is not 1. Any other value is an upper bound for
			// complete_till. For example, now plus 86400 keeps tasks due within the next 86400
			// seconds.
			if (filter.getWithTasks() != null) {
				dbhSelector.tablesFrom += " LEFT JOIN Task" +
						" AS T ON T._element_id = " +
						TABLE_NAME + '.' + _ID + " AND T.element_type" +
						" IN (1,3)";
				if (filter.getWithTasks() == 0) {
					dbhSelector.selection.addSql("(T._id IS NULL OR T.status = 1)");
				} else {
					int now = AmoAccount.getTimeStamp();
					if (filter.getWithTasks() == -1) {
						dbhSelector.selection.add("T.complete_till < ?",
								String.valueOf(now));
						dbhSelector.selection.add("T.status <> ?",
								"1");
					} else {
						dbhSelector.selection.add("T.complete_till >= ?",
								String.valueOf(now));
						dbhSelector.selection.add("T.complete_till <= ?",
								String.valueOf(filter.getWithTasks()));
						dbhSelector.selection.add("T.status <> ?",
								"1");
					}
				}
			}

			if (filter.getResponsibleUID().size() > 0) {
				String str_resp_id =
						Utils.implode(",",
								filter.getResponsibleUID().toArray(
										new Integer[filter.getResponsibleUID().size()]));
				dbhSelector.selection.addSql(TABLE_NAME + '.' + RESPONSIBLE_USER_ID
						+ " IN (" + str_resp_id + ")");
			}

			// The filter adds its own conditions using the qualified id and type column names
			// passed here.
			filter.populateDbHelperSelect(dbhSelector, TABLE_NAME + '.' + _ID, TABLE_NAME + '.' + TYPE);

			Utils.addAmericanAddressFilter(filter, dbhSelector);
		}

		dbhSelector.projection = projection
				.toArray(new String[projection.size()]);

		// Grouping on _id folds the duplicate rows that the tag, lead and task joins can produce
		// into one per contact. The sort column is left unqualified.
		dbhSelector.groupBy = TABLE_NAME + '.' + _ID;
		dbhSelector.sortOrder = SNAME + " ASC";

		return dbhSelector;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getAllByFilter(AmoAccount amoAccount, ContactFilter filter) {
		SQLiteDatabase db = getReadableDatabase();
		db.acquireReference();

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		DbHelper.Selector dbhSelector = getSelector(amoAccount, filter);
		qb.setTables(dbhSelector.tablesFrom);
		return qb.query(//
				db, // db.
				dbhSelector.projection, // Fields
				dbhSelector.getSelection(), // Where
				dbhSelector.getSelectionArgs(), // Where values
				dbhSelector.groupBy, // Group by
				dbhSelector.having, // Having
				dbhSelector.sortOrder // Order by
		);
	}

    /**
     * Returns contact-type rows linked to the lead, matched by either the local or the remote id
     * on each side of the link. When lead.id is not positive the clause becomes "link.lead_id =
     * NULL", which SQL never treats as true, so only the local _lead_id matches. If reading
     * permissions throws, filter stays "1=1" and neither the type nor the permission condition
     * applies. GROUP BY removes the duplicates that come from several matching links.
     */
    public Cursor getAllByLead(AmoLead lead) {
        String filter = "1=1";
        try {
            String where = "1=1";
            switch (AmoAccount.getInstance().canViewContact(AmoContact.TYPE_CONTACT)) {
                case AmoAccount.PERMISSION_ALLOWED_IF_RESPONSIBLE:
                    where = "contact."
                            + ContactTableHelper.RESPONSIBLE_USER_ID
                            + '='
                            + AmoAccount.getInstance().getCurrentUser().id;
                    break;
                case AmoAccount.PERMISSION_ALLOWED_FOR_GROUP:
                    where = "contact." + ContactTableHelper.GROUP_ID + '='
                            + (AmoAccount.getInstance().getCurrentUser().group);
                    break;
                case AmoAccount.PERMISSION_DENIED:
                    where = "0=1";
                    break;
            }

            filter = "" + '(' + ContactTableHelper.TABLE_NAME + '.'
                    + ContactTableHelper.TYPE + '='
                    + AmoContact.TYPE_CONTACT + " AND " + where + ')';

        } catch (Exception e) {
            if (Log.Enabled()) {
                Log.W(e);
            }
        }

        return getReadableDatabase()
                .rawQuery(
                        "SELECT contact.* FROM "
                                + ContactTableHelper.TABLE_NAME
                                + " AS contact JOIN ContactLeadLink AS link ON (link."
                                + ContactTableHelper._CONTACT_ID
                                + " = contact."
                                + ContactTableHelper._ID
                                + "  OR link.contact_id"
                                + " = contact."
                                + ContactTableHelper.ID
                                + ")"
                                + " AND (link._lead_id"
                                + " = "
                                + lead._id
                                + "  OR link.lead_id"
                                + " = "
                                + (lead.id > 0 ? lead.id : "NULL") + ")" 
                                + " WHERE " + filter + " GROUP BY contact."
                                + ContactTableHelper._ID, null);
    }

	/**
	 * Looks up by local _id and applies the view-permission check.
	 */
	@Nullable
	public AmoContact get(int _id) {
		return get(_id, false);
	}

	@Nullable
	public AmoContact get(int _id, boolean dont_check_rigths) {
		Cursor c = getReadableDatabase().query(TABLE_NAME, null,
				ContactTableHelper._ID + " = ?",
				new String[] { String.valueOf(_id) }, null, null, null, null);
		try {
			return _get(c, !dont_check_rigths);
		}
		finally {
			c.close();
		}
	}

	@Nullable
	public AmoContact get(long id) {
		return get(id, false);
	}

	/**
	 * A non-positive remote id returns a new empty AmoContact, not null, without querying.
	 * Otherwise the lookup is by the remote ID column.
	 */
	@Nullable
	public AmoContact get(long id, boolean dont_check_rigths) {
		AmoContact contact;
		if (id <= 0) {
			contact = new AmoContact(getContext());
		} else {
			Cursor c = getReadableDatabase().query(TABLE_NAME, null,
					ContactTableHelper.ID + " = ?",
					new String[] { String.valueOf(id) }, null, null, null, null);
			try {
				contact = _get(c, !dont_check_rigths);
			} finally {
				c.close();
			}
		}

		return contact;
	}

	@Nullable
	private AmoContact _get(Cursor c, boolean check_rigths) {
		AmoContact contact;
		if ( c != null && c.getCount() > 0) {
			c.moveToFirst();
		    contact = new AmoContact(getContext());
			contact.populate(c);
			if (check_rigths) {
				AmoAccount amoAccount = AmoAccount.getInstance();
				if (amoAccount == null) {
					contact = null;
				} else {
					if (!amoAccount.canViewContact(contact)) {
						contact = null;
					}
				}
			}
		} else {
			contact = null;
		}
		return contact;
	}

	/**
	 * Maps the model to column values; it can also rewrite the photo file and photo field as a
	 * side effect.
	 */
	private ContentValues getContactContentValues(AmoContact contact) {
		Bitmap bmp; Uri file;
		// When the stored photo name equals the last segment of the URI returned for "0", the
		// bitmap is re-encoded as JPEG at quality 100 to the URI from getPhotoUri(context), and
		// photo is set to that file's name. If the file cannot be opened, the error is logged and
		// photo keeps its old name.
		if ((contact.photo != null) && 
				(contact.getPhotoUri(getContext(), "0").getLastPathSegment().equals(contact.photo))) {
			bmp = contact.getPhoto(getContext(), 0);
			file = contact.getPhotoUri(getContext());
			if ((bmp != null) && (file != null)) {
				try {
					bmp.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(file.getPath()));
					contact.setPhoto(file.getLastPathSegment());
				} catch (FileNotFoundException e) {
					if (Log.Enabled()) {
						Log.W(e);
					}
				}
			}
		}
		ContentValues values = new ContentValues();
		// A non-positive remote id is stored as NULL, which the sync queries test with IS NULL.
		values.put(ContactTableHelper.ID, (contact.id > 0) ? contact.id : null);
		values.put(ContactTableHelper.DATE_CREATE, contact.date_create);
		values.put(ContactTableHelper.CREATED_BY, contact.created_user_id);
		values.put(ContactTableHelper.NAME, contact.getName());
		values.put(ContactTableHelper.SNAME, contact.getSName());
		values.put(ContactTableHelper.TYPE, contact.type);
		values.put(ContactTableHelper.PHOTO, contact.photo);
		values.put(ContactTableHelper.RESPONSIBLE_USER_ID,
				contact.responsible_user_id);
		values.put(ContactTableHelper.LAST_MODIFIED, contact.last_modified);
		// When only the remote company_id is known, the local company row id is looked up through
		// the DbHelper singleton. Otherwise the existing _company_id is kept.
		values.put(ContactTableHelper._COMPANY_ID,  (contact._company_id <= 0 && contact.company_id > 0) ?
				DbHelper.getInstance().getContact().getInnerId(contact.company_id) :
					contact._company_id);
		values.put(ContactTableHelper.SYNCED, contact.synced);
		values.put(ContactTableHelper.DELETED, contact.deleted);
		values.put(ContactTableHelper.GROUP_ID, contact.group_id);
		if (Log.Enabled()) {
			Log.W(1, " " + values.toString());
		}
		return values;
	}

	/**
	 * Does nothing for a non-positive id. It also refreshes last_modified whenever it writes.
	 */
	public void setSynced(int _contact_id, int synced) {
		if (_contact_id > 0) {
			if (Log.Enabled()) {
				Log.W(1,"ContactDbOpenHelper.setSynced() _contact_id="+_contact_id);
			}
			ContentValues values = new ContentValues();
			values.put(ContactTableHelper.SYNCED, Integer.valueOf(synced));
			values.put(ContactTableHelper.LAST_MODIFIED, AmoAccount.getTimeStamp());
			// keep a shadow copy of a contact that was synced before it changes
			Cursor cur = getReadableDatabase().rawQuery("SELECT count(*) FROM Contact WHERE synced=1 AND _id=" + _contact_id, null);
			// _id is the primary key, so count is 0 or 1. The shadow is saved before the update,
			// and get applies the rights check, so it may hand the shadow null.
			if (cur.moveToFirst()) {
				int count = cur.getInt(0);
				if (count > 0) {
					dbh.getShadow().save(get(_contact_id));
				}
			}
			cur.close();
			getWritableDatabase().update(TABLE_NAME, values, _ID + " = ?",
					new String[] { Integer.toString(_contact_id) });
		}
	}

	/**
	 * Runs only when the model reports changed tags; it then deletes every link of this contact
	 * and inserts the current set. It uses contact._id, so the contact row must already be
	 * inserted, which is why save writes the row first.
	 */
	public void saveTags(AmoContact contact) {
		if ( contact.tagsHasChanged() ) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete(TABLE_NAME_TAGS,
					_CONTACT_ID + " = ?",
					new String[] { Integer.toString(contact._id) }
			);
			for ( AmoTag tag : contact.getTags() ) {
				ContentValues cv = new ContentValues();
				cv.put(_CONTACT_ID, contact._id);
				cv.put(_TAG_ID, tag._id);
				db.insert(TABLE_NAME_TAGS, null, cv);
			}
		}
	}

	/**
	 * Grouping on _tag_id returns each tag id once across all the given contacts.
	 */
	public ArrayList<Integer> getTagIds(ArrayList<Integer> cIds) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME_TAGS,
				new String[] { _TAG_ID },
				_CONTACT_ID + " IN (" +
						Utils.implode(",", new Object[] { cIds }) +
						")",
				null, _TAG_ID, null, null, null);
		ArrayList<Integer> tagIds = new ArrayList<Integer> ();
		int idx_tag_id = c.getColumnIndex(_TAG_ID);
		while (c.moveToNext()) {
			tagIds.add(c.getInt(idx_tag_id));
		}
		c.close();
		return tagIds;
	}

	/**
	 * Collects the tag ids linked to this contact's local _id, then resolves them to tag models
	 * through the tag helper.
	 */
	public ArrayList<AmoTag> getTags(AmoContact contact) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME_TAGS,
				new String[] { _TAG_ID },
				_CONTACT_ID + " = ?",
				new String[] { String.valueOf(contact._id) }, null, null, null, null);
		ArrayList<Integer> tagIds = new ArrayList<Integer> ();
		while (c.moveToNext()) {
			tagIds.add(c.getInt(c.getColumnIndex(_TAG_ID)));
		}
		c.close();
		return this.dbh.getTag()._get(tagIds);
	}

    /**
     * Returns the non-deleted rows whose _company_id points at this company. Anything that is not
     * a saved company gets an empty array, not null.
     */
    public AmoContact[] getCompanyContacts(AmoContact company) {
		AmoContact[] contacts;
		if ( company._id > 0 && company.type == AmoContact.TYPE_COMPANY ) {
			// contacts belonging to the company
			Cursor c = getReadableDatabase()
					.query(
							TABLE_NAME,
							null,
							_COMPANY_ID + " = ? AND " + DELETED + "<>1",
							new String[] {
									Integer.toString(company._id)
							}, null, null, null
					);
			contacts = new AmoContact[c.getCount()];
			AmoContact cntct;
			for (int i = 0; i < contacts.length; i++) {
				cntct = new AmoContact(company.getContext());
				// Positions run from 0 to count-1, so moveToPosition succeeds for every slot of
				// the array.
				if (c.moveToPosition(i)) {
					cntct.populate(c);
				}
				contacts[i] = cntct;
			}
			c.close();
		} else {
			contacts = new AmoContact[0];
		}
		return contacts;
	}

	/**
	 * Matches contacts and companies that have a custom field with code LIKE "PHONE" whose
	 * value_search contains sub_phone. SQLite's LIKE ignores ASCII case, and any % or _ in
	 * sub_phone act as wildcards. Without a GROUP BY, a row with several matching phone values
	 * appears several times; the caller closes the cursor.
	 */
	public Cursor searchByPhone(String sub_phone) {
		return getReadableDatabase().rawQuery(
				"SELECT cntct." + ContactTableHelper._ID +
				" FROM " + ContactTableHelper.TABLE_NAME + " AS cntct" +
				" JOIN CustomFieldValue AS cf" +
				" ON cf.element_type IN (1, 3)" +
				" AND cf._element_id = cntct._id" + 
				" AND cf.code LIKE ?" +
				" WHERE " +
				"cf.value_search LIKE ?",
				new String[] { "PHONE", "%" + sub_phone + "%" });
	}

}
