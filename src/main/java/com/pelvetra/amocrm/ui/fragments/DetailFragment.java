/*
 * Abstract fragment base that builds detail content from inflated views: a collapsible contact
 * block, one editor row per custom field value, a type picker for new fields, and an editable tag
 * strip. addCFView records each value together with its ViewSwitcher in mFields and
 * mFieldsViewSwitchers. The click and value-change handlers it installs keep those lists, and the
 * add/remove buttons of a multiple field, in step as rows come and go. mInflater must be set
 * before the inflating methods run, and addTags must run before editTags because it creates the
 * button that editTags reveals.
 */
package com.pelvetra.amocrm.ui.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AutoCompleteEditText;
import com.pelvetra.amocrm.custom_views.EditText;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoTag;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.ContactDetail2Activity;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;

import java.util.ArrayList;

public abstract class DetailFragment extends Fragment {
	/**
	 * Every value passed to addCFView, in insertion order; the remove handler takes values out
	 * again.
	 */
	ArrayList<AmoCustomFieldValue> mFields = new ArrayList<AmoCustomFieldValue>();
	
	/**
	 * Must be assigned before getContactBlock, addCFView or addTag is called, since they inflate
	 * through it.
	 */
	LayoutInflater mInflater;
	/**
	 * Grows together with mFields in addCFView and shrinks together with it in the remove handler.
	 */
	ArrayList<ViewSwitcher> mFieldsViewSwitchers = new ArrayList<ViewSwitcher>();
	
	/**
	 * Passed through unchanged to each value's getView in addCFView.
	 */
	public View mSpinnerOffsetView;

	public abstract void refreshView();

	public abstract void showEdit();

	public abstract boolean save();
	
