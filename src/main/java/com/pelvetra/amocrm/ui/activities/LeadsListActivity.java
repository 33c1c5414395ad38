/*
 * Shows the account's leads in a ViewPager with one page per status, and all pages are narrowed by
 * the shared LeadFilter in mFilter. onCreate first checks that an account with users exists. It
 * then builds the sliding filter menu with task-deadline and manager filters and presets, loads
 * the statuses into StatusAdapter, and after layout applies the first preset. The menu, the search
 * box and service events all re-filter the pages through mStatusAdapter.filter(mFilter). With the
 * "as_selector" extra, a tapped or newly created lead's id goes back to the caller instead of
 * opening its details. A logout broadcast finishes the activity.
 */
package com.pelvetra.amocrm.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.ViewPager;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoStatus;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.adapters.LeadsAdapter;
import com.pelvetra.amocrm.ui.adapters.StatusAdapter;
import com.pelvetra.amocrm.ui.fragments.LeadsListFragment;
import com.pelvetra.amocrm.utils.FilterDateHelper;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.filter.LeadFilter;
import com.pelvetra.amocrm.utils.leftSlidingMenu;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Main activity to show leads list with status filter.
 * 
 */
public class LeadsListActivity extends AmoActivity {
	
	/******** VARIABLE DECLARATIONS ********/
	
	private static final String TAG = LeadsListActivity.class.getName();
	
	/**
	 * IDs for the action bar items; onOptionsItemSelected handles MENU_ADD_BUTTON and
	 * SCAN_BIZ_CARD_MENU_ITEM.
	 */
	final int MENU_ADD_BUTTON = 1;
	final int MENU_SEARCH_BUTTON = 2, MENU_SIGN_OUT_BUTTON = 3, MENU_SETTINGS_BUTTON = 5;
	final int SEARCH_MENU_ITEM_INDEX = 2;
	final int SCAN_BIZ_CARD_MENU_ITEM = 6;

	/**
	 * Static, so it outlives any single activity instance. It is allocated only while null, so its
	 * length is fixed by the status count at the first onCreate in the process.
	 */
	public static LeadFilter[] sFragmentsFilters;
	public leftSlidingMenu menu;
	public ViewPager mViewPager;
	public ArrayList<AmoStatus> mStatuses;
	public StatusAdapter mStatusAdapter;
	public DbHelper mDbHelper;
	public
	AmoAccount mAmoAccount;
	public LeadFilter mFilter;
	/**
	 * Set by the sliding menu's onFilterChanged to the filter it just applied; onResume copies it
	 * back into mFilter.
	 */
	private LeadFilter mLastFilter;
	LeadsListActivity mActivity;
	public SparseArray<String> allTags;
	public View mSearchContainer;
	public EditText mSearch;
	public String filteredText;
	/**
	 * Page index committed only once paging settles to idle. onActivityResult uses it to refresh
	 * that one page.
	 */
	public int mCurrentPosition = 0;
	private BroadcastReceiver mBroadcastReceiver;
	public int bottomBarHeight;
	public int mDividerHeight;
	public int mHeaderHeight;
	/**
	 * Cached by getWindowHeight; 0 means not measured yet.
	 */
	int windowHeight;
	
	/**
	 * Time of the previous title tap, 0 until the first tap; used to detect a double tap.
	 */
	private long titleBarDoubleClickMillis;
	
	/******** COMMON METHODS ********/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before the account check, so onDestroy, which always unregisters, finds a
		// receiver even when onCreate finishes early.
		registerBroadcastReceiver();
		mActivity = this;
		
		mDbHelper = DbHelper.getInstance();
		mFilter = new LeadFilter();
		mAmoAccount = AmoAccount.getInstance(mActivity);
		
