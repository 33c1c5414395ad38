package com.pelvetra.amocrm.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.Gallery;
import com.pelvetra.amocrm.model.AmoSyncModel;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.fragments.DetailFragment;

/**
 * Card of one record: a pager of its details and, once it is saved, its other pages; an Edit item
 * and, in edit mode, a Save/Cancel bar. A new record starts in edit mode. A save sets RESULT_OK
 * with the record's "_id".
 */
abstract class DetailActivity extends AmoActivity {
    private static final int MENU_EDIT = 1;

    /**
     * Set in setUp; the record's _id tells unsaved (0) from stored (greater than 0).
     */
    private AmoSyncModel mModel;
    private DetailFragment mDetail;
    private Gallery mGallery;
    private boolean mEdit;

    /** The table that holds the record. */
    abstract DbHelper.Table getTable();

    /** Number of pages of a saved record, the details included. */
    abstract int getPageCount();

    /** The page at a position after the details. */
    abstract Fragment getPage(int position);

    abstract boolean canEdit();

    /** Reads the record again from the store: the form writes some choices into it directly. */
    abstract void revert();

    /** Shows the record: called by the subclass's onCreate once it is loaded. */
    void setUp(AmoSyncModel model, DetailFragment detail, CharSequence title) {
        mModel = model;
        mDetail = detail;
        // The details page is made when the pager first lays out; edit mode is applied then.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f == mDetail && mEdit) {
                    mDetail.showEdit();
                }
            }
        }, false);

        mGallery = new Gallery((ViewPager) findViewById(R.id.detail_pager));
        mGallery.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // An unsaved record has only the details page; notifyDataSetChanged after its
                // first save brings in the rest.
                return mModel._id > 0 ? getPageCount() : 1;
            }

            @Override
            public Fragment getItem(int position) {
                // getPage only sees positions 1 to getPageCount() - 1.
                return position == 0 ? mDetail : getPage(position);
            }
        });
        // Keeps every page alive: with 3 pages the limit is 2, so the feed and leads are not
        // rebuilt on swipes.
        mGallery.getViewPager().setOffscreenPageLimit(getPageCount() - 1);

        getSupportActionBar().setTitle(title);
        View editBar = getLayoutInflater().inflate(R.layout.actionbar_savebutton, null);
        ((TextView) editBar.findViewById(R.id.actionbarTitle)).setText(title);
        editBar.findViewById(R.id.actionbarCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        editBar.findViewById(R.id.actionbarSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        getSupportActionBar().setCustomView(editBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        addActionBarMenuItem(MENU_EDIT, R.string.card_edit, MenuItemCompat.SHOW_AS_ACTION_ALWAYS, 0);
        // Only a new record (_id 0) opens in edit mode; its details view does not exist yet, so
        // the callback above applies it.
        setEdit(mModel._id == 0);
    }

    private void setEdit(boolean edit) {
        mEdit = edit;
        // In edit mode the Save/Cancel bar replaces the title and the up arrow.
        getSupportActionBar().setDisplayOptions(edit ? ActionBar.DISPLAY_SHOW_CUSTOM
                : ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        if (edit && mDetail.getView() != null) {
            mDetail.showEdit();
        }
        // Re-runs onPrepareOptionsMenu so the Edit item follows mEdit.
        supportInvalidateOptionsMenu();
    }

    private void save() {
        // A failed save stays in edit mode with the form as it is.
        if (mDetail.save()) {
            // _id is read after the save, so a record saved for the first time reports its new id.
            setResult(RESULT_OK, new Intent().putExtra("_id", mModel._id));
            // a record saved for the first time gets its other pages
            mGallery.getViewPager().getAdapter().notifyDataSetChanged();
            // Opened to pick a record: the caller only wants the saved id, so the card closes.
            if (getIntent().getBooleanExtra("as_selector", false)) {
                finish();
                return;
            }
            setEdit(false);
        }
    }

    private void cancel() {
        // An unsaved record has no stored copy to go back to, so Cancel closes the card.
        if (mModel._id == 0) {
            finish();
            return;
        }
        revert();
        // revert changed the record, so the form is redrawn from it.
        mDetail.refreshView();
        setEdit(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem edit = menu.findItem(MENU_EDIT);
        if (edit != null) {
            // Hidden while editing and when the account may not edit this record.
            edit.setVisible(!mEdit && canEdit());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_EDIT:
                setEdit(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceEvent(int event) {
        // A record saved here gets its server id once the service has pushed it; the next save of
        // this object must keep that id.
        if (event == Constants.MODEL_SYNCED && mModel._id > 0) {
            // Only a stored record (_id > 0) has a row to look up.
            mModel.id = getTable().getExternalId(mModel._id);
        }
    }
}
