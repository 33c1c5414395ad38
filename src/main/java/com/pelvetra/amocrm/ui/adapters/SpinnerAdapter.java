/*
 * Backs a drop-down field whose visible names are the adapter's string items and whose values sit
 * in mValues at the same index. One item is selected in mSelectedId, or a set of them in
 * mSelectedIds when multiple mode is on. setSpinner binds a view whose tap opens a SpinnerDialog
 * listing rows built by getView. Picking a row, or pressing done in multiple mode, updates the
 * selection. setTextVal then writes the chosen text into the bound view and passes text and value
 * to every registered OnChangeListener. Options such as setMultiple must be set before setSpinner,
 * which reads them when it builds the dialog.
 */
package com.pelvetra.amocrm.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AmoDialog;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class SpinnerAdapter<T> extends ArrayAdapter<String> {
	private ArrayList<T> mValues;
	/**
	 * mSelectedIds is the committed multiple selection; mCheckedIds is the working copy toggled
	 * inside the open dialog until done is pressed.
	 */
	private ArrayList<Integer> mSelectedIds = new ArrayList<Integer>();
	private ArrayList<Integer> mCheckedIds = new ArrayList<Integer>();
	private LayoutInflater mInflater;
	private Integer mSelectedId = 0;
	private TextView mTextValView;
    private View mSpinner;
    private SpinnerDialog mDialog;
    private CharSequence mName;
	ArrayList<OnChangeListener> mOnChangeListeners;
    private String[] mDeclensions;
    private Integer[] mBgColors;
    private boolean isMultiple = false;
    private boolean isDefaultView = false;

public SpinnerAdapter(Context context) {
	super(context, R.layout.simple_spinner);
	init();
}
public SpinnerAdapter(Context context, AmoCustomField acf) {
	super(context, R.layout.simple_spinner);
    // A TreeMap iterates in key order, so entries are added sorted by enum key; types not listed
    // leave the list empty.
    TreeMap<Integer, String> map = null;
    switch (acf.type) {
        case AmoCustomField.TYPE_SELECT:
            map = acf.getEnums("...");
            break;
        case AmoCustomField.TYPE_MULTISELECT:
            map = acf.getEnums();
            break;
        case AmoCustomField.TYPE_PREDEFINED:
            map = acf.getEnums();
            break;
        case AmoCustomField.TYPE_AMERICAN_ADDRESS:
            map = acf.getEnums("...");
            break;
        default:
            break;
    }

    if(map != null) {
        mValues = new ArrayList<T>();
        for (Map.Entry pairs : map.entrySet()) {
            add(pairs.getValue().toString());
            mValues.add((T) pairs.getKey());
        }
    }
	init();
}

public SpinnerAdapter(Context context, String[] names, T[] values) {
	super(context, R.layout.simple_spinner, names);
	init();
	addValues(values);
}

public SpinnerAdapter(Context context, String[] names, T[] values, AmoCustomFieldValue acfv) {
	super(context, R.layout.simple_spinner, names);
	init();
	// When acfv has no map or no entry under key 6, "...." is put first in mValues, ahead of the
	// given values.
	if(acfv.mValsMap == null || acfv.mValsMap.get(6) == null) mValues.add((T)"....");
	addValues(values);
}

private void init() {
	// The custom-field constructor may already have filled mValues before calling init, so it is
	// only created when missing.
	if (mValues == null) mValues = new ArrayList<T>();
	mInflater = LayoutInflater.from(getContext());
}
/**
 * Name and value are added together so index i keeps naming value i; addNames and addValues keep
 * this only if called with lists of equal length.
 */
public SpinnerAdapter add(String name, T value){
	add(name);
	mValues.add(value);
	return this;
}
public SpinnerAdapter addAll(Collection<String> names, Collection<T> values){
	for (String name : names)
		add(name);
	mValues.addAll(values);
	return this;
}
public SpinnerAdapter addNames(String[] names){
	for (String name : names)
		add(name);
	return this;
}
public SpinnerAdapter addValues(int[] values){
	for (int val : values)
		mValues.add((T) Integer.valueOf(val));
	return this;
}
public SpinnerAdapter addValues(T[] values){
	Collections.addAll(mValues, values);
	return this;
}
public SpinnerAdapter selectValueByIdx(int idx){
	return selectValueByIdx(idx, true);
}
public SpinnerAdapter selectValueByIdx(int idx, boolean callEvents){
	// Indexes outside the value list are ignored and the current selection is kept.
	if(idx >=0 && idx < mValues.size()){
		mSelectedId = idx;
		setTextVal(callEvents);
	}	
	return this;	
}
public boolean selectValue(T value){
	return selectValue(value, true);
}
/**
 * Selects the first value equal to the given one, with null matching null; with no match it
 * returns false and leaves the selection as it was.
 */
public boolean selectValue(T value, boolean callEvents){
	boolean result = false;
	T val;
	for (int i = 0; i < mValues.size(); i++){
		val = mValues.get(i);
		if( (val == null && value == null) 
				|| (val != null && value != null && val.equals(value))
		){
			mSelectedId = i;
			result = true;
			setTextVal(callEvents);
			break;
		}
	}
	return result;
}
public SpinnerAdapter selectValues(ArrayList<T> values){
	return selectValues(values, true);
}
/**
 * Every index whose value is in the list is selected, in mValues order: with values [a, b, b] and
 * [b] given, the selection is [1, 2].
 */
public SpinnerAdapter selectValues(ArrayList<T> values, boolean callEvents){
	mSelectedIds = new ArrayList<Integer>();
	for (int i = 0; i < mValues.size(); i++){
		for (T value: values)
			if(mValues.get(i).equals(value)){
				mSelectedIds.add(i);
			}
	}
	setTextVal(callEvents);
	return this;
}
public void setEditable(boolean b){
	getSpinner().setClickable(b);
	View arrow = getSpinner().findViewById(android.R.id.icon);
	if (arrow != null) arrow.setVisibility(b ? View.VISIBLE : View.GONE);
}

public ArrayList<T> getValues(){
	ArrayList<T> objs = new ArrayList<T>();
	for (Integer id : mSelectedIds)
		objs.add(mValues.get(id));
	return objs;
}
public Object getValue(){
	return mValues.get(mSelectedId);
} 
/**
 * Inflates the default view on first use and flags it, so setSpinner fills in or hides its label.
 */
public View getSpinner(){
	if(mSpinner == null) {
        isDefaultView = true;
		setSpinner((ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.view_spinner, null));
    }
	return mSpinner;
}
public AmoDialog getDialog(){
	return mDialog;
}
public SpinnerAdapter setSpinner(ViewGroup spinner){
	mTextValView = (TextView) spinner.findViewById(android.R.id.text1);
	return setSpinner((View) spinner);
}
/**
 * Builds a fresh dialog and an unattached spinner view, so listeners receive that new view from
 * getSpinner while the text view bound earlier stays in place.
 */
public void showDialog(){
    mDialog = new SpinnerDialog(getContext(), this);
    mSpinner = LayoutInflater.from(getContext()).inflate(R.layout.view_spinner, null);
    mDialog.show();
}

public SpinnerAdapter setSpinner(View spinner){
	mSpinner = spinner;
    mSpinner.setTag(this);
    mDialog = new SpinnerDialog(getContext(), this);
    if(isMultiple) {
        // Multiple mode needs declensions for its summary text, loaded from resources when none
        // were set.
        if(mDeclensions == null) mDeclensions = getContext().getResources().getStringArray(R.array.valueDecl);
        mDialog.setOnButtonClick(new AmoDialog.OnButtonClickListener() {
            @Override
            public boolean onDone(AmoDialog dialog) {
                // Takes the rows checked in the dialog, those scrolled off the screen included.
                mSelectedIds = new ArrayList<Integer>(mCheckedIds);
                // Sorting makes getValues return values in list order, not in the order they were
                // tapped.
                Collections.sort(mSelectedIds);
                setTextVal(true);
                return true;
            }

            @Override
            public boolean onCancel(AmoDialog dialog) {
                return true;
            }
        });
    }

    // Shows the current selection without notifying listeners.
    setTextVal(false);

    mSpinner.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The dialog starts from the committed selection, so toggles made before a cancel are
            // thrown away.
            mCheckedIds = new ArrayList<Integer>(mSelectedIds);
            mDialog.show();
        }
    });


    if(isDefaultView){
        // With no name, the label is hidden, the second child takes all remaining width and the
        // value text is aligned to the left edge.
        if (mName != null && mName.length() != 0) ((TextView) mSpinner.findViewById(android.R.id.text2)).setText(mName);
        else {
            ((ViewGroup) mSpinner).getChildAt(0).setVisibility(View.GONE);
            ((ViewGroup) mSpinner).getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTextValView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mTextValView.setLayoutParams(lp);
            mSpinner.invalidate();
        }
    }
	return this;
}

