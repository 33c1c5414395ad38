/*
 * Mirrors one AmoTask into the Android calendar as an event in an "amoCRM" calendar owned by the
 * app's sync account. The constructor ensures the system account exists and finds any event whose
 * _sync_id equals the task's local _id. sync then creates the calendar if needed and inserts or
 * updates that event, while delete and deleteAll remove events. Below API 14, older column names
 * are used for the account fields.
 */
package com.pelvetra.amocrm.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.amocrm.utils.log.Log;

public class AmoSystemCalendar extends AmoSystemAbstract {

	private AmoTask mTask;
	/**
	 * Shadows the inherited field of the same name; both are set from AmoAccount.getInstance.
	 */
	private AmoAccount mAmoAccount;
	/**
	 * Shared across instances once a non-zero id is found. 0 means not yet known, so the next call
	 * queries again.
	 */
	private static int calendarId = 0;

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amocrm.task";

	public String CONTENT_URI = "content://com.android.calendar/";

	/**
	 * These are instance fields because the constructor swaps them to the legacy _sync_account
	 * names below API 14.
	 */
	public String FIELD_ACCOUNT_NAME = "account_name";
	public String FIELD_ACCOUNT_TYPE = "account_type";
	private int _id;

	public static final String CALENDAR_NAME = "name";

	/**
	 * addNewSystemAccount must run before getSystemEventId, since every later query and insert
	 * uses mAccount.
	 */
	public AmoSystemCalendar(Context context, AmoTask task) {
		super(context);
		if (Build.VERSION.SDK_INT < 14) { // Ice cream sandwich
			FIELD_ACCOUNT_NAME = "_sync_account";
			FIELD_ACCOUNT_TYPE = "_sync_account_type";
		}
		mTask = task;
		mAmoAccount = AmoAccount.getInstance(context);
		addNewSystemAccount();
		_id = this.getSystemEventId();
	}

	/**
	 * Returns 0 when no event has this task's _id as _sync_id. Otherwise it takes the first match
	 * ordered by _ID.
	 */
	private int getSystemEventId() {
		int ret = 0;
		Cursor cursor = mContext.getContentResolver().query(
				Uri.parse(CONTENT_URI + "events"), null,
				"_sync_id = ?",
				new String[] {
					String.valueOf(mTask._id)
				},
				Events._ID
				);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					ret = cursor.getInt(cursor.getColumnIndex(Events._ID));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Matches the calendar by account name and type. A miss leaves the cache at 0.
	 */
	private int getCalendarId() {
		if (calendarId == 0) {
			Cursor cursor = mContext.getContentResolver()
					.query(Uri.parse(CONTENT_URI + "calendars"), null,
							FIELD_ACCOUNT_NAME + " = ? and  " + FIELD_ACCOUNT_TYPE + " = ?",
							new String[]{mAccount.name, mAccount.type},
							Events._ID
					);
			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						calendarId = cursor.getInt(cursor.getColumnIndex(Events._ID));
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return calendarId;
	}

	/**
	 * Returns 0 when skipped. Otherwise it returns the row count from an update, or the new event
	 * id from an insert.
	 */
	public int sync() {

		int ret = 0;

		if (mAmoAccount == null) {
			return ret;
		}

		if (!SettingsActivity.getBoolean("sync_sys_tasks", mContext)) {
			return ret;
		}

		//Проверим, что задача для текущего пользователя
		try {
			if (!String.valueOf(mTask.responsible_user_id).equals(""+mAmoAccount.getCurrentUser().id)) {
				return ret;
			}
		} catch (Exception e) {
			if (Log.Enabled()) {
				Log.W(e);
			}
		}

		int calendarId = getCalendarId();
		if (calendarId == 0) { //если календаря не существует...
			ContentValues cvCalendar=new ContentValues();
			cvCalendar.put(FIELD_ACCOUNT_NAME, mAccount.name);
			cvCalendar.put(FIELD_ACCOUNT_TYPE, mAccount.type);
			cvCalendar.put(CALENDAR_NAME, "amoCRM");
			cvCalendar.put("ownerAccount", "");
			if (Build.VERSION.SDK_INT < 14) { // Ice cream sandwich
				cvCalendar.put("timezone", mAmoAccount.timezone);
				cvCalendar.put("displayName", "amoCRM " + mAmoAccount.name);
				cvCalendar.put("color", 0xFF9A9CFF);
			} else {
				cvCalendar.put(CalendarContract.Calendars.SYNC_EVENTS, 0);
				cvCalendar.put(CalendarContract.Calendars.DIRTY, 1);
				cvCalendar.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, mAmoAccount.timezone);
				cvCalendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "amoCRM " + mAmoAccount.name);
				cvCalendar.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF9A9CFF);
				cvCalendar.put(CalendarContract.Calendars.CALENDAR_COLOR_KEY, "");
				cvCalendar.put("allowedAttendeeTypes", "0");
				cvCalendar.put("deleted", "0");
			}
			// Inserting as a sync adapter requires CALLER_IS_SYNCADAPTER plus the account name and
			// type in the URI.
			Uri uri = mContext.getContentResolver().insert(
					Uri.parse(CONTENT_URI + "calendars")
							.buildUpon()
							.appendQueryParameter(
									android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,
									"true")
							.appendQueryParameter(FIELD_ACCOUNT_NAME,
									mAccount.name)
							.appendQueryParameter(FIELD_ACCOUNT_TYPE,
									mAccount.type)
							.build(), cvCalendar);
			// This local variable shadows the static cache, so the new id is not cached here. A
			// later getCalendarId call finds it by query.
			calendarId = Integer.parseInt(uri.getLastPathSegment());

			if (calendarId == 0) {
				calendarId = getCalendarId();
			}
		}

