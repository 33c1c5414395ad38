/*
 * Shows one contact or company from the hosting activity as a read-only screen, switches it into
 * an editable form, and saves it back. onViewCreated looks up the layout blocks and then calls
 * refreshView, which rebuilds a row for each custom field from the account's field definitions and
 * the contact's stored values. Phone, email and IM rows go into the contacts block, the position
 * row goes into the company block, and the rest go into the draggable list. showEdit reveals
 * hidden rows, flips the field switchers and builds the responsible-user picker. save reads the
 * name and tags back, stores the contact, starts AmoService and calls refreshView to return to
 * viewing. The contact is fetched lazily from the activity, cached and shared by all these
 * methods, and a chosen company comes back through onActivityResult.
 */
package com.pelvetra.amocrm.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvetra.amocrm.AmoService;
import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AutoCompleteEditText;
import com.pelvetra.amocrm.custom_views.DragLinearLayout;
import com.pelvetra.amocrm.custom_views.EditText;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoTag;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.ContactDetail2Activity;
import com.pelvetra.amocrm.ui.activities.MainActivity;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

/**
 * The host must be a ContactDetail2Activity, since getContact casts the activity to it, and the
 * activity's layout must contain the name views.
 */
public class ContactDetailFragment extends DetailFragment {
    /**
     * Cache filled by the first getContact call that gets a non-null contact, then reused by every
     * method here.
     */
    AmoContact _contact;

