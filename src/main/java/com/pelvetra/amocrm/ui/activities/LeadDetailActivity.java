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

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.Gallery;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.fragments.FeedFragment;
import com.pelvetra.amocrm.ui.fragments.LeadDetailFragment;

import java.util.ArrayList;

/**
 * Card of one lead (extra "_id", the inner id), or a new one: extra "create_new", or a scanned
 * business card (extras from_biz_card, contact_inner_id, company_inner_id), which links the new
 * lead to that contact and company. Pages: the details and the feed; a lead not saved yet has only
 * the details. A save sets RESULT_OK with the lead's "_id".
 */
public class LeadDetailActivity extends AmoActivity {
    private static final int MENU_EDIT = 1;

    private AmoLead mLead;
    private LeadDetailFragment mDetail;
    private Gallery mGallery;
    private View mEditBar;
    private boolean mEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages take their record through static factories, so fragments restored by the
        // system would be empty: they are always made anew.
        super.onCreate(null);
        setContentView(R.layout.activity_lead_detail);

        Intent intent = getIntent();
        if (intent.getBooleanExtra("create_new", false) || intent.getBooleanExtra(Constants.FROM_BIZ_CARD, false)) {
            mLead = new AmoLead(this);
            // ids of 0 or less mean none (a card without a company sends 0)
            ArrayList<AmoContact> contacts = new ArrayList<>();
            int contactId = intent.getIntExtra(Constants.CONTACT_INNER_ID, 0);
            if (contactId > 0) {
                contacts.add(DbHelper.getInstance().getContact().get(contactId));
            }
            mLead.setContacts(contacts);
            int companyId = intent.getIntExtra(Constants.COMPANY_INNER_ID, 0);
            if (companyId > 0) {
                mLead.setCompany(DbHelper.getInstance().getContact().get(companyId));
            }
        } else {
            mLead = DbHelper.getInstance().getLead().get(intent.getIntExtra("_id", 0));
            if (mLead == null) {
                finish();
                return;
            }
        }
        ((TextView) findViewById(R.id.lead_name)).setText(mLead.name);

        mDetail = new LeadDetailFragment();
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
                return mLead._id > 0 ? 2 : 1;
            }

            @Override
            public Fragment getItem(int position) {
                return position == 1 ? FeedFragment.getInstance(mLead, findViewById(R.id.detail_title)) : mDetail;
            }
        });
        mGallery.getViewPager().setOffscreenPageLimit(1);

        getSupportActionBar().setTitle(R.string.a_lead);
        mEditBar = getLayoutInflater().inflate(R.layout.actionbar_savebutton, null);
        ((TextView) mEditBar.findViewById(R.id.actionbarTitle)).setText(R.string.a_lead);
        mEditBar.findViewById(R.id.actionbarCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        mEditBar.findViewById(R.id.actionbarSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        getSupportActionBar().setCustomView(mEditBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        addActionBarMenuItem(MENU_EDIT, R.string.card_edit, MenuItemCompat.SHOW_AS_ACTION_ALWAYS, 0);
        setEdit(mLead._id == 0);
    }

    public AmoLead getLead() {
        return mLead;
    }

    private void setEdit(boolean edit) {
        mEdit = edit;
        getSupportActionBar().setDisplayOptions(edit ? ActionBar.DISPLAY_SHOW_CUSTOM
                : ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        if (edit && mDetail.getView() != null) {
            mDetail.showEdit();
        }
        supportInvalidateOptionsMenu();
    }

    private void save() {
        if (mDetail.save()) {
            setResult(RESULT_OK, new Intent().putExtra("_id", mLead._id));
            if (getIntent().getBooleanExtra("as_selector", false)) {
                finish();
                return;
            }
            setEdit(false);
            // a lead saved for the first time gets its feed page
            mGallery.getViewPager().getAdapter().notifyDataSetChanged();
        }
    }

    private void cancel() {
        if (mLead._id == 0) {
            finish();
            return;
        }
        // The form has written some choices (status, responsible, company, contacts, field values)
        // into the lead itself: it is read again from the database.
        AmoLead saved = DbHelper.getInstance().getLead().get(mLead._id);
        mLead.setCompany(null);
        mLead._company_id = saved._company_id;
        mLead.populate(saved);
        mDetail.refreshView();
        setEdit(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem edit = menu.findItem(MENU_EDIT);
        if (edit != null) {
            edit.setVisible(!mEdit && AmoAccount.getInstance(this).canEditLead(mLead));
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
        // A lead saved here gets its server id once the service has pushed it; the next save of
        // this object must keep that id.
        if (event == Constants.MODEL_SYNCED && mLead._id > 0) {
            mLead.id = DbHelper.getInstance().getLead().getExternalId(mLead._id);
        }
    }
}