@Override
public View getView(final int position, View v, ViewGroup parent){
    View view;
    if(isMultiple) {
        // A new row is inflated for each position; the recycled view passed in is not reused.
        view = mInflater.inflate(R.layout.view_spinner_item, null);

        if(mBgColors != null && mBgColors.length > position) {
            GradientDrawable bg = (GradientDrawable) view.getResources().getDrawable(R.drawable.status_layout).mutate();
            bg.setColor(mBgColors[position]);
            view.setBackgroundDrawable(bg);
        }

        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position));
        ImageView ic = (ImageView) view.findViewById(android.R.id.icon);
        ic.setTag(position);
        view.setId(position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView ic = (ImageView) v.findViewById(android.R.id.icon);
                ic.setVisibility(ic.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                // Casting to Integer calls remove(Object), not remove by index; when the position
                // was not checked, remove returns false and it is added.
                if (!mCheckedIds.remove((Integer) position)) mCheckedIds.add(position);
            }
        });
        if (mCheckedIds.contains(position))
            ic.setVisibility(View.VISIBLE);
    } else {
        view = mInflater.inflate(R.layout.view_spinner_item, null);

        if(mBgColors != null && mBgColors.length > position) {
            GradientDrawable bg = (GradientDrawable) view.getResources().getDrawable(R.drawable.status_layout).mutate();
            bg.setColor(mBgColors[position]);
            view.setBackgroundDrawable(bg);
        }

        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position));
        view.setId(position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView ic = (ImageView) v.findViewById(android.R.id.icon);
                ic.setVisibility(ic.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                // The row id was set to its position, so it gives the index of the tapped item.
                mSelectedId = v.getId();
                setTextVal(true);
                mDialog.dismiss();
            }
        });
        if (position == mSelectedId)
            view.findViewById(android.R.id.icon).setVisibility(View.VISIBLE);
    }
	return view;
}

