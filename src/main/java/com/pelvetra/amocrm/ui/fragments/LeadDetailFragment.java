/*
 * Shows one lead in a read-only layout and switches it into an edit mode whose changes are written
 * back to the database. refreshView fills the status, budget, responsible user, company, contacts,
 * custom field and tag blocks from the lead and hides their edit controls. showEdit reveals those
 * controls and wires spinner dialogs that write each choice straight into the lead object. save
 * reads the remaining inputs, stores the lead with synced cleared, starts AmoService and rebuilds
 * the read-only view. Contact and company picks come back through onActivityResult from
 * MainActivity opened as a selector, and every method works on the one lead cached from the
 * hosting LeadDetailActivity.
 */
package com.pelvetra.amocrm.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.pelvetra.amocrm.AmoService;
import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AutoCompleteEditText;
import com.pelvetra.amocrm.custom_views.DragLinearLayout;
import com.pelvetra.amocrm.custom_views.EditText;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoStatus;
import com.pelvetra.amocrm.model.AmoTag;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.LeadDetailActivity;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

public class LeadDetailFragment extends DetailFragment {

    /**
     * In both blocks, child 1 is filled with contact views and child 2 is the add button that
     * opens the selector.
     */
    ViewGroup mContactsBlock;
    ViewGroup mCompanyBlock;
    ViewGroup mTagsBlock;

    DragLinearLayout mCFContainer;

    /**
     * Looked up in the activity's layout, not the fragment's. The edit field is visible only in
     * edit mode and the text view only in read-only mode.
     */
    public EditText lead_name_edit_text;
    public TextView lead_name_text_view;

