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
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.fragments.ContactDetailFragment;
import com.pelvetra.amocrm.ui.fragments.ContactLeadsFragment;
import com.pelvetra.amocrm.ui.fragments.FeedFragment;

/**
 * Card of one contact or company (extra "_id", the inner id), or a new one (extras "create_new"
 * and "type" 1 or 3). Pages: the details, the feed and the leads; a record not saved yet has only
 * the details. A save sets RESULT_OK with the record's "_id".
 */
public class ContactDetail2Activity extends AmoActivity {
    private static final int MENU_EDIT = 1;

    private AmoContact mContact;
    private ContactDetailFragment mDetail;
    private Gallery mGallery;
    private View mEditBar;
    private boolean mEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages take their record through static factories, so fragments restored by the
        // system would be empty: they are always made anew.
        super.onCreate(null);
        setContentView(R.layout.activity_contact_detail);

        if (getIntent().getBooleanExtra("create_new", false)) {
            mContact = new AmoContact(this);
            mContact.type = getIntent().getIntExtra("type", AmoContact.TYPE_CONTACT);
        } else {
            mContact = DbHelper.getInstance().getContact().get(getIntent().getIntExtra("_id", 0));
            if (mContact == null) {
                finish();
                return;
            }
        }
        ((TextView) findViewById(R.id.contact_name)).setText(mContact.getName());

        mDetail = new ContactDetailFragment();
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
                return mContact._id > 0 ? 3 : 1;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 1:
                        return FeedFragment.getInstance(mContact, findViewById(R.id.detail_title));
                    case 2:
                        return ContactLeadsFragment.getInstance(mContact);
                    default:
                        return mDetail;
                }
            }
        });
        mGallery.getViewPager().setOffscreenPageLimit(2);

        getSupportActionBar().setTitle(mContact.type == AmoContact.TYPE_COMPANY ? R.string.a_company : R.string.a_contact);
        mEditBar = getLayoutInflater().inflate(R.layout.actionbar_savebutton, null);
        ((TextView) mEditBar.findViewById(R.id.actionbarTitle)).setText(getSupportActionBar().getTitle());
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
        setEdit(mContact._id == 0);
    }

    public AmoContact getContact() {
        return mContact;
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
            setResult(RESULT_OK, new Intent().putExtra("_id", mContact._id));
            if (getIntent().getBooleanExtra("as_selector", false)) {
                finish();
                return;
            }
            setEdit(false);
            // a record saved for the first time gets its feed and leads pages
            mGallery.getViewPager().getAdapter().notifyDataSetChanged();
        }
    }

    private void cancel() {
        if (mContact._id == 0) {
            finish();
            return;
        }
        // The form has written some choices (responsible, company, field values) into the record
        // itself: it is read again from the database.
        AmoContact saved = DbHelper.getInstance().getContact().get(mContact._id);
        mContact.setCompany(null);
        mContact._company_id = saved._company_id;
        mContact.populate(saved);
        mDetail.refreshView();
        setEdit(false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem edit = menu.findItem(MENU_EDIT);
        if (edit != null) {
            edit.setVisible(!mEdit && AmoAccount.getInstance(this).canEditContact(mContact));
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
        if (event == Constants.MODEL_SYNCED && mContact._id > 0) {
            mContact.id = DbHelper.getInstance().getContact().getExternalId(mContact._id);
        }
    }
}
