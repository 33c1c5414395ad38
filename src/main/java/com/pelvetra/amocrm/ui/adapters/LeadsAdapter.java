/*
 * Shows leads from a database cursor as list rows and lets each row's status be changed in place.
 * For every bound row, getItem turns the cursor row into an ItemView, filling in the status name
 * and colour from a static status cache that populateStatuses fills once from DbHelper. setView
 * then pushes that ItemView into a ViewHolder that getViewHolder built when the row was inflated.
 * The status button opens a single-choice SpinnerAdapter dialog; the chosen status is saved to the
 * lead and the row is redrawn. Each cursor change also recomputes the total price and the tag ids
 * of the listed leads.
 */
package com.pelvetra.amocrm.ui.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.model.AmoStatus;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.fragments.LeadsListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

public abstract class LeadsAdapter extends ActivityListAdapter {

    /**
     * Codes used by ViewHolder.setLead's switch; any other value there is read as the deadline
     * timestamp of an overdue task.
     */
    private static final int WITH_TASKS = 0;
    private static final int WITH_NO_TASKS = 1;

    private final LeadsListFragment fragment;
    private final int mLayout;
    private LayoutInflater mLayoutInflater;
    private EditText mSearch;

    /**
     * Sum of the price column over every cursor row, recomputed by setTags on each cursor change.
     */
    public long totalPrice = 0;
    public LinkedHashSet<Integer> tag_ids;

    /**
     * Parallel arrays loaded from the status table, so index i gives one status's name, colour and
     * id; null until populateStatuses runs.
     */
    private static String[] mStatusNames;
    private static String[] mStatusColors;
    private static Integer[] mStatusIds;

    public LeadsAdapter(final LeadsListFragment fragment, int layout, Cursor c) {
        super(fragment.mActivity, c, fragment.getListView());
        this.fragment = fragment;
        mLayout = layout;
        mSearch = fragment.mActivity.mSearch;
        mLayoutInflater = LayoutInflater.from(fragment.mActivity);
    }

    @Override
    public EditText getSearch() {
        return mSearch;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated with no parent; the holder is stored as the view's tag so bindView can reuse it
        // instead of finding child views again.
        View convertView = mLayoutInflater.inflate(mLayout, null);

        ViewHolder vh = getViewHolder(convertView);
        convertView.setTag(vh);
        return convertView;
    }

