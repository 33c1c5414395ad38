/*
 * Shows the notes and tasks attached to one CRM element as a single time-ordered list.
 * getEventsCursor builds one UNION query over the Note and Task tables for the stored element and
 * tags each row with _ctype. bindView reads that tag and hands the row to a note binder or a task
 * binder, which fill a recycled ViewHolder. Before that, bindView resets the view state those
 * binders change, because rows are reused. update re-runs the query with the stored element type
 * and id, and changeCursor passes each new cursor to an optional listener.
 */
package com.pelvetra.amocrm.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.AmoStatus;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EventsAdapter extends CursorAdapter {
	
	/**
	 * Tag value put on text1 for default-type notes; the long-click listener switches on it, and a
	 * null tag means the long press is not consumed.
	 */
	private static final int NOTE_COMMON = 0;
	
	protected Context mContext;
	protected LayoutInflater mLayoutInflater;
	protected int mLayout;

	/**
	 * Element type and id that the query filters on; setElement changes them, but only update or a
	 * new adapter re-queries with them.
	 */
	int elType;

	int elIdInternal;

	OnCursorChangeListener mOnCursorChangeListener;
	
	Resources mRes;
	
	AmoAccount mAmoAccount;

    /**
     * Loaded once when the adapter is created, so status changes made later are not seen by this
     * adapter; used to turn a STATUS_NEW id into a name and color.
     */
    ArrayList<AmoStatus> mAmoStatuses = DbHelper.getInstance().getStatus().getAll();
	
	int mTaskFailColor;
	int mNoteDefColor;
	int mNoteTitleColor;
	int mNoteDarkColor;
	int mLinkColor;
	
	/**
	 * Drawables keyed by resource id, filled lazily by getIcon, so each icon resource is loaded at
	 * most once per adapter.
	 */
	SparseArray<Drawable> mIcons;
	
	/**
	 * Users keyed by user id; unknown ids yield null, which the note binders catch as
	 * NullPointerException, leaving the name blank.
	 */
	SparseArray<AmoAccount.User> mUsers;


	/**
	 * getEventsCursor is static because the cursor must exist before super runs, which happens
	 * before any field is set; autoRequery is false, so new data only appears through update or
	 * changeCursor.
	 */
	public EventsAdapter(Activity context, int layout, int el_type , int el_id) {
		super(context, getEventsCursor(el_type, el_id), false);

		// Stores the same element the first cursor was built from, so a later update queries the
		// same rows.
		setElement(el_type, el_id);
		
		mContext = context;
		mLayout = layout;
		mLayoutInflater = LayoutInflater.from(context);
		mRes = context.getResources();

		mAmoAccount = AmoAccount.getInstance(context);

		mIcons = new SparseArray<Drawable>();

		mUsers = mAmoAccount.getAllUsers();
		
		// The default note color and the dark note color read the same color resource.
		mTaskFailColor = mRes.getColor(R.color.task_fail);
		mNoteDefColor = mRes.getColor(R.color.text_dark);
		mNoteTitleColor = mRes.getColor(R.color.event_title);
		mNoteDarkColor = mRes.getColor(R.color.text_dark);
		mLinkColor = mRes.getColor(R.color.link);
	}

	public void setElement(int el_type,int el_id) {
		elIdInternal = el_id;
		elType = el_type;
	}

	/**
	 * indexOfKey below zero means the resource is not cached yet; the same Drawable instance is
	 * then returned for every row that uses that icon.
	 */
	private Drawable getIcon(int res){
		if( mIcons.indexOfKey(res) < 0 ){
			mIcons.append(res, mRes.getDrawable(res));
		}
		return mIcons.get(res);
	}

	private final class ViewHolder {

		public ViewGroup container;
		public TextView event_name;
		public TextView event_date;
		public TextView additional_title;
		public ImageView event_icon;
		public TextView lead_status;

		public TextView section;
		public TextView text1;
		/**
		 * Paint flags captured at inflation, so bindView can remove the underline or
		 * strike-through that a previous row added to text1.
		 */
		public int text1_paint_flags;

		public TextView text2;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = mLayoutInflater.inflate(mLayout, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.container = (ViewGroup) v.findViewById(R.id.container);

		holder.event_name = (TextView) v.findViewById(R.id.event_name);
		holder.event_date = (TextView) v.findViewById(R.id.event_date);
		holder.additional_title = (TextView)v.findViewById(R.id.additional_title);
		holder.event_icon = (ImageView) v.findViewById(R.id.event_icon);

		holder.section = (TextView) v.findViewById(R.id.section);
		holder.text1 = (TextView) v.findViewById(android.R.id.text1);
		// Taken before any binding changes the flags, so this is the layout's own state.
		holder.text1_paint_flags = holder.text1.getPaintFlags();
		holder.text2 = (TextView) v.findViewById(android.R.id.text2);

		holder.lead_status = (TextView)v.findViewById(R.id.lead_status);

		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View v, Context context, Cursor cursor) {

		// Resets colors, visibility, text, paint flags and tag first, because a recycled row still
		// carries whatever the previous note or task set.
		final ViewHolder holder = (ViewHolder) v.getTag();
		holder.event_date.setTextColor(mNoteTitleColor);
		holder.event_name.setText("");
		holder.event_name.setTextColor(mNoteTitleColor);
		holder.additional_title.setVisibility(View.GONE);
		holder.text1.setPaintFlags(holder.text1_paint_flags);
		holder.text2.setVisibility(View.GONE);
		holder.text1.setTextColor(mNoteDefColor);
		holder.text1.setVisibility(View.VISIBLE);
		// Cleared so the long-click listener does nothing unless the default note branch tags this
		// row again.
		holder.text1.setTag(null);

        holder.text1.setMovementMethod(TextView.AmoLinkMovementMethod.getInstance());

        // A new listener is attached on every bind; it returns true, consuming the long press,
        // only when the tag is NOTE_COMMON.
        holder.text1.setOnLongClickListener(new TextView.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean ret = false;
                if( v.getTag() == null ){
                    //nothing
                }else{
                    switch ((int)v.getTag()) {
                        case NOTE_COMMON:
                        {
                            int note_id = (int)v.getTag(R.id.TAG_ID);
                            ret = true;
                        }
                        break;
                    }
                }
                return ret;
            }
        });

        holder.lead_status.setVisibility(View.GONE);
		
		// _ctype comes from the query: 1 for note rows, 2 for task rows; any other value leaves
		// the row in its reset state.
		int c_type = cursor.getInt(cursor.getColumnIndex("_ctype"));
		switch (c_type) {
        case 1: // note
        {
            AmoNote note = new AmoNote(mContext);
            note.populate(cursor);
            bindView(holder, note);
        }
            break;

        case 2: // task
        {
            AmoTask task = new AmoTask(mContext);
            task.populate(cursor);
            // For task rows the query fills the note_type column with the text of the joined
            // result note, so this is the task's result and may be null.
            String result = cursor.getString(cursor.getColumnIndex("note_type"));
            bindView(holder, task, result);
        }
            break;
		}
		
	}

	/**
	 * Every case sets the event icon; the name and text depend on the note type, and the container
	 * background is set here and again in the default case.
	 */
	private void bindView(ViewHolder holder, AmoNote note){
        holder.event_date.setText(mAmoAccount.getFormattedDateFromTimestamp(note.date_create, true, 0));

		holder.container.setBackgroundResource(R.drawable.container_bg_event);

		/** NOTE_COMMON should be default * */
		switch (note.note_type) {
		case AmoNote.TYPE_DEAL_STATUS_CHANGED:
			/* Status change: show the new status as a colored label */
			holder.event_icon.setImageDrawable(getIcon(R.drawable.ic_alarm));
			holder.text1.setText(R.string.New_status_);
			try {
				JSONObject json = note.getTextAsJSON();
				// The first status whose id equals STATUS_NEW wins; if none matches, lead_status
				// stays hidden from the reset. If the JSON lacks the key, the catch only logs and
				// text1 keeps the "New status" label.
				int status = json.getInt("STATUS_NEW");
				for (AmoStatus s : mAmoStatuses) {
					if (s.id == status) {
						// mutate gives this row its own drawable state, so setting the color does
						// not change other drawables loaded from the same resource.
						GradientDrawable shape = (GradientDrawable) mContext.getResources()
								.getDrawable(R.drawable.status_layout).mutate();
						shape.setColor(Color.parseColor(s.color));
						holder.lead_status.setText(s.name);
						holder.lead_status.setBackgroundDrawable(shape);
						holder.lead_status.setVisibility(View.VISIBLE);
						break;
					}
				}
			} catch (JSONException e){
                if( Log.Enabled() ) Log.W("note="+note.id+" dropbox_txt="+note.text, e);
			}

			// An unknown creator id makes mUsers.get return null; the NPE is caught and event_name
			// stays empty from the reset.
			try {
				holder.event_name.setText(Html
						.fromHtml(", <b>" + mUsers.get(note.created_user_id).name
								+ "</b>"));
			} catch (NullPointerException e) {
                if( Log.Enabled() ) Log.W("note="+note.id+" created_user_id="+note.created_user_id, e);
			}
			break;

		case AmoNote.TYPE_ATTACHMENT:
			/* Attached file */
			holder.event_icon.setImageDrawable(getIcon(R.drawable.ic_attach));
			holder.text1.setTextColor(mLinkColor);
			holder.text1.setPaintFlags(holder.text1_paint_flags | Paint.UNDERLINE_TEXT_FLAG);
			// Any failure to read TEXT from the JSON falls back to showing the raw note text.
			try {
				JSONObject json = note.getTextAsJSON();
				holder.text1.setText(json.getString("TEXT"));
			} catch (Exception e){
				holder.text1.setText(note.text);
			}

			try {
				holder.event_name.setText(Html
						.fromHtml(", <b>" + mUsers.get(note.created_user_id).name
								+ "</b>"));
			} catch (NullPointerException e) {
                if( Log.Enabled() ) Log.W("note="+note.id+" created_user_id="+note.created_user_id, e);
			}
			break;

		case AmoNote.TYPE_CALL:
			holder.event_icon.setImageDrawable(getIcon(R.drawable.ic_call));
			holder.text1.setVisibility(View.GONE);
			break;

		case AmoNote.TYPE_DROPBOX:
			/* When someone uploads a file to DropBox */
			holder.event_icon.setImageDrawable(getIcon(R.drawable.ic_dropbox));
			holder.text1.setTextColor(mLinkColor);
			holder.text1.setPaintFlags(holder.text1_paint_flags | Paint.UNDERLINE_TEXT_FLAG);
			try {
				JSONObject json = note.getTextAsJSON();
				holder.text1.setText(json.getString("FILE_NAME"));
			} catch (JSONException e){
                if( Log.Enabled() ) Log.W("note="+note.id+" dropbox_txt="+note.text, e);
			}

			try {
				holder.event_name.setText(Html
						.fromHtml(", <b>" + mUsers.get(note.created_user_id).name
								+ "</b>"));
			} catch (NullPointerException e) {
                if( Log.Enabled() ) Log.W("note="+note.id+" created_user_id="+note.created_user_id, e);
			}
			break;

		case AmoNote.TYPE_CALL_IN:
		case AmoNote.TYPE_CALL_OUT:

			// Call details come from the note's call map; from is used below as a caller or callee
			// label.
			String dur = note.getCall().get("DURATION");
			String phone = note.getCall().get("PHONE");
			String from = note.getCall().get("from");

			// Seconds become mm:ss; for "125", timesec is 125, 125 / 60 is integer 2 before ceil,
			// and 125 % 60 is 5, giving "02:05". An empty or null duration is passed through as
			// is.
			if (dur != null && dur.length() > 0) {
                int timesec = Integer.valueOf(dur);
                dur = String.format("%02d:%02d", (int)Math.ceil(timesec / 60), timesec % 60);
			}

			/* This is incoming call */
			if (note.note_type == AmoNote.TYPE_CALL_IN) {

				// An empty from is replaced by the creator's name; if that lookup fails, from
				// stays empty and the label shows an empty bold part.
				if (from.length() == 0) {
					try {
                        from = mUsers.get(note.created_user_id).name;
					} catch (Exception e) {
                        if( Log.Enabled() ) Log.W("note="+note.id+" created_user_id="+note.created_user_id, e);
					}
				}
				holder.event_name.setText(Html.fromHtml(", <b>" + from + "</b> "
						+ mContext.getString(R.string.from) + " " + phone));
				holder.event_icon.setImageDrawable(getIcon(R.drawable.ic_call));
				holder.additional_title.setVisibility(View.VISIBLE);
				holder.additional_title.setText(mContext.getString(R.string.Incoming_call_s, dur));
				holder.text1.setVisibility(View.GONE);

			} else {
				if (from.length() == 0) {
					try {
                        from = mUsers.get(note.created_user_id).name;
					} catch (Exception e) {
                        if( Log.Enabled() ) Log.W("note="+note.id+" created_user_id="+note.created_user_id, e);
					}
				}
				holder.event_name.setText(Html.fromHtml(", <b>" + from + "</b> "
						+ mContext.getString(R.string.to) + " " + phone));
				holder.event_icon.setImageDrawable(getIcon(R.drawable.ic_call));
				holder.additional_title.setVisibility(View.VISIBLE);
				holder.additional_title.setText(mContext.getString(R.string.Outgoing_call_s,dur));
				holder.text1.setVisibility(View.GONE);
			}

			break;
		case AmoNote.TYPE_SMS_IN:
		case AmoNote.TYPE_SMS_OUT:
			// SMS rows show direction, creator name and phone in the additional title, and the
			// message in text1.
			String phone_out = note.getSms().get("PHONE");
			String text = note.getSms().get("TEXT");

			holder.event_icon.setImageDrawable(getIcon(R.drawable.ic_msg));
			holder.additional_title.setVisibility(View.VISIBLE);

			try{
				holder.additional_title
						.setText(Html
								.fromHtml((note.note_type == AmoNote.TYPE_SMS_IN ? mContext
										.getString(R.string.note_incoming_sms)
										: mContext.getString(R.string.note_outgoing_sms))
										+ ": "
										+ "<b>"
										+ mUsers.get(note.created_user_id).name
										+ "</b> "
										+ (note.note_type == AmoNote.TYPE_SMS_IN ? mContext
												.getString(R.string.from)
												: mContext.getString(R.string.to))
										+ " " + phone_out));

			} catch (NullPointerException e) {
                if( Log.Enabled() ) Log.W("note="+note.id+" created_user_id="+note.created_user_id, e);
			}
				
			// Falls back to the note's own text when the SMS map has no TEXT.
			holder.text1.setText(text != null && text.length() > 0 ? text : note.getText() );

			break;

		case AmoNote.TYPE_MAIL_MESSAGE:
			holder.event_icon.setImageDrawable(getIcon(R.drawable.ic_mail));

			// The sender address is replaced by the name of the first user whose login equals it;
			// with no match the raw address is shown.
			JSONObject email_obj = note.getTextAsJSON();
			try {
				holder.text1.setText(email_obj.getString("subject"));
				from = email_obj.getString("from");

				AmoAccount.User u;
				for (int i = 0; i < mUsers.size(); ++i) {
					u = mUsers.get(mUsers.keyAt(i));
					if (u.login.equals(from)) {
						from = u.name;
						break;
					}
				}

				holder.event_name.setText(Html.fromHtml(", "
						+ mContext.getString(R.string.email_from) + " <b>"
						+ from + "</b>"));
			} catch (JSONException e) {
                if( Log.Enabled() ) Log.W(email_obj.toString(), e);
			}

			break;

		// Every type not listed above falls through to here, including plain text notes; only this
		// branch tags text1 for the long-click listener.
		default:
            //event icon and name should be filled anyway
            try {
                holder.event_name.setText(Html.fromHtml(", <b>" + mUsers.get(note.created_user_id).name + "</b>"));
            } catch (Exception e) {
                if( Log.Enabled() ) Log.W("note="+note.id+" created_user_id="+note.created_user_id, e);
            }
			holder.container.setBackgroundResource(R.drawable.container_bg);
			holder.text1.setText(note.getText());
            // The tag pair is read back by the long-click listener: the plain tag selects the case
            // and TAG_ID carries the note's _id.
            holder.text1.setTag( NOTE_COMMON );
            holder.text1.setTag( R.id.TAG_ID , note._id);
			holder.event_icon.setImageDrawable(getIcon(R.drawable.ic_note));
			break;
		}
	}

	/**
	 * result is the joined result-note text; a completed task with a non-empty result is shown
	 * differently from one without.
	 */
	private void bindView(ViewHolder holder, AmoTask task, String result){

        holder.event_date.setText(task.getFormattedCompleteTill());

		try {
			// A positive responsible id is looked up, and an unknown id leaves the name blank;
			// zero or a negative id shows the current user.
			if( task.responsible_user_id > 0 ){
				AmoAccount.User u = mUsers.get(task.responsible_user_id);
				if( u != null )
					holder.event_name.setText(Html.fromHtml(", <b>" + u.name + "</b>"));
			} else {
				holder.event_name.setText(Html.fromHtml(", <b>" + mAmoAccount.getCurrentUser().name + "</b>"));
			}

		} catch (Exception e) {
            if( Log.Enabled() ) Log.W("task="+task.id+" created_user_id="+task.responsible_user_id, e);
		}



		// The task line moves to text2, struck through in the dark color, and text1 shows the
		// result.
		if (task.isCompleted() && result != null && result.length() > 0) {
			holder.container
					.setBackgroundResource(R.drawable.container_bg_grey);
			holder.event_icon.setImageDrawable(getIcon(R.drawable.check_grey));

			holder.text2.setVisibility(View.VISIBLE);
			holder.text2.setText( mAmoAccount.getTaskType(task.task_type, mContext) + ": " + task.text);
			holder.text2.setPaintFlags(holder.text1_paint_flags);
		
			
			holder.text2.setPaintFlags( holder.text1_paint_flags | Paint.STRIKE_THRU_TEXT_FLAG);
			
			holder.text2.setTextColor(mNoteDarkColor);

			holder.text1.setText(mContext.getString(R.string.Result_, result));
			
			
		} else {

			holder.text1.setText( mAmoAccount.getTaskType(task.task_type, mContext) + ": " + task.text);

			// A completed task without a result strikes through its own line in text1.
			if (task.isCompleted()) {
				holder.container
						.setBackgroundResource(R.drawable.container_bg_grey);
				holder.event_icon
						.setImageDrawable(getIcon(R.drawable.check_grey));
				holder.text1.setPaintFlags(holder.text1_paint_flags | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				// Open tasks get an icon and background by type; follow-up and letter share the
				// same look.
				switch (task.task_type) {
				case AmoTask.TYPE_FOLLOW_UP:
				case AmoTask.TYPE_LETTER:
					holder.event_icon.setImageDrawable(getIcon(R.drawable.task_follow_up));
					holder.container
							.setBackgroundResource(R.drawable.container_bg_green);
					break;
				case AmoTask.TYPE_MEETING:
					holder.event_icon.setImageDrawable(getIcon(R.drawable.task_meeting));
					holder.container
							.setBackgroundResource(R.drawable.container_bg_brown);
					break;
				default:
					holder.event_icon.setImageDrawable(getIcon(R.drawable.task_custom));
					holder.container
							.setBackgroundResource(R.drawable.container_bg_blue);
					break;
				}

				// Placed after the type switch so an overdue task's red background replaces the
				// type color.
				if (AmoAccount.getTimeStamp() > task.complete_till) {
					holder.container
							.setBackgroundResource(R.drawable.container_bg_red);
					holder.event_date.setTextColor(mTaskFailColor);
					holder.event_name.setTextColor(mTaskFailColor);
					holder.text1.setTextColor(mTaskFailColor);
				}
			}
		}
	}

    /**
     * Goes through changeCursor, so the OnCursorChangeListener sees the new rows too.
     */
    public void update(){
        // Builds a fresh cursor from the stored element; changeCursor then swaps it in and
        // notifies the listener.
        changeCursor(getEventsCursor(elType, elIdInternal));
    }

	private static Cursor getEventsCursor(int element_type, int _element_id) {
		DbHelper dbh = DbHelper.getInstance();
		dbh.getNote();
		dbh.getTask();
		String sWhere;
		
		// An id of 0 gives a condition that matches nothing, so the adapter gets an empty cursor
		// that still has every column bindView reads.
		if( _element_id == 0 ){
			sWhere = "1=0";
		} else{
			// Both values are ints joined straight into the SQL text; deleted rows are excluded
			// from both tables.
			sWhere = "c._element_id = " + _element_id + " AND c.element_type = " + element_type + 
					" AND c.deleted <> 1";
		}
		
		// Notes get _sort1 9999999999, so open tasks (status 0) come first, ordered by due time
		// ascending. Notes and closed tasks follow, sorted by _sort2 descending. Example: open
		// tasks due 100 and 200, a note created at 300 and a closed task due at 250 sort as 100,
		// 200, note 300, closed 250. GROUP BY c._id keeps one row per task when several result
		// notes match the join.
		String sqlTemplate =  
		"SELECT * " +
		"FROM ( " +
			// _ctype 1 -- простое сообщение (Note)
			"SELECT _id, text, element_type, date_create, created_user_id" +
				", last_modified, note_type, editable" +
				", NULL AS complete_till" +
				", NULL AS task_type" +
				", NULL AS status" +
				", NULL AS responsible_user_id" +
				", 1 AS _ctype" +
				", 9999999999 AS _sort1" +
				", date_create AS _sort2 " +
			" FROM Note as c " +
			"WHERE " + sWhere +
			" " +
			"UNION " +
			// _ctype 2 -- задача (Task)
			"SELECT c._id, c.text, c.element_type, c.date_create, c.created_user_id" +
				", c.last_modified, n.text AS note_type, NULL AS editable, c.complete_till" +
				", c.task_type, c.status, c.responsible_user_id" +
				", 2 AS _ctype" +
				/* Незакрытые задачи сортируются по сроку выполнения. */
				", CASE c.status WHEN 0 THEN c.complete_till ELSE 9999999999 END AS _sort1" +
				/* Сортировка закрытых событий и задач по убыванию. */
				", complete_till _sort2 " +
			" FROM Task as c " +
			/* Результат задачи берётся из текста сообщения о выполнении задачи,
			* привязанного к этой задаче */
			" LEFT JOIN Note as n " +
				"  ON n.element_type = 4 " +
				" AND n.note_type=13 " +
				" AND n._element_id = c._id " +
			" WHERE " + sWhere +
			" GROUP BY c._id" +
			") " +
		"ORDER BY _sort1 ASC, _sort2 DESC";
		
		// The cursor is handed to CursorAdapter, which closes the previous one when changeCursor
		// swaps in a new cursor.
		return dbh.getReadableDatabase().rawQuery(sqlTemplate, null);
	}

	/**
	 * Interface used to allow the creator to be notified of changes in the cursor.
	 */
	public interface OnCursorChangeListener{
		/**
		 * Receives each cursor the adapter switches to, including an empty one when the element id
		 * is 0.
		 */
		void onChange(Cursor cursor);
	}
	
	@Override
	public void changeCursor(Cursor cursor){
		// The superclass call comes first, so when the listener runs the adapter already serves
		// the new rows and the old cursor is closed.
		super.changeCursor(cursor);
		if( mOnCursorChangeListener != null ){
			mOnCursorChangeListener.onChange(cursor);
		}
	}
	
	/**
	 * When update is true, the listener is called at once with the current cursor, so it sees the
	 * rows loaded before it was attached.
	 */
	public void setOnCursorChangeListener(OnCursorChangeListener l, boolean update){
		mOnCursorChangeListener = l;
		if( update ){
			mOnCursorChangeListener.onChange(getCursor());
		}
	}

}
