package com.pelvetra.amocrm.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.fragments.ContactDetailFragment;
import com.pelvetra.amocrm.ui.fragments.ContactLeadsFragment;
import com.pelvetra.amocrm.ui.fragments.FeedFragment;

/**
 * Card of one contact or company (extra "_id", the inner id), or a new one (extras "create_new"
 * and "type" 1 or 3). Pages: the details, the feed and the leads.
 */
public class ContactDetail2Activity extends DetailActivity {
    /**
     * Never null past onCreate: a missing record finishes before setUp.
     */
    private AmoContact mContact;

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
            // A record no longer in the store closes the card instead of showing an empty one.
            if (mContact == null) {
                finish();
                return;
            }
        }
        ((TextView) findViewById(R.id.contact_name)).setText(mContact.getName());
        // The title reads "company" only for TYPE_COMPANY; every other type is shown as a contact.
        setUp(mContact, new ContactDetailFragment(),
                getText(mContact.type == AmoContact.TYPE_COMPANY ? R.string.a_company : R.string.a_contact));
    }

    public AmoContact getContact() {
        return mContact;
    }

    @Override
    DbHelper.Table getTable() {
        return DbHelper.getInstance().getContact();
    }

    @Override
    int getPageCount() {
        return 3;
    }

    @Override
    Fragment getPage(int position) {
        // Position 0 is the details page and never reaches here, so 1 is the feed and any other
        // position (only 2 with three pages) is the leads.
        return position == 1 ? FeedFragment.getInstance(mContact, findViewById(R.id.detail_title))
                : ContactLeadsFragment.getInstance(mContact);
    }

    @Override
    boolean canEdit() {
        return AmoAccount.getInstance(this).canEditContact(mContact);
    }

    @Override
    void revert() {
        // Only reached for a stored record: cancel finishes an unsaved one (_id 0) instead of
        // reverting.
        AmoContact saved = DbHelper.getInstance().getContact().get(mContact._id);
        // The company object picked in the form is dropped and the stored company id put back
        // before populate takes the rest from the stored copy.
        mContact.setCompany(null);
        mContact._company_id = saved._company_id;
        mContact.populate(saved);
    }
}
