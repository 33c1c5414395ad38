/*
 * Shows the leads of one lead status as a swipeable list, loaded from LeadProvider through
 * CursorLoaders. After the view exists, onActivityCreated runs init, which builds the adapter,
 * header, footer and status line and then registers the fragment in the activity's status adapter.
 * changeCursor restarts loader 2 for the main list. Its result fills the adapter and then triggers
 * a load of the next fragment. postLoadData reads the holders of the visible rows and restarts
 * loaders 0 and 1, which fill in task state and contact names. Each fragment's filter lives in the
 * activity's static sFragmentsFilters array at this fragment's position, and scrolling the front
 * fragment moves the activity's search box and the headers of up to two neighbours on each side.
 */
package com.pelvetra.amocrm.ui.fragments;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.nineoldandroids.view.ViewHelper;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.StatusLineView;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.custom_views.lv.SwipeListView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoStatus;
import com.pelvetra.amocrm.model.helper.LeadProvider;
import com.pelvetra.amocrm.ui.activities.LeadsListActivity;
import com.pelvetra.amocrm.ui.adapters.LeadsAdapter;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.filter.LeadFilter;

import java.util.ArrayList;

public class LeadsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String mLeadsListFragmentName = LeadsListFragment.class.getSimpleName();
    /**
     * Main list URI: the provider URI plus "Lead/" and this class's simple name; the task and
     * contact URIs below are derived from it.
     */
    private static final Uri URI_LEADS_FOR_FRAGMENT = Uri.withAppendedPath(LeadProvider.CONTENT_URI, "Lead" + '/' + mLeadsListFragmentName);
    private static final Uri URI_LEADS_LINKED_TASKS = Uri.withAppendedPath(URI_LEADS_FOR_FRAGMENT, "/TASKS");
    private static final Uri URI_LEADS_LINKED_CONTACTS = Uri.withAppendedPath(URI_LEADS_FOR_FRAGMENT, "/CONTACTS");
    /**
     * Set only at the end of onActivityCreated; neighbouring fragments check it before touching
     * this list view.
     */
    public boolean isCreated;
    public AmoStatus mStatus;
    public LeadsAdapter mAdapter;
    public TextView mEmptyContainer;
    public LeadsListActivity mActivity;
    /**
     * Maps lead id to the holder of a currently visible row; rebuilt by postLoadData and read when
     * loaders 0 and 1 finish.
     */
    SparseArray<LeadsAdapter.ViewHolder> mHolders;
    /**
     * Selection arguments for loaders 0 and 1: the ids of the visible leads, collected in
     * postLoadData.
     */
    String[] mIds;
    SwipeListView _lv;
    ViewGroup Waiting;
    AnimationDrawable WaitingAnim;
    View mFooter;
    ViewGroup mHeader;
    public static final String KEY_POSITION = "key_position";
    AbsListView.LayoutParams mFooterLP;
    /**
     * Null means the layout's own padding is kept; the setters only take effect if they are called
     * before onActivityCreated applies them.
     */
    Integer paddingL;
    Integer paddingR;
    /**
     * Index of this fragment in the status adapter and in mActivity.mStatuses; also its slot in
     * sFragmentsFilters and the selection argument of loader 2; kept across recreation via
     * KEY_POSITION.
     */
    private int position;
    private boolean inFront = false;
    /**
     * Scroll position captured before a reload and restored, then reset to 0, when loader 2
     * finishes.
     */
    private int mFirstVisiblePosition = 0;

    /**
     * Fields are assigned directly. The filter is a copy of the activity's filter narrowed to this
     * status, or a default filter if cloning fails, and setFilter stores it only if
     * sFragmentsFilters already has a slot for this position.
     */
    public static LeadsListFragment getInstance(LeadsListActivity activity, AmoStatus status, int position) {
        LeadsListFragment mFragment = new LeadsListFragment();
        mFragment.mActivity = activity;
        mFragment.mStatus = status;
        mFragment.position = position;
        LeadFilter f;
        try {
            f = (LeadFilter) activity.mFilter.clone();
        } catch (CloneNotSupportedException e) {
            f = new LeadFilter();
        }
        f.setLeadStatus(status.id);
        mFragment.setFilter(f);
        return mFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a side that has been set replaces the content view's padding; the other sides keep
        // their values.
        if (paddingL != null || paddingR != null) {
            View content = getView().findViewById(android.R.id.content);
            content.setPadding(paddingL == null ? content.getPaddingLeft() : paddingL,
                    content.getPaddingTop(),
                    paddingR == null ? content.getPaddingRight() : paddingR,
                    content.getPaddingBottom());
        }

        init();
        Waiting = (ViewGroup) getView().findViewById(android.R.id.progress);
        ImageView WaitingIcon = (ImageView) Waiting.getChildAt(0);
        WaitingIcon.setBackgroundResource(R.drawable.progress_drawable);
        WaitingAnim = (AnimationDrawable) WaitingIcon.getBackground();

        // Only the fragment in front reacts. delta = max(headerHeight - scrollY, 0); with
        // headerHeight 120 and scrollY 40, delta is 80 and the search container is translated to
        // -80, while for scrollY of 120 or more it rests at 0.
        getListView().setOnStickyViewScrollListener(new SwipeListView.StickyViewScrollListener() {
            @Override
            public void onScroll(int scrollY, SwipeListView lv) {
                if (inFront) {
                    int delta = Math.max(mActivity.mHeaderHeight - scrollY, 0);
                    ViewHelper.setTranslationY(mActivity.mSearchContainer, -delta);
                    // Up to two fragments on each side; the bounds check drops missing ones, so at
                    // position 0 only 1 and 2 are offset.
                    int[] near = new int[]{position - 2, position - 1, position + 1, position + 2};
                    for (int i : near) { // keep the headers of neighbouring fragments in sync
                        if (i >= 0 && i < mActivity.mStatusAdapter.getCount()) {
                            LeadsListFragment f = mActivity.mStatusAdapter.getItem(i);
                            if (f.isCreated) {
                                f.getListView().offsetHeaderBy(scrollY, 1);
                            }
                        }
                    }

                }
            }
        });

        isCreated = true;
    }

    /**
     * Returns false when not attached. Re-reads mStatus from the activity's list by position and
     * rebuilds the filter, so a fragment recreated through onCreate gets its status from the
     * activity rather than from getInstance.
     */
    private boolean init() {
        if (getActivity() == null) return false;
        mActivity = (LeadsListActivity) getActivity();

        mStatus = mActivity.mStatuses.get(position);

        LeadFilter f;
        try {
            f = (LeadFilter) mActivity.mFilter.clone();
        } catch (CloneNotSupportedException e) {
            f = new LeadFilter();
        }
        f.setLeadStatus(mStatus.id);
        setFilter(f);

        mActivity = (LeadsListActivity) getActivity();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The backBtn dimension serves as both the swipe offset and the touch zone.
        int swipeOffset = getResources().getDimensionPixelSize(R.dimen.backBtn);
        getListView().setSwipeOffset(swipeOffset);
        getListView().setTouchzone(swipeOffset);
        mEmptyContainer = (TextView) getView().findViewById(R.id.empty);

        // First header: an empty spacer of bottom bar height, placed above the status header.
        View spacer = new View(mActivity);
        spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bottom_bar_height)));

        mHeader = (ViewGroup) inflater.inflate(R.layout.activity_leads_frame_head, getListView(), false);
        TextView mStatusText = (TextView) mHeader.findViewById(android.R.id.text1);
        mStatusText.setText(mStatus.name);

        // Starts with no cursor; loader 2 supplies it through changeCursor.
        mAdapter = new LeadsAdapter(this, R.layout.list_view_lead, null) {
            @Override
            public void onCursorChanged() {
                // Tags are limited to ids present in the activity's allTags and pushed to the menu
                // on the UI thread.
                updateStatus();
                if (mActivity.menu != null && mAdapter.tag_ids != null) {
                    final SparseArray<String> tags = new SparseArray<>();
                    for (Integer id : mAdapter.tag_ids) {
                        int idx = mActivity.allTags.indexOfKey(id);
                        if (idx >= 0)
                            tags.put(id, mActivity.allTags.valueAt(idx));
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.menu.setTags(tags);
                        }
                    });
                }

                // The footer first takes the full window height, and the posted task shrinks it
                // once rows have been laid out.
                mFooterLP.height = mActivity.getWindowHeight();
                mFooter.setLayoutParams(mFooterLP);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Sums the rows that carry a tag (adapter rows) plus dividers. Example:
                        // three rows of 100, divider 2, header 120, bottom bar 60 give 306 + 120 -
                        // 60 = 366; with window 1000 the footer becomes 1000 - 366 + 120 - 60 =
                        // 694, while a list taller than the window gets a bottom-bar-high footer.
                        int currentHeight = 0;
                        for (int i = 0; i < getListView().getChildCount(); i++) {
                            View v = getListView().getChildAt(i);
                            if (v.getTag() != null) {
                                currentHeight += v.getMeasuredHeight() + mActivity.mDividerHeight;
                            }
                        }
                        currentHeight = currentHeight + mActivity.mHeaderHeight - mActivity.bottomBarHeight;
                        if (currentHeight < mActivity.getWindowHeight())
                            mFooterLP.height = mActivity.getWindowHeight() - currentHeight + mActivity.mHeaderHeight - mActivity.bottomBarHeight;
                        else
                            mFooterLP.height = mActivity.bottomBarHeight;
                        mFooter.setLayoutParams(mFooterLP);
                        mFooter.invalidate();
                    }
                });
            }

            private void updateStatus() {
                android.widget.TextView statusSummary = (android.widget.TextView) mHeader.findViewById(android.R.id.text2);
                // Count is 0 while there is no cursor; the price comes from the adapter's
                // totalPrice.
                int count = getCursor() != null ? getCursor().getCount() : 0;
                statusSummary.setText(
                        getString(R.string.leadStatusSummary, count, AmoLead.getPrice(Long.valueOf(totalPrice), mContext, true))
                );
            }
        };
        // Header order is the spacer and then the status header, while the status line view is
        // registered as the sticky header.
        getListView().addHeaderView(spacer);
        getListView().addHeaderView(mHeader);
        getListView().addStickyHeaderView(getView().findViewById(R.id.status));
        StatusLineView leadStatusLine = (StatusLineView) getView().findViewById(R.id.status);

        // A status id of 0 or less gets up to four colours taken from statuses 1 to 4 of the
        // activity's list, filled only when that list has more than four entries; a real status
        // gets its own colour.
        if (mStatus.id <= 0) {
            final Integer[] colorArray = new Integer[4];
            if (mActivity.mStatuses.size() > colorArray.length) {
                for (int i = 1; i <= colorArray.length; i++) {
                    colorArray[i - 1] = Color.parseColor(mActivity.mStatuses.get(i).color);
                }
            }
            leadStatusLine.setColorIds(colorArray);
        } else {
            leadStatusLine.setColorIds(Color.parseColor(mStatus.color));
        }

        // The posted task sets the height once the footer has layout params from the list.
        mFooter = new View(mActivity);
        mFooter.post(new Runnable() {
            @Override
            public void run() {
                mFooter.getLayoutParams().height = mActivity.getWindowHeight();
            }
        });

        mFooterLP = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mFooter.setLayoutParams(mFooterLP);
        mFooter.setClickable(false);
        mFooter.setFocusable(false);
        mFooter.setVisibility(View.INVISIBLE);
        getListView().addFooterView(mFooter);
        setListAdapter(mAdapter);

        // A click on the list itself is forwarded to the activity with no parent view, position 0
        // and id 0.
        getListView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onListItemClick(null, v, 0, 0L);
            }
        });

        // While the list is handling a horizontal swipe, page swiping in the view pager is turned
        // off, and it is turned back on afterwards.
        getListView().setOnInterceptXScrollListener(new SwipeListView.onInterceptXScrollListener() {
            @Override
            public void onIntercept(boolean start) {
                mActivity.mViewPager.allowSwiping(!start);
            }
        });

        // Registers this fragment under its position so neighbours can find it for header syncing
        // and preloading.
        mActivity.mStatusAdapter.mFragments.append(position, this);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_leads_frame, container, false);
    }

    /**
     * Builds the views lazily on first use and does nothing if the fragment has no activity yet.
     */
    public void changeCursor() {
        if (mAdapter == null) if (!init()) return;
        if (mAdapter.getSearch() != null) {
            mAdapter.getSearch().clearFocus();
        }
        if (isAdded()) {
            if (!getFilter().wasUsed()) { // If filter wasn't used
                // The current scroll is remembered so onLoadFinished can restore it after the
                // reload.
                mFirstVisiblePosition = getListView().getFirstVisiblePosition();
                getLoaderManager().restartLoader(2, null, this);
            } else {
                // With a used filter, no reload happens here, and the request is passed on to the
                // next fragment instead.
                preLoadNextFragment();
            }
        }
    }

    @Override
    public SwipeListView getListView() {
        if (_lv == null)
            _lv = (SwipeListView) super.getListView();
        return _lv;
    }

    public void setInFront(boolean inFront) {
        // Only the front fragment accepts touches; inFront also gates scroll syncing and
        // preloading.
        this.inFront = inFront;
        if (inFront) {
            getListView().setTouchable(true);
        } else {
            getListView().setTouchable(false);
        }
    }

    public void setPaddingL(int paddingL) {
        this.paddingL = paddingL;
    }

    public void setPaddingR(int paddingR) {
        this.paddingR = paddingR;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getActivity());
        // Loader 0 loads task state and loader 1 loads contacts, both for mIds. Loader 2 loads the
        // main list for this position and first shows the spinner and empties the adapter.
        switch (id) {
            case 0:
                loader.setUri(LeadsListFragment.URI_LEADS_LINKED_TASKS);
                loader.setSelectionArgs(mIds);
                break;
            case 1:
                loader.setUri(LeadsListFragment.URI_LEADS_LINKED_CONTACTS);
                loader.setSelectionArgs(mIds);
                break;
            case 2:
                Waiting.setVisibility(View.VISIBLE);
                WaitingAnim.start();
                mAdapter.changeCursor(null);
                loader.setUri(LeadsListFragment.URI_LEADS_FOR_FRAGMENT);
                loader.setSelectionArgs(new String[]{Integer.toString(position)});
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Columns: 0 lead id, 1 task date, 2 task count. Example: count 2, date 1000, account time
        // 2000 marks the row outdated; a date of 0 or one not yet passed hides the task indicator;
        // a count of 0 shows the no-tasks icon.
        switch (loader.getId()) {
            case 0:
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Integer id = cursor.getInt(0);
                        LeadsAdapter.ViewHolder holder = mHolders.get(id);
                        if (holder != null) {
                            Integer date = cursor.getInt(1);
                            Integer count = cursor.getInt(2);
                            if (count > 0) {
                                if (date > 0 && AmoAccount.getTimeStamp() > date) {
                                    holder.setOutdated(date);
                                } else {
                                    holder.tasks_status_container.setVisibility(View.GONE);
                                }
                            } else {
                                holder.tasks_status.setImageResource(R.drawable.lead_w_no_tasks);
                                holder.tasks_status_text.setVisibility(View.GONE);
                                holder.tasks_status_container.setVisibility(View.VISIBLE);
                                holder.tasks_status_container.invalidate();
                            }
                        }
                    }
                }
                break;
            // Columns: 0 lead id, 1 name, 2 company; shown as "name, company", or just the name
            // when the company is null or empty.
            case 1:
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Integer id = cursor.getInt(0);
                        LeadsAdapter.ViewHolder holder = mHolders.get(id);
                        if (holder != null) {
                            String company = cursor.getString(2);
                            holder.contact_name.setText(cursor.getString(1) + ((company != null && company.length() > 0) ? (", " + company) : ""));
                            holder.contact_name.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case 2:
                Waiting.setVisibility(View.GONE);
                WaitingAnim.stop();

                if (cursor != null) {
                    // Message priority: a canViewLead() value of 3 first, then never synced (last
                    // sync time 0), then a status id of 0 or less, and finally the generic empty
                    // text.
                    if (cursor.getCount() == 0) {
                        if (mActivity.mAmoAccount.canViewLead() == 3) {
                            mEmptyContainer.setText(R.string.leads_empty_list_cant_view);
                        } else if (SharedPreferencesHelper.getInstance(mActivity).getLastSyncTime() == 0)
                            mEmptyContainer.setText(R.string.leads_empty_list_coming_soon);
                        else if ((mStatus.id <= 0))
                            mEmptyContainer.setText(R.string.leads_empty_list_add_new);
                        else
                            mEmptyContainer.setText(R.string.leads_empty_list);
                        mEmptyContainer.setVisibility(View.VISIBLE);
                    } else
                        mEmptyContainer.setVisibility(View.GONE);
                    if (mAdapter != null) {
                        mAdapter.changeCursor(cursor);
                    }
                }
                // Restores the scroll captured in changeCursor.
                if (mFirstVisiblePosition > 0) {
                    getListView().setSelection(mFirstVisiblePosition);
                    mFirstVisiblePosition = 0;
                }
                // Only the front fragment preloads, so loading reaches one fragment past the front
                // one.
                preLoadNextFragment();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Only rows currently on screen are used; children without a holder tag, such as headers and
     * footer, are skipped. The list must already be laid out for any ids to be found.
     */
    public void postLoadData() {
        if (isCreated && isAdded()) {
            ArrayList<String> ids = new ArrayList<String>();
            mHolders = new SparseArray<>();
            for (int i = 0; i < getListView().getChildCount(); i++) {
                View mView = getListView().getChildAt(i);
                LeadsAdapter.ViewHolder holder = ((LeadsAdapter.ViewHolder) mView.getTag());
                if (holder != null) {
                    ids.add(String.valueOf(holder.mItem.id));
                    mHolders.put(holder.mItem.id, holder);
                }
            }
            // The same id array serves both loaders, so both see the same set of rows.
            mIds = ids.toArray(new String[ids.size()]);
            getLoaderManager().restartLoader(0, null, this);
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    /**
     * Null when the static filter array is missing or has no slot for this position.
     */
    public LeadFilter getFilter() {
        return (LeadsListActivity.sFragmentsFilters == null || LeadsListActivity.sFragmentsFilters.length <= position)
                ? null : LeadsListActivity.sFragmentsFilters[position];
    }

    /**
     * With no slot for this position, the filter is not stored.
     */
    public void setFilter(LeadFilter filter) {
        if (LeadsListActivity.sFragmentsFilters != null && LeadsListActivity.sFragmentsFilters.length > position) {
            LeadsListActivity.sFragmentsFilters[position] = filter;
        }
    }

    /**
     * Before reloading, the next fragment's filter is pointed back at its own status id.
     */
    private void preLoadNextFragment() {
        if (inFront && (position + 1) < mActivity.mStatusAdapter.getCount()) {
            LeadsListFragment f = mActivity.mStatusAdapter.getItem(position + 1);
            if (f.getFilter() != null) {
                f.getFilter().setLeadStatus(f.mStatus.id);
            }
            f.changeCursor();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Position is restored before super.onCreate; mActivity and mStatus are not saved and are
        // reassigned in init.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(KEY_POSITION);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_POSITION, position);
        super.onSaveInstanceState(outState);
    }
}