		// complete_till is in seconds, and the event lasts 15 minutes (900,000 ms). For example,
		// 1,700,000,000 gives a start of 1,700,000,000,000 and an end of 1,700,000,900,000.
		Long start = Long.valueOf(mTask.complete_till) * 1000;
		Long end = Long.valueOf(mTask.complete_till) * 1000 + (1000 * 60 * 15); // плюс 15 минут

		ContentValues event = new ContentValues();
		event.put(Events.CALENDAR_ID, calendarId);
		event.put(Events.TITLE, mTask.text);

		if(mTask.isAllDay()){
			event.put(Events.ALL_DAY, 1);
		}

		event.put(Events.DTSTART, start);
		event.put(Events.DTEND, end);
		event.put(Events.EVENT_TIMEZONE, mAmoAccount.timezone);
		event.put(Events.STATUS, Events.STATUS_CONFIRMED);
		event.put(Events.HAS_ALARM, 0);
		// The task's local _id is the link that getSystemEventId and delete search on.
		event.put("_sync_id", mTask._id);
		event.put("eventLocation", "");
		event.put(Events.DESCRIPTION,  mAmoAccount.getTaskType(mTask.task_type, mContext));
		event.put(Events.ORGANIZER, mAmoAccount.name);

		if (Build.VERSION.SDK_INT < 14) { // Ice cream sandwich
			event.put("_sync_dirty", 1);
		} else {
			event.put(Events.DIRTY, 1);
			event.put(Events.EVENT_COLOR_KEY, "");
		}

		Uri calUri = Uri.parse("content://com.android.calendar/events")
				.buildUpon()
				.appendQueryParameter("account_name", mAccount.name)
				.appendQueryParameter("account_type", mAccount.type)
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,
				"true")
				.build();

		// _id, found in the constructor, decides between updating the existing event and inserting
		// a new one.
		if (_id != 0) {
			ret = mContext.getContentResolver().update(ContentUris.withAppendedId(calUri, _id), event, null, null);
		} else {
			Uri uri = mContext.getContentResolver().insert(calUri, event);
			Long eventID = Long.parseLong(uri.getLastPathSegment());
			ret = eventID.intValue();
		}

		return ret;
	}

	/**
	 * Deletes by the given task's _id, not by mTask. It returns true if at least one row was
	 * removed.
	 */
	public boolean delete(AmoTask amoTask) {
		Uri calUri = Uri.parse("content://com.android.calendar/events")
				.buildUpon()
				.appendQueryParameter("account_name", mAccount.name)
				.appendQueryParameter("account_type", mAccount.type)
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,
				"true")
				.build();
		int ret = mContext.getContentResolver().delete(calUri, "_sync_id = ?",
				new String[]{ String.valueOf(amoTask._id) }
		);
		return (ret > 0);

	}

	/**
	 * Удаляет все события открытого аккаунта
	 */
	public void deleteAll() {

		Uri calUri = Uri.parse("content://com.android.calendar/events")
				.buildUpon()
				.appendQueryParameter("account_type", mAccount.type)
				.appendQueryParameter("account_name", mAccount.name)
				.appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER,
						"true")
				.build();

		// Removes this account's events except those whose _sync_id equals the literal in the
		// selection.
		mContext.getContentResolver().delete(calUri,
				"_sync_id != -1057", null);
	}
}