private void setTextVal(boolean callObservers){
	// An adapter with no items shows nothing and notifies no one.
	if(getCount() != 0){
        String text;
        Object values;

        if(isMultiple) {
            int len = mSelectedIds.size();
            // The summary wording depends on the count: none gives declension 0 alone, 1 gives "1
            // " plus declension 1, 2 to 4 use declension 2, and 5 or more use declension 3, so 3
            // gives "3 " plus declension 2 and 21 uses declension 3.
            if( len == 0 ) text = mDeclensions[0];
            else if( len == 1 ) text = len + " " + mDeclensions[1];
            else if( len < 5 ) text = len + " " + mDeclensions[2];
            else text = len + " " + mDeclensions[3];
            values = getValues();
        }
        else {
            text = getItem(mSelectedId);
            values = getValue();
        }

        if(mTextValView != null) mTextValView.setText(text);

        if(callObservers && mOnChangeListeners != null)
            for (OnChangeListener l : mOnChangeListeners)
                l.onChange(text, values, getSpinner());
    }
}

public SpinnerAdapter addOnChangeListener(OnChangeListener listener){
	if(mOnChangeListeners == null) mOnChangeListeners = new ArrayList<OnChangeListener>();
	mOnChangeListeners.add(listener);
	return this;
}

public void reset() {
    reset(null, false);
}

public void reset(Object value){
    reset(value, true);
}

/**
 * In multiple mode the value must be an ArrayList of values and each one not found is skipped; in
 * single mode null selects the first item.
 */
public void reset(Object value, boolean callObservers){
    if(isMultiple) {
        mSelectedIds = new ArrayList<Integer>();
        if(value != null)
            for (T e : (ArrayList<T>) value)
                if (mValues.indexOf(e) >= 0) mSelectedIds.add(mValues.indexOf(e));
    } else {
        if(value == null) mSelectedId = 0;
        else mSelectedId = mValues.indexOf(value);
    }
    // An unmatched single value (indexOf gives -1) falls back to the first item; in multiple mode
    // an unmatched value is left out.
    if(mSelectedId == -1) mSelectedId = 0;
    setTextVal(callObservers);
}

public SpinnerAdapter setName(String name){
	mName = name; 
	return this;
}
public SpinnerAdapter setMultiple(boolean isMultiple) {
    this.isMultiple = isMultiple;
    return this;
}
public SpinnerAdapter setBgColors(Integer[] colors) {
    mBgColors = colors;
    return this;
}

public SpinnerAdapter setDeclension(String[] declensions) {
    mDeclensions = declensions;
    return this;
}

/**
 * value is the selected value in single mode and an ArrayList of selected values in multiple mode.
 */
public interface OnChangeListener {
	void onChange(String text, Object value, View spinner);
}
}