    /**
     * Read only through getLead, which fills it on first use.
     */
    AmoLead _lead;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so refreshView can inflate one container per custom field.
        mInflater = inflater;
        return inflater.inflate(R.layout.frame_lead_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContactsBlock = (ViewGroup) getView().findViewById(R.id.ContactsBlock);
        mCFContainer = (DragLinearLayout) getView().findViewById(R.id.CustomFields);
        mCompanyBlock = (ViewGroup) getView().findViewById(R.id.CompanyBlock);
        mTagsBlock = (ViewGroup) getView().findViewById(R.id.TagsBlock);
        // Opens MainActivity as a company picker; the chosen id comes back in onActivityResult
        // under SELECT_COMPANY.
        mCompanyBlock.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("type", AmoContact.TYPE_COMPANY);
                intent.putExtra("as_selector", true);
                startActivityForResult(intent, Constants.SELECT_COMPANY);
            }
        });
        mContactsBlock.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("type", AmoContact.TYPE_CONTACT);
                intent.putExtra("as_selector", true);
                startActivityForResult(intent, Constants.SELECT_CONTACT);
            }
        });

        lead_name_edit_text = (EditText) getActivity().findViewById(R.id.lead_name_edit);
        lead_name_text_view = (TextView) getActivity().findViewById(R.id.lead_name);

        // Reporting an Enter key event as handled stops its default action. Editor actions without
        // a key event return false and keep their normal handling.
        lead_name_edit_text.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView textView, int actionId, KeyEvent keyEvent) {
                return keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        // The status and responsible spinner dialogs built in showEdit are spaced from this view.
        mSpinnerOffsetView = lead_name_edit_text;

        // Must run after the lookups above, since it uses every block found here. It returns at
        // once when there is no lead.
        refreshView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.SELECT_CONTACT :
                if (resultCode == Activity.RESULT_OK) {
                    // An id of 0 means the result carried no "_id", so only positive ids go on to
                    // the database lookup.
                    Integer _contact_id = data.getIntExtra("_id", 0);
                    if (_contact_id > 0) {
                        AmoContact contact = DbHelper.getInstance().getContact().get(_contact_id);
                        if (contact != null) {
                            // Compares by _id, so picking a contact already on the lead, say _id 7
                            // when 7 is listed, drops it and adds no second row.
                            for (AmoContact c : getLead().getContacts()) {
                                if (c._id == contact._id) {
                                    contact = null;
                                    break;
                                }
                            }
                            if (contact != null) {
                                // The contact is added to the lead in memory and shown at once; it
                                // reaches the database only through save.
                                getLead().getContacts().add(contact);
                                ((ViewGroup)mContactsBlock.getChildAt(1)).addView(getContactBlock(contact));
                            }
                        }
                    }
                }
                break;
            case Constants.SELECT_COMPANY :
                if (resultCode == Activity.RESULT_OK) {
                    Integer _contact_id = data.getIntExtra("_id", 0);
                    if (_contact_id > 0) {
                        AmoContact contact = DbHelper.getInstance().getContact().get(_contact_id);
                        if (contact != null) {
                            // Replaces any earlier company. setCompany then rebuilds the single
                            // company row.
                            getLead().setCompany(contact);
                            setCompany();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Clears the company row and rebuilds it from the lead. When getContactBlock gives no view, as
     * the null check allows, the whole company block is hidden instead.
     */
    private void setCompany() {
        ViewGroup vg = (ViewGroup)mCompanyBlock.getChildAt(1);
        View company = getContactBlock(getLead().getCompany());
        vg.removeAllViews();
        if (company != null) {
            mCompanyBlock.setVisibility(View.VISIBLE);
            vg.addView(company);
        } else {
            mCompanyBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Puts every block back into read-only form and rebuilds it from the lead. It runs when the
     * view is created and again after each successful save.
     */
    public void refreshView() {
        if (getLead() == null)
            return;

        mFields = getLead().getCustomFields();

        if (lead_name_edit_text != null) {
            lead_name_edit_text.setVisibility(View.GONE);
            lead_name_text_view.setVisibility(View.VISIBLE);
        }

        {
            ViewGroup vg = (ViewGroup) getView().findViewById(R.id.lead_status_container);
            // The last child is the spinner indicator that showEdit makes visible. Clearing the
            // background and the click listener stops the container from acting as a spinner.
            vg.getChildAt(vg.getChildCount() - 1).setVisibility(View.GONE);
            vg.setBackgroundResource(android.R.color.transparent);
            vg.setOnClickListener(null);

            // A lead with no status is given the first status in the table, and the lead object
            // itself is changed.
            if (getLead().status_id <= 0) {
                getLead().status_id = DbHelper.getInstance().getStatus().getAll().get(0).id;
            }
            // A status id missing from the table leaves the label and its colour unset.
            AmoStatus status = DbHelper.getInstance().getStatus().get(getLead().status_id);
            if (status != null) ((TextView) vg.findViewById(android.R.id.text1)).setText(status.name);
            if (status != null && status.color != null) {
                // mutate() gives this drawable its own state, so recolouring it leaves other uses
                // of the status_layout resource unchanged.
                GradientDrawable shape =  (GradientDrawable) getResources().getDrawable(R.drawable.status_layout).mutate();
                shape.setColor(Color.parseColor(status.color));
                vg.setBackgroundDrawable(shape);
            }
        }
        {
            TextView text = (TextView) getView().findViewById(R.id.budget).findViewById(android.R.id.text1);
            // The label shows getPrice(true) while the edit box holds the raw price string, with
            // the account currency as its hint.
            text.setText(getLead().getPrice(true));
            text.setVisibility(View.VISIBLE);
            EditText edit = (EditText) getView().findViewById(R.id.budget).findViewById(android.R.id.edit);
            edit.setText(getLead().price);
            edit.setVisibility(View.GONE);
            edit.setHint(AmoAccount.getInstance().getCurrency());
        }
        {
            ViewGroup vg = (ViewGroup) getView().findViewById(R.id.responsibleContainer);
            vg.getChildAt(vg.getChildCount() - 1).setVisibility(View.GONE);
            vg.setBackgroundResource(android.R.color.transparent);
            vg.setOnClickListener(null);
            // A lead with no responsible user is set to the current user. If the id is not in
            // getAllUsers, the name lookup throws; the error is logged and the label keeps its old
            // text.
            try {
                if (getLead().responsible_user_id <= 0) {
                    getLead().responsible_user_id = AmoAccount.getInstance().getCurrentUser().id;
                }
                ((TextView) vg.findViewById(android.R.id.text1)).setText(AmoAccount.getInstance().getAllUsers().get(getLead().responsible_user_id).name);
            } catch (Exception e) {
                if (Log.Enabled()) {
                    Log.W("responsible_user_id=" + getLead().responsible_user_id, e);
                }
            }
        }

        {
            // The company add button is only shown in edit mode.
            mCompanyBlock.getChildAt(2).setVisibility(View.GONE);

            setCompany();
        }

        {
            // Contact rows are rebuilt from the lead's list, and the block is hidden when the lead
            // has no contacts.
            mContactsBlock.getChildAt(2).setVisibility(View.GONE);
            ViewGroup vg = (ViewGroup) mContactsBlock.getChildAt(1);
            vg.removeAllViews();
            for (AmoContact cont : getLead().getContacts()) {
                vg.addView(getContactBlock(cont));
            }
            if (vg.getChildCount() <= 0) {
                mContactsBlock.setVisibility(View.GONE);
            }
        }

        {
            // One container is built for each lead custom field defined on the account, in that
            // order. Each matching non-empty value adds a value view, and a field with no value
            // gets a hidden blank entry so edit mode can fill it.
            mCFContainer.removeAllViews();
            mCFContainer.setDraggable(false);

            mFields = new ArrayList<>();
            // showEdit walks mFieldsViewSwitchers to flip fields into edit form, so the list
            // starts empty on every rebuild.
            mFieldsViewSwitchers = new ArrayList<>();

            for (AmoCustomField field : AmoAccount.getInstance().getCustomFields(AmoLead.TYPE_LEAD)) {
                ViewGroup container = (ViewGroup) mInflater.inflate(R.layout.customfield_container, null);
                container.setTag(field);
                ((TextView)container.findViewById(R.id.customFieldHeader)).setText(field.name);

                ViewGroup cfContainer = (ViewGroup) container.findViewById(R.id.customFieldContainer);
                boolean found = false;
                for (AmoCustomFieldValue fieldValue : getLead().getCustomFields()) {
                    // type 5 values holding an empty list "[]" count as unset
                    if (fieldValue.custom_field_id == field.id && fieldValue.value != null && fieldValue.value.length() > 0 && !(field.type == AmoCustomField.TYPE_MULTISELECT && fieldValue.value.equals("[]"))) {
                        addCFView(cfContainer, fieldValue);
                        // A value that carries a subtype hides the field header for the whole
                        // container.
                        if (fieldValue.subtype != null) {
                            goneHeader(container);
                        }
                        found = true;
                    }
                }
                if (!found) {
                    // An American address field with no value hides its header as well.
                    if (field.type == AmoCustomField.TYPE_AMERICAN_ADDRESS) {
                        goneHeader(container);
                    }
                    // The blank value is added to the lead's own list, so save can carry it. Its
                    // container stays hidden until showEdit calls setAllVisibility.
                    AmoCustomFieldValue fieldValue = new AmoCustomFieldValue(field);
                    fieldValue.setContext(getActivity());
                    getLead().getCustomFields().add(fieldValue);
                    addCFView(cfContainer, fieldValue);
                    container.setVisibility(View.GONE);
                }
                mCFContainer.addView(container);
            }
        }

        // Tags are drawn by the shared addTags helper that DetailFragment provides.
        addTags(mTagsBlock, getLead().getTags(), AmoLead.TYPE_LEAD);
    }

    private void goneHeader(ViewGroup container) {
        container.findViewById(R.id.header_layout).setVisibility(View.GONE);
    }

    /**
     * Switches every block into edit form. The company block is shown even with no company so that
     * one can be picked, and its existing row is made visible.
     */
    public void showEdit() {
        lead_name_edit_text.setText(getLead().name);
        lead_name_edit_text.setVisibility(View.VISIBLE);
        lead_name_text_view.setVisibility(View.GONE);
        mCompanyBlock.setVisibility(View.VISIBLE);
        mCompanyBlock.getChildAt(2).setVisibility(View.VISIBLE);
        ViewGroup vg = (ViewGroup)mCompanyBlock.getChildAt(1);
        if (vg.getChildCount() > 0) {
            vg.getChildAt(0).setVisibility(View.VISIBLE);
        }
        mContactsBlock.setVisibility(View.VISIBLE);
        mContactsBlock.getChildAt(2).setVisibility(View.VISIBLE);
        editTags(mTagsBlock);
        {
            getView().findViewById(R.id.budget).findViewById(android.R.id.text1).setVisibility(View.GONE);
            getView().findViewById(R.id.budget).findViewById(android.R.id.edit).setVisibility(View.VISIBLE);
        }
        {
            ViewGroup statusContainer = (ViewGroup) getView().findViewById(R.id.lead_status_container);
            statusContainer.getChildAt(statusContainer.getChildCount() - 1).setVisibility(View.VISIBLE);

            // names and status_colors are sized to the status table and only filled by the loop
            // below, after the adapter and its listener are set up.
            final ArrayList<AmoStatus> s =  DbHelper.getInstance().getStatus().getAll();
            final AmoStatus[] statuses = s.toArray(new AmoStatus[s.size()]);
            String[] names = new String[statuses.length];
            Integer[] status_colors = new Integer[statuses.length];
            SpinnerAdapter spinner = (new SpinnerAdapter<AmoStatus>(getActivity(), names, statuses)).setBgColors(status_colors).setSpinner(statusContainer);
            spinner.getDialog().setActionBarSpacing(mSpinnerOffsetView);
            spinner.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
                @Override
                public void onChange(String txt, Object value, View view) {
                    AmoStatus s = (AmoStatus) value;
                    getLead().status_id = s.id;
                    if (s != null && s.color != null) {
                        GradientDrawable shape =  (GradientDrawable) getResources().getDrawable(R.drawable.status_layout).mutate();
                        shape.setColor(Color.parseColor(s.color));
                        getView().findViewById(R.id.lead_status_container).setBackgroundDrawable(shape);
                    }
                }
            });
            int i = 0;
            for (AmoStatus status : statuses) {
                names[i] = status.name;
                status_colors[i] = Color.parseColor(status.color);
                if (status.id == getLead().status_id)
                    spinner.selectValue(status, false);
                i++;
            }
        }

        {
            ViewGroup responsibleContainer = (ViewGroup) getView().findViewById(R.id.responsibleContainer);
            responsibleContainer.getChildAt(responsibleContainer.getChildCount() - 1).setVisibility(View.VISIBLE);
            responsibleContainer.setBackgroundResource(R.drawable.button);
            // Items pair each user's name with their id from the SparseArray, so the change
            // listener gets the id as an Integer.
            SpinnerAdapter spinner = (new SpinnerAdapter<Integer>(getActivity())).setSpinner(responsibleContainer);
            spinner.getDialog().setActionBarSpacing(mSpinnerOffsetView);
            SparseArray<AmoAccount.User> users = AmoAccount.getInstance().getAllUsers();
            for (int i = 0; i < users.size(); i ++) {
                spinner.add(users.valueAt(i).name, users.keyAt(i));
            }
            try {
                // Selects the lead's user, or the current user when none is set. Any exception is
                // only logged and leaves the spinner without a selection.
                spinner.selectValue(getLead().responsible_user_id > 0 ? getLead().responsible_user_id : AmoAccount.getInstance().getCurrentUser().id);
            } catch (Exception e) {
                if (Log.Enabled()) {
                    Log.W(e);
                }
            }
            spinner.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
                @Override
                public void onChange(String txt, Object value, View view) {
                    getLead().responsible_user_id = (Integer) value;
                }
            });
        }

        // Makes every custom field container visible, including the blank placeholders hidden by
        // refreshView.
        mCFContainer.setAllVisibility(View.VISIBLE);

        // Each switcher is tagged with its value. Fields whose disabled flag is 1 stay on their
        // first child, and all others advance to the next one; American address fields also show
        // their text1 view.
        for (ViewSwitcher field : mFieldsViewSwitchers) {
            AmoCustomFieldValue amoCustomFieldValue = (AmoCustomFieldValue) field.getTag();
            if(amoCustomFieldValue.getField().disabled != 1){
                field.showNext();
                field.invalidate();
                if (((AmoCustomFieldValue)field.getTag()).getFieldType() == AmoCustomField.TYPE_AMERICAN_ADDRESS) {
                    field.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
                }
            }
        }

        // Focus goes to the name field, which was shown at the start of this method.
        lead_name_edit_text.requestFocus();
    }

    /**
     * Returns false and shows an error when the name is empty. Otherwise it writes the name,
     * budget, custom fields and tags into the lead and returns true only if the database save
     * succeeds. The lead object keeps these changes even when that save fails.
     */
    public boolean save() {
        boolean done = false;
        String name = lead_name_edit_text.getText().toString();
        if (name != null && name.length() != 0) {
            getLead().name = name;
            lead_name_text_view.setText(getLead().name);

            // Every non-digit is removed, so "12 500.75" becomes "1250075".
            String budget = ((EditText)getView().findViewById(R.id.budget).findViewById(android.R.id.edit)).getText().toString()
                    .replaceAll("\\D", "").trim();

            // Keeps at most 14 digits: anything longer is cut to its first 14.
            if (budget.length() > 14) {
                budget = budget.substring(0, 14);
            }

            getLead().price = budget;

            // Custom fields are replaced with mFields before processCustomFieldsChanges reads the
            // containers.
            getLead().setCustomFields(mFields);

            processCustomFieldsChanges(mCFContainer, AmoLead.TYPE_LEAD);

            ArrayList<String> tags = new ArrayList<>();

            // Only AutoCompleteEditText children count as tags, and empty ones are skipped.
            for (int i = 0; i < mTagsBlock.getChildCount(); i++) {
                if (mTagsBlock.getChildAt(i) instanceof AutoCompleteEditText) {
                    String tag_str = ((AutoCompleteEditText)mTagsBlock.getChildAt(i)).getText().toString();
                    if (tag_str != null && tag_str.length() > 0) {
                        tags.add(tag_str);
                    }
                }
            }

            // The old tags are cleared so that populateTags rebuilds the list from the inputs
            // alone.
            getLead().getTags().clear();
            AmoTag.populateTags(getActivity(), tags, getLead());

            // synced 0 marks the lead as changed locally. After it is stored, AmoService is
            // started with the AFTER_LEAD_SAVED action and the lead's local _id.
            getLead().synced = 0;
            if (DbHelper.getInstance().getLead().save(getLead())) {
                Utils.hideKeyboard(getActivity().getCurrentFocus());
                done = true;
                Intent intent = new Intent(getActivity(), AmoService.class);
                intent.setAction("amocrm.AFTER_LEAD_SAVED");
                intent.putExtra("_id", getLead()._id);
                getActivity().startService(intent);
                // Rebuilding the view returns the fragment to read-only mode.
                refreshView();
            }
        } else {
            lead_name_edit_text.setError(getString(R.string.error_field_required));
            done = false;
        }
        return done;
    }

    /**
     * Caches the host's lead on first call, so the host activity must be a LeadDetailActivity. A
     * null result is asked for again on the next call.
     */
    public AmoLead getLead () {
        if (_lead == null) {
            _lead = ((LeadDetailActivity)getActivity()).getLead();
        }
        return _lead;
    }
}
