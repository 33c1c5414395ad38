/*
 * Base cursor adapter for lists that sit under a search field, which each subclass supplies
 * through getSearch. The constructor makes the adapter the list's scroll listener. When the user
 * starts a touch scroll, focus moves to the list and the keyboard is hidden. Each cursor swap
 * scrolls to row 1 unless the search field has focus.
 */
package com.pelvetra.amocrm.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelvetra.amocrm.utils.Utils;

public abstract class ActivityListAdapter extends CursorAdapter implements AbsListView.OnScrollListener {
	protected Context mContext;

	protected ListView mListView;

	protected SlidingMenu mMenu;

	protected Cursor mCursor;

	public ActivityListAdapter(Context context, Cursor c, ListView lv) {
		this(context, c, null, lv);
	}

	public ActivityListAdapter(Context context, Cursor c, SlidingMenu menu, ListView lv) {
		// The false flag turns off automatic requery, so fresh data arrives only through
		// changeCursor.
		super(context, c, false);
		mContext = context;
		mCursor = c;
		mMenu = menu;
		mListView = lv;
		// Replaces any scroll listener already set on the list; lv must not be null.
		mListView.setOnScrollListener(this);
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		if (cursor != null) {
			if (getSearch() != null && !getSearch().isFocused()) {
				// Puts row 1 at the top edge, which scrolls row 0 out of view.
				mListView.setSelectionFromTop(1, 0);
			}
		}
	}

	int mFirstVisibleItem;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			if (mFirstVisibleItem >= 0) {
				mListView.requestFocus();
				Utils.hideKeyboard(getSearch());
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
	}

	public abstract void onCursorChanged();

	protected abstract EditText getSearch();
}
