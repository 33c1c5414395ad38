/*
 * Shows the account's tasks in a list fed by a database cursor and narrowed by one TaskFilter that
 * the search box, the left sliding menu and its presets all modify. Any filter change, submitted
 * search, sync event or successful task edit ends in changeCursor, which requeries with the
 * current filter, swaps the adapter's cursor and picks the empty-list message. onCreate needs the
 * account before it builds the sliding menu, because attachSlidingMenu reads server time, task
 * types and users from it. A logout broadcast finishes the activity; the receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.pelvetra.amocrm.ui.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AmoDialog;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.ui.adapters.TasksAdapter;
import com.pelvetra.amocrm.utils.FilterDateHelper;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.filter.TaskFilter;
import com.pelvetra.amocrm.utils.leftSlidingMenu;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TasksListActivity extends AmoActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = TasksListActivity.class.getName();
	private BroadcastReceiver mBroadcastReceiver;
	
	public leftSlidingMenu menu;

	/**
	 * Menu ids; onOptionsItemSelected matches the item's group id against these, and among them
	 * only MENU_ADD_BUTTON is added as an action bar item in this class.
	 */
	final int MENU_ADD_BUTTON = 0;
		final int MENU_FILTER_BUTTON = 1;
			final int MENU_FILTER_DUE_DATE = 2;
			final int MENU_FILTER_RESPONSIBLE = 3;
			final int MENU_FILTER_STATUS = 4;
			final int MENU_FILTER_CLEAR = 5;
	final int MENU_SIGN_OUT_BUTTON = 6;
	final int MENU_SEARCH_BUTTON = 7;

	DbHelper mDbHelper;
	public AmoAccount mAmoAccount;

	EditText search;
	TextView emptyContainer;
	Context mContext;

	String filteredText;
	private String mTaskPeriodText;
	
	/**
	 * Single filter instance shared with the sliding menu and the search runnable; changeCursor
	 * reads it on every query.
	 */
	TaskFilter mFilter = new TaskFilter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		registerBroadcastReceiver();

		mContext = TasksListActivity.this;
		mDbHelper = DbHelper.getInstance();
		mAmoAccount = AmoAccount.getInstance(this);

		// Without an account nothing below can work, since attachSlidingMenu dereferences
		// mAmoAccount; the return stops setup right after finish.
		if (mAmoAccount == null) {
			finish();
			return;
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		TextView title_bar = (TextView)findViewById(R.id.actionbarTitle);
		title_bar.setText(getString(R.string.menu_tasks));
		title_bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap within 500 ms counts as a double tap. When far down, e.g. first
				// visible row 150, the list first jumps to row 20 so the smooth scroll back to row
				// 1 (the first row after the search header) stays short.
				if ((titleBarDoubleClickMillis > 0) && ((System.currentTimeMillis()-titleBarDoubleClickMillis) < 500)) {
					if (getListView().getFirstVisiblePosition() > 20)
						getListView().setSelection(20);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						getListView().smoothScrollToPositionFromTop(1, 5);
					else
						getListView().smoothScrollToPosition(1);
				}
				// Stored on every tap, so a third quick tap pairs with the second one.
				titleBarDoubleClickMillis = System.currentTimeMillis();
			}
		});
		
		// Built before the content view; it needs mAmoAccount and mFilter, which are both set
		// above.
		menu = this.attachSlidingMenu();

		setContentView(R.layout.activity_tasks);
		emptyContainer = (TextView) findViewById(R.id.empty);

		getListView().setPadding(0, 0, 0, 0);
		
		// Add search box
		ViewGroup searchLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.search_bar, getListView(), false);

		// Starts with no cursor; changeCursor supplies the first one.
		mSimpleCursorAdapter = new TasksAdapter(this, R.layout.list_view_task, null);

		// Header and footer are added before setAdapter, which older ListView versions require;
		// the header takes position 0, so task rows start at 1.
		getListView().addHeaderView(searchLayout);
		// Invisible footer padded by the bottom bar's height, so the last task can scroll clear of
		// the bottom bar.
		LinearLayout lv_footer = new LinearLayout(mContext);
		lv_footer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
		lv_footer.setClickable(false);
		lv_footer.setFocusable(false);
		lv_footer.setVisibility(View.INVISIBLE);
		getListView().addFooterView(lv_footer);

		getListView().setAdapter(mSimpleCursorAdapter);

		Utils.setBottomBar(this);

		search = (EditText) findViewById(R.id.search);

		search.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
				// Search key or Enter stores the text and reposts the runnable after 200 ms,
				// cancelling any pending one, so rapid submits run only one query with the latest
				// text.
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_NULL:
					text = v.getText().toString();
					search.removeCallbacks(searchRunnable);
					search.postDelayed(searchRunnable, 200);
					Utils.hideKeyboard(search);
					return true;
				}
				return false;
			}

			String text;
			Runnable searchRunnable = new Runnable() {
				@Override
				public void run() {
					mFilter.search(text);
					changeCursor();
				}
			};
		});

		// With no menu the list is queried directly; otherwise the menu's first preset is applied
		// instead of a direct query here.
		if (menu == null) {
			changeCursor();
		} else
			menu.applyFirstPreset();

		addActionBarMenuItem(MENU_ADD_BUTTON, R.drawable.add_button, R.string.main_add_task, 10, 0);
	}
	
	
	ListView mListView;

	/**
	 * Looks the list up once and attaches this activity as the item click listener the first time.
	 */
	public ListView getListView() {
		if (mListView == null) {
			mListView = (ListView) findViewById(android.R.id.list);
			mListView.setOnItemClickListener(this);
		}
		return mListView;
	}

	private TasksAdapter mSimpleCursorAdapter;

	/**
	 * Empty-state choice: never synced (last sync time 0) shows "coming soon"; a filter equal to a
	 * fresh TaskFilter suggests adding a task; any other filter gets the plain empty text.
	 */
	public void changeCursor() {
		Cursor cursor = mDbHelper.getTask().getAllCursor(mAmoAccount, mFilter);
		
		// Empty list view
		if (cursor.getCount() == 0) {
			if (SharedPreferencesHelper.getInstance(mContext).getLastSyncTime() == 0) {
				emptyContainer.setText(R.string.tasks_empty_list_coming_soon);
			} else if(mFilter.equals(new TaskFilter())){
				emptyContainer.setText(R.string.tasks_empty_list_add_new);
			} else {
				emptyContainer.setText(R.string.tasks_empty_list);
			}
			emptyContainer.setVisibility(View.VISIBLE);
		}
		else {
			emptyContainer.setVisibility(View.GONE);
		}
		mSimpleCursorAdapter.changeCursor(cursor);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// The task id is read from the row's content view tag, which the adapter sets to an
		// Integer; the search header and the footer have none.
		View content = v.findViewById(android.R.id.content);
		if (content == null)
			return;
		// Edit mode on the tapped task's id; the EDIT_TASK request code makes onActivityResult
		// refresh the list.
		Intent i = new Intent(TasksListActivity.this, CalendarActivity.class);
		i.putExtra("_id", (Integer)content.getTag());
		i.putExtra("is_edit", true);
		i.putExtra("provide_inner_id", true);
		startActivityForResult(i, Constants.EDIT_TASK);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// respond to menu item selection
		if (item.getItemId() == android.R.id.home) {
			menu.toggle();
			return true;
		}

		switch (item.getGroupId()) {
		case MENU_ADD_BUTTON:
			Intent i = new Intent(this, CalendarActivity.class);
			i.putExtra("provide_inner_id", true);
			startActivityForResult(i, Constants.EDIT_TASK);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case Constants.EDIT_TASK:
			if(resultCode == RESULT_OK){
				// The first visible position is saved before the requery and restored after it, so
				// the list does not jump back to the top after an edit.
				int pos = getListView().getFirstVisiblePosition();
				changeCursor();
				getListView().setSelection(pos);
			}
			break;
		}
	}
	@Override
	public void onServiceEvent(int value) {
		// Only sync and list-update events requery; other values are ignored.
		switch (value) {
		case Constants.MODEL_SYNCED:
		case Constants.UPDATE_LIST:
			changeCursor();
			break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Utils.sendScreenName(this, TAG);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Utils.stopTrack(mContext);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The account can vanish while the activity is in the background; signing out and
		// finishing avoids running on without one.
		AmoAccount account = AmoAccount.getInstance(this);
		if (account == null) {
			Utils.signOut(this);
			finish();
			return;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, pairing with the registration in onCreate.
		unregisterBroadcastReceiver();
		super.onDestroy();
		Log.close();
	}
	
	
	
	/**
	 * The anonymous subclass routes every filter change from the menu into changeCursor.
	 */
	public leftSlidingMenu attachSlidingMenu() {
		
		leftSlidingMenu menu = new leftSlidingMenu(this, mFilter) {

			@Override
			public void onFilterChanged() {
				changeCursor();	
			}
			
		};
	
		
		/*-----		Calendar menu 		-----*/
		// Due date calendar
		Calendar current_day = mAmoAccount.getServerCalendar();
		// Server-time today at 23:59:59, then in seconds. dif is the first weekday's offset from
		// the calendar's minimum weekday. For a Monday-first week on Wednesday: dif = 2-1 = 1,
		// days = 7-(4-1) = 4, ending Sunday. On Sunday, 7-(1-1) = 7 equals the maximum, so it
		// becomes 0.
		current_day.set(current_day.get(Calendar.YEAR), current_day.get(Calendar.MONTH),
				current_day.get(Calendar.DATE), 23, 59, 59);
		long endOfDayTimestamp = current_day.getTimeInMillis() / 1000;
		int dif = (current_day.getFirstDayOfWeek() - current_day.getMinimum(Calendar.DAY_OF_WEEK));
		int daysTillEndOfWeek = current_day.getMaximum(Calendar.DAY_OF_WEEK) - (current_day.get(Calendar.DAY_OF_WEEK) - dif);
		if(daysTillEndOfWeek == current_day.getMaximum(Calendar.DAY_OF_WEEK))
			daysTillEndOfWeek = 0;
		// E.g. day 12 of a 30-day month gives 18 days to the month's end.
		int daysTillEndOfMonth = current_day.getActualMaximum(Calendar.DAY_OF_MONTH) - current_day.get(Calendar.DATE);

		// Values
		Long taskTimeValues[] = new Long[]{
				null,
				(endOfDayTimestamp),
				(endOfDayTimestamp + 24*3600),
				endOfDayTimestamp + daysTillEndOfWeek*24*3600,
				endOfDayTimestamp + daysTillEndOfMonth*24*3600,
				new FilterDateHelper().getTimestampThisQuarterEnd(),
				-2L,
				-1L, };

		// Names
		String taskTimeNames[] = new String[8];
		taskTimeNames[0] = getString(R.string.filter_ignore);
		taskTimeNames[1] = getString(R.string.filter_today);
		taskTimeNames[2] = getString(R.string.filter_tomorrow);
		taskTimeNames[3] = getString(R.string.filter_this_week);
		taskTimeNames[4] = getString(R.string.filter_this_month);
		taskTimeNames[5] = getString(R.string.filter_this_quarter);
		taskTimeNames[6] = getString(R.string.filter_overdue);
		taskTimeNames[7] = getString(R.string.filter_period);

		// Index 0 (null) clears the filter; -2 selects overdue tasks and -1 a chosen period.
		menu.addFilter(getString(R.string.filter_tasks), 0, 1, taskTimeValues, taskTimeNames, null, null);
		// Choose tasks period
		final SpinnerAdapter taskSA = (SpinnerAdapter) menu.getFilterView(1).getTag();
		final AmoDialog taskDP;
		taskDP = leftSlidingMenu.getDateIntervalPickerDialog(mContext, new leftSlidingMenu.DateIntervalChangeListener() {

			@Override
			public void onChanged(String text, Pair<Date, Date> interval, AmoDialog dialog) {
					// A chosen interval updates the spinner label, stores the interval in filter
					// slot 5 and marks the dialog with -1 so a later cancel knows a custom period
					// was active.
					mTaskPeriodText = text;
					((TextView) taskSA.getSpinner().findViewById(android.R.id.text1)).setText(text);

					mFilter.set(5, interval);
										
					dialog.setObject(-1L);
			}

			@Override
			public void onCanceled(String prevText, Pair<Date, Date> prevInterval, AmoDialog dialog) {
				// Cancel only matters while the until value is negative (overdue or custom
				// period). After a custom period the old label text returns; otherwise the spinner
				// reselects the value saved on the dialog.
				if (mFilter.getTaskTimeUntil()<0){
					Long val = (Long)dialog.getObject();
					if (val!=null&&val==-1)
						((TextView) taskSA.getSpinner().findViewById(android.R.id.text1)).setText(prevText);
					else
						taskSA.selectValue(dialog.getObject());
				}
			}
		});
		
		taskSA.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
			@Override
			public void onChange(String name, Object value, View spinner) {
				// Values other than -1 are fixed periods (-2 is overdue), and they are stored on the
				// dialog so a cancel can return to them. -1 opens the interval picker only
				// when no custom text exists yet or the current text already matches it; otherwise
				// the label just shows the stored custom period text.
				if (value == null || (Long) value != -1) {
					taskDP.setObject(value);
				} else {
					TextView text = (TextView) spinner.findViewById(android.R.id.text1);
					if ((mTaskPeriodText == null) || (text.getText().toString().equals(mTaskPeriodText)))
						taskDP.show();
					else
						text.setText(mTaskPeriodText);
				}
			}
		});

		// Task type names and keys come from the account as parallel arrays.
		String[] taskTypeNames = mAmoAccount.getTaskTypes(mContext);
		Integer[] taskTypeKeys = mAmoAccount.getTaskTypeKeys();
		menu.addFilter(getString(R.string.filter_type), 2, 0, taskTypeKeys, taskTypeNames, null, null);
		
		menu.addFilter(getString(R.string.task_status), 0, 2, new Integer[]{0,1,2}, 
				new String[]{getString(R.string.filter_all), getString(R.string.filter_failed), getString(R.string.filter_completed)}, null, null);
	
		// Parallel id and name arrays built from the user SparseArray in its key order.
		SparseArray<AmoAccount.User> users = mAmoAccount.getAllUsers();
		Integer[] responsibles = new Integer[users.size()]; 
		String[] responsible_names = new String[users.size()]; 
		
		for (int c = 0; c < users.size(); c++) {
			responsibles[c] = users.keyAt(c);
			responsible_names[c] = users.valueAt(c).name;
		}
		
		menu.addFilter(getString(R.string.filter_responsible), 2, 3, responsibles, responsible_names, null, null);
		
		// If looking up the current user throws, the warning is logged and the "my" presets below
		// get an empty id list.
		ArrayList<Integer> all_my_uids = new ArrayList<Integer>();
		try { 
			all_my_uids.add(mAmoAccount.getCurrentUser().id);
		}
		catch (Exception e) { if (Log.Enabled()) Log.W(e); } 
		
		
		// The three "my" presets share the same all_my_uids list instance.
		TaskFilter f = new TaskFilter();
		f.set(2, -1);
		f.set(3, all_my_uids);
		menu.addPreset(getString(R.string.filter_my_tasks), f);

		f = new TaskFilter();
		f.set(2, -1);
		f.set(3, all_my_uids);
		// Index 6 is the overdue value, -2.
		f.set(1, taskTimeValues[6]);
		menu.addPreset(getString(R.string.filter_my_overdue_tasks), f);

		f = new TaskFilter();
		f.set(2, 2);
		f.set(3, all_my_uids);
		menu.addPreset(getString(R.string.filter_my_completed_tasks), f);
		
		f = new TaskFilter();
		f.set(2, 0);
		menu.addPreset(getString(R.string.filter_all_tasks), f);

		
		return menu;
	}
	

	/**
	 * The view's tag holds (label, (entity type, id)) pairs. Each label becomes a dialog item, and
	 * choosing one opens the lead or contact/company detail screen. Other types only dismiss the
	 * dialog, and a view with no tag shows nothing.
	 */
	public void taskListAdditionalAction(View v){
		
		final ArrayList<Pair<String,Pair<Integer,Integer>>> task_in_action = (ArrayList<Pair<String, Pair<Integer, Integer>>>) v.getTag();
		if (task_in_action != null) {
			
			// list of options
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final ArrayList<String> items = new ArrayList<String>();
			for (Pair<String, Pair<Integer, Integer>> p : task_in_action)
				items.add(p.first);
			
			builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					 
					Pair<String, Pair<Integer, Integer>> p = task_in_action.get(which);
					
					switch (p.second.first) {
					case AmoLead.TYPE_LEAD:
						Intent intent = new Intent(getBaseContext(), LeadDetailActivity.class);
						intent.putExtra("_id", p.second.second);
						startActivity(intent);
						break;
					case AmoContact.TYPE_CONTACT:
					case AmoContact.TYPE_COMPANY:
						intent = new Intent(getBaseContext(), ContactDetail2Activity.class);
						intent.putExtra("_id", p.second.second);
						startActivity(intent);
						break;
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
		
	}
	
	/**
	 * Time of the last title bar tap; it starts at 0, so the first tap can never count as a double
	 * tap.
	 */
	private long titleBarDoubleClickMillis;
	
	
	private void registerBroadcastReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("totouch.amocrm.ACTION_LOGOUT");
		// Any broadcast with the logout action finishes this activity.
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
				return;
			}
		};
		registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	private void unregisterBroadcastReceiver(){
		unregisterReceiver(mBroadcastReceiver);
	}
}
