/*
 * Shows a list of contacts or companies from the content provider and lets the user filter,
 * search, open, create or pick an entry. A static ContactFilter holds the current query. The
 * sliding menu, the search box and the type spinner edit it, and each change calls changeCursor,
 * which restarts loader 0. While that load runs, a waiting overlay blocks all touch and key input,
 * and onLoadFinished swaps the cursor and picks the empty-list message. A second loader (id 1)
 * adds lead totals and company names to the rows on screen; postLoadData must fill mIds and
 * mHolders before it runs. A shake can start a business-card scan, whose text result is turned
 * into a new contact that opens in the lead screen.
 */
package com.pelvetra.amocrm.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.seismic.ShakeDetector;
import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.SideBar;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoStatus;
import com.pelvetra.amocrm.model.helper.ContactProvider;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.scan_biz_card.AsyncProcessTask;
import com.pelvetra.amocrm.ui.adapters.ContactsAdapter;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.utils.FilterDateHelper;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.filter.ContactFilter;
import com.pelvetra.amocrm.utils.leftSlidingMenu;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public class MainActivity extends AmoActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, ShakeDetector.Listener {

    /**
     * Output file name handed to AsyncProcessTask and read back by openRecognizedContact through
     * openFileInput, so both sides must use this same name.
     */
    public static final String RESULT_TXT = "result.txt";
    /**
     * Query URI for loader 0, the main list. The path carries this class's simple name.
     */
    private static final Uri URI_CONTACTS_FILTER = Uri.withAppendedPath(ContactProvider.CONTENT_URI, "Contact/FILTER/" + MainActivity.class.getSimpleName());
    private static final String TAG = MainActivity.class.getName();
    /**
     * MENU_ADD_BUTTON is both the group id and the submenu's own item id. onOptionsItemSelected
     * matches on the group first, then on the item id.
     */
    final int MENU_ADD_BUTTON = 1, MENU_ADD_CONTACT = 2, MENU_ADD_COMPANY = 3;
    /**
     * Query URI for loader 1. Its selection args are the ids of the rows currently on screen.
     */
    private static final Uri URI_CONTACTS_LIST_ADDITIONAL = Uri.withAppendedPath(ContactProvider.CONTENT_URI, "Contact/" + MainActivity.class.getSimpleName() + "/ADDITIONAL");
    ListView mListView;
    /**
     * Map from tag id to tag name for contacts, loaded in onCreate. The adapter's onCursorChanged
     * uses it to turn the tag ids in the current cursor into names for the sliding menu.
     */
    SparseArray<String> allTags = new SparseArray<String>();
    ViewGroup Waiting;
    AnimationDrawable WaitingAnim;
    /**
     * False while loader 0 runs. dispatchTouchEvent and dispatchKeyEvent then consume every event.
     */
    boolean activityTouchable = true;
    public SideBar indexBar;
    TextView mEmptyContainer;
    DbHelper mDbHelper;
    private ContactsAdapter mSimpleCursorAdapter;
    //filter
    public static ContactFilter mFilter;
    /**
     * Set whenever the sliding menu reports a change. onResume puts it back into the static
     * mFilter, undoing a replacement made by another instance's onCreate.
     */
    private ContactFilter mLastFilter;
    public leftSlidingMenu lMenu;
    Context mContext;
    EditText search;
    public AmoAccount mAmoAccount;
    private ServiceConnection mServiceConnection;
    /**
     * Row ids as strings, because loader 1 passes them as selection args. Filled by postLoadData
     * together with mHolders.
     */
    String[] mIds;
    /**
     * ViewHolders keyed by contact id, so loader 1 results can be matched back to the visible
     * rows.
     */
    SparseArray<ContactsAdapter.ViewHolder> mHolders;
    private BroadcastReceiver mBroadcastReceiver;
    private ShakeDetector mShakeDetector;
    /**
     * Time of the last title tap, 0 until the first tap. A second tap within 500 ms counts as a
     * double tap.
     */
    private long titleBarDoubleClickMillis;
    /**
     * List position to restore after a reload, or -1 for none. It is set when an edit returns OK
     * and used once by onLoadFinished.
     */
    private int mFirstVisiblePosition = -1;
    /**
     * Gate for hearShake. It is set in onResume and after a scan returns, and cleared in onPause
     * and when a shake starts a scan.
     */
    private boolean mShakeDetectorEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the account check so that the early finish path still has a receiver
        // for onDestroy to unregister. unregisterReceiver throws for a receiver that was never
        // registered.
        registerBroadcastReceiver();
        mContext = getApplicationContext();
        this.mDbHelper = DbHelper.getInstance();
        this.mAmoAccount = AmoAccount.getInstance(this);
        this.mFilter = new ContactFilter();
        // Without an account the screen signs out and stops before building any view. finish()
        // called inside onCreate skips onStart and onResume.
        if (mAmoAccount == null) {
            Utils.signOut(this);
            finish();
            return;
        }
        // Filter slot 0 holds the entity type. It comes from the "type" extra and defaults to
        // contacts.
        this.mFilter.set(0, getIntent().getIntExtra("type", AmoContact.TYPE_CONTACT));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final TextView titleBar = (TextView) findViewById(R.id.actionbarTitle);
        if (mFilter.getType() == AmoContact.TYPE_COMPANY) { /* company */
            titleBar.setText(getString(R.string.menu_companies));
        } else {
            titleBar.setText(getString(R.string.menu_contacts));
        }
        titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Example: taps at 1000 ms and 1300 ms are 300 ms apart, which is under 500, so
                // the list scrolls to the top. A list far down first jumps to row 20, so the
                // smooth scroll covers at most 20 rows.
                if (titleBarDoubleClickMillis > 0 && (System.currentTimeMillis() - titleBarDoubleClickMillis) < 500) {
                    if (mListView.getFirstVisiblePosition() > 20) {
                        mListView.setSelection(20);
                    }
                    // smoothScrollToPositionFromTop exists only from API 11. Position 1 is the
                    // first row after the search header at position 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mListView.smoothScrollToPositionFromTop(1, 5);
                    } else {
                        mListView.smoothScrollToPosition(1);
                    }
                }
                // Every tap records its time, so a triple tap fires the scroll twice.
                titleBarDoubleClickMillis = System.currentTimeMillis();
            }
        });

        setContentView(R.layout.activity_main);
        // In selector mode there is no sliding menu or bottom bar. lMenu stays null, which other
        // methods test to choose between going back and toggling the menu, and to skip tag
        // updates.
        if (!this.getIntent().getBooleanExtra("as_selector", false)) {
            lMenu = attachSlidingMenu();
            Utils.setBottomBar(this);
        }
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mEmptyContainer = (TextView) findViewById(R.id.empty);
        // Inflated against the list for layout params but not attached here; addHeaderView adds
        // it. The header takes list position 0.
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.search_bar, mListView, false);
        indexBar = (SideBar) findViewById(R.id.sideBar);
        // Redraws the index bar 250 ms later on the main thread, after the list has been set up
        // below.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                indexBar.redraw();
            }
        }, 250);
        allTags = mDbHelper.getTag().getAll(AmoContact.TYPE_CONTACT);
        // Starts with no cursor. On each cursor change it keeps only the adapter's tag ids that
        // exist in allTags, pairs them with their names, and posts the result to the sliding menu
        // on the UI thread. Nothing happens in selector mode.
        mSimpleCursorAdapter = new ContactsAdapter(this, null) {
            @Override
            public void onCursorChanged() {
                if (lMenu != null && mSimpleCursorAdapter.tag_ids != null) {
                    final SparseArray<String> tags = new SparseArray<String>();
                    for (Integer id : mSimpleCursorAdapter.tag_ids) {
                        int idx = allTags.indexOfKey(id);
                        if (idx >= 0) {
                            tags.put(id, allTags.valueAt(idx));
                        }
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            lMenu.setTags(tags);
                        }
                    });
                }
            }
        };
        mListView.addHeaderView(header);
        // Invisible, non-clickable footer padded by the bottom bar's height, so the last rows can
        // scroll clear of the bottom bar.
        LinearLayout footer = new LinearLayout(mContext);
        footer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
        footer.setClickable(false);
        footer.setFocusable(false);
        footer.setVisibility(View.INVISIBLE);
        mListView.addFooterView(footer);
        // Header and footer are added before setAdapter; older Android versions reject
        // addHeaderView once an adapter is set.
        mListView.setAdapter(mSimpleCursorAdapter);
        indexBar.setListView(mListView);
        search = (EditText) findViewById(R.id.search);
        search.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            String text;
            // Reads the text captured by the last editor action. Each action cancels any pending
            // run and posts a new one 200 ms later, so several actions within 200 ms run one query
            // with the latest text.
            Runnable searchRunnable = new Runnable() {
                @Override
                public void run() {
                    mFilter.search(text);
                    changeCursor();
                }
            };

            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    // Enter and the search key both run the search. Other actions return false and
                    // keep their default handling.
                    case EditorInfo.IME_ACTION_UNSPECIFIED:
                    case EditorInfo.IME_ACTION_SEARCH:
                        text = v.getText().toString();

                        search.removeCallbacks(searchRunnable);
                        search.postDelayed(searchRunnable, 200);

                        Utils.hideKeyboard(search);
                        return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) search.getLayoutParams();
        // Triples the right margin and keeps the other three margins.
        lp.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin * 3, lp.bottomMargin);
        search.setLayoutParams(lp);

        Waiting = (ViewGroup) findViewById(android.R.id.progress);

        // The overlay's first child must be an ImageView. Its background becomes the progress
        // drawable, which is cast to AnimationDrawable so it can be started and stopped.
        ImageView waitingIcon = (ImageView) Waiting.getChildAt(0);
        waitingIcon.setBackgroundResource(R.drawable.progress_drawable);
        WaitingAnim = (AnimationDrawable) waitingIcon.getBackground();

        // Without the sliding menu the list is loaded here directly; otherwise the menu's first
        // preset is applied. Opening the menu hides the keyboard.
        if (lMenu == null) {
            changeCursor();
        } else {
            lMenu.applyFirstPreset();
            lMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
                public void onOpened() {
                    Utils.hideKeyboard(getCurrentFocus());
                }
            });
        }

    }

    /**
     * restartLoader drops any running query for id 0 and starts a new one with the current filter,
     * showing the waiting overlay until onLoadFinished. The title is reset because the type filter
     * may have changed.
     */
    public void changeCursor() {
        getSupportLoaderManager().restartLoader(0, null, this);
        if (mFilter.getType() == AmoContact.TYPE_COMPANY) { /* company */
            final TextView titleBar = (TextView) findViewById(R.id.actionbarTitle);
            titleBar.setText(getString(R.string.menu_companies));
        } else {
            final TextView titleBar = (TextView) findViewById(R.id.actionbarTitle);
            titleBar.setText(getString(R.string.menu_contacts));
        }
    }

    /**
     * Handles a finished list load. For an empty cursor the message is chosen in this order: no
     * view permission, never synced (last sync time at or below 0), a filter equal to a new
     * ContactFilter, then the generic message. Example: a synced account with a search text and
     * zero rows gets contacts_empty_list. A null cursor hides the empty view.
     */
    private void _changeCursor(Cursor c) {
        search.clearFocus();

        if (c != null && c.getCount() == 0) {
            boolean denied = false;
            if (mFilter != null) {
                denied = (mAmoAccount.canViewContact(mFilter.getType()) == AmoAccount.PERMISSION_DENIED);
            }
            if (denied) {
                mEmptyContainer.setText(R.string.contacts_empty_list_cant_view);
            } else if (SharedPreferencesHelper.getInstance(mContext).getLastSyncTime() <= 0) {
                mEmptyContainer.setText(R.string.contacts_empty_list_coming_soon);
            } else if (mFilter.equals(new ContactFilter())) {
                mEmptyContainer.setText(R.string.contacts_empty_list_add_new);
            } else {
                mEmptyContainer.setText(R.string.contacts_empty_list);
            }
            mEmptyContainer.setVisibility(View.VISIBLE);
        } else {
            mEmptyContainer.setVisibility(View.GONE);
        }
        mSimpleCursorAdapter.changeCursor(c);
        // The index bar is redrawn after every cursor swap so its letters follow the new data.
        indexBar.redraw();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows without a contact_name view are ignored. The view's tag holds the inner contact id
        // as an Integer.
        View n = view.findViewById(R.id.contact_name);
        if (n == null) {
            return;
        }
        Integer _contact_id = (Integer) n.getTag();
        // In selector mode the chosen id is returned in the launching intent and this screen
        // closes. Otherwise the contact opens with EDIT_CONTACT, which reloads the list on
        // success.
        if (this.getIntent().getBooleanExtra("as_selector", false)) {
            setResult(Activity.RESULT_OK, this.getIntent().putExtra("_id", _contact_id));
            finish();
        } else {
            Intent intent = new Intent(this, ContactDetail2Activity.class);
            intent.putExtra("_id", _contact_id);
            intent.putExtra("provide_inner_id", true);
            startActivityForResult(intent, Constants.EDIT_CONTACT);
        }
    }

    /**
     * Builds one add button that is always shown, with up to two entries. Each entry needs the add
     * permission for its type, and in selector mode it also needs the filter type to match.
     * Example: a company selector with company permission shows only the company entry. With no
     * entries, the icon turns transparent and the group is hidden. onServiceEvent calls this again
     * after clearing the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        boolean as_selector = this.getIntent().getBooleanExtra("as_selector", false);
        SubMenu submenu = menu.addSubMenu(MENU_ADD_BUTTON, MENU_ADD_BUTTON, 0, R.string.main_add_contact)
                .setIcon(R.drawable.add_button);
        MenuItemCompat.setShowAsAction(submenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        if (canAddContact() && (!as_selector || mFilter.getType() == AmoContact.TYPE_CONTACT)) {
            submenu.add(MENU_ADD_BUTTON, MENU_ADD_CONTACT, 0, R.string.menu_contact);
        }
        if (mAmoAccount.canAddContact(AmoContact.TYPE_COMPANY) && (!as_selector || mFilter.getType() == AmoContact.TYPE_COMPANY)) {
            submenu.add(MENU_ADD_BUTTON, MENU_ADD_COMPANY, 0, R.string.menu_company);
        }
        if (submenu.size() == 0) {
            submenu.setIcon(R.drawable.menu_indicator_transparent);
            submenu.setGroupVisible(MENU_ADD_BUTTON, false);
        } else {
            submenu.setGroupVisible(MENU_ADD_BUTTON, true);
        }
        return true;
    }

    @Override
    public void onServiceEvent(int event) {
        switch (event) {
            // UPDATE_LIST has no break and falls through to MODEL_SYNCED, so a menu rebuild is always
            // followed by a list reload. Adding a break here would leave the list stale after the
            // permissions change.
            case Constants.UPDATE_LIST:
                // The account is reread so the rebuilt menu checks the current permissions.
                mAmoAccount = AmoAccount.getInstance(this);
                getMenu().clear();
                onCreateOptionsMenu(getMenu());
            case Constants.MODEL_SYNCED:
                changeCursor();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens or closes the sliding menu. In selector mode, where there is no menu, it acts
        // as back.
        if (item.getItemId() == android.R.id.home) {
            if (lMenu == null) {
                onBackPressed();
            } else {
                lMenu.toggle();
            }
        } else
            switch (item.getGroupId()) {
                case MENU_ADD_BUTTON:
                    switch (item.getItemId()) {
                        case MENU_ADD_CONTACT: {
                            Intent i = new Intent(this, ContactDetail2Activity.class);
                            // The launching extras, including as_selector, are copied first, so
                            // the explicit "type" put next overrides the copied one.
                            i.putExtras(getIntent());
                            i.putExtra("create_new", true);
                            i.putExtra("type", AmoContact.TYPE_CONTACT);
                            // SELECT_CONTACT and SELECT_COMPANY mark a creation made while this screen is
                            // a selector. On success the new record is passed back to the caller.
                            this.startActivityForResult(i, (getIntent().getBooleanExtra("as_selector", false)) ? Constants.SELECT_CONTACT : Constants.EDIT_CONTACT);
                            break;
                        }
                        case MENU_ADD_COMPANY: {
                            Intent i = new Intent(this, ContactDetail2Activity.class);
                            i.putExtras(getIntent());
                            i.putExtra("create_new", true);
                            i.putExtra("type", AmoContact.TYPE_COMPANY);
                            this.startActivityForResult(i, (getIntent().getBooleanExtra("as_selector", false)) ? Constants.SELECT_COMPANY : Constants.EDIT_CONTACT);
                            break;
                        }
                    }
                    break;

                default:
                    // Items outside the add group go to the base activity.
                    return super.onOptionsItemSelected(item);
            }
        return true;
    }

    /**
     * Static so other screens can start a scan. When offline, only a toast is shown and no scan
     * screen opens.
     */
    public static void startBizCardScanning(Activity activity) {
        if (Utils.isOnline(activity, false)) {
            // Start scanning biz card activity
            Intent intent = new Intent(activity, BisCardScanActivity.class);
            activity.startActivityForResult(intent, Constants.REQUEST_CODE_GET_BIS_CARD);
        } else {
            Toast.makeText(activity, activity.getString(R.string.error_network_unreachable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        switch (request) {
            case Constants.SELECT_CONTACT:
            case Constants.SELECT_COMPANY:
                if (result == RESULT_OK) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                break;
            case Constants.EDIT_CONTACT:
                if (result == RESULT_OK) {
                    mFirstVisiblePosition = getListView().getFirstVisiblePosition();
                    changeCursor();
                }
                break;
            case Constants.REQUEST_CODE_GET_BIS_CARD:
                if (result == RESULT_OK) {
                    recognizeBisCard(this);
                }
                mShakeDetectorEnabled = true;
                break;
        }
    }

    public static void recognizeBisCard(Context context) {
        // Reads the scan screen's output file from app storage. Only an existing file is
        // processed, in the background, with RESULT_TXT as the output name.
        File file = context.getFileStreamPath(BisCardScanActivity.FILE_NAME);
        if (file.exists()) {
            new AsyncProcessTask(context).execute(file.getPath(), RESULT_TXT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.sendScreenName(this, TAG);
        // A new detector is made on each start. onResume starts it and onPause and onStop stop it.
        mShakeDetector = new ShakeDetector(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.stopTrack(mContext);
        mShakeDetector.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The account is checked again because a sign-out can happen while this screen is in the
        // background.
        if (AmoAccount.getInstance(this) == null) {
            Utils.signOut(this);
            finish();
        } else {
            if (mLastFilter != null) {
                mFilter = mLastFilter;
            }
            // Sensor listening is active only between onResume and onPause, and the shake gate
            // opens with it.
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mShakeDetector.start(sensorManager);
            mShakeDetectorEnabled = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mShakeDetector.stop();
        mShakeDetectorEnabled = false;
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is released before super.onDestroy. A null mContext
        // makes onCreateLoader return no loader afterwards.
        unregisterBroadcastReceiver();
        mContext = null;
        super.onDestroy();
        Log.close();
    }

    /**
     * Builds the sliding menu around the static filter. Its onFilterChanged records the filter in
     * mLastFilter and reloads the list.
     */
    public leftSlidingMenu attachSlidingMenu() {
        leftSlidingMenu menu = new leftSlidingMenu(this, mFilter) {
            @Override
            public void onFilterChanged() {
                mLastFilter = MainActivity.mFilter;
                MainActivity.this.changeCursor();
            }
        };

        // Eight task options, all stored in filter slot 1. Index 0 (null) ignores tasks, indexes 1
        // to 5 are end-of-period timestamps, index 6 (0) means no tasks, and index 7 (-1) has no
        // name and is used only by the overdue preset below.
        Long[] taskVals = new Long[8];
        String[] taskNames = new String[8];


        FilterDateHelper fdh = new FilterDateHelper();

        taskNames[0] = getString(R.string.filter_ignore);
        taskVals[0] = null;

        taskNames[1] = getString(R.string.filter_today);
        taskVals[1] = fdh.getCurrentDayLastSecTimeStamp();

        taskNames[2] = getString(R.string.filter_tomorrow);
        taskVals[2] = fdh.getTimestampRollDays(1);

        taskNames[3] = getString(R.string.filter_this_week);
        taskVals[3] = fdh.getTimestampThisWeekEnd();

        taskNames[4] = getString(R.string.filter_this_month);
        taskVals[4] = fdh.getTimestampThisMonthEnd();

        taskNames[5] = getString(R.string.filter_this_quarter);
        taskVals[5] = fdh.getTimestampThisQuarterEnd();

        taskNames[6] = getString(R.string.filter_no_tasks);
        taskVals[6] = 0L;

        taskVals[7] = -1L;

        // Tasks
        menu.addFilter(getString(R.string.filter_tasks), 0, 1, taskVals, taskNames, null, null);
        // Responsible user
        SparseArray<AmoAccount.User> users = mAmoAccount.getAllUsers();
        // Parallel arrays in the SparseArray's order. Example: users {5:"A", 9:"B"} give ids [5,
        // 9] and names ["A", "B"].
        Integer[] userIds = new Integer[users.size()];
        String[] userNames = new String[users.size()];
        for (int i = 0; i < users.size(); i++) {
            userIds[i] = users.keyAt(i);
            userNames[i] = users.valueAt(i).name;
        }
        menu.addFilter(null, 2, 3, userIds, userNames, getResources().getStringArray(R.array.managerDecl), null);
        // Lead status
        ArrayList<AmoStatus> statuses = DbHelper.getInstance().getStatus().getAll();
        Integer[] statusIds = new Integer[statuses.size()];
        String[] statusNames = new String[statuses.size()];
        Integer[] statusColors = new Integer[statuses.size()];
        int i = 0;
        for (AmoStatus s : statuses) {
            statusIds[i] = s.id;
            statusNames[i] = s.name;
            // Each status color must be a string Color.parseColor accepts; it throws
            // IllegalArgumentException otherwise.
            statusColors[i] = Color.parseColor(s.color);
            i++;
        }
        menu.addFilter(null, 2, 2, statusIds, statusNames, getResources().getStringArray(R.array.statusLinkDecl), statusColors);
        // Company/Contact type
        menu.addFilter(getString(R.string.filter_type), 0, 0, new Integer[]{
                0, 1, 3
        }, new String[]{
                getString(R.string.filter_all), getString(R.string.filter_contacts), getString(R.string.filter_companies)
        }, null, null);

        ((SpinnerAdapter) (menu.getFilterView(0).getTag())).addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
            // The tag of filter view 0 is its SpinnerAdapter. lMenu is assigned only after this
            // method returns, so the listener relies on running later. Contact or company sets
            // both the custom fields and filter slot 0. Any other value clears the custom fields
            // with -1 and leaves the filter's type unchanged.
            public void onChange(String name, Object value, View spinner) {
                switch ((Integer) value) {
                    case AmoContact.TYPE_CONTACT:
                        lMenu.setCustomFields(AmoContact.TYPE_CONTACT);
                        mFilter.set(0, AmoContact.TYPE_CONTACT);

                        break;
                    case AmoContact.TYPE_COMPANY:
                        lMenu.setCustomFields(AmoContact.TYPE_COMPANY);
                        mFilter.set(0, AmoContact.TYPE_COMPANY);

                        break;
                    default:
                        lMenu.setCustomFields(-1);
                        break;
                }
            }
        });
        /* Add "preset" for the whole contacts list*/
        ContactFilter f = new ContactFilter();
        // Presets use the raw type values 1 and 3 from the type filter. The last two presets also
        // set task slot 1 to 0 (no tasks) or -1 (overdue).
        f.set(0, 1);
        menu.addPreset(getString(R.string.filter_all_contacts), f);
        ContactFilter f1 = new ContactFilter();
        f1.set(0, 3);
        menu.addPreset(getString(R.string.filter_all_companies), f1);
        ContactFilter f2 = new ContactFilter();
        f2.set(0, 1);
        f2.set(1, taskVals[6]);
        menu.addPreset(getString(R.string.filter_contacts_without_tasks), f2);
        ContactFilter f3 = new ContactFilter();
        f3.set(0, 1);
        f3.set(1, taskVals[7]);
        menu.addPreset(getString(R.string.filter_contacts_with_overdue_tasks), f3);
        // Starts with no tags; the adapter's onCursorChanged fills them.
        menu.setTags(new SparseArray<String>());
        return menu;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cl = null;
        if (mContext != null) {
            switch (id) {
                case 0:
                    Waiting.setVisibility(View.VISIBLE);
                    activityTouchable = false;
                    WaitingAnim.start();
                    cl = new CursorLoader(mContext);
                    cl.setUri(URI_CONTACTS_FILTER);
                    break;
                case 1:
                    cl = new CursorLoader(mContext);
                    cl.setUri(URI_CONTACTS_LIST_ADDITIONAL);
                    cl.setSelectionArgs(mIds);
                    break;
            }
        }
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Id 0 removes the overlay, swaps the cursor and restores a saved position once. Id 1
        // reads columns by index: 0 contact id, 1 and 2 prices, 3 active, 4 won and 5 lost lead
        // counts, and 6 company name.
        switch (loader.getId()) {
            case 0:
                activityTouchable = true;
                Waiting.setVisibility(View.GONE);
                WaitingAnim.stop();
                _changeCursor(cursor);
                if (mFirstVisiblePosition >= 0) {
                    mListView.setSelection(mFirstVisiblePosition);
                    mFirstVisiblePosition = -1;
                }
                break;
            case 1:
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Integer contactId = cursor.getInt(0);
                        // Rows that have scrolled off since postLoadData have no holder and are
                        // skipped.
                        ContactsAdapter.ViewHolder vh = mHolders.get(contactId);
                        if (vh != null) {
                            String leads_text = "";
                            int active = cursor.getInt(3);
                            int won = cursor.getInt(4);
                            int lost = cursor.getInt(5);
                            // Example: active 2, won 1, lost 0, prices 100 and 50 give the active
                            // and won texts joined by ", ", then a space and the price text for
                            // 150. With only lost leads just the lost text appears, with no price,
                            // and all zeros leave the row text unchanged.
                            if (active > 0 || won > 0) {
                                if (active > 0) {
                                    if (leads_text.length() > 0) {
                                        leads_text += ", ";
                                    }
                                    leads_text += mContext.getString(R.string.contacts_list_element_lead_act, active);
                                }
                                if (won > 0) {
                                    if (leads_text.length() > 0) {
                                        leads_text += ", ";
                                    }
                                    leads_text += mContext.getString(R.string.contacts_list_element_lead_won, won);
                                }
                                if (lost > 0) {
                                    if (leads_text.length() > 0) {
                                        leads_text += ", ";
                                    }
                                    leads_text += mContext.getString(R.string.contacts_list_element_lead_los, lost);
                                }
                                long price = cursor.getLong(1) + cursor.getLong(2);
                                leads_text += " "
                                        + mContext.getString(R.string.contacts_list_element_lead_price,
                                        AmoLead.getPrice(price, mContext, true));
                            } else if (lost > 0) {
                                if (lost > 0) {
                                    if (leads_text.length() > 0) {
                                        leads_text += ", ";
                                    }
                                    leads_text += mContext.getString(R.string.contacts_list_element_lead_los, lost);
                                }
                            }
                            if (leads_text.length() > 0) {
                                vh.contact_lead_text.setText(leads_text);
                            }
                            // A company name is shown only on contact rows that have a company id.
                            if (vh.mItem.type == AmoContact.TYPE_CONTACT && vh.mItem._company_id != null) {
                                vh.company_name.setText(cursor.getString(6));
                                vh.company_name.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return activityTouchable ? super.dispatchTouchEvent(ev) : true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return activityTouchable ? super.dispatchKeyEvent(event) : true;
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * Collects the ViewHolders of the rows now attached to the list; children whose tag is null
     * are skipped. Ids are keyed so that a repeated id keeps the last holder. It then restarts
     * loader 1 with these ids.
     */
    public void postLoadData() {
        ArrayList<String> ids = new ArrayList<String>();
        mHolders = new SparseArray<ContactsAdapter.ViewHolder>();
        for (int i = 0; i < getListView().getChildCount(); i++) {
            ContactsAdapter.ViewHolder vh = (ContactsAdapter.ViewHolder) getListView().getChildAt(i).getTag();
            if (vh != null) {
                ids.add(String.valueOf(vh.mItem.id));
                mHolders.put(vh.mItem.id, vh);
            }
        }
        mIds = ids.toArray(new String[ids.size()]);
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    /**
     * Closes this screen when the logout action is broadcast. It is paired with the unregister
     * call in onDestroy.
     */
    private void registerBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("totouch.amocrm.ACTION_LOGOUT");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Does nothing unless success is true. Reads RESULT_TXT as UTF-8 line by line, appending the
     * system line separator after each line, and saves the text as a new contact. A failed save is
     * only printed, and the lead screen still opens with that contact's id, adding the company id
     * when one exists. Any other exception, such as a missing file, becomes a toast through
     * displayError.
     */
    public static void openRecognizedContact(Context context, Boolean success) {
        if (success) {
            try {
                StringBuffer contents = new StringBuffer();

                FileInputStream fis = context.openFileInput(RESULT_TXT);

                try {
                    Reader reader = new InputStreamReader(fis, "UTF-8");
                    BufferedReader bufReader = new BufferedReader(reader);
                    String text = null;
                    while ((text = bufReader.readLine()) != null) {
                        contents.append(text)
                                .append(System.getProperty("line.separator"));
                    }
                } finally {
                    fis.close();
                }

                android.util.Log.d("VCARD", contents.toString());

                AmoContact contact = new AmoContact(context);
                try {
                    contact.createAndSaveContact(contents.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(context, LeadDetailActivity.class);
                intent.putExtra(Constants.FROM_BIZ_CARD, true);
                intent.putExtra(Constants.CONTACT_INNER_ID, contact._id);
                AmoContact contactCompany = contact.getCompany();
                if (contactCompany != null) {
                    intent.putExtra(Constants.COMPANY_INNER_ID, contactCompany._id);
                }
                context.startActivity(intent);

            } catch (Exception e) {
                displayError("Error: " + e.getMessage(), context);
            }
        }
    }

    public static void displayError(final String message, final Context context) {
        // Posts to the main looper, so it can be called from a background thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void hearShake() {
        // The gate is cleared before the scan starts, so repeated shakes during one scan start
        // only one scanner.
        if (mShakeDetectorEnabled && canAddContact() && Utils.isDeviceSupportCamera(this)) {
            mShakeDetectorEnabled = false;
            startBizCardScanning(this);
        }
    }

    /**
     * Contact add permission, shared by the add menu and the shake gesture.
     */
    private boolean canAddContact() {
        return mAmoAccount.canAddContact(AmoContact.TYPE_CONTACT);
    }

}
