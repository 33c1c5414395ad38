package com.pelvetra.amocrm.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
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
 * lead to that contact and company. Pages: the details and the feed.
 */
public class LeadDetailActivity extends DetailActivity {
    /**
     * Never null past onCreate: a missing lead finishes before setUp.
     */
    private AmoLead mLead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages take their record through static factories, so fragments restored by the
        // system would be empty: they are always made anew.
        super.onCreate(null);
        setContentView(R.layout.activity_lead_detail);

        Intent intent = getIntent();
        // Both new-lead paths are the same; a plain create_new carries no ids, so the lead starts
        // without contact or company.
        if (intent.getBooleanExtra("create_new", false) || intent.getBooleanExtra(Constants.FROM_BIZ_CARD, false)) {
            mLead = new AmoLead(this);
            // ids of 0 or less mean none (a card without a company sends 0)
            ArrayList<AmoContact> contacts = new ArrayList<>();
            // Ids of 0 or less are skipped.
            int contactId = intent.getIntExtra(Constants.CONTACT_INNER_ID, 0);
            if (contactId > 0) {
                contacts.add(DbHelper.getInstance().getContact().get(contactId));
            }
            // Set even when empty, so a new lead always has a list.
            mLead.setContacts(contacts);
            int companyId = intent.getIntExtra(Constants.COMPANY_INNER_ID, 0);
            if (companyId > 0) {
                mLead.setCompany(DbHelper.getInstance().getContact().get(companyId));
            }
        } else {
            mLead = DbHelper.getInstance().getLead().get(intent.getIntExtra("_id", 0));
            // A lead no longer in the store closes the card.
            if (mLead == null) {
                finish();
                return;
            }
        }
        ((TextView) findViewById(R.id.lead_name)).setText(mLead.name);

        setUp(mLead, new LeadDetailFragment(), getText(R.string.a_lead));
    }

    public AmoLead getLead() {
        return mLead;
    }

    @Override
    DbHelper.Table getTable() {
        return DbHelper.getInstance().getLead();
    }

    @Override
    int getPageCount() {
        return 2;
    }

    @Override
    Fragment getPage(int position) {
        // Only one page follows the details, so every position here is the feed.
        return FeedFragment.getInstance(mLead, findViewById(R.id.detail_title));
    }

    @Override
    boolean canEdit() {
        return AmoAccount.getInstance(this).canEditLead(mLead);
    }

    @Override
    void revert() {
        // Only reached for a stored lead; cancel finishes an unsaved one.
        AmoLead saved = DbHelper.getInstance().getLead().get(mLead._id);
        // The company picked in the form is dropped and the stored company id restored before
        // populate takes the rest from the stored copy.
        mLead.setCompany(null);
        mLead._company_id = saved._company_id;
        mLead.populate(saved);
    }
}