	/**
	 * Returns null when the contact is null or its name is empty, so callers must check before
	 * adding the result. If the block shows no predefined field rows, its arrow icon is hidden and
	 * tapping does nothing; otherwise tapping toggles the rows. Long-press and the open button
	 * both launch the contact detail screen.
	 */
	public View getContactBlock(AmoContact contact){
		View res = null;
		if(contact!=null&&contact.getName().length()>0){
			res = mInflater.inflate(R.layout.frame_contact_block, null);
			// openContactDetailActivity reads the contact back from the clicked view's tag, so
			// both the block and its button carry it.
			res.setTag(contact);
			((TextView)res.findViewById(R.id.contact)).setText(contact.getName());
			ViewGroup contactFieldViews = (ViewGroup)res.findViewById(android.R.id.summary);
			fillContactFieldViews(contact, contactFieldViews);
			if(contactFieldViews.getChildCount()==0){
				res.findViewById(android.R.id.icon).setVisibility(View.GONE);
			}else{
				res.setOnClickListener(getCustomFieldViewSummaryListener());
			}
			res.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					openContactDetailActivity(v);
					return true;
				}
			});
			View openContactDetailBtn = res.findViewById(android.R.id.button1);
			openContactDetailBtn.setTag(contact);
			openContactDetailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openContactDetailActivity(v);
				}
			});
		}
		return res;
	}
	
	/**
	 * Sends the tagged contact's _id as the "_id" extra; the cast requires the view's tag to be an
	 * AmoContact.
	 */
	private void openContactDetailActivity(View v){
		Intent i = new Intent(getActivity(), ContactDetail2Activity.class);
		i.putExtra("_id", ((AmoContact)v.getTag())._id);
		startActivity(i);
	}
	
	/**
	 * Toggles the clicked block's summary group and swaps the arrow: visible becomes gone with a
	 * down arrow, and anything else becomes visible with an up arrow.
	 */
	private View.OnClickListener getCustomFieldViewSummaryListener(){
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewGroup vg = ((ViewGroup)v.findViewById(android.R.id.summary));
				if(vg.getVisibility()==View.VISIBLE){
					vg.setVisibility(View.GONE);
					((ImageView)v.findViewById(android.R.id.icon)).setImageResource(R.drawable.arrow_down_float);
				}else{
					vg.setVisibility(View.VISIBLE);
					((ImageView)v.findViewById(android.R.id.icon)).setImageResource(R.drawable.arrow_up_float);
				}
			}
		};
	}
	
	/**
	 * Only values of type TYPE_PREDEFINED get a row; each row is padded dp15 left and right, with
	 * no vertical padding.
	 */
	private void fillContactFieldViews(AmoContact contact, ViewGroup contactFieldViews) {
		for (AmoCustomFieldValue cfv : contact.getCustomFields()) {
			if(cfv.getFieldType()==AmoCustomField.TYPE_PREDEFINED){
				View cfview = cfv.getView(getActivity(), mInflater);
				int padding = getResources().getDimensionPixelSize(R.dimen.dp15);
				cfview.setPadding(padding, 0, padding, 0);
				contactFieldViews.addView(cfview);
			}
		}
	}
	
	/**
	 * Returns the switcher so callers can flip it with showNext. For a multiple field, only the
	 * last row may offer add-another. The previous last row gets its remove button shown and its
	 * add button hidden. The new row shows add only if it is the first row or already holds a
	 * non-empty value.
	 */
	protected ViewSwitcher addCFView(final ViewGroup cfContainer, final AmoCustomFieldValue fieldValue){
		final ViewSwitcher fieldViewSwitcher = (ViewSwitcher) fieldValue.getView(getActivity(),mInflater, mSpinnerOffsetView);
		fieldViewSwitcher.setTag(fieldValue);
		mFields.add(fieldValue);
		mFieldsViewSwitchers.add(fieldViewSwitcher);
		if (fieldValue.isFieldMultiple()) {
			int last = cfContainer.getChildCount() - 1;
			if (last >= 0) {
				cfContainer.getChildAt(last).findViewById(R.id.removeButton)
						.setVisibility(View.VISIBLE);
				cfContainer.getChildAt(last).findViewById(R.id.addAnotherOneButton).setVisibility(View.GONE);
				if(fieldValue.value != null && fieldValue.value.length()!=0)
					fieldViewSwitcher.findViewById(R.id.addAnotherOneButton).setVisibility(View.VISIBLE);
			}else
				fieldViewSwitcher.findViewById(R.id.addAnotherOneButton).setVisibility(View.VISIBLE);

			fieldViewSwitcher.findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is the value this row was built for, so this removes that value from
					// mFields.
					mFields.remove(fieldViewSwitcher.getTag());
					cfContainer.removeView(fieldViewSwitcher);
					mFieldsViewSwitchers.remove(fieldViewSwitcher);
					// keep at least one (empty) value view for the field
					if(cfContainer.getChildCount()==0){
						// The replacement value keeps the same field definition; addCFView adds
						// it to mFields.
						AmoCustomFieldValue cfv = new AmoCustomFieldValue(((AmoCustomFieldValue)fieldViewSwitcher.getTag()).getField());
						addCFView(cfContainer, cfv).showNext();
					}
				}
			});
			// Appends a blank value of the same field definition and flips its switcher with
			// showNext.
			fieldViewSwitcher.findViewById(R.id.addAnotherOneButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AmoCustomFieldValue tag = (AmoCustomFieldValue) fieldViewSwitcher
							.getTag();
					AmoCustomFieldValue cfv = new AmoCustomFieldValue(tag
							.getField());
					addCFView(cfContainer, cfv).showNext();
				}
			});
			
			// Acts only while this row is the last child. Remove is hidden in both branches, and
			// add shows only for a non-empty value; for example, clearing the last row hides both
			// buttons.
			fieldValue.setOnValueChangedListener(new AmoCustomFieldValue.OnValueChangedListener() {
				@Override
				public void onValueChanged(AmoCustomFieldValue value) {
					int last = cfContainer.getChildCount() - 1;
					if(fieldViewSwitcher.equals(cfContainer.getChildAt(last))){
						if(value.value != null && value.value.length()!=0){
							fieldViewSwitcher.findViewById(R.id.removeButton)
							.setVisibility(View.GONE);
							fieldViewSwitcher.findViewById(R.id.addAnotherOneButton).setVisibility(View.VISIBLE);
						}else{
							fieldViewSwitcher.findViewById(R.id.removeButton)
							.setVisibility(View.GONE);
							fieldViewSwitcher.findViewById(R.id.addAnotherOneButton).setVisibility(View.GONE);
						}
					}
				}
			});
			((EditText)fieldViewSwitcher.findViewById(R.id.editTextValue)).setHint(fieldValue.getField().name);
		}
		
		// Appended only after the button fix-up above, which had to see the previous last child.
		cfContainer.addView(fieldViewSwitcher);
		
		return fieldViewSwitcher;
	}

	protected void addNewCFView(ViewGroup cfContainer) {
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.customfield_add_new, null);
		// Labels and type constants are paired by position, ten of each, so both arrays must keep
		// the same order.
		SpinnerAdapter<Integer> adapter = new SpinnerAdapter<Integer>(getActivity(), 
				new String[]{
				getString(R.string.Text),
				getString(R.string.Numeric),
				getString(R.string.Checkbox),
				getString(R.string.Select),
				getString(R.string.Multiselect),
				getString(R.string.Date),
				getString(R.string.Url),
				getString(R.string.Textarea),
				getString(R.string.Radiobutton),
				getString(R.string.Address)},
				new Integer[]{
				AmoCustomField.TYPE_TEXT,
				AmoCustomField.TYPE_NUMBER,
				AmoCustomField.TYPE_CHECKBOX,
				AmoCustomField.TYPE_SELECT,
				AmoCustomField.TYPE_MULTISELECT,
				AmoCustomField.TYPE_DATE,
				AmoCustomField.TYPE_URL,
				AmoCustomField.TYPE_TEXTAREA,
				AmoCustomField.TYPE_RADIO,
				AmoCustomField.TYPE_ADDRESS});
		// The adapter draws its choices into the toggle container of the inflated view.
		adapter.setSpinner((ViewGroup) v.findViewById(android.R.id.toggle));
		adapter.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
			@Override
			public void onChange(String name, Object value, View spinner) {
			}
		});
		
		
		cfContainer.addView(v);
	}
	
	public void closeCustomFieldHeader(){
		getActivity().getLayoutInflater().inflate(R.layout.customfield_add_new, null).findViewById(R.id.customFieldHeader).setVisibility(View.GONE);
	}
	
	public void processCustomFieldsChanges(final ViewGroup mCFContainer, final int element_type){
		
	}
	
	protected ImageView btn_add_new_tag;
	/**
	 * Rebuilds the block from scratch. The add-tag button is added first and hidden, and each tag
	 * is then inserted before it as a read-only field, so the button stays the last child.
	 * allTagNames, the known names for element_type, feeds the suggestions of every tag field,
	 * including ones added later.
	 */
	public void addTags(final ViewGroup mTagsBlock, ArrayList<AmoTag> tags, final int element_type){
		DbHelper mDbHelper = DbHelper.getInstance();
		mTagsBlock.removeAllViews();
		
		final ArrayList<String> allTagNames = mDbHelper.getTag().getAllNames(element_type);
			mTagsBlock.removeAllViews();
			
			
			
			btn_add_new_tag = new ImageView(getActivity());
			
			btn_add_new_tag.setImageResource(R.drawable.btn_tag_add);
			btn_add_new_tag.setPadding(0, getResources().getDimensionPixelSize(R.dimen.dp1), 0, 0);
			btn_add_new_tag.setBackgroundResource(R.drawable.button_w);
			btn_add_new_tag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tag added through the button starts empty, editable and focused.
					AutoCompleteEditText vtag = addTag(mTagsBlock, "", allTagNames);
					vtag.setEditable(true);
					vtag.requestFocus();
				}
			});
			mTagsBlock.addView(btn_add_new_tag);
			btn_add_new_tag.setVisibility(View.GONE);
			
						
			for (AmoTag tag : tags) {
				addTag(mTagsBlock, tag.toString(), allTagNames);
			}
			
	}
	/**
	 * Reveals the add button and makes every AutoCompleteEditText child editable; btn_add_new_tag
	 * is assigned only in addTags.
	 */
	public void editTags(final ViewGroup mTagsBlock){
		btn_add_new_tag.setVisibility(View.VISIBLE);
		for (int i = 0; i < mTagsBlock.getChildCount(); i++) {
			if (mTagsBlock.getChildAt(i) instanceof AutoCompleteEditText) {
				((AutoCompleteEditText) mTagsBlock.getChildAt(i)).setEditable(true);
			}
		}
	}
	/**
	 * Returns the new field read-only with its height taken from tag_heigh; callers that need it
	 * editable call setEditable(true) afterwards.
	 */
	private AutoCompleteEditText addTag(final ViewGroup mTagsBlock, String text, ArrayList<String> allTagNames) {
		final AutoCompleteEditText vtag = (AutoCompleteEditText) mInflater.inflate(R.layout.tag, null);
		vtag.setHeight(getResources().getDimensionPixelSize(R.dimen.tag_heigh));
		vtag.setText(text);
		// insert before the trailing "add tag" button
		mTagsBlock.addView(vtag, mTagsBlock.getChildCount() - 1);
		vtag.setEditable(false);
		AmoTag.setEditView(vtag, allTagNames, getActivity());
		return vtag;
	}
}