		// nothing to show without an account with loaded users
        if (mAmoAccount == null || mAmoAccount.users_base64 == null) { 
        	finish();
        	return;
        }
	
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        TextView titleBar = ((TextView)findViewById(R.id.actionbarTitle));
        titleBar.setText(getString(R.string.menu_leads));
        titleBar.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				// A second tap within 500 ms scrolls the current page to the top. If the list is
				// far down, say first visible row 150, it first jumps to row 20 so the smooth
				// scroll to position 1 stays short. On Honeycomb and later it scrolls with a 5 px
				// top offset.
				if (titleBarDoubleClickMillis > 0 && System.currentTimeMillis() - titleBarDoubleClickMillis < 500) {
					final ListView lv = mStatusAdapter.mCurrentFragment.getListView();
					if (lv.getFirstVisiblePosition() > 20) {
						lv.setSelection(20);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						lv.smoothScrollToPositionFromTop(1, 5);
					} else {
						lv.smoothScrollToPosition(1);
					}
				}
				titleBarDoubleClickMillis = System.currentTimeMillis();
			}
		});
		
        
        // Needs mAmoAccount and mFilter already set: the menu reads the account's users and
        // calendar and receives the mFilter reference.
        menu = attachSlidingMenu();
        
        // rest init
		setContentView(R.layout.activity_leads);
		
		bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_height);
		mDividerHeight = getResources().getDimensionPixelSize(R.dimen.listDividerHeight);
		// Height of the page header: bottom bar + status label + status line + 1dp.
		mHeaderHeight = bottomBarHeight + 
				getResources().getDimensionPixelSize(R.dimen.leadListStatus) +
				getResources().getDimensionPixelSize(R.dimen.leadListStatusLineHeight) +
				getResources().getDimensionPixelSize(R.dimen.dp1); // additional 1dp
		
		allTags = mDbHelper.getTag().getAll(AmoLead.TYPE_LEAD);
		mStatusAdapter = new StatusAdapter(getSupportFragmentManager(), mActivity);
		
		mSearchContainer = findViewById(R.id.searchContainer);
		mSearch = ((EditText)findViewById(R.id.search));
		// On the search action or Enter (IME_NULL) the text is captured and applied after 200 ms.
		// Removing the pending runnable first means repeated presses within that window run the
		// search once, with the latest text.
		mSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			String text;
			Runnable searchRunnable = new Runnable() {
				
				@Override
				public void run() {
					mFilter.search(text);
					mStatusAdapter.filter(mFilter);
				}
			};
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH:
				case EditorInfo.IME_NULL:
					
					text = v.getText().toString();
					mSearch.removeCallbacks(searchRunnable);
					mSearch.postDelayed(searchRunnable, 200);
					Utils.hideKeyboard(mSearch);
					
					return true;
				default:
					return false;
				}
			}
		});
		updateStatuses();
		
		// Requires mStatuses, which updateStatuses just loaded.
		if (sFragmentsFilters == null) sFragmentsFilters = new LeadFilter[mStatuses.size()];
		
		// Defining final onPageChange Listener for ViewPager
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		int edgeOffset = getResources() .getDimensionPixelSize(R.dimen.view_edge);
		// A negative margin of three edge widths makes neighbouring pages overlap.
		// setClipChildren(false) lets them draw outside their bounds.
		mViewPager.setPageMargin(-edgeOffset * 3);
		mViewPager.setClipChildren(false);
		
		// Remembers the selected page but acts only when scrolling goes idle and the page actually
		// changed. Page 0 sets the menu's touch mode to 1 and every other page sets 2, then the
		// adapter is told the new position.
		mViewPager.setOnPageChangeListener(new android.support.v4.view.ViewPager.OnPageChangeListener() {
			int position = 0;
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int position) {
				this.position = position;
			}

			public void onPageScrollStateChanged(int state) {
				if (state != ViewPager.SCROLL_STATE_IDLE) return;
				
				if (mCurrentPosition == position) {
					return;
				}
				mCurrentPosition = position;
				
				if (mCurrentPosition == 0) {
					menu.setTouchModeAbove(1);
				} else {
					menu.setTouchModeAbove(2);
				}
				mStatusAdapter.setPosition(mCurrentPosition);
			}
		});
		
		mViewPager.setAdapter(mStatusAdapter);
		// A limit of count-1 keeps every status page alive while off screen.
		mViewPager.setOffscreenPageLimit((mStatusAdapter.getCount() - 1));
		
		if (!getIntent().getBooleanExtra("as_selector", false)) {
			Utils.setBottomBar(mActivity);
		}
		
		// Posted so it runs after the pager has laid out its pages.
		mViewPager.post(new Runnable() {
			
			@Override
			public void run() {
				if (menu == null) {
					mStatusAdapter.filter(mFilter);
				} else {
					menu.applyFirstPreset();
				}
			}
		});

		// Scanning a business card needs both lead and contact permission, and adding needs lead
		// permission. Without them the item gets a transparent icon and the not-visible option.
		boolean canAddLead = mAmoAccount.canAddLead();
		boolean canAddContact = mAmoAccount.canAddContact(AmoContact.TYPE_CONTACT);
		addActionBarMenuItem(SCAN_BIZ_CARD_MENU_ITEM, canAddLead && canAddContact ? R.drawable.ic_action_image_camera_alt : R.drawable.menu_indicator_transparent, R.string.scan_biz_card, 10, (canAddLead && canAddContact ? 0 : MENU_ITEM_OPTION_NOT_VISIBLE));
		addActionBarMenuItem(MENU_ADD_BUTTON, canAddLead ? R.drawable.add_button : R.drawable.menu_indicator_transparent, R.string.main_add_lead, 10, (!canAddLead ? MENU_ITEM_OPTION_NOT_VISIBLE : 0));
	}

	/**
	 * Returns 0 while the content view is unmeasured and keeps retrying on later calls until it
	 * gets a non-zero height.
	 */
	public int getWindowHeight() {
		if (windowHeight == 0) {
			windowHeight = getWindow().getDecorView().findViewById(android.R.id.content).getMeasuredHeight();
		}
		return windowHeight;
	}

	/**
	 * Shows the row as pressed for 100 ms, then restores it. Padding is saved and reapplied
	 * because setBackgroundResource can replace the view's padding with the drawable's.
	 */
	public void onListItemClick(ListView l, View v, final int position, long id) {
		final ViewGroup vg = (ViewGroup) v.findViewById(R.id.listViewFront);
        final int pl = vg.getPaddingLeft();
        final int pr = vg.getPaddingRight();
        final int pt = vg.getPaddingTop();
        final int pb = vg.getPaddingBottom();
		vg.setBackgroundResource(R.drawable.container_pressed);
		vg.findViewById(android.R.id.toggle).setVisibility(View.GONE);
        vg.setPadding(pl, pt, pr, pb);
		v.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				vg.setBackgroundResource(R.drawable.container);
				vg.findViewById(android.R.id.toggle).setVisibility(View.VISIBLE);
		        vg.setPadding(pl, pt, pr, pb);
			}
		}, 100);

		// The lead id is stored as the tag of the row's lead_name view.
		Integer _lead_id = (Integer) ((View) v.findViewById(R.id.lead_name)).getTag();
		if (getIntent().getBooleanExtra("as_selector", false)) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("_id", _lead_id);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		} else { // opening lead detail
			Intent detailIntent = new Intent(mActivity, LeadDetailActivity.class);
			detailIntent.putExtra("_id", _lead_id);
			detailIntent.putExtra("provide_inner_id", true);
			startActivityForResult(detailIntent, Constants.EDIT_LEAD);
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			menu.toggle();
			break;
		case MENU_ADD_BUTTON :
			Intent createIntent = new Intent(mActivity, LeadDetailActivity.class);
			// Copies the caller's extras, including "as_selector", into the create request.
			createIntent.putExtras(getIntent());
			createIntent.putExtra("create_new", true);
			if (getIntent().getBooleanExtra("as_selector", false)) {
				// SELECT_LEAD returns the created lead to this activity's caller; EDIT_LEAD only
				// refreshes the list.
				startActivityForResult(createIntent, Constants.SELECT_LEAD);
			} else {
				startActivityForResult(createIntent, Constants.EDIT_LEAD);
			}
			break;
		case SCAN_BIZ_CARD_MENU_ITEM:
			MainActivity.startBizCardScanning(LeadsListActivity.this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case Constants.REQUEST_CODE_GET_BIS_CARD:
			if (resultCode == RESULT_OK) {
				MainActivity.recognizeBisCard(LeadsListActivity.this);
			}
			
			break;
		// return from lead detail creation when Lead created from LeadsListActivity as selector
		case Constants.SELECT_LEAD:
			if (resultCode == Activity.RESULT_OK) {
				// getIntExtra yields 0 when "_id" is missing, so only a positive id is passed on
				// and finishes this selector.
				Integer _lead_id = intent.getIntExtra("_id", 0);
				if (_lead_id > 0) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("_id", _lead_id);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			}
			break;
		
		case Constants.EDIT_LEAD:
			if (resultCode == Activity.RESULT_OK) {
				// Only the visible page is refreshed: its filter's used flag is cleared before the
				// cursor is reloaded.
				LeadsListFragment fragment = mStatusAdapter.getItem(mCurrentPosition);
				fragment.getFilter().wasUsed(false);
				fragment.changeCursor();
			}
			break;
		}
		
	}
	
	@Override
	public void onServiceEvent(int value) {
		// MODEL_SYNCED falls through to the full refresh below, and UPDATE_LIST first reloads
		// statuses. Any other value returns without refreshing.
		switch (value) {
		case Constants.MODEL_SYNCED:
			break;
		case Constants.UPDATE_LIST:
			if (AmoAccount.getInstance(this) == null) return;
			
			updateStatuses();
			// Only ever shows the add item when permission is now granted; it never hides it here.
			if (mAmoAccount.canAddLead()) {
				getMenu().findItem(MENU_ADD_BUTTON).setVisible(true);
			}
			
			break;
		default:
			return;
		}
		
		mStatusAdapter.updateAllFragments();
		mStatusAdapter.filter(mFilter);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    Utils.sendScreenName(mActivity, TAG);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    Utils.stopTrack(mActivity);
	}

	public void updateStatuses() {
		// One extra "opened leads" entry is requested alongside the statuses stored in the
		// database.
		final int[] addItems = {R.string.status_filter_adapter_opened_leads};
		mStatuses = mDbHelper.getStatus().getAllWithDefault(addItems);
		mStatusAdapter.loadData(mStatuses);
		mStatusAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// If the account is gone, the user is signed out and the activity finishes. Otherwise the
		// last filter chosen in the menu replaces mFilter.
		if (AmoAccount.getInstance(mActivity) == null) {
			Utils.signOut(mActivity);
			finish();
			return;
		} else if (mLastFilter != null) {
			mFilter = mLastFilter;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The receiver is unregistered and the adapter's shared statuses are cleared before
		// super.onDestroy; the log is closed last.
		unregisterBroadcastReceiver();
		LeadsAdapter.clearStatuses();
		mActivity = null;
		super.onDestroy();
		Log.close();
	}
	
	
	/*****************************************************/
	
	
	public leftSlidingMenu attachSlidingMenu() {
		final leftSlidingMenu menu = new leftSlidingMenu(mActivity, mFilter) {
			
			@Override
			public void onFilterChanged() {
				LeadsListActivity.this.mLastFilter = LeadsListActivity.this.mFilter;
				LeadsListActivity.this.mStatusAdapter.filter(LeadsListActivity.this.mFilter);
			}
		};
		
		// Eight task-deadline choices whose values are Unix seconds, except the null, 0 and -1
		// markers.
		Long[] taskVals = new Long[8];
		String[] taskNames = new String[8];
		
		Calendar now = mAmoAccount.getServerCalendar();
		
		// End of today (23:59:59) on the server calendar, converted to seconds at 416.
		now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		long currentTimestamp = now.getTimeInMillis() / 1000L;
		
		long thisWeek = 0;
		// firstDayDelta shifts DAY_OF_WEEK so the locale's first weekday counts as 1. For a
		// Monday-first locale the delta is 1, so Wednesday (4) gives today=3 and thisWeek=7-3=4
		// days to Sunday. Sunday (1) gives today=0 and thisWeek=7, which becomes 0.
		int firstDayDelta = now.getFirstDayOfWeek() - now.getMinimum(Calendar.DAY_OF_WEEK);
		int today = now.get(Calendar.DAY_OF_WEEK) - firstDayDelta; 
		thisWeek = (now.getMaximum(Calendar.DAY_OF_WEEK) - today);
		if (thisWeek == now.getMaximum(Calendar.DAY_OF_WEEK)) { // a whole week left counts as none
			thisWeek = 0;
		}
		
		taskNames[0] = getString(R.string.filter_ignore);
		taskVals[0] = null;
		taskNames[1] = getString(R.string.filter_today);
		taskVals[1] = currentTimestamp;
		taskNames[2] = getString(R.string.filter_tomorrow);
		taskVals[2] = 86400L + currentTimestamp;
		taskNames[3] = getString(R.string.filter_this_week);//"End of this week"
		// End of the week's last day, e.g. 4 days left adds 4*86400 seconds to tonight's
		// timestamp.
		taskVals[3] = thisWeek * 24 * 3600 + currentTimestamp;
		taskNames[4] = getString(R.string.filter_this_month);//"End of this month"
		taskVals[4] = new FilterDateHelper().getTimestampThisMonthEnd();
		taskNames[5] = getString(R.string.filter_this_quarter);//"End of this quarter"
		taskVals[5] = new FilterDateHelper().getTimestampThisQuarterEnd();
		taskNames[6] = getString(R.string.filter_no_tasks);
		// 0 and -1 are the markers reused below by the "without tasks" and "overdue tasks"
		// presets.
		taskVals[6] = 0L;
		taskNames[7] = getString(R.string.filter_incomplete);
		taskVals[7] = -1L;
		
		// The presets below put task values in slot 1, statuses in slot 2 and user id lists in
		// slot 3, matching the numbers passed to the two addFilter calls.
		menu.addFilter(getString(R.string.filter_tasks), 0, 1, taskVals, taskNames, null, null);
		
		// Each manager choice uses the user's id (the SparseArray key) as its value and the user's
		// name as its label, in the array's order.
		SparseArray<AmoAccount.User> users = mAmoAccount.getAllUsers();
		Integer[] usersVals = new Integer[users.size()];
		String[] usersNames = new String[users.size()];
		for (int i = 0; i < users.size(); i++) {
			usersVals[i] = users.keyAt(i);
			usersNames[i] = users.valueAt(i).name;
		}
		menu.addFilter(null, 2, 3, usersVals, usersNames, getResources().getStringArray(R.array.managerDecl), null);
		
		// Preset
		LeadFilter leadsListFilter = new LeadFilter();
		leadsListFilter.set(2, LeadFilter.STATUS_ACTIVE);
		menu.addPreset(getString(R.string.filter_active_leads), leadsListFilter);
		leadsListFilter = new LeadFilter();
		leadsListFilter.set(2, LeadFilter.STATUS_ACTIVE);
		ArrayList<Integer> uids = new ArrayList<Integer>();
		// If the current user cannot be read, the warning is logged and the "my leads" preset
		// keeps an empty user list.
		try {
			uids.add(mAmoAccount.getCurrentUser().id);
		} catch(Exception e)
		{
			if(Log.Enabled()) Log.W(e);
		}
		leadsListFilter.set(3, uids);
		menu.addPreset(getString(R.string.filter_my_leads), leadsListFilter);
		leadsListFilter = new LeadFilter();
		leadsListFilter.set(2, Constants.LEAD_STATUS_WON);
		menu.addPreset(getString(R.string.filter_closed_leads), leadsListFilter);
		leadsListFilter = new LeadFilter();
		leadsListFilter.set(2, Constants.LEAD_STATUS_LOST);
		menu.addPreset(getString(R.string.filter_lost_leads), leadsListFilter);
		leadsListFilter = new LeadFilter();
		leadsListFilter.set(2, LeadFilter.STATUS_ACTIVE);
		leadsListFilter.set(1, taskVals[6]);
		menu.addPreset(getString(R.string.filter_leads_without_tasks), leadsListFilter);
		leadsListFilter = new LeadFilter();
		leadsListFilter.set(2, LeadFilter.STATUS_ACTIVE);
		leadsListFilter.set(1, taskVals[7]);
		menu.addPreset(getString(R.string.filter_leads_with_overdue_tasks), leadsListFilter);
		
		menu.setTags(new SparseArray<String>());
		menu.setCustomFields(AmoLead.TYPE_LEAD);
		
		return menu;
	}

	private void registerBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// Any broadcast with this logout action finishes the activity.
		intentFilter.addAction("totouch.amocrm.ACTION_LOGOUT");
		mBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				LeadsListActivity.this.finish();
			}
		};
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void unregisterBroadcastReceiver() {
		unregisterReceiver(mBroadcastReceiver);
	}
}