    /**
     * Children are addressed by index: child 1 holds the linked company card, child 2 the
     * choose-company button and child 3 the position row, so the layout order must not change.
     */
    ViewGroup mCCContainer;
    ViewGroup mContactsBlock;
    /**
     * Used only for companies, to list the contacts linked to that company.
     */
    ViewGroup mCompanyContactsBlock;
    public TextView mContactNameTextView;
    public EditText mContactNameEditText;
    /**
     * Holds the general custom-field rows; refreshView turns dragging off on each rebuild.
     */
    DragLinearLayout mCFContainer;
    ViewGroup mContactsContainer;
    ViewGroup mTagsBlock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that refreshView can inflate one container per custom field.
        mInflater = inflater;
        return inflater.inflate(R.layout.frame_contact_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSpinnerOffsetView = getActivity().findViewById(R.id.contact_name_edit);

        // These blocks are looked up in the fragment's own view, while the name views below come
        // from the activity's hierarchy.
        mContactsBlock = (ViewGroup) getView().findViewById(R.id.ContactsBlock);
        mCompanyContactsBlock = (ViewGroup) getView().findViewById(R.id.CompanyContactsBlock);

        mContactsContainer = (ViewGroup) mContactsBlock.findViewById(R.id.contacts);

        mCFContainer = (DragLinearLayout) getView().findViewById(R.id.CustomFields);
        getView().findViewById(R.id.addNewCFButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewCFView(mCFContainer);
            }
        });
        mCCContainer = (ViewGroup) getView().findViewById(R.id.ContactCompanyBlock);
        mTagsBlock = (ViewGroup) getView().findViewById(R.id.TagsBlock);

        // Opens the company list as a selector; the result arrives in onActivityResult
        mCCContainer.getChildAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chooseCompanyIntent = new Intent(getActivity(), MainActivity.class);
                chooseCompanyIntent.putExtra("type", AmoContact.TYPE_COMPANY);
                chooseCompanyIntent.putExtra("as_selector", true);
                startActivityForResult(chooseCompanyIntent, Constants.SELECT_COMPANY);
            }
        });

        mContactNameEditText = (EditText) getActivity().findViewById(R.id.contact_name_edit);
        mContactNameTextView = (TextView) getActivity().findViewById(R.id.contact_name);

        // The responsible-user picker dialog is placed relative to this view in showEdit.
        mSpinnerOffsetView = mContactNameEditText;
        // Runs last because it needs every view looked up above.
        refreshView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Constants.SELECT_COMPANY:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra yields 0, and the check below then leaves the current
                    // company untouched.
                    Integer _contact_id = data.getIntExtra("_id", 0);
                    if (_contact_id > 0) {
                        AmoContact company = DbHelper.getInstance().getContact().get(_contact_id);
                        if (company != null) {
                            // Only the in-memory contact changes here; the link reaches the
                            // database when save runs.
                            getContact().setCompany(company);
                            setCompany();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Clears the old views before adding new ones, so repeated calls never stack cards: a company
     * lists its linked contacts, and a contact shows its own company card.
     */
    private void setCompany() {
        if (getContact().type == AmoContact.TYPE_COMPANY) {
            mCCContainer.setVisibility(View.GONE);

            ViewGroup vg = (ViewGroup) mCompanyContactsBlock.getChildAt(1);
            vg.removeAllViews();

            View companyContact;
            for (AmoContact contact : DbHelper.getInstance().getContact().getCompanyContacts(getContact())) {
                companyContact = getContactBlock(contact);
                vg.addView(companyContact);
            }
            // The block stays hidden when no contacts are linked to the company.
            mCompanyContactsBlock.setVisibility(vg.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        } else {
            mCompanyContactsBlock.setVisibility(View.GONE);

            ViewGroup vg = (ViewGroup) mCCContainer.getChildAt(1);
            View company = getContactBlock(getContact().getCompany());

            vg.removeAllViews();

            // A null card hides the whole company block in view mode.
            if (company != null) {
                mCCContainer.setVisibility(View.VISIBLE);
                vg.addView(company);
            } else {
                mCCContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the screen back into view mode and rebuilds every field row; does nothing while
     * getContact returns null.
     */
    public void refreshView() {
        if (getContact() != null) {

            final ViewGroup vg = (ViewGroup) getView().findViewById(R.id.responsibleContainer);
            // The last child is the picker indicator; hiding it and dropping the click listener
            // makes the row read-only until showEdit restores both.
            vg.getChildAt(vg.getChildCount() - 1).setVisibility(View.GONE);
            vg.setOnClickListener(null);

            if (mContactNameEditText != null) {
                mContactNameEditText.setVisibility(View.GONE);
                mContactNameTextView.setVisibility(View.VISIBLE);
            }

            // A contact with no responsible user is given the current user; any exception is only
            // logged and leaves the id unchanged.
            if (getContact().responsible_user_id <= 0) {
                try {
                    getContact().responsible_user_id = AmoAccount.getInstance().getCurrentUser().id;
                } catch (Exception e) {
                    if (Log.Enabled()) Log.W(e);
                }
            }
            // If the name lookup throws a NullPointerException, it is logged with the id and the
            // label keeps its earlier text.
            try {
                ((TextView) getView().findViewById(android.R.id.text1)).setText(AmoAccount.getInstance().getAllUsers().get(getContact().responsible_user_id).name);
            } catch (NullPointerException e) {
                if (Log.Enabled()) Log.W("responsible_user_id=" + getContact().responsible_user_id, e);
            }

            setCompany();

            // Clearing all generated rows first lets save call this method again without
            // duplicating rows.
            mCFContainer.removeAllViews();
            mCFContainer.setDraggable(false);
            mContactsContainer.removeAllViews();
            ((ViewGroup) mCCContainer.getChildAt(3)).removeAllViews();

            mCCContainer.getChildAt(2).setVisibility(View.GONE);

            mFields = new ArrayList<>();
            mFieldsViewSwitchers = new ArrayList<>();

            // Hidden by default and shown only once some field turns out to have a stored value.
            mContactsBlock.setVisibility(View.GONE);

            for (AmoCustomField field : AmoAccount.getInstance().getCustomFields(getContact().type)) {
                ViewGroup container = (ViewGroup) mInflater.inflate(R.layout.customfield_container, null);

                container.setTag(field);

                ((TextView) container.findViewById(R.id.customFieldHeader)).setText(field.name);

                ViewGroup cfContainer = (ViewGroup) container.findViewById(R.id.customFieldContainer);

                boolean found = false;

                // A stored value gets its own row only if its field id matches and it is
                // non-empty; multiselect values equal to "[]" are also skipped. For example,
                // values "a" and "" for the same field give one row.
                for (AmoCustomFieldValue fieldValue : getContact().getCustomFields()) {
                    if (fieldValue.custom_field_id == field.id && fieldValue.value != null && fieldValue.value.length() > 0 && !(field.type == AmoCustomField.TYPE_MULTISELECT && fieldValue.value.equals("[]"))) {
                        addCFView(cfContainer, fieldValue);
                        if (fieldValue.subtype != null) {
                            goneHeader(container);
                        }
                        found = true;
                    }
                }
                // A field with no usable value gets a blank value added to the contact, so edit
                // mode has a row to type into; the container stays hidden until showEdit.
                if (!found) {
                    AmoCustomFieldValue fieldValue = new AmoCustomFieldValue(field);
                    if (field.type == AmoCustomField.TYPE_AMERICAN_ADDRESS) {
                        goneHeader(container);
                    }
                    fieldValue.setContext(getActivity());
                    getContact().getCustomFields().add(fieldValue);
                    addCFView(cfContainer, fieldValue);
                    container.setVisibility(View.GONE);
                }

                // A null code is mapped to "" because switching on a null String throws a
                // NullPointerException.
                switch (field.code == null ? "" : field.code) {
                    case "PHONE":
                    case "EMAIL":
                    case "IM":
                        container.findViewById(R.id.header_layout).setVisibility(View.GONE);
                        (container.findViewById(android.R.id.icon)).setVisibility(View.GONE);
                        (container.findViewById(R.id.drag)).setVisibility(View.GONE);
                        // Padding is removed because these rows sit inside the contacts block
                        // without their own header.
                        cfContainer.setPadding(0, 0, 0, 0);

                        mContactsContainer.addView(container);

                        break;
                    case "POSITION":
                        container.findViewById(R.id.header_layout).setVisibility(View.GONE);
                        (container.findViewById(android.R.id.icon)).setVisibility(View.GONE);
                        (container.findViewById(R.id.drag)).setVisibility(View.GONE);
                        // Since the header is hidden, the row is indented by the dp15 dimension
                        // and the field name is used as the input hint.
                        container.setPadding(container.getPaddingLeft() + getResources().getDimensionPixelSize(R.dimen.dp15), container.getPaddingTop(), container.getPaddingRight(), container.getPaddingBottom());
                        ((EditText) (cfContainer).findViewById(R.id.editTextValue)).setHint(field.name);

                        ((ViewGroup) mCCContainer.getChildAt(3)).addView(container);
                        break;
                    default:
                        mCFContainer.addView(container);
                }

                // Any field with a stored value, including ones placed in the other blocks, makes
                // the contacts block visible.
                if (found && mContactsBlock.getVisibility() == View.GONE) {
                    mContactsBlock.setVisibility(View.VISIBLE);
                }
            }

            getView().findViewById(R.id.addNewCFButton).setVisibility(View.GONE);
            addTags(mTagsBlock, getContact().getTags(), getContact().type);
        }
    }

    /**
     * Hides only the header part, leaving the value rows of the container visible.
     */
    private void goneHeader(ViewGroup container) {
        container.findViewById(R.id.header_layout).setVisibility(View.GONE);
    }

    /**
     * Expects refreshView to have run first, because it reveals the rows and switchers built
     * there.
     */
    public void showEdit() {
        mContactNameEditText.setText(getContact().getName());
        mContactNameEditText.setVisibility(View.VISIBLE);
        mContactNameTextView.setVisibility(View.GONE);

        if (getContact().type == AmoContact.TYPE_CONTACT) {
            mCCContainer.setVisibility(View.VISIBLE);

            // The choose-company button is shown only for contacts, never for companies.
            mCCContainer.getChildAt(2).setVisibility(View.VISIBLE);

            ViewGroup vg = ((ViewGroup) mCCContainer.getChildAt(3));

            // Shows the position row even when it was hidden for having no value.
            if (vg.getChildCount() > 0)
                vg.getChildAt(0).setVisibility(View.VISIBLE);
        }
        editTags(mTagsBlock);

        ViewGroup vg = (ViewGroup) getView().findViewById(R.id.responsibleContainer);

        vg.getChildAt(vg.getChildCount() - 1).setVisibility(View.VISIBLE);
        vg.setBackgroundResource(R.drawable.button);
        // Lists every account user by name with the user id as the value.
        SpinnerAdapter<Integer> spinner = new SpinnerAdapter<Integer>(getActivity());
        spinner.setSpinner(vg);

        spinner.getDialog().setActionBarSpacing(mSpinnerOffsetView);

        SparseArray<AmoAccount.User> users = AmoAccount.getInstance().getAllUsers();
        for (int i = 0; i < users.size(); i++)
            spinner.add(users.valueAt(i).name, users.keyAt(i));
        try {
            // Preselects the contact's responsible user, or the current user when none is set; a
            // failure is only logged.
            spinner.selectValue((getContact().responsible_user_id > 0) ? getContact().responsible_user_id : AmoAccount.getInstance().getCurrentUser().id);
        } catch (Exception e) {
            if (Log.Enabled()) Log.W(e);
        }
        spinner.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
            @Override
            public void onChange(String name, Object value, View spinner) {
                // The choice is written straight into the contact but reaches storage only through
                // save.
                getContact().responsible_user_id = ((Integer) value).intValue();
            }
        });

        mContactsBlock.setVisibility(View.VISIBLE);
        mCFContainer.setAllVisibility(View.VISIBLE);
        for (int i = 0; i < mContactsContainer.getChildCount(); i++)
            mContactsContainer.getChildAt(i).setVisibility(View.VISIBLE);

        // Each switcher whose field has disabled other than 1 advances to its next child; disabled
        // fields keep their current child.
        for (ViewSwitcher field : mFieldsViewSwitchers) {
            AmoCustomFieldValue amoCustomFieldValue = (AmoCustomFieldValue) field.getTag();
            if (amoCustomFieldValue.getField().disabled != 1) {
                field.showNext();
                field.invalidate();
            }
        }

        mContactNameEditText.requestFocus();
    }

    /**
     * Returns true only when the name is non-empty and the database save succeeds; an empty name
     * sets an error on the editor and leaves the contact unchanged.
     */
    public boolean save() {
        String name = mContactNameEditText.getText().toString();

        if (name != null && name.length() != 0) {

            getContact().setName(name);
            mContactNameTextView.setText(getContact().getName());

            // Replaces the contact's value list with the collected list before the custom-field
            // containers are processed.
            getContact().setCustomFields(mFields);

            processCustomFieldsChanges(mCFContainer, getContact().type);

            ArrayList<String> tags = new ArrayList<>();

            // Only AutoCompleteEditText children count as tags, and empty ones are skipped; the
            // contact's tags are then cleared and rebuilt from this list.
            for (int i = 0; i < mTagsBlock.getChildCount(); i++) {
                if (mTagsBlock.getChildAt(i) instanceof AutoCompleteEditText) {
                    String tag_str = ((AutoCompleteEditText) mTagsBlock.getChildAt(i)).getText().toString();
                    if (tag_str != null && tag_str.length() > 0) {
                        tags.add(tag_str);
                    }
                }
            }

            getContact().getTags().clear();
            AmoTag.populateTags(getActivity(), tags, getContact());

            // Reset to 0 before the write, so the stored row carries synced = 0.
            getContact().synced = 0;
            if (DbHelper.getInstance().getContact().save(getContact())) {

                // After a successful save, the keyboard is hidden and AmoService is started with
                // the contact's _id; refreshView then returns the screen to view mode. A failed
                // save keeps edit mode and returns false.
                Utils.hideKeyboard(getActivity().getCurrentFocus());
                Intent service = new Intent(getActivity(), AmoService.class);
                service.setAction("amocrm.AFTER_CONTACT_SAVED");
                service.putExtra("_id", getContact()._id);
                getActivity().startService(service);

                refreshView();
                return true;
            }
            return false;
        } else {
            mContactNameEditText.setError(getString(R.string.error_field_required));
        }

        return false;
    }

    /**
     * Asks the activity again on each call while the cached value is still null.
     */
    public AmoContact getContact() {
        if (_contact == null) {
            _contact = ((ContactDetail2Activity) getActivity()).getContact();
        }
        return _contact;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
