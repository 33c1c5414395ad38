/*
 * Shows a contact's leads in a swipeable list. A header view holds lead counts, a colour strip of
 * open statuses and a quick-add form, followed by active leads, a won-total row with the won
 * leads, then a lost-total row with the lost leads. onCreateView inflates the list and
 * onViewCreated builds the header and wires its buttons, then setLists sorts the contact's leads
 * into three groups and fills the inner adapter. Leads are added from the quick form, picked in
 * LeadsListActivity and returned through onActivityResult, or removed after a confirmation dialog.
 * Each of these paths ends in reset(), which rebuilds every row from mContact's lead list.
 */
package com.pelvetra.amocrm.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.EditText;
import com.pelvetra.amocrm.custom_views.StatusLineView;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.custom_views.lv.SwipeListView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoStatus;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.LeadDetailActivity;
import com.pelvetra.amocrm.ui.activities.LeadsListActivity;
import com.pelvetra.amocrm.ui.adapters.LeadsAdapter;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactLeadsFragment extends Fragment {
    /**
     * Request code for LeadsListActivity opened as a selector; onActivityResult only acts on
     * results carrying this code.
     */
    private static final int SELECT_LEAD = 101;
    View head;
    AmoAccount mAmoAccount;
    /**
     * Pixel width available to lead names in won and lost rows, read from the stored display width
     * with -55 passed to getDisplayWidth.
     */
    int mContentWidth;
    ArrayList<AmoStatus> mStatuses;
    AmoContact mContact;
    LayoutInflater mInflater;
    SwipeListView mListView;
    /**
     * Filled by setLists and emptied by reset(); it is created in onViewCreated, so setLists must
     * not run before that.
     */
    private adapter mAdapter;
    /**
     * A single AmoLead reused by the quick-add form: status_id follows the spinner, and name and
     * price are copied from the inputs on save.
     */
    private AmoLead mNewLead;

    /**
     * The contact is kept only in this field, not in the arguments bundle; whenever mContact is
     * null, onViewCreated stops before building anything.
     */
    public static ContactLeadsFragment getInstance(AmoContact contact) {

        ContactLeadsFragment mFragment = new ContactLeadsFragment();
        mFragment.mContact = contact;

        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentWidth = SharedPreferencesHelper.getInstance(getActivity()).getDisplayWidth(-55);
        mInflater = inflater;

        // The layout's root view is the SwipeListView itself. The swipe offset is twice the
        // backBtn dimension and the touch zone is one of it, so a 48 px button gives an offset of
        // 96 px and a zone of 48 px.
        mListView = (SwipeListView) inflater.inflate(R.layout.frame_contact_leads, container, false);
        int btnw = getResources().getDimensionPixelSize(R.dimen.backBtn);
        mListView.setSwipeOffset(btnw * 2);
        mListView.setTouchzone(btnw);
        return mListView;
    }

    @Override
    public void onViewCreated(final View parentView, Bundle savedInstanceState) {
        super.onViewCreated(parentView, savedInstanceState);

        // Without a contact, no header, adapter or listeners are created.
        if (mContact == null) return;
        if (mAmoAccount == null) {
            mAmoAccount = AmoAccount.getInstance(parentView.getContext());
        }

        mAdapter = new adapter();

        // Inflated with no parent so that it can be attached later through addHeaderView.
        head = getActivity().getLayoutInflater().inflate(R.layout.frame_contact_leads_head, null);

        // The order of this list sets the spinner order and the colour-strip order, and index 0 is
        // the default status for new leads.
        mStatuses = DbHelper.getInstance().getStatus().getAll();
        // Tapping the add button hides it and shows the form; button2 reverses this.
        head.findViewById(R.id.addLead).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                head.findViewById(R.id.quick_add_lead_form).setVisibility(View.VISIBLE);
            }
        });


        ViewGroup vg = (ViewGroup) head.findViewById(R.id.lead_status_container);
        // names, status_colors and statuses are parallel arrays, so index i in each one refers to
        // the same status.
        final AmoStatus[] statuses = mStatuses.toArray(new AmoStatus[mStatuses.size()]);
        String[] names = new String[statuses.length];
        Integer[] status_colors = new Integer[statuses.length];
        mNewLead = new AmoLead(getActivity());

        int i = 0;
        for (AmoStatus status : statuses) {
            names[i] = status.name;
            status_colors[i] = Color.parseColor(status.color);
            i++;
        }
        // New leads start with the first status, matching selectValueByIdx(0) below.
        mNewLead.status_id = statuses[0].id;

        // mutate() gives this drawable its own state, so changing its colour does not recolour
        // other views that use the same resource.
        GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.status_layout).mutate();
        shape.setColor(Color.parseColor(statuses[0].color));

        head.findViewById(R.id.lead_status_container).setBackgroundDrawable(shape);

        // The spinner shows status names on their colours. Its listener stores the chosen status
        // id on mNewLead and repaints the container to that status colour.
        final SpinnerAdapter sa = new SpinnerAdapter<AmoStatus>(getActivity(), names, statuses)
                .setBgColors(status_colors)
                .setSpinner(vg)
                .addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
                    @Override
                    public void onChange(String name, Object value, View spinner) {
                        AmoStatus s = (AmoStatus) value;
                        mNewLead.status_id = s.id;
                        // A status without a colour keeps the previous background.
                        if (s.color != null) {
                            GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.status_layout).mutate();
                            shape.setColor(Color.parseColor(s.color));
                            head.findViewById(R.id.lead_status_container).setBackgroundDrawable(shape);
                        }
                    }
                })
                .selectValueByIdx(0);


        EditText budget_edit = (EditText) head.findViewById(R.id.budget_edit);
        // The budget field shows the account's currency as its hint.
        budget_edit.setHint(mAmoAccount.getCurrency());

        // Save button. An empty name only shows an error and leaves the form open. Otherwise the
        // form closes through button2, the lead is saved and linked to the contact, and the inputs
        // are cleared.
        head.findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText lead_name = (EditText) head.findViewById(R.id.lead_name_edit);
                if (lead_name.getText().toString().length() == 0) {
                    lead_name.setError(getString(R.string.error_field_required));
                } else {
                    head.findViewById(android.R.id.button2).performClick();

                    mNewLead.name = lead_name.getText().toString();
                    EditText lead_price = (EditText) head.findViewById(R.id.budget_edit);
                    mNewLead.price = lead_price.getText().toString();

                    // addNewLead reads the lead back from DbHelper by mNewLead._id, so the save
                    // has to happen first.
                    DbHelper.getInstance().getLead().save(mNewLead);
                    addNewLead(mNewLead._id);

                    // reuse the same object for the next quick-added lead
                    mNewLead._id = 0;
                    // Clearing the dates together with _id lets the next save treat mNewLead as a
                    // fresh lead instead of the one just stored.
                    mNewLead.date_create = 0;
                    mNewLead.last_modified = 0;

                    lead_name.setText("");
                    lead_price.setText("");
                    // Returns the spinner to the first status, the same state the form starts in.
                    sa.selectValueByIdx(0);

                    // Rebuilds the rows so the new lead appears in the group that matches its
                    // status.
                    reset();
                }


            }
        });

        head.findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                head.findViewById(R.id.quick_add_lead_form).setVisibility(View.GONE);
                head.findViewById(R.id.addLead).setVisibility(View.VISIBLE);
            }
        });


        // Pick button: closes the form, then opens the lead list in selector mode; the chosen lead
        // comes back through onActivityResult under SELECT_LEAD.
        head.findViewById(android.R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                head.findViewById(android.R.id.button2).performClick();
                Intent intent = new Intent(getActivity(), LeadsListActivity.class);
                intent.putExtra("as_selector", true);
                startActivityForResult(intent, SELECT_LEAD);
            }
        });

        mListView.addHeaderView(head);

        // Row tap handler. It expects the tapped view to contain listViewFront and to carry its
        // AmoLead as the tag.
        mListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // briefly show the pressed background, then restore it
                final ViewGroup vg = (ViewGroup) v.findViewById(R.id.listViewFront);
                // Padding is saved first because setBackgroundResource can replace it with the new
                // drawable's padding, so it is set again after each background change.
                final int pl = vg.getPaddingLeft();
                final int pr = vg.getPaddingRight();
                final int pt = vg.getPaddingTop();
                final int pb = vg.getPaddingBottom();
                vg.setBackgroundResource(R.drawable.container_pressed);
                final View tgl = vg.findViewById(android.R.id.toggle);
                if (tgl != null) tgl.setVisibility(View.GONE);
                vg.setPadding(pl, pt, pr, pb);
                // After 100 ms the normal background and the toggle view come back.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vg.setBackgroundResource(R.drawable.container);
                        final View tgl = vg.findViewById(android.R.id.toggle);
                        if (tgl != null) tgl.setVisibility(View.VISIBLE);
                        vg.setPadding(pl, pt, pr, pb);
                    }
                }, 100);

                AmoLead lead = (AmoLead) v.getTag();

                // Views with no lead tag, such as the total rows, open nothing.
                if (lead != null) {
                    Intent intent = new Intent(getActivity(), LeadDetailActivity.class);
                    intent.putExtra("_id", lead._id);
                    startActivity(intent);
                }
            }
        });

        setLists();

    }

    /**
     * Rebuilds the adapter rows from mContact's leads. For example, leads WON "1500", WON "abc",
     * LOST "" and one open lead give numWon 2 with priceWon 1500 (the "abc" parse is only logged),
     * numFail 1 with priceFail 0, and numActive 1. Any other status_id counts as active.
     */
    private void setLists() {
        int numActive = 0;
        int numWon = 0;
        int numFail = 0;

        long priceWon = 0;
        long priceFail = 0;

        ArrayList<AmoLead> activeLeads = new ArrayList<AmoLead>();
        ArrayList<AmoLead> wonLeads = new ArrayList<AmoLead>();
        ArrayList<AmoLead> failedLeads = new ArrayList<AmoLead>();

        ArrayList<Integer> availableStatuses = new ArrayList<Integer>();

        for (AmoLead lead : mContact.getLeads()) {
            // Null entries are skipped.
            if (lead == null) continue;

            switch (lead.status_id) {
                case Constants.LEAD_STATUS_WON:
                    numWon++;
                    wonLeads.add(lead);
                    if (lead.price != null && lead.price.length() > 0) {
                        try {
                            priceWon += Long.valueOf(lead.price);
                        } catch (NumberFormatException e) {
                            if (Log.Enabled()) Log.W(e);
                        }
                    }
                    break;
                case Constants.LEAD_STATUS_LOST:
                    numFail++;
                    failedLeads.add(lead);
                    if (lead.price != null && lead.price.length() > 0) {
                        try {
                            priceFail += Long.valueOf(lead.price);
                        } catch (NumberFormatException e) {
                            if (Log.Enabled()) Log.W(e);
                        }
                    }
                    break;
                default:
                    numActive++;
                    activeLeads.add(lead);
            }

            // Collects each distinct status id among the contact's leads, including won and lost,
            // for the colour strip below.
            if (!availableStatuses.contains(lead.status_id)) {
                availableStatuses.add(lead.status_id);
            }

        }
        ((TextView) head.findViewById(R.id.cntActiveLeads)).setText(String.valueOf(numActive));
        ((TextView) head.findViewById(R.id.cntWonLeads)).setText(String.valueOf(numWon));
        ((TextView) head.findViewById(R.id.cntFailedLeads)).setText(String.valueOf(numFail));

        StatusLineView slv = (StatusLineView) head.findViewById(R.id.status);

        ArrayList<Integer> colors = new ArrayList<Integer>();
        for (AmoStatus status : mStatuses) {
            // The strip keeps mStatuses order and only includes statuses that are used by a lead,
            // have a colour, and are not in LEAD_CLOSED_STATUSES; binarySearch needs that array
            // sorted ascending.
            if (availableStatuses.contains(status.id) && status.color != null && Arrays.binarySearch(Constants.LEAD_CLOSED_STATUSES, status.id) < 0)
                colors.add(Color.parseColor(status.color));
        }


        slv.setColorIds(colors.toArray(new Integer[colors.size()]));

        // Row order is active leads, the won-total row, won leads, the lost-total row, then lost
        // leads. The two total rows are added even when their group is empty, and show the
        // formatted sum.
        for (AmoLead lead : activeLeads) {
            mAdapter.addItem(lead, adapter.ITEM_TYPE_ACTIVE);
        }
        mAdapter.addItem(AmoLead.getPrice(priceWon, getActivity(), true), adapter.ITEM_TYPE_HEADER_WON);
        for (AmoLead lead : wonLeads) {
            mAdapter.addItem(lead, adapter.ITEM_TYPE_WON);
        }
        mAdapter.addItem(AmoLead.getPrice(priceFail, getActivity(), true), adapter.ITEM_TYPE_HEADER_FAIL);
        for (AmoLead lead : failedLeads) {
            mAdapter.addItem(lead, adapter.ITEM_TYPE_FAIL);
        }
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SELECT_LEAD:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing "_id" extra reads as 0 and is ignored.
                    Integer _lead_id = data.getIntExtra("_id", 0);
                    if (_lead_id > 0) {
                        addNewLead(_lead_id);
                    }
                }
                // Runs for every SELECT_LEAD result, including a cancelled one, so the list is
                // always redrawn.
                reset();
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when the contact already has a lead with this _id or DbHelper finds no such
     * lead. Otherwise it appends the lead to the contact's list, sets the contact's synced flag to
     * 0 through DbHelper, updates the contact's links, and returns true.
     */
    private boolean addNewLead(int _lead_id) {
        boolean added = false;
        for (AmoLead l : mContact.getLeads()) {
            if (l._id == _lead_id) return added;
        }
        AmoLead lead = DbHelper.getInstance().getLead().get(_lead_id);
        if (lead == null) return added;
        mContact.getLeads().add(lead);
        DbHelper.getInstance().getContact().setSynced(mContact._id, 0);
        DbHelper.getInstance().getLink().updateForContact(mContact);
        added = true;
        return added;
    }

    /**
     * Asks for confirmation first. On yes it removes the first entry in the contact's list with
     * the same _id, sets synced to 0, saves the contact and rebuilds the rows. Only the contact
     * changes here; DbHelper is not asked to delete the lead.
     */
    private void removeLead(final AmoLead lead) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.action_delete) + " " + lead.name + "?")
                .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (int i = 0; i < mContact.getLeads().size(); i++) {
                            if (lead._id == mContact.getLeads().get(i)._id) {
                                mContact.getLeads().remove(i);
                                break;
                            }
                        }
                        mContact.synced = 0;
                        DbHelper.getInstance().getContact().save(mContact);
                        reset();
                    }
                })
                .setNegativeButton(R.string.action_no, null)
                .show();
    }

    /**
     * registerDataSetObserver keeps no observer, so the list is redrawn explicitly with
     * invalidateViews after the rows are rebuilt.
     */
    private void reset() {
        mAdapter.reset();

        setLists();
        mListView.invalidateViews();
    }

    /**
     * Positions are held in two parallel lists. mLeads holds either an AmoLead or a String total
     * for a header row, and mTypes holds that position's ITEM_TYPE_ value, so addItem must always
     * add to both.
     */
    private class adapter implements ListAdapter {

        ArrayList<Object> mLeads;
        ArrayList<Integer> mTypes;
        public static final int ITEM_TYPE_ACTIVE = 0;
        public static final int ITEM_TYPE_WON = 1;
        public static final int ITEM_TYPE_FAIL = 2;
        public static final int ITEM_TYPE_HEADER_WON = 3;
        public static final int ITEM_TYPE_HEADER_FAIL = 4;

        public adapter() {
            reset();
        }

        public void reset() {
            mLeads = new ArrayList<Object>();
            mTypes = new ArrayList<Integer>();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * The won and lost total rows cannot be clicked or selected; every other row can.
         */
        @Override
        public boolean isEnabled(int position) {
            switch (mTypes.get(position)) {
                case ITEM_TYPE_HEADER_WON:
                case ITEM_TYPE_HEADER_FAIL:
                    return false;
            }
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return mLeads.size();
        }

        public void addItem(Object lead, int type) {
            mLeads.add(lead);
            mTypes.add(type);
        }

        @Override
        public Object getItem(int position) {
            return mLeads.get(position);
        }

        /**
         * The position is used as the id, so ids change whenever rows are rebuilt, which is why
         * hasStableIds is false.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * A new view is inflated for every call, and the convertView passed in is never reused.
         * Active rows use the full lead layout with a visible delete button, won and lost rows use
         * the simple layout, and total rows use the header layout with the String item as the sum.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (mTypes.get(position)) {
                case ITEM_TYPE_ACTIVE:
                    AmoLead lead = (AmoLead) getItem(position);
                    convertView = mInflater.inflate(R.layout.list_view_lead, null);
                    LeadsAdapter.ViewHolder vh = LeadsAdapter.getViewHolder(convertView);
                    // LeadsAdapter fills the holder from an item built for this lead, and the
                    // holder then keeps the lead itself.
                    LeadsAdapter.setView(vh, LeadsAdapter.getItem(getActivity(), null, lead), true);
                    vh.setLead(lead);

                    View delBtn = convertView.findViewById(R.id.deleteLeadBtn);
                    delBtn.setVisibility((View.VISIBLE));
                    // The lead is stored on the button so that the shared click handler knows
                    // which lead to remove.
                    delBtn.setTag(lead);
                    delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeLead((AmoLead) v.getTag());
                        }
                    });
                    // The row tap handler in onViewCreated reads this tag to open
                    // LeadDetailActivity.
                    convertView.findViewById(R.id.listViewFront).setTag(lead);
                    break;
                case ITEM_TYPE_WON:
                case ITEM_TYPE_FAIL:
                    lead = (AmoLead) getItem(position);
                    convertView = mInflater.inflate(R.layout.list_view_lead_simple, null);
                    TextView name = (TextView) convertView.findViewById(R.id.lead_name);
                    TextView lead_price = (TextView) convertView.findViewById(R.id.lead_price);

                    // The name is fitted to mContentWidth minus the pixel width of the price text
                    // drawn with the price view's paint.
                    name.setText(name.getTextFlow(lead.name, mContentWidth, lead_price.getPaint().measureText(lead.getPrice(true))));

                    lead_price.setText(lead.getPrice(true));

                    // On simple rows the delete button's visibility is not changed, so the
                    // layout's own setting decides whether it shows.
                    delBtn = convertView.findViewById(R.id.deleteLeadBtn);
                    delBtn.setTag(lead);
                    delBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            removeLead((AmoLead) v.getTag());
                        }
                    });


                    convertView.findViewById(R.id.listViewFront).setTag(lead);
                    break;
                case ITEM_TYPE_HEADER_WON:
                    convertView = mInflater.inflate(R.layout.frame_contact_leads_lv_head, null);

                    TextView txt = (TextView) convertView.findViewById(android.R.id.text1);
                    // The won total row uses a green label, while the lost total row below uses
                    // grey.
                    txt.setText(getString(R.string.Won) + ":");
                    txt.setTextColor(getActivity().getResources().getColor(R.color.green));

                    txt = (TextView) convertView.findViewById(android.R.id.text2);
                    txt.setText((String) getItem(position));

                    convertView.setTag(null);
                    break;

                case ITEM_TYPE_HEADER_FAIL:
                    convertView = mInflater.inflate(R.layout.frame_contact_leads_lv_head, null);

                    txt = (TextView) convertView.findViewById(android.R.id.text1);
                    txt.setText(getString(R.string.Failed) + ":");
                    txt.setTextColor(getActivity().getResources().getColor(R.color.text_grey));

                    txt = (TextView) convertView.findViewById(android.R.id.text2);
                    txt.setText((String) getItem(position));
                    convertView.setTag(null);
                    break;

            }
            // A type outside the five known ones leaves convertView unset, so an empty View is
            // returned instead of null.
            return convertView == null ? new View(ContactLeadsFragment.this.getActivity()) : convertView;
        }

        /**
         * Maps the five item types onto three layouts: active rows, won and lost rows, and total
         * rows. The last one must stay below getViewTypeCount's 3.
         */
        @Override
        public int getItemViewType(int position) {
            int r;
            switch (mTypes.get(position)) {
                case ITEM_TYPE_ACTIVE:
                    r = 0;
                    break;
                case ITEM_TYPE_WON:
                case ITEM_TYPE_FAIL:
                    r = 1;
                    break;
                case ITEM_TYPE_HEADER_WON:
                case ITEM_TYPE_HEADER_FAIL:
                    r = 2;
                    break;
                default:
                    r = 0;
            }
            return r;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isEmpty() {
            // isEmpty is true before any row is added and again right after reset() until setLists
            // refills the list.
            return mLeads == null || mLeads.size() == 0;
        }
    }
}
