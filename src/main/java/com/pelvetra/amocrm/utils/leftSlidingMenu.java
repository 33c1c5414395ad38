/*
 * Builds a left-side sliding menu whose controls edit one shared Filter: preset buttons, spinner
 * filters, tag checkboxes, per-account custom-field controls and an address block. Each control
 * writes its value into mFilter as the user changes it. Subclasses get onFilterChanged when a
 * preset is clicked or Find is pressed, and decide what to do with the filter then. A toggle
 * button swaps the presets list for the options panel, and on opening it re-syncs the spinners
 * from the filter's current values. Static helpers build a date-range dialog on a range calendar
 * and the class also builds day-and-month pickers for birthday ranges.
 */
package com.pelvetra.amocrm.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.timessquare.CalendarPickerView;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AmoDialog;
import com.pelvetra.amocrm.custom_views.CustomTextWatcher;
import com.pelvetra.amocrm.custom_views.TextView;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.utils.filter.Filter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;

public abstract class leftSlidingMenu extends SlidingMenu {
	/**
	 * Type codes for addFilter; the spinner and multi-spinner types build a SpinnerAdapter,
	 * differing only in setMultiple, while the checkboxes type adds an empty container.
	 */
	public static final int FILTER_FIELD_TYPE_SPINNER = 0;
	public static final int FILTER_FIELD_TYPE_CHECKBOXES = 1;
	public static final int FILTER_FIELD_TYPE_MSPINNER = 2;

	LinearLayout filterPresetsLayout;
	LinearLayout filterFieldsLayout;
	ViewGroup cfContainer;
	/**
	 * Supplies the reference dates used by the date-field presets in setCustomFields, such as
	 * today or today rolled back by days or months.
	 */
	FilterDateHelper fdh = new FilterDateHelper();
	/**
	 * Shared layout params, full width and bottom-bar height, vertically centered, used for nearly
	 * every row added to the menu.
	 */
	RelativeLayout.LayoutParams mLP;
	/**
	 * Screen density from the display metrics, used to turn 1 dp into pixels for the preset
	 * overlap margin.
	 */
	float density = 1f;
	/**
	 * When false, clicking a preset applies it without sliding the menu shut; applyFirstPreset
	 * clears it for the length of one click.
	 */
	boolean toggleable = true;
	Activity mActivity;
	Filter mFilter;
	boolean hasTags = false;
	ViewGroup tagsContainer;
	ArrayList<Integer> availableTags;
	/**
	 * Preset container to re-click on cancel or in applyFirstPreset; set to the first preset added
	 * and then to each preset the user clicks.
	 */
	View mFilterLastPreset;
	/**
	 * Element type passed to the last setCustomFields call, so the cancel button can rebuild the
	 * same custom-field controls.
	 */
	int cfElementType;
	LayoutInflater mInflater;
	/**
	 * Codes of every addFilter call; the toggle listener looks up spinners by these codes, which
	 * are also their view ids.
	 */
	ArrayList<Integer> mFilterFields;
    /**
     * Address block from addAmericanFilter; it lives in filterFieldsLayout, not cfContainer, so
     * setCustomFields hides it instead of removing it.
     */
    private LinearLayout mAmericanAddressLayout;

