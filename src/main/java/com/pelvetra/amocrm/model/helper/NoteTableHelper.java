/*
 * Keeps notes in a local SQLite table and turns rows back into AmoNote objects. save and
 * bulkInsert pick insert or update by the local _id. A note with no remote id and an SMS or call
 * type is first checked against existing rows and skipped on a match; SMS notes are also skipped
 * when the sync_sms setting is off or the text is blank. Reads go through _get and _getByCursor,
 * which populate a fresh AmoNote per row. getAllNotSynced splits unsynced rows into new ones (no
 * remote id) and changed ones (with a remote id). setTaskResult keeps one type-13 note per task
 * with element_type 4.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class NoteTableHelper extends DbHelper.Table {
	public static final String TABLE_NAME = "Note";
	public static final String _ID= "_id";
	public static final String ID= "id";
	public static final String _ELEMENT_ID = "_element_id";
	public static final String ELEMENT_TYPE = "element_type";
	public static final String NOTE_TYPE = "note_type";
	public static final String LAST_MODIFIED = "last_modified";
	public static final String DATE_CREATE = "date_create";
	public static final String CREATED_BY = "created_user_id";
	public static final String TEXT = "text";
	public static final String EDITABLE = "editable";
	public static final String DELETED = "deleted";
	public static final String SYNCED = "synced";

	public NoteTableHelper(DbHelper dbh) {
		super(dbh);
	}

	@Override
	String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The remote id is TEXT UNIQUE, but SQLite allows many NULLs in a unique column;
		// _prepareValues writes NULL when id is 0, so any number of local-only notes can coexist.
		db.execSQL("create table " + TABLE_NAME + " ( " + _ID + " integer primary key autoincrement, " + ID + " TEXT unique, " +
				_ELEMENT_ID + " INTEGER NOT NULL, " + 
				ELEMENT_TYPE + " INTEGER NOT NULL, " + 
				NOTE_TYPE + " TEXT NOT NULL, " + 
				LAST_MODIFIED + " INTEGER NOT NULL, " +
				DATE_CREATE + " INTEGER NOT NULL, " + 
				CREATED_BY + " INTEGER," +
				TEXT + " TEXT, " +
				EDITABLE + " TEXT, " +
				DELETED + " INTEGER, " +
				SYNCED + " INTEGER )");

		// Serves lookups of a given element's notes that also filter on the deleted flag.
		db.execSQL("create index nt1 on Note (" + _ELEMENT_ID + ", " + ELEMENT_TYPE + "," + DELETED +	")");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}

	/**
	 * Returns false only when the note is skipped and nothing is written, and true after an insert
	 * or update; it may also set note.date_create as a side effect.
	 */
	public boolean save(AmoNote note) {
		if (note._id == 0) {
			if (note.id == 0) {
				// The duplicate checks compare creation times, so a missing one is taken from
				// last_modified: date_create 0 with last_modified 1500 becomes 1500.
				if (note.date_create <= 0) {
					note.date_create = note.last_modified;
				}
				
				Cursor c; // дедупликация
				switch (note.note_type) {
				case AmoNote.TYPE_SMS_IN:
				case AmoNote.TYPE_SMS_OUT:
					boolean sync_sms = SettingsActivity.getBoolean(
							"sync_sms", getContext());
					if (!sync_sms)
						return false; // синхронизация SMS отключена
					if (note.text.trim().length() == 0)
						return false; // пустой текст СМС
					// For SMS, a duplicate is a row for the same element whose creation time
					// matches exactly and whose note type is 102 or 103.
					c = getReadableDatabase().query(
							TABLE_NAME,
							null, 
							_ELEMENT_ID + "=? AND " + DATE_CREATE
									+ "=? AND " + NOTE_TYPE + " IN (102,103)",
							new String[] { String.valueOf(note._element_id),
									String.valueOf(note.date_create) }, null,
							null, null);
					try {
						if (c.getCount() > 0) {
							return false;
						}
					} finally {
						c.close();
					}

					break;
				case AmoNote.TYPE_CALL_IN:
				case AmoNote.TYPE_CALL_OUT:
					// BETWEEN is inclusive, so for date_create 1000 any call row on the same
					// element from 998 to 1002 counts as a duplicate.
					c = getReadableDatabase().query(
							TABLE_NAME,
							null, 
							_ELEMENT_ID
									+ "=? AND "
									+ DATE_CREATE
									+ " BETWEEN ? AND ? AND "
									+ NOTE_TYPE + " IN (10,11)",
							new String[] {
									String.valueOf(note._element_id),
									String.valueOf(note.date_create - 2),
									String.valueOf(note.date_create + 2) }, null,
							null, null);
					try {
						if (c.getCount() > 0) {
							return false;
						}
					} finally {
						c.close();
					}

					break;
				}
			}
			// Notes that already have a remote id, and types other than SMS and call, are inserted
			// without any duplicate check.
			insert(note);
		} else {
			update(note);
		}
		return true;
	}

	/**
	 * Same rules as save, but in one transaction; a skipped note is silently left out. Any
	 * exception is logged and the whole batch rolls back, and the exception is thrown on to the
	 * caller.
	 */
	public void bulkInsert(List<AmoNote> notes) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (AmoNote note : notes) {
				// The reference returned here is kept, so that setTransactionSuccessful and
				// endTransaction act on the same database object.
				db = Utils.yieldContendedSafely(db);
				if (note._id == 0) {
					if (note.id == 0) {
						if (note.date_create <= 0) {
							note.date_create = note.last_modified;
						}

						switch (note.note_type) {
						case AmoNote.TYPE_SMS_IN:
						case AmoNote.TYPE_SMS_OUT:
							// The helper returns true for every skip reason, including SMS sync
							// being off or blank text, and not only for a real duplicate.
							if (checkSMSOutForDuplicates(note))
								continue;
							break;
						case AmoNote.TYPE_CALL_IN:
						case AmoNote.TYPE_CALL_OUT:
							if (checkCallOutForDuplicates(note))
								continue;
							break;
						}
					}
					insert(note);
				} else {
					update(note);
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			if (Log.Enabled())
				Log.W("Note bulkInsert error", ex);
			throw ex;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns true when the note should be skipped: a call note on the same element lies within
	 * two time units of this one.
	 */
	private boolean checkCallOutForDuplicates(AmoNote note) {
		Cursor c;
		c = getReadableDatabase().query(
				TABLE_NAME,
				null, 
				_ELEMENT_ID + "=? AND " + DATE_CREATE + " BETWEEN ? AND ? AND "
						+ NOTE_TYPE + " IN (10,11)",
				new String[] { String.valueOf(note._element_id),
						String.valueOf(note.date_create - 2),
						String.valueOf(note.date_create + 2) }, null, null,
				null);
		try {
			if (c.getCount() > 0) {
				return true; // найдены звонки на это время, пропускаем
			}
		} finally {
			c.close();
		}
		return false;
	}

	/**
	 * The name notwithstanding, this handles incoming and outgoing SMS alike, and returns true
	 * (skip) before querying when the setting is off or the text is blank.
	 */
	private boolean checkSMSOutForDuplicates(AmoNote note) {
		Cursor c;
		boolean sync_sms = SettingsActivity.getBoolean(
				"sync_sms", getContext());
		if (!sync_sms)
			return true; // синхронизация SMS отключена
		if (note.text.trim().length() == 0)
			return true; // пустой текст СМС
		c = getReadableDatabase().query(
				TABLE_NAME,
				null, 
				_ELEMENT_ID + "=? AND " + DATE_CREATE + "=? AND "
						+ NOTE_TYPE + " IN (102,103)",
				new String[] { String.valueOf(note._element_id),
						String.valueOf(note.date_create) }, null, null, null);
		try {
			if (c.getCount() > 0) {
				return true; // найдены SMS на это время, пропускаем
			}
		} finally {
			c.close();
		}
		return false;
	}

	public ArrayList<AmoNote> getAll() {
		ArrayList<AmoNote> notes = new ArrayList<AmoNote>();
		return _getAll(notes);
	}

	private ArrayList<AmoNote> _getAll(ArrayList<AmoNote> notes) {
		// A row whose deleted value is NULL also fails "<> 1" in SQL and is left out, along with
		// rows marked deleted.
		Cursor c = getReadableDatabase().query(TABLE_NAME, null, DELETED + " <> 1", null, null, null,
				null);
		try {
			return _getByCursor(c, notes);
		} finally {
			c.close();
		}
	}

	/**
	 * Appends to the given list rather than replacing it; a null cursor returns the list
	 * unchanged.
	 */
	private ArrayList<AmoNote> _getByCursor(Cursor c, ArrayList<AmoNote> notes) {
		AmoNote note;
		if (c == null)
			return notes;
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				note = new AmoNote(getContext());
				note.populate(c);
				notes.add(note);
			}
		}

		return notes;
	}

	public ArrayList<AmoNote> getAllNewNotSynced()
	{
		return getAllNotSynced(false);
	}

	public ArrayList<AmoNote> getAllUpdatedNotSynced()
	{
		return getAllNotSynced(true);
	}

	/**
	 * true selects rows that already have a remote id (local edits to push), false selects rows
	 * without one (new notes to create); rows with NULL synced or deleted drop out of the
	 * comparisons.
	 */
	private ArrayList<AmoNote> getAllNotSynced(Boolean isPersistentRemote)
	{
		ArrayList<AmoNote> notes = new ArrayList<AmoNote>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, SYNCED + " == 0 " + " AND " + DELETED + " <> 1" + " AND " + ID + (isPersistentRemote?" NOT NULL":" IS NULL"), null, null, null, null);
		if(c == null) {
			return notes;
		} else
		try {
			if(c.getCount()>0) {
				while(c.moveToNext())
				{
					AmoNote dto = new AmoNote(getContext());
					dto.populate(c);
					notes.add(dto);
				}
			}
		} finally {
			c.close();
		} 
		return notes;
	}

	/**
	 * Returns the Note for the given _id
	 * @param _id
	 * @return can return null 
	 */
	@Nullable
	public AmoNote get(int _id) {
		// Looks up by local _id; a plain int argument resolves to this overload, so a remote id
		// must be passed as long to reach the other one.
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, _ID + "=?", new String[] { String.valueOf(_id) }, null, null, null, null);
		try {
			return _get(c);
		} finally {
			c.close();
		}
	}

	/**
	 * Returns the Note for the given id
	 * @param id
	 * @return can return null 
	 */
	@Nullable
	public AmoNote get(long id) {
		SQLiteDatabase db = getReadableDatabase();
		// The remote id is bound as a string, which matches the TEXT column it is stored in.
		Cursor c = db.query(TABLE_NAME, null, ID + "=?", new String[] { Long.toString(id) }, null, null, null, null);
		try {
			return _get(c);
		} finally {
			c.close();
		}
	}

	/**
	 * Reads only the first row; returns null for a null or empty cursor.
	 */
	private AmoNote _get(Cursor c) {
		AmoNote note = null;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			note = new AmoNote(getContext());
			note.populate(c);
		}
		return note;
	}

	public int insert(AmoNote note) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		_prepareValues(values, note);
		// SQLiteDatabase.insert returns -1 on failure, so _id becomes -1 and a later save treats
		// the note as existing and tries an update.
		note._id = (int) db.insert(TABLE_NAME, null, values);

		if(Log.Enabled())
			Log.W(1, "iNote=" + note.getJSON());

		return note._id;
	}

	public int update(AmoNote note) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();		
		_prepareValues(values, note);

		// The row is found by local _id; the remote id is rewritten along with the other columns.
		// A count other than 1 is only logged, and the method returns _id either way.
		int updatedNotesCount = db.update(NoteTableHelper.TABLE_NAME, values, _ID + " = ?", new String[] { String.valueOf(note._id) });
		if(updatedNotesCount == 1 ) {
			if(Log.Enabled())
				Log.W(1, "updateNote = " + note.getJSON() + " not updated]");
		} else {
			if(Log.Enabled())
				Log.W(2, "note not updated, updateNotesCount = " + updatedNotesCount + "Note = " + note.getJSON());

		}
		return note._id;
	}

	private void _prepareValues(ContentValues values, AmoNote note) {
		// NULL instead of 0 keeps local-only notes clear of the unique constraint on the remote
		// id.
		values.put(ID, (note.id > 0 ? note.id : null));
		values.put(ELEMENT_TYPE, note.element_type);
		values.put(NOTE_TYPE, note.note_type);
		values.put(EDITABLE, note.editable);
		values.put(LAST_MODIFIED, (note.last_modified > 0 ? note.last_modified : AmoAccount.getTimeStamp()));
		values.put(DATE_CREATE, (note.date_create > 0 ? note.date_create : AmoAccount.getTimeStamp()));
		if(note.created_user_id  > 0) {
			values.put(CREATED_BY, note.created_user_id);
		} else {
			try {
				// If the current user can't be read, the exception is logged and the column is
				// left out: NULL on insert, and the old value kept on update.
				values.put(CREATED_BY,  AmoAccount.getInstance().getCurrentUser().id);
			} catch (Exception e) {
				if (Log.Enabled())
					Log.W(e);
			}
		}
		values.put(TEXT, note.text);
		values.put(_ELEMENT_ID, note._element_id);
		
		values.put(DELETED, note.deleted);
		values.put(SYNCED, note.synced);
	}

	public long getElementId(AmoNote amoNote) {
		long element_id = -1;
		try {
			// The note stores the local row id of its parent; the table matching element_type maps
			// it to the parent's remote id. Any failure gives -1.
			DbHelper.Table table = dbh.getTableByType(amoNote.element_type);
			element_id = table.getExternalId(amoNote._element_id);
		} catch (Exception ex) {
			if (Log.Enabled())
				Log.W(ex);
		}
		return element_id;
	}

    //<method_name> ::- getTaskResult
    //synopsis: возвращает результат задачи
    //params:
    //    @amoTask - задача, для которой нужно вернуть результат
    //Calling interface example:
    //String taskResult = getTaskResult(mTask);
    //Method results:
    //taskResult (type String) - результат задачи
    //Side effects:
    // нет
    //</method_name>
    public String getTaskResult(AmoTask amoTask){
        String taskResult = null;
        // Takes the first type-13 note on the task, deleted or not; returns null when there is
        // none. The task _id is joined into the SQL text, not bound as an argument.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[]{TEXT},
                NoteTableHelper.NOTE_TYPE + " = 13 AND " +
                NoteTableHelper._ELEMENT_ID + " = " + amoTask._id + " AND " +
                ELEMENT_TYPE + " = 4", null, null, null, null);
        if(cursor.moveToFirst())
            taskResult = cursor.getString(0);
        cursor.close();
        return taskResult;
    }

    //<method_name> ::- setTaskResult
    //synopsis: устанавливает(переустанавливает) результат задачи
    //params:
    //    @amoTask - задача, для которой нужно установить результат
    //Calling interface example:
    //setTaskResult(mTask);
    //Method results: -
    //Side effects:
    //установлен результат выполнения заданной задачи
    //</method_name>
    public void setTaskResult(AmoTask amoTask){
		AmoNote note;

        // Nothing is written unless the task is completed and has a result.
        if(amoTask.isCompleted() && amoTask.getResult() != null){

			Cursor cursor = getReadableDatabase().query(TABLE_NAME, null,
					NoteTableHelper.NOTE_TYPE + " = 13 AND " +
							NoteTableHelper._ELEMENT_ID + " = " + amoTask._id + " AND " +
							ELEMENT_TYPE + " = 4", null, null, null, null);
			// An existing result note is reused, so save updates it in place instead of adding a
			// second one; a new note has _id 0 and goes to insert.
			if(cursor.moveToFirst())
				note = _get(cursor);
			else {
				note = new AmoNote(amoTask.getContext());
				note.note_type = AmoNote.TYPE_TASK_RESULT;
				note._element_id = amoTask._id;
				note.element_type = 4;
			}
			cursor.close();
			note.text = amoTask.getResult();
			// Clearing synced queues the note for upload through getAllNotSynced, and clearing
			// deleted makes it visible to getAll again.
			note.synced = 0;
			note.deleted = 0;
			save(note);
        }
    }

}