    /**
     * Static so rows can be built outside this adapter; it calls populateStatuses so the status
     * arrays exist before the button's dialog reads them.
     */
    public static ViewHolder getViewHolder(final View convertView) {
        final ViewHolder vh = new ViewHolder();
        vh.name = (TextView) convertView.findViewById(R.id.lead_name);
        vh.contact_name = (android.widget.TextView) convertView.findViewById(R.id.contact_name);
        vh.lead_status = (android.widget.TextView) convertView.findViewById(R.id.lead_status);
        vh.lead_price = (android.widget.TextView) convertView.findViewById(R.id.lead_price);
        vh.delete_lead = (Button) convertView.findViewById(R.id.deleteLeadBtn);

        vh.change_status = (Button) convertView.findViewById(R.id.changeLeadStatusBtn);
        vh.change_status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Single choice, so setTextVal never reads declensions and the null passed to
                // setDeclension is not used.
                SpinnerAdapter sa = (new SpinnerAdapter<Integer>(view.getContext(), mStatusNames, mStatusIds))
                        .setMultiple(false)
                        .setDeclension(null)
                        .addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
                            @Override
                            public void onChange(String name, Object value, View spinner) {
                                // The row's lead id is read from the button tag at change time,
                                // because setView retags the holder whenever the row is rebound to
                                // another lead.
                                Integer id = (Integer)vh.change_status.getTag(R.id.TAG_ITEM_ID);
                                AmoLead lead = DbHelper.getInstance().getLead().get(id);
                                if(lead != null){
                                    lead.status_id = (Integer) value;
                                    // Marking the lead unsynced after the new status_id is saved.
                                    lead.synced = 0;
                                    DbHelper.getInstance().getLead().save(lead);

                                    // Rebuilds the row from the saved lead instead of the cursor,
                                    // keeping the status label visible only if it already was.
                                    LeadsAdapter.setView(vh, LeadsAdapter.getItem(view.getContext(), null, lead), vh.lead_status.getVisibility() == View.VISIBLE);
                                }

                            }
                        });

                // Preselects the lead's current status; any exception here, such as a missing
                // lead, is ignored and the dialog opens with the first status selected.
                try {
                    sa.selectValue(DbHelper.getInstance().getLead().get((Integer)vh.change_status.getTag(R.id.TAG_ITEM_ID)).status_id, false);
                }catch(Exception e){}

                sa.showDialog();
            }
        });


        vh.tasks_status = (ImageView) convertView.findViewById(R.id.lead_tasks_status);
        vh.tasks_status_container = (ViewGroup) convertView.findViewById(R.id.lead_tstatus);
        vh.tasks_status_text = (android.widget.TextView) convertView.findViewById(R.id.lead_tasks_status_text);
        populateStatuses();
        return vh;
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        final ItemView item = getItem(context, cursor, null);
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        // The status label is shown only when the fragment's current status id is zero or
        // negative.
        setView(viewHolder, item, fragment.mStatus.id <= 0);
        // Each bind cancels the pending reload and posts it again, so postLoadData runs once, 300
        // ms after the last row is bound.
        fragment.getListView().removeCallbacks(mAdapterRunnable);
        fragment.getListView().postDelayed(mAdapterRunnable, 300);
    }

    private Runnable mAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            fragment.postLoadData();
        }
    };

    /**
     * Takes data from the lead when one is given, otherwise from the cursor's current row; with
     * both null it returns an empty item with no status lookup.
     */
    public static ItemView getItem(Context ctx, Cursor mCursor, AmoLead lead){
        ItemView item = new ItemView(ctx);

        if(lead != null){
            item.id = lead._id;
            item.name = lead.name;
            if (lead.price != null && lead.price.length() > 0 && !lead.price.equals("0")){ item.price = lead.getPrice(true); }
            item.status_id = lead.status_id;
        } else if(mCursor != null){
            item.id = mCursor.getInt(mCursor.getColumnIndex("_id"));
            item.name = mCursor.getString(mCursor.getColumnIndex("name"));
            long price = mCursor.getLong(mCursor.getColumnIndex("price"));
            // Cursor prices are numbers, so zero or negative values give no price text.
            if (price > 0) item.price = AmoLead.getPrice(price, ctx, true);

            item.status_id = mCursor.getInt(mCursor.getColumnIndex("status_id"));
        } else {
            return item;
        }

        // Either source may yield an empty or "0" string; both become null so setView hides the
        // price.
        if (item.price != null && (item.price.length() == 0 || item.price.equals("0"))) item.price = null;

        populateStatuses();
        int i = 0;
        while( i < mStatusIds.length && item.status_id != mStatusIds[i]) i++;
        if(i < mStatusIds.length){
            item.status_name = mStatusNames[i];
            item.status_color = mStatusColors[i];
        }

        return item;
    }
    /**
     * Resets every part of a recycled row, so no value from the lead the view showed before
     * remains.
     */
    public static void setView(ViewHolder vh, ItemView item, boolean showStatus){
        vh.change_status.setTag(R.id.TAG_ITEM_ID, item.id);
        vh.name.setTag(item.id);

        vh.name.setText(item.name);

        // The contact name and task status stay hidden until ViewHolder.setLead fills them in.
        vh.contact_name.setVisibility(View.INVISIBLE);
        vh.tasks_status_container.setVisibility(View.GONE);

        if (item.price != null && item.price.length() > 0) {
            vh.lead_price.setVisibility(View.VISIBLE);
            vh.lead_price.setText(item.price);
        } else {
            vh.lead_price.setVisibility(View.GONE);
        }

        if (!showStatus) {
            vh.lead_status.setVisibility(View.INVISIBLE);
        } else {
            vh.lead_status.setVisibility(View.VISIBLE);
            vh.lead_status.setText(item.status_name);

            if(item.status_color != null) {
                // mutate() gives this row its own drawable state, so setting the colour does not
                // recolour other rows sharing the status_layout drawable.
                GradientDrawable bg = (GradientDrawable) vh.name.getResources().getDrawable(R.drawable.status_layout).mutate();
                // Color.parseColor throws IllegalArgumentException on a colour string it cannot
                // parse.
                bg.setColor(Color.parseColor(item.status_color));
                vh.lead_status.setBackgroundDrawable(bg);
            }
        }
        // Kept so setLead can copy the row's id onto a lead later.
        vh.mItem = item;
    }

    @Override
    public void changeCursor(Cursor newCursor) {
        // The tag set and total are rebuilt only after the superclass has taken the new cursor,
        // then onCursorChanged is called with both up to date.
        super.changeCursor(newCursor);
        setTags(newCursor);
        onCursorChanged();
    }

    public static final class ViewHolder {
        public TextView name;
        public android.widget.TextView contact_name;

        public ImageView tasks_status;
        public android.widget.TextView tasks_status_text;
        public ViewGroup tasks_status_container;
        public android.widget.TextView lead_status;
        public android.widget.TextView lead_price;
        public Button delete_lead;
        public Button change_status;

        public ItemView mItem;

        /**
         * Needs setView to have run first, since it reads mItem.id.
         */
        public void setLead(AmoLead lead){
            int tasks_status_int = WITH_NO_TASKS;
            AmoContact contact;
            String main_contact_name = null;

            lead._id = mItem.id;

            if (lead.getContacts().size() > 0){
                contact = lead.getContacts().get(0);
                main_contact_name = contact.getName();
                // The company name is appended only when the contact's company has an _id above
                // zero.
                if (contact.getCompany()._id > 0)
                    main_contact_name += ", " + contact.getCompany().getName();
            }

            // The first overdue, not completed task decides the status; otherwise the lead simply has tasks
            if (lead.getTasks().size() > 0) {
                tasks_status_int = WITH_TASKS;
                for (AmoTask task : lead.getTasks()){
                    if (task.isCompleted() || AmoAccount.getTimeStamp() <= task.complete_till) continue;
                    tasks_status_int = task.complete_till;
                    break;
                }
            }

            switch(tasks_status_int) {
                case WITH_NO_TASKS:

                    tasks_status.setImageResource(R.drawable.lead_w_no_tasks);
                    tasks_status_text.setVisibility(View.GONE);
                    tasks_status_container.setVisibility(View.VISIBLE);
                    tasks_status_container.invalidate();
                    break;
                case WITH_TASKS:
                    tasks_status_container.setVisibility(View.GONE);
                    break;
                default:
                    setOutdated(tasks_status_int);
                    break;
            }

            contact_name.setText(main_contact_name);
            contact_name.setVisibility(View.VISIBLE);
        }

        public void setOutdated(int task_status_int){
            int days;
            tasks_status.setImageResource(R.drawable.lead_w_failed_tasks);

            tasks_status_container.setVisibility(View.VISIBLE);
            tasks_status_text.setVisibility(View.VISIBLE);
            // Seconds since the deadline divided by 86400 in integer arithmetic, so 200000 seconds
            // gives 2 days before the string R.string.dn is appended.
            days = Math.round((AmoAccount.getTimeStamp() - task_status_int) / 86400);

            tasks_status_text.setText(days + tasks_status_text.getResources().getString(R.string.dn));
            tasks_status_container.invalidate();
        }

    }

    public static class ItemView extends AmoModel{
        public int id;
        public String name;
        public String price;
        public int status_id;
        public String status_name;
        public String status_color;

        public ItemView(Context context) {
            super(context);
        }
    }

    /**
     * Loads only when the cache is empty; clearStatuses empties it so the next call reads the
     * status table again.
     */
    public static void populateStatuses(){
        if(mStatusNames == null){
            ArrayList<AmoStatus> list = DbHelper.getInstance().getStatus().getAll();
            mStatusNames = new String[list.size()];
            mStatusIds = new Integer[list.size()];
            mStatusColors = new String[list.size()];
            for(int i = 0; i < list.size(); i++){
                mStatusIds[i] = list.get(i).id;
                mStatusNames[i] = list.get(i).name;
                mStatusColors[i] = list.get(i).color;
            }
        }
    }

    public static void clearStatuses(){
        if(mStatusNames != null) mStatusNames = null;
        if(mStatusColors != null) mStatusColors = null;
        if(mStatusIds != null) mStatusIds = null;
    }

    /**
     * Walks every cursor row, adding up prices and collecting ids of rows whose _tag_id is not
     * null; either column may be missing, in which case that part is skipped.
     */
    private void setTags(Cursor c){
        tag_ids = new LinkedHashSet<Integer>();
        totalPrice = 0;

        if(c != null){
            int _tag_idx = c.getColumnIndex("_tag_id");
            int _id_idx = c.getColumnIndex("_id");
            int price_idx = c.getColumnIndex("price");
            ArrayList<Integer> leadsWithTags = new ArrayList<Integer>();
            for( int i = 0; i < c.getCount(); i++ ) {
                c.moveToPosition( i );
                if(price_idx >= 0) totalPrice += c.getLong(price_idx);
                if(_tag_idx >= 0 && !c.isNull(_tag_idx)) leadsWithTags.add(c.getInt(_id_idx));
            }

            // The tag ids of the collected leads go into a LinkedHashSet, which drops duplicates
            // and keeps the order getTagIds returned them in.
            Collections.addAll(tag_ids, DbHelper.getInstance().getLead().getTagIds(leadsWithTags.toArray(new Integer[leadsWithTags.size()])));
        }
    }
}