    /**
     * Sets up the menu to slide from the left over the full screen, leaving 20% of the screen
     * width uncovered. For example, 1080 px wide gives a 216 px offset. Then it inflates
     * slide_menu and wires the toggle, Find and Cancel buttons. Layout lookups must follow
     * setMenu, since the views exist only after it.
     */
    public leftSlidingMenu(Activity context, Filter filter) {
		super(context);
		mActivity = context;
		mFilter = filter;
		mFilterFields = new ArrayList<Integer>();
		setMode(SlidingMenu.LEFT);
		setFadeEnabled(false);
		setBehindScrollScale(1f);
		setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		DisplayMetrics outMetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		density = outMetrics.density;
		setBehindOffset((int) (outMetrics.widthPixels * 0.2));
		attachToActivity(mActivity, SlidingMenu.SLIDING_WINDOW);
		setMenu(R.layout.slide_menu);
		mLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(
                        R.dimen.bottom_bar_height));
		mLP.addRule(RelativeLayout.CENTER_VERTICAL);
		// Switches the panel between two states. Expanding shows the options scroll at full height
		// and re-syncs the spinners. Collapsing slides the options away and, once the animation
		// ends, shrinks them back.
		findViewById(R.id.toggle).setOnClickListener(new OnClickListener() {
			// Starts false because the options panel starts collapsed; it flips at the end of
			// every click.
			private boolean toggled = false;
			// Looked up once when the listener is created, which works because setMenu has already
			// inflated these views.
			private View
					filterPresets = findViewById(R.id.filterPresets),
					filterOptions = findViewById(R.id.filterOptions),
					filterOptionsScroll = findViewById(R.id.filterOptionsScroll);

			@Override
			public void onClick(final View b) {
				int res_id;
				if (toggled) { // will be collapsed
					res_id = R.drawable.arrow_up_float;
					final Animation out = AnimationUtils.loadAnimation(
                            mActivity, R.anim.slide_down);
					filterPresets.setVisibility(View.VISIBLE);
					out.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {

						}

						@Override
						public void onAnimationRepeat(Animation arg0) {

						}

						@Override
						public void onAnimationEnd(Animation arg0) {
							// The height and visibility change waits for the slide-down to finish,
							// so the panel does not vanish before it animates out.
							ViewGroup.LayoutParams params = filterOptions
									.getLayoutParams();
							params.height = LayoutParams.WRAP_CONTENT;
							filterOptions.setLayoutParams(params);
							filterOptionsScroll.setVisibility(View.GONE);
						}
					});
					filterOptions.setAnimation(out);
				} else {
					res_id = R.drawable.arrow_down_float;
					final Animation in = AnimationUtils.loadAnimation(mActivity,
							R.anim.slide_up);
					filterOptions.setAnimation(in);
					ViewGroup.LayoutParams params = filterOptions
							.getLayoutParams();
					params.height = LayoutParams.MATCH_PARENT;
					filterOptions.setLayoutParams(params);
					filterOptionsScroll.setVisibility(View.VISIBLE);

					// First returns every addFilter spinner to its default. The next loop then
					// applies the values the filter actually holds. Codes the filter lacks
					// therefore stay at the default instead of keeping stale selections.
					for (int code : mFilterFields) {
						View child = filterFieldsLayout.findViewById(code);
						if (child != null
								&& child.getTag() instanceof SpinnerAdapter)
							((SpinnerAdapter) child.getTag()).reset();
					}

					// Only views whose tag is a SpinnerAdapter are touched; codes with no matching
					// view in filterFieldsLayout are skipped.
					for (int code : mFilter.getCodes()) {
						View child = filterFieldsLayout.findViewById(code);
						if (child != null
								&& child.getTag() instanceof SpinnerAdapter)
							((SpinnerAdapter) child.getTag()).reset(mFilter
									.get(code));
					}
				}
				((Button) b).setCompoundDrawablesWithIntrinsicBounds(0, 0,
						res_id, 0);
				toggled = !toggled;
			}
		});
		// The presets ScrollView has a single LinearLayout child, which holds the preset buttons
		// added by addPreset.
		filterPresetsLayout = (LinearLayout) ((ScrollView) findViewById(R.id.filterPresets))
				.getChildAt(0);
		filterFieldsLayout = (LinearLayout) findViewById(R.id.filterFields);

		mInflater = context.getLayoutInflater();

		// Find applies the edited filter through the subclass, then slides the menu closed.
		findViewById(R.id.filterFindButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View b) {
						onFilterChanged();
						toggle();
					}
				});
		// Cancel collapses the options panel, re-applies the last preset to discard edits, and
		// rebuilds the custom-field controls if any were shown. setCustomFields also clears the
		// filter.
		findViewById(R.id.filterCancelButton).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View b) {
						findViewById(R.id.toggle).performClick();
						mFilterLastPreset.performClick();
						if (cfContainer != null)
							setCustomFields(cfElementType);
					}
				});
	}

	/**
	 * Appends a preset button that holds a snapshot filter in its tag; clicking it restores that
	 * snapshot into mFilter. Returns this so calls can be chained.
	 */
	public leftSlidingMenu addPreset(String name, Filter filter) {

		RelativeLayout container = (RelativeLayout) mInflater.inflate(
				R.layout.filter_element_container, null);
		container.setBackgroundResource(R.drawable.button_preset);
		ImageView gradient = (ImageView) container
				.findViewById(android.R.id.background);
		gradient.setVisibility(View.VISIBLE);
		gradient.setImageResource(R.drawable.gradient_grey);
		TextView txt = (TextView) mInflater.inflate(
				R.layout.slide_menu_preset_button, null);
		txt.setText(name);
		container.addView(txt, 1, mLP);
		// The view id equals the button's index in filterPresetsLayout, which the click handler
		// compares with k. This holds only while presets are only appended.
		container.setId(filterPresetsLayout.getChildCount());
		container.setTag(filter);
		container.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Marks only the clicked preset active. From Honeycomb on this uses the activated
				// state. Older versions instead swap backgrounds and hide child 2 of each
				// container, the gradient image.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					for (int k = 0; k < filterPresetsLayout.getChildCount(); k++)
						filterPresetsLayout.getChildAt(k).setActivated(
								k == v.getId());
				} else {
					for (int k = 0; k < filterPresetsLayout.getChildCount(); k++) {
						ViewGroup vc = (ViewGroup) filterPresetsLayout
								.getChildAt(k);
						vc.getChildAt(2).setVisibility(View.INVISIBLE);
						if (k == v.getId()) {
							vc.setBackgroundResource(R.color.menu_bgr);
						} else
							vc.setBackgroundResource(R.drawable.button);
					}
				}
				// Restores the tapped preset's saved filter into the live mFilter before notifying
				// the subclass.
				mFilter.restore((Filter) (v.getTag()));
				onFilterChanged();
				if (toggleable)
					toggle();
				mFilterLastPreset = v;
			}
		});
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, mActivity.getResources()
						.getDimensionPixelSize(R.dimen.bottom_bar_height));
		container.setLayoutParams(lp);
		// The negative bottom margin of one dp makes neighbouring preset buttons overlap by a
		// pixel row. The params object is mutated after setLayoutParams and then passed again to
		// addView.
		lp.setMargins(0, 0, 0, -(int) density);

		filterPresetsLayout.addView(container, lp);
		if (mFilterLastPreset == null)
			mFilterLastPreset = container;
		return this;
	}

	/**
	 * Adds one fixed filter row. For spinner types, each selection change writes the chosen item
	 * or items into mFilter under code, and the spinner's view id is set to code so the toggle
	 * listener can find it. The checkboxes type and unknown types add an empty row.
	 */
	public leftSlidingMenu addFilter(String name, int type, int code,
			final Object[] values, String[] names, String[] declensions,
			Integer[] colors) {
		mFilterFields.add(code);
		RelativeLayout rl = (RelativeLayout) mInflater.inflate(
				R.layout.filter_element_container, null);
		SpinnerAdapter adapter;
		switch (type) {
		case FILTER_FIELD_TYPE_CHECKBOXES:
			break;
		case FILTER_FIELD_TYPE_MSPINNER:
		case FILTER_FIELD_TYPE_SPINNER:
			adapter = new SpinnerAdapter(mActivity, names, values)
					.setDeclension(declensions).setBgColors(colors)
					.setName(name).setMultiple(type == FILTER_FIELD_TYPE_MSPINNER)
					.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
						@Override
						public void onChange(String name, Object items,
								View spinner) {
							mFilter.set(code, items);
						}
					});
			adapter.getSpinner().setId(code);
			rl.addView(adapter.getSpinner(), mLP);
			adapter.getDialog().alwaysShowActionBar = true;
			break;
		default:

		}
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Pulls each row up by the hr dimension so it overlaps the row above.
		lp.setMargins(0, -getResources().getDimensionPixelSize(R.dimen.hr), 0,
				0);
		filterFieldsLayout.addView(rl, lp);

		return this;
	}

	public View getFilterView(int id) {
		return findViewById(id);
	}

	/**
	 * Clicks the stored preset with sliding turned off, so the filter is applied without closing
	 * the menu. It needs at least one prior addPreset. The previous toggleable value is restored
	 * afterwards.
	 */
	public void applyFirstPreset() {
		boolean wasToggleable = toggleable;
		toggleable = false;
		mFilterLastPreset.performClick();
		toggleable = wasToggleable;
	}

	/**
	 * Merges a tag list into the checkbox block. On the first call it creates the filter's empty
	 * withTags set and the list of known ids. Existing checkboxes are re-checked from withTags and
	 * shown if they appear in the new list or are checked. Ids not seen before get a new checkbox
	 * that adds its id to withTags or removes it.
	 */
	public void setTags(SparseArray<String> tags) {
		if (!hasTags) {
			hasTags = true;
			tagsContainer = (ViewGroup) findViewById(R.id.filterTags);
			mFilter.withTags = new LinkedHashSet<Integer>();

			availableTags = new ArrayList<Integer>();
		}
		int i;
		for (i = 0; i < tagsContainer.getChildCount(); i++) {
			CheckBox tag = (CheckBox) tagsContainer.getChildAt(i);
			Integer id = (Integer) tag.getTag();
			// setChecked fires the change listener. It only adds or removes the id to match the
			// state it already had, so withTags is unchanged.
			tag.setChecked(mFilter.withTags != null
					&& mFilter.withTags.contains(id));
			// A checked tag stays visible even when it is absent from the new list, so a selection
			// made earlier cannot be hidden.
			if (tags.indexOfKey(id) >= 0 || tag.isChecked()) {
				tag.setVisibility(View.VISIBLE);
			} else {
				tag.setVisibility(View.GONE);
			}
		}
		Integer id;
		for (i = 0; i < tags.size(); i++) {
			id = tags.keyAt(i);
			if (!availableTags.contains(id)) {
				availableTags.add(id);
				CheckBox tButton = (CheckBox) mInflater.inflate(
						R.layout.btn_tag, null);
				tButton.setText(tags.valueAt(i));
				tButton.setTag(id);
				tButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Integer tagId = (Integer) buttonView.getTag();
						if (isChecked) {
							mFilter.withTags.add(tagId);
						} else {
							mFilter.withTags.remove(tagId);
						}
					}
				});
				tagsContainer.addView(tButton);
			}
		}

	}

	/**
	 * Rebuilds the custom-field controls for an element type, with one row per field from the
	 * account's field list. The whole filter is cleared first, so values from the previous
	 * controls are dropped. A type of zero or below only hides the container. Each control writes
	 * its value with setCf under the field id and type.
	 */
	public void setCustomFields(int element_type) {
	    mFilter.clear();
		cfElementType = element_type;
		if (cfContainer == null) {
			cfContainer = (ViewGroup) findViewById(R.id.filterCustomFields);
		}

		SpinnerAdapter adapter;
		if (element_type <= 0) {
			cfContainer.setVisibility(View.GONE);
			return;
		} else {
			cfContainer.removeAllViews();
			cfContainer.setVisibility(View.VISIBLE);
            // A previous call may have added the address block to filterFieldsLayout; it is hidden
            // here and is re-added only if a field of that type is met again.
            if (mAmericanAddressLayout != null) {
                mAmericanAddressLayout.setVisibility(View.GONE);
            }
		}

		AmoAccount mAmoAccount = AmoAccount
				.getInstance(mActivity);
		ArrayList<AmoCustomField> customFields = mAmoAccount
				.getCustomFields(element_type);
		for (final AmoCustomField field : customFields) {
			@SuppressWarnings("unused")
			boolean m = field.multiple.equals("Y");

			RelativeLayout container = (RelativeLayout) mInflater.inflate(
					R.layout.filter_element_container, null);
			container.setTag(field);
			switch (field.type) {
			case AmoCustomField.TYPE_TEXT:
			case AmoCustomField.TYPE_URL:
			case AmoCustomField.TYPE_TEXTAREA:
			case AmoCustomField.TYPE_ADDRESS:

				ViewGroup vg = (ViewGroup) mInflater.inflate(
						R.layout.view_edittext, null);
				TextView lbl = (TextView) vg
						.findViewById(android.R.id.text2);
				lbl.setText(field.name);
				final EditText editText = (EditText) vg
						.findViewById(android.R.id.edit);
				// The label's tag holds its edit text, so tapping the label moves focus into the
				// input.
				lbl.setTag(editText);
				lbl.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View label) {
						((EditText) label.getTag()).requestFocus();
					}
				});
				editText.setTag(field.id);
				container.addView(vg, mLP);
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						mFilter.setCf(field.id, field.type, s.toString());
					}
				});
				break;
			case AmoCustomField.TYPE_NUMBER:

				container.addView(
						mInflater
								.inflate(
										R.layout.customfield_filter_period,
										null),
						mLP);
				lbl = (TextView) container
						.findViewById(android.R.id.text2);
				lbl.setText(field.name);

				// Number fields are a start and end pair of signed decimal inputs, stored together
				// as Pair of strings.
				final EditText start = (EditText) container
						.findViewById(R.id.start);
				start.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);
				final EditText end = (EditText) container
						.findViewById(R.id.end);
				end.setInputType(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);

				start.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Keeps the end half of the stored pair while replacing the start. The
						// stored value's second element is read as that pair. Example: end already
						// "20" and start typed "10" stores ("10","20"); with nothing stored the
						// end becomes "".
						String second = "";
						if (mFilter.getCf(field.id) != null) {
							second = (String) ((Pair) mFilter.getCf(field.id).second).second;
						}
						mFilter.setCf(field.id, field.type,
								new Pair<String, String>(s
										.toString(), second));
					}
				});
				end.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						String first = "";
						if (mFilter.getCf(field.id) != null) {
							first = (String) ((Pair) mFilter.getCf(field.id).second).first;
						}
						mFilter.setCf(field.id, field.type,
								new Pair<String, String>(first, s
										.toString()));

					}
				});

				break;
			case AmoCustomField.TYPE_CHECKBOX:
				// Three-way choice: ignore stores null, active stores 1 and inactive stores 0.
				adapter = new SpinnerAdapter(mActivity)
						.setName(field.name)
						.add(mActivity
								.getString(R.string.filter_ignore),
								null)
						.add(mActivity
								.getString(R.string.filter_active), 1)
						.add(mActivity
								.getString(R.string.filter_inactive), 0)
						.addOnChangeListener(
								new SpinnerAdapter.OnChangeListener() {
									@Override
									public void onChange(String name,
											Object value, View spinner) {
										mFilter.setCf(field.id, field.type,
												value);
									}
								});
				container.addView(adapter.getSpinner(), mLP);
				adapter.getDialog().alwaysShowActionBar = true;

				break;
			case AmoCustomField.TYPE_SELECT:
				adapter = new SpinnerAdapter(mActivity, field)
						.setName(field.name).addOnChangeListener(
								new SpinnerAdapter.OnChangeListener() {
									@Override
									public void onChange(String name,
											Object value_enum, View spinner) {
										// Only a positive enum id is kept; null or an id of zero
										// or below removes the condition by storing null.
										if (value_enum != null
												&& (Integer) value_enum > 0)
											mFilter.setCf(field.id,
													field.type, value_enum);
										else
											mFilter.setCf(field.id,
													field.type, null);
									}
								});
				container.addView(adapter.getSpinner(), mLP);
				adapter.getDialog().alwaysShowActionBar = true;

				break;
			case AmoCustomField.TYPE_MULTISELECT:
				// getEnums returns a TreeMap, so keys come out in ascending order and names line
				// up with them by position.
				TreeMap<Integer, String> enum_map = field.getEnums();
				Integer[] values = enum_map.keySet().toArray(
						new Integer[enum_map.values().size()]);
				String[] names = enum_map.values().toArray(
						new String[enum_map.values().size()]);
				adapter = new SpinnerAdapter(mActivity, names, values)
						.setMultiple(true)
						.setName(field.name)
						.addOnChangeListener(
								new SpinnerAdapter.OnChangeListener() {
									@Override
									public void onChange(
											String name,
											Object selectedItem, View spinner) {
										// Turns each selected enum id into a power of two chosen
										// by its position among the sorted keys. Example: keys [5,
										// 9, 12] and selection [9, 12] give [2, 4]. An empty
										// result stores null instead of an empty list.
										Integer[] keys = field
												.getEnumSortedKeys();
										int val;
										ArrayList<Integer> res = new ArrayList<Integer>();
										for (int i = 0; i < keys.length; i++) {
											for (Integer value : (ArrayList<Integer>) selectedItem) {
												val = value;
												if (val == keys[i])
													res.add((int) Math
															.pow(2, i));
											}
										}
										mFilter.setCf(field.id,
												field.type,
												res.size() == 0 ? null
														: res);
									}
								});
				container.addView(adapter.getSpinner(), mLP);
				adapter.getDialog().alwaysShowActionBar = true;

				break;
			case AmoCustomField.TYPE_DATE:

				// Date presets store a Pair of dates, or null for all time. The last item stores
				// the Integer -1, which the change listener uses to open the custom period dialog
				// instead of storing a value.
				final SpinnerAdapter dateAdapter = new SpinnerAdapter(mActivity)
						.setName(field.name)
						.add(mActivity
								.getString(R.string.filter_all_time),
								null)
						.add(mActivity
								.getString(R.string.filter_for_today),
								new Pair<Date, Date>(
										fdh.getDate(),
										fdh.getDate()))
						.add(mActivity
								.getString(R.string.filter_past_3_days),
								new Pair<Date, Date>(
										fdh.getDateRollDays(-3),
										fdh.getDate()))
						.add(mActivity
								.getString(R.string.filter_past_week),
								new Pair<Date, Date>(
										fdh.getDateRollDays(-7),
										fdh.getDate()))
						.add(mActivity
								.getString(R.string.filter_past_month),
								new Pair<Date, Date>(
										fdh.getDateRollMonths(-1),
										fdh.getDate()))
						.add(mActivity
								.getString(
										R.string.filter_past_6_month),
								new Pair<Date, Date>(
										fdh.getDateRollMonths(-6),
										fdh.getDate()))
						.add(mActivity
								.getString(R.string.filter_period),
								-1);
				final AmoDialog dpDialog = getDateIntervalPickerDialog(
						mActivity, new DateIntervalChangeListener() {
							@SuppressWarnings("unchecked")
							@Override
							public void onChanged(String text,
									Pair<Date, Date> interval,
									AmoDialog dialog) {
								// The chosen range is kept on the dialog so a later cancel can try
								// to reselect it in the spinner.
								dialog.setObject(interval);
								mFilter.setCf(field.id, field.type,
										interval);
								((TextView) dateAdapter.getSpinner()
										.findViewById(
												android.R.id.text1))
										.setText(text);
							}

							@Override
							public void onCanceled(String prevText,
									Pair<Date, Date> prevInterval,
									AmoDialog dialog) {
								// On cancel, the spinner is reset to the dialog's stored value. If
								// that value matches no list item and there was an earlier custom
								// text, that text is shown again.
								if (!dateAdapter.selectValue(dialog.getObject())
										&& prevText != null)
									((TextView) dateAdapter.getSpinner()
											.findViewById(
													android.R.id.text1))
											.setText(prevText);
							}
						});
				dateAdapter.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onChange(String name, Object value,
							View spinner) {
						// Only the period item carries an Integer. Null from all time falls
						// through to the else branch and is stored as null.
						if (value instanceof Integer) {
							dpDialog.show();
						} else {
							Pair<Date, Date> val = (Pair<Date, Date>) value;
							dpDialog.setObject(val);
							// This plain tag is separate from the keyed tags that the dialog's
							// onShow reads, so reopening the dialog still shows the last custom
							// range.
							dpDialog.findViewById(android.R.id.closeButton).setTag(
									val);
							mFilter.setCf(field.id, field.type,
									value);
						}
					}
				});
				container.addView(dateAdapter.getSpinner(), mLP);
				dateAdapter.getDialog().alwaysShowActionBar = true;

				break;
			case AmoCustomField.TYPE_PREDEFINED:
				// Skips the shared add at the end of the loop, so predefined fields get no row at
				// all.
				continue;
			case AmoCustomField.TYPE_RADIO:
				enum_map = field.getEnums();
				adapter = new SpinnerAdapter(mActivity)
						.setName(field.name)
						.add(mActivity
								.getString(R.string.filter_ignore),
								null)
						.addAll(enum_map.values(), enum_map.keySet())
						.addOnChangeListener(
								new SpinnerAdapter.OnChangeListener() {
									@Override
									public void onChange(String name,
                                                         Object value, View spinner) {
										mFilter.setCf(field.id, field.type,
												value);
									}
								});
				container.addView(adapter.getSpinner(), mLP);
				adapter.getDialog().alwaysShowActionBar = true;
				break;
            case AmoCustomField.TYPE_AMERICAN_ADDRESS:
                // The address block is added to filterFieldsLayout by addAmericanFilter, and this
                // iteration's container is left unused.
                addAmericanFilter();
                break;
			case AmoCustomField.TYPE_BIRTHDAY:
				container.addView(mInflater.inflate(
						R.layout.custom_filed_birthday, null), mLP);
				lbl = (TextView) container.findViewById(android.R.id.text2);
				lbl.setText(field.name);
				final com.pelvetra.amocrm.custom_views.EditText start_day = (com.pelvetra.amocrm.custom_views.EditText) container
						.findViewById(R.id.start);
				// Today's day, month and year seed both birthday pickers; the year is then hidden
				// from the user.
				Calendar calendar = Calendar.getInstance();
				final int day = calendar.get(Calendar.DAY_OF_MONTH);
				final int month = calendar.get(Calendar.MONTH);
				final int year = calendar.get(Calendar.YEAR);
				final DatePickerDialog startDate = createDialogWithoutDateField(
						year, month, day, field, true, start_day);

				start_day.setClickable(false);
				start_day.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startDate.show();
					}
				});
				final com.pelvetra.amocrm.custom_views.EditText end_day = (com.pelvetra.amocrm.custom_views.EditText) container
						.findViewById(R.id.end);
				final DatePickerDialog endDate = createDialogWithoutDateField(
						year, month, day, field, false, end_day);

				end_day.setClickable(false);
				end_day.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						endDate.show();
					}
				});
			}

            // the address filter adds its own layout to the filter fields
            if (field.type != AmoCustomField.TYPE_AMERICAN_ADDRESS) {
                cfContainer.addView(container, mLP);
            }
		}
	}

	/**
	 * Builds a date picker for one end of a birthday range. The chosen date is stored as "MM-dd"
	 * in the start or end half of the field's Pair, keeping the other half. The edit text shows
	 * the date as day and month.
	 */
	private DatePickerDialog createDialogWithoutDateField(int year, int month,
			int day, final AmoCustomField fieldValue, final boolean isStart,
			final com.pelvetra.amocrm.custom_views.EditText editText) {
		DatePickerDialog dpd = new DatePickerDialog(mActivity,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						String sMonthOfYear;
						// The month arrives zero-based, so one is added and single digits are
						// padded. Example: monthOfYear 2, dayOfMonth 5 gives "03-05".
						if (monthOfYear + 1 < 10) {
							sMonthOfYear = "0" + (monthOfYear + 1);
						} else {
							sMonthOfYear = String.valueOf(monthOfYear + 1);
						}
						String sDay;
						if (dayOfMonth < 10) {
							sDay = "0" + dayOfMonth;
						} else {
							sDay = String.valueOf(dayOfMonth);
						}
						String value = sMonthOfYear + "-" + sDay;
						if (isStart) {
							String second = "";
							if (mFilter.getCf(fieldValue.id) != null) {
								second = (String) ((Pair) mFilter.getCf(fieldValue.id).second).second;
							}
							mFilter.setCf(fieldValue.id, fieldValue.type,
									new Pair<String, String>(value, second));
						} else {
							String first = "";
							if (mFilter.getCf(fieldValue.id) != null) {
								first = (String) ((Pair) mFilter.getCf(fieldValue.id).second).first;
							}
							mFilter.setCf(fieldValue.id, fieldValue.type,
									new Pair<String, String>(first, value));

						}
						Calendar calendar = Calendar.getInstance();
						// clear resets every calendar field, so only month and day carry meaning
						// in the date passed to the formatter.
						calendar.clear();
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						Date date = calendar.getTime();
						editText.setText(AmoAccount.getInstance()
								.getOnlyDayAndMonth(date));
					}
				}, year, month, day);
		// hide the year picker via reflection
		try {
			Field[] datePickerDialogFields = dpd.getClass()
					.getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				// Finds the dialog's private picker by field name, then hides whichever year view
				// that picker class declares. If a name is absent or access fails, the exception
				// is ignored and the year stays visible.
				if (datePickerDialogField.getName().equals("mDatePicker")) {
					datePickerDialogField.setAccessible(true);
					DatePicker datePicker = (DatePicker) datePickerDialogField
							.get(dpd);
					Field[] datePickerFields = datePickerDialogField.getType()
							.getDeclaredFields();
					for (Field datePickerField : datePickerFields) {
						if (datePickerField.getName().equals("mYearPicker")
								|| datePickerField.getName().equals("mYearSpinner")) {
							datePickerField.setAccessible(true);
							((View) datePickerField.get(datePicker)).setVisibility(View.GONE);
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		// The empty title stops the dialog from showing a title built from the full date.
		dpd.setTitle("");
		return dpd;
	}

	/**
	 * Builds a dialog for choosing a date range. It has two date inputs and a range-mode calendar
	 * that feed each other, and each input's tag holds the parsed Date. On done, it requires both
	 * dates and reports them with their formatted text. The last accepted range is saved in keyed
	 * tags on the close button so cancel and reopening can restore it.
	 */
	public static AmoDialog getDateIntervalPickerDialog(
			final Context context, final DateIntervalChangeListener listener) {
		final AmoDialog dpDialog = new AmoDialog(context, 2);
        final AmoAccount mAmoAccount = AmoAccount
				.getInstance();
		dpDialog.alwaysShowActionBar = true;
		dpDialog.setOnButtonClick(new AmoDialog.OnButtonClickListener() {
			@Override
			public boolean onDone(AmoDialog dialog) {
				// The Dates come from the edit-text tags, which the calendar and the keyboard-done
				// handlers set. The visible text is not parsed here.
				Date date1 = (Date) dialog.findViewById(R.id.dateEdit).getTag(), date2 = (Date) dialog
						.findViewById(R.id.dateEdit2).getTag();
				boolean done;
				if (date1 != null && date2 != null) {
					Pair<Date, Date> date = new Pair<Date, Date>(date1, date2);
					String text = mAmoAccount.getFormattedDateFromRawDate(
                            date1, false)
							+ " - "
							+ mAmoAccount.getFormattedDateFromRawDate(
									date2, false);
					// Clears the "required" errors left by an earlier incomplete attempt.
					if (listener != null)
						listener.onChanged(text, date, dpDialog);
					((EditText) dialog.findViewById(R.id.dateEdit))
							.setError(null);
					((EditText) dialog.findViewById(R.id.dateEdit2))
							.setError(null);
					View v = dialog.findViewById(android.R.id.closeButton);

					// The keyed tags hold the last accepted text and range; onCancel passes them
					// to the listener and onShow reselects that range.
					v.setTag(R.id.TAG_TEXT, text);
					v.setTag(R.id.TAG_DATE_PAIR, date);
					done = true;
				} else {
					if (date1 == null)
						((EditText) dialog.findViewById(R.id.dateEdit))
								.setError(context
										.getString(R.string.error_field_required));
					if (date2 == null)
						((EditText) dialog.findViewById(R.id.dateEdit2))
								.setError(context
										.getString(R.string.error_field_required));
					// Returning false keeps the dialog open while either date is missing.
					done = false;
				}
				return done;
			}

			@SuppressWarnings("unchecked")
			@Override
			public boolean onCancel(AmoDialog dialog) {
				View v = dialog.findViewById(android.R.id.closeButton);

				// The listener is called without a null check here, unlike onDone. The tags are
				// null until a range has been accepted once.
				listener.onCanceled((String) v.getTag(R.id.TAG_TEXT),
						(Pair<Date, Date>) v.getTag(R.id.TAG_DATE_PAIR), dialog);
				return true;
			}
		});

		dpDialog.findViewById(R.id.dateEdit2).setVisibility(View.VISIBLE);

		final CalendarPickerView calendar = (CalendarPickerView) dpDialog
				.findViewById(android.R.id.list);
		calendar.setVerticalScrollBarEnabled(false);
		// The calendar window runs from about 20 years back to 10 years ahead, using 365-day
		// years. The L suffix keeps the sum in long. For example, 20 years is 630,720,000,000 ms,
		// which would overflow int.
		final Date minDate = new Date(System.currentTimeMillis() - 20L * 365 * 24 * 3600 * 1000), maxDate = new Date(System.currentTimeMillis() + 10L * 365 * 24 * 3600 * 1000);
		calendar.init(minDate, maxDate).inMode(CalendarPickerView.SelectionMode.RANGE);
		calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
			@Override
			public void onDateSelected(Date date) {
				EditText dateEdit = ((EditText) dpDialog
						.findViewById(R.id.dateEdit));
				EditText dateEdit2 = (EditText) dpDialog
						.findViewById(R.id.dateEdit2);
				// In range mode the selection list runs from first to last date, so index 0 is the
				// start and the last index is the end.
				Date[] dates = calendar.getSelectedDates().toArray(new Date[0]);
				if (dates == null || dates.length == 0) {
					dateEdit.setText("");
					dateEdit.setTag(null);
					return;
				}
				dateEdit.setText(mAmoAccount
						.getFormattedDateForEditText(dates[0]));
				dateEdit.setTag(dates[0]);
				if (dates.length == 1) {
					// only the start of the range is selected
					dateEdit2.setText("");
					dateEdit2.setTag(null);
				} else {
					dateEdit2.setText(mAmoAccount
							.getFormattedDateForEditText(dates[dates.length - 1]));
					dateEdit2.setTag(dates[dates.length - 1]);
				}
			}

			@Override
			public void onDateUnselected(Date date) {
			}
		});
		((EditText) dpDialog.findViewById(R.id.dateEdit))
				.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(android.widget.TextView v, int actionId,
							KeyEvent event) {
						// On keyboard Done, the typed start is parsed and, if the end is already
						// known, the calendar is moved to that range. The parsed date goes into
						// the tag even when null, which makes onDone report the field as required.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							Date date1 = mAmoAccount
									.getDateFromEditText(v.getText()), date2 = (Date) dpDialog
									.findViewById(R.id.dateEdit2).getTag();
							if (date1 != null && date2 != null) {
								selectDateRange(calendar, minDate, maxDate, date1, date2);
							}
							v.setTag(date1);
						}
						// Returning false lets the default Done handling still run after the dates
						// are updated.
						return false;
					}
				});
		((EditText) dpDialog.findViewById(R.id.dateEdit2))
				.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(android.widget.TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							Date date1 = (Date) dpDialog
									.findViewById(R.id.dateEdit).getTag(), date2 = mAmoAccount
									.getDateFromEditText(v.getText());
							if (date1 != null && date2 != null) {
								selectDateRange(calendar, minDate, maxDate, date1, date2);
							}
							v.setTag(date2);
						}
						return false;
					}
				});
		dpDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Reselects the last accepted range when the dialog opens; nothing is selected
				// before a range has been confirmed.
				@SuppressWarnings("unchecked")
				Pair<Date, Date> d = (Pair<Date, Date>) dpDialog
						.findViewById(android.R.id.closeButton).getTag(R.id.TAG_DATE_PAIR);
				if (d != null)
					selectDateRange(calendar, minDate, maxDate, d.first, d.second);
			}
		});
		return dpDialog;
	}

	/**
	 * Selects the range from..to on the picker. times-square 1.6.5 has no selectDateRange and takes
	 * only dates inside the window given to init, so the picker is set up again with a window
	 * widened to hold both dates.
	 */
	private static void selectDateRange(CalendarPickerView calendar, Date minDate, Date maxDate, Date from, Date to) {
		// Widens the window only where needed. A start before minDate becomes the new lower bound.
		// An end on or after maxDate pushes the upper bound to one day past the end. Example: an
		// end equal to maxDate gives a window ending at that end plus 24 h.
		calendar.init(from.before(minDate) ? from : minDate, to.before(maxDate) ? maxDate : new Date(to.getTime() + 24L * 3600 * 1000))
				.inMode(CalendarPickerView.SelectionMode.RANGE).withSelectedDates(java.util.Arrays.asList(from, to));
	}

	public void addViewToFilterFieldsLayout(LinearLayout view) {
		filterFieldsLayout.addView(view);
	}

    /**
     * Builds the address filter block. It has a country spinner and five text inputs, each input's
     * tag being its key in the filter's address map. Any values already stored in the filter are
     * loaded into the inputs. The block is added to filterFieldsLayout, and setCustomFields only
     * hides it later.
     */
    public void addAmericanFilter() {
        mAmericanAddressLayout = (LinearLayout)mActivity.getLayoutInflater().inflate(R.layout.american_address_filter, null);
        LinearLayout spinnerContainer = (LinearLayout) mAmericanAddressLayout.findViewById(R.id.country_container);
        AmoCustomFieldValue acfv = new AmoCustomFieldValue(mActivity);
        SpinnerAdapter spinnerAdapter = new SpinnerAdapter(mActivity);

        setCountrySpinnerAdapter(spinnerContainer, acfv, spinnerAdapter);

        addViewToFilterFieldsLayout(mAmericanAddressLayout);
        com.pelvetra.amocrm.custom_views.EditText line1 = (com.pelvetra.amocrm.custom_views.EditText) mAmericanAddressLayout.findViewById(R.id.american_address_filter_line_1_et);
        com.pelvetra.amocrm.custom_views.EditText line2 = (com.pelvetra.amocrm.custom_views.EditText) mAmericanAddressLayout.findViewById(R.id.american_address_filter_line_2_et);
        com.pelvetra.amocrm.custom_views.EditText town = (com.pelvetra.amocrm.custom_views.EditText) mAmericanAddressLayout.findViewById(R.id.american_address_filter_town_et);
        com.pelvetra.amocrm.custom_views.EditText region = (com.pelvetra.amocrm.custom_views.EditText) mAmericanAddressLayout.findViewById(R.id.american_address_filter_region_et);
        com.pelvetra.amocrm.custom_views.EditText index = (com.pelvetra.amocrm.custom_views.EditText) mAmericanAddressLayout.findViewById(R.id.american_address_address_index_et);

        HashMap<String, String> americanAddressValues = mFilter.getAmericanAddressValues();

        setTextValueAndTextWatcher(line1, americanAddressValues);
        setTextValueAndTextWatcher(line2, americanAddressValues);
        setTextValueAndTextWatcher(town, americanAddressValues);
        setTextValueAndTextWatcher(region, americanAddressValues);
        setTextValueAndTextWatcher(index, americanAddressValues);

        mAmericanAddressLayout.findViewById(android.R.id.icon).setVisibility(View.VISIBLE);
    }

    private void setCountrySpinnerAdapter(LinearLayout layout, AmoCustomFieldValue acfv, SpinnerAdapter spinnerAdapter) {
        // Key "6" holds the country. With no country stored, a "..." item whose value is the
        // string "null" is put first, so the spinner can express "no country".
        if (mFilter.getAmericanAddressValues().get("6") == null) {
            spinnerAdapter.addNames(new String[]{"..."});
            spinnerAdapter.addValues(new String[]{"null"});
        }

        spinnerAdapter.addNames(acfv.getCountryValues());
        spinnerAdapter.addValues(acfv.getCountryKeys());
        spinnerAdapter.setMultiple(false);
        spinnerAdapter.setDeclension(null);
        spinnerAdapter.setSpinner(layout);

        spinnerAdapter.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
            @Override
            public void onChange(String name, Object value, View spinner) {
                // Choosing the placeholder's "null" string removes the country; any other item
                // stores its key as text.
                if (!value.equals("null")) {
                    mFilter.setAmericanAddressValue("6", value.toString());
                } else {
                    mFilter.removeAmericanAddressValue("6");
                }
            }
        });

        ((TextView) mAmericanAddressLayout.findViewById(android.R.id.text1)).setText("");
        // Preselects a previously stored country so the spinner matches the filter when the block
        // is rebuilt.
        if (mFilter.getAmericanAddressValues().get("6") != null) {
            spinnerAdapter.selectValue(mFilter.getAmericanAddressValues().get("6"));
        }
    }

    /**
     * Fills an address input from the map using the input's tag as the key, then keeps the filter
     * in sync as the user types.
     */
    private void setTextValueAndTextWatcher(com.pelvetra.amocrm.custom_views.EditText addressStreetTV, HashMap<String, String> valsArray) {
        String addressText = valsArray.get(addressStreetTV.getTag());
        if (addressText != null) {
            addressStreetTV.setText(addressText);
        }
        addressStreetTV.addTextChangedListener(new CustomTextWatcher(addressStreetTV) {
            String beforeChange = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeChange = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // An emptied input removes its key from the filter instead of storing an empty
                // string.
                if (s.toString().equals("")) {
                    mFilter.removeAmericanAddressValue(mEditText.getTag().toString());
                } else {
                    mFilter.setAmericanAddressValue(mEditText.getTag().toString(), s.toString());
                }
            }
        });
    }

	/**
	 * Called after a preset is applied and when Find is pressed; subclasses read mFilter here.
	 */
	public abstract void onFilterChanged();

	/**
	 * Callback for getDateIntervalPickerDialog. onChanged gets the formatted "start - end" text
	 * and the range when Done succeeds. onCanceled gets the last accepted text and range, both
	 * null if none was accepted.
	 */
	public abstract static interface DateIntervalChangeListener {
		void onChanged(String text, Pair<Date, Date> interval, AmoDialog dialog);

		void onCanceled(String text, Pair<Date, Date> interval, AmoDialog dialog);
	}
}
