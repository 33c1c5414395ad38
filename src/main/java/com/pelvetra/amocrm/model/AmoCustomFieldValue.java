/*
 * Holds one custom-field value of a contact or lead and moves it between JSON, a database cursor,
 * an editable Android view and a search string. populate parses each field type's JSON shape into
 * value, value_enum and subtype, and resolves the field definition from the account; the Cursor
 * overload re-resolves it from the stored ids. getView inflates a ViewSwitcher whose current child
 * shows the value and whose next child edits it. Its listeners write edits back into the same
 * fields, mostly through setValue, which notifies the registered OnValueChangedListener.
 * Multi-select values are comma-joined enum ids, and structured addresses keep their parts joined
 * by DIVIDE_KEY in value, with matching numeric codes in subtype, unpacked into mValsMap while
 * editing.
 */
package com.pelvetra.amocrm.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.crashlytics.android.Crashlytics;
import com.squareup.timessquare.CalendarPickerView;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AmoDialog;
import com.pelvetra.amocrm.custom_views.CustomTextWatcher;
import com.pelvetra.amocrm.custom_views.EditText;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.utils.CrashlyticsUtils;
import com.pelvetra.amocrm.utils.DialogTimeValueSetter;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.ImUtils;
import com.pelvetra.amocrm.utils.MapUtils;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.Utils;

import ezvcard.property.Email;
import ezvcard.property.Telephone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * customField must be set before getView, getFieldType or getValueEnum, which dereference it.
 * setCustomField sets it, and so does a populate call that finds a positive custom_field_id.
 */
@AmoModel.Sync.Annotation
public class AmoCustomFieldValue extends AmoModel implements AmoModel.Sync {
    /**
     * Separator between address parts in value. String.split treats it as a regex, and since it
     * holds no metacharacters it splits literally.
     */
    public static final String DIVIDE_KEY = "%%%";
    /**
     * Element type codes passed to the account's field lookups; the vCard constructors use the
     * contact one.
     */
    public static final int ELEMENT_TYPE_CONTACT = 1;
    public static final int ELEMENT_TYPE_LEAD = 2;
    public static final String SKYPE_MARKET_URI = "market://details?id=com.skype.raider";
    public static final String SKYPE_PATH = "com.skype.raider";
    /**
     * Mapped to the JSON key "id"; a value above zero is what triggers the field lookup in both
     * populate overloads.
     */
    @Sync.Property(dbName = "custom_field_id", jsonName = "id")
    public int custom_field_id;
    @Sync.Property(dbName = "_element_id")
    public int _element_id;
    @Sync.Property(dbName = "element_type")
    public int element_type;
    /**
     * Starts empty rather than null because several paths below call value.length() or split on it
     * without a null check.
     */
    @Sync.Property(dbName = "value")
    public String value = "";
    /**
     * Selected enum key for single-choice fields. Multi-select keeps its keys in value instead,
     * and 0 means no type is chosen yet in the phone and email view.
     */
    @Sync.Property(dbName = "value_enum")
    public int value_enum;
    @Sync.Property(dbName = "subtype")
    public String subtype; // for american style address
    /**
     * Copied from the field by setCustomField; toSearchString checks this copy while getView
     * checks customField.code.
     */
    @Sync.Property(dbName = "code", jsonName = "code")
    public String code;
    /**
     * Field definition that decides parsing, rendering and search text; looked up from the account
     * by element type and id.
     */
    private AmoCustomField customField;
    private OnValueChangedListener mOnValueChangedListener;
    private AmoAccount mAmoAccount;
    /**
     * Address parts keyed by their numeric subtype code. populateValuesMap builds it, and the
     * address view's watchers and country spinner edit it.
     */
    public SparseArray<String> mValsMap;

    /**
     * Each constructor fetches the account instance, which the field lookups and date formatting
     * below rely on.
     */
    public AmoCustomFieldValue(Context ctx) {
        super(ctx);
        mAmoAccount = AmoAccount.getInstance(ctx);
    }

    /**
     * Builds a value for the account's predefined EMAIL contact field from a vCard email. It is
     * typed WORK when the field defines that enum key; otherwise value_enum stays 0.
     */
    public AmoCustomFieldValue(Context ctx, Email email) {
        super(ctx);
        mAmoAccount = AmoAccount.getInstance(ctx);
        AmoCustomField emailField = mAmoAccount.getPredefinedField(ELEMENT_TYPE_CONTACT,"EMAIL");
        setCustomField(emailField);
        value = email.getValue();
        Integer enumFromKey = emailField.getEnumFromKey("WORK");
        if (enumFromKey != null)
            value_enum = enumFromKey;
    }

    /**
     * Same as the email constructor but for the predefined PHONE field, taking the vCard
     * telephone's text as the value.
     */
    public AmoCustomFieldValue(Context ctx, Telephone telephone) {
        super(ctx);
        Log.d(TAG, "AmoCustomFieldValue");
        mAmoAccount = AmoAccount.getInstance(ctx);
        AmoCustomField telephoneField = mAmoAccount.getPredefinedField(ELEMENT_TYPE_CONTACT,"PHONE");
        setCustomField(telephoneField);
        value = telephone.getText();
        Integer enumFromKey = telephoneField.getEnumFromKey("WORK");
        if (enumFromKey != null)
            value_enum = enumFromKey;
    }

    /**
     * Uses the field's own context; setCustomField then copies its id and code.
     */
    public AmoCustomFieldValue(AmoCustomField field) {
        this(field.getContext());
        setCustomField(field);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mOnValueChangedListener = listener;
    }

    public void populate(int elementType, JSONObject json) throws JSONException {
        populate(elementType, json, 0);
    }

    /**
     * index picks which entry of the "values" array is read for single-value types. Multi-select
     * and structured-address types always read the whole array.
     */
    public void populate(int elementType, JSONObject json, int index) throws JSONException {
        super.populate(json);
        // The id is tested after super.populate(json) has run. A zero or negative id skips all
        // parsing here and leaves value and value_enum as they were.
        if (custom_field_id > 0) {
            customField = mAmoAccount.getCustomField(elementType,custom_field_id);
            // element_type is taken from the field, not from the elementType argument, so a later
            // cursor reload looks the field up by the field's own type.
            element_type = customField.element_type;
            switch (customField.type) {
                case AmoCustomField.TYPE_RADIO: //Radio Button
                case AmoCustomField.TYPE_PREDEFINED: //Multiline
                case AmoCustomField.TYPE_SELECT: { //Select
                    JSONObject obj = json.getJSONArray("values").getJSONObject(index);
                    // An entry without "enum" leaves both value and value_enum untouched. A
                    // non-numeric enum throws NumberFormatException, which is not caught here and
                    // reaches the caller.
                    if (obj.has("enum")) {
                        value_enum = Integer.parseInt(parseString(obj.getString("enum")));
                        value = parseString(obj.getString("value"));
                    }
                }
                break;

                case AmoCustomField.TYPE_MULTISELECT: { // MultiSelect
                    JSONArray values = json.getJSONArray("values");
                    ArrayList<Integer> ids = new ArrayList<>();
                    // Each entry contributes its enum id; one that fails to parse is logged and
                    // skipped. For example, entries with enum 3, no enum, and enum 7 yield value
                    // "3,7".
                    for (int k = 0; k < values.length(); k++) {
                        try {
                            Integer multValueEnum = Integer.parseInt(parseString(values.getJSONObject(k).getString("enum")));
                            ids.add(multValueEnum);
                        } catch (Exception ex) {
                            Crashlytics.log("ACFV:148 error, field with type multi select has no enum");
                            CrashlyticsUtils.sendCustomFieldDump(customField);
                            Crashlytics.logException(ex);
                        }
                    }
                    value = Utils.implode(",", ids);
                }
                break;
                case AmoCustomField.TYPE_AMERICAN_ADDRESS: {    // American Style Address

                    // Subtypes and values are read from the same array in the same order, so the
                    // Nth code labels the Nth part. For example, city X then zip Y gives subtype
                    // "3,5" and value "X%%%Y".
                    JSONArray values = json.getJSONArray("values");

                    populateSubtypes(values);

                    populateValues(values);
                }
                break;
                default: {
                    // Other types store the raw text of the indexed entry, with no enum.
                    value = parseString(json.getJSONArray("values").getJSONObject(index).getString("value"));
                }
            }
        }
    }

    /**
     * getString throws JSONException for an entry without "value", which aborts the whole populate
     * call.
     */
    private void populateValues(JSONArray values) throws JSONException {
        ArrayList<String> vals = new ArrayList<>();
        for (int k = 0; k < values.length(); k++) {
            vals.add(values.getJSONObject(k).getString("value"));
        }
        value = Utils.implode(DIVIDE_KEY, vals);
        value = Utils.replaceFromQuotAndAmp(value);
    }

    private void populateSubtypes(JSONArray values) throws JSONException {
        ArrayList<String> subtypes = new ArrayList<>();
        for (int k = 0; k < values.length(); k++) {
            String subtype = values.getJSONObject(k).getString("subtype");
            subtype = convertNewSubtypesToOld(subtype);
            subtypes.add(subtype);
        }
        this.subtype = Utils.implode(",", subtypes);
    }

    /**
     * Maps named address parts to the numeric codes used in subtype and in the view tags, from
     * address_line_1 as "1" to country as "6". Unknown names pass through unchanged, and a
     * non-numeric one later sends populateValuesMap into its error path.
     */
    private String convertNewSubtypesToOld(String subtype) {
        if (subtype.equals("address_line_1")) subtype = "1";
        if (subtype.equals("address_line_2")) subtype = "2";
        if (subtype.equals("city")) subtype = "3";
        if (subtype.equals("state")) subtype = "4";
        if (subtype.equals("zip")) subtype = "5";
        if (subtype.equals("country")) subtype = "6";
        return subtype;
    }

    @Override
    public void populate(Cursor c) {
        // customField has no Sync property, so it is re-resolved here from the stored element_type
        // and custom_field_id.
        super.populate(c);
        if (custom_field_id > 0)
            customField = mAmoAccount.getCustomField(element_type,custom_field_id);
    }

    public AmoCustomField getField() {
        return customField;
    }

    public int getFieldType(){
        return customField.type;
    }

    public boolean isFieldMultiple(){
       // The field marks multiple with the exact string "Y"; any other value counts as single.
       return customField.multiple.equals("Y");
    }

    public String getEnum(){
        // Returns null when value_enum is not a key of the field's enums, for example 0 before a
        // type is chosen.
        return customField.getEnums().get(value_enum);
    }

    /**
     * For multi-select, returns a bitmask in which bit i is set when the i-th key of
     * getEnumSortedKeys appears in value. With keys [10,20,30] and value "30,10", bits 0 and 2
     * give 1+4=5. An id that is not among the keys adds nothing, and a repeated id adds its bit
     * again. All other types return value_enum.
     */
    public int getValueEnum() {
        int res;
        switch (customField.type) {
            case AmoCustomField.TYPE_MULTISELECT:
                String[] _values = value.length() > 0 ? value.split(",") : new String[0];
                int[] values = new int[_values.length];
                int i = 0;
                for (String d: _values) {
                    values[i] = Integer.valueOf(d);
                    i++;
                }
                Integer[] keys = customField.getEnumSortedKeys();
                res = 0;
                for (i = 0; i < keys.length; i++) {
                    for (int val: values) {
                        if (val == keys[i]) {
                            // Math.pow yields a double, and the compound += narrows the sum back
                            // to int.
                            res += Math.pow(2D, i);
                        }
                    }
                }
                break;
            default:
                res = value_enum;
        }
        return res;
    }

    /**
     * Keeps custom_field_id and code in step with the field, so persistence and search use the
     * same identity.
     */
    public void setCustomField(AmoCustomField customField){
        this.customField = customField;
        custom_field_id = customField.id;
        code = customField.code;
    }

    /**
     * This is the only place that notifies the listener. Direct writes to value or value_enum
     * elsewhere, such as the address rebuild or the phone type spinner, do not notify it.
     */
    public void setValue(String value) {
        this.value = value;
        if(mOnValueChangedListener != null){
            mOnValueChangedListener.onValueChanged(this);
        }
    }

    public View getView(Context ctx, LayoutInflater inflater){
        return getView(ctx, inflater, null);
    }

    /**
     * spinnerOffsetView is handed to each picker dialog's setActionBarSpacing; the two-argument
     * overload passes null.
     */
    public View getView(final Context ctx, LayoutInflater inflater, View spinnerOffsetView){
        // The field's layout must be a ViewSwitcher whose current child is the read-only view and
        // whose next child is the editor. The ids looked up below must exist in the layout chosen
        // for each type.
        ViewSwitcher resultView = (ViewSwitcher)inflater.inflate(customField.getLayoutId(), null);
        assert resultView != null;
        // The switcher itself does not save or restore its state, such as which child is shown.
        // With measureAllChildren off, it sizes itself to the child it is showing.
        resultView.setSaveEnabled(false);
        resultView.setMeasureAllChildren(false);
        View showView = resultView.getCurrentView();
        assert showView != null;
        View editView = resultView.getNextView();
        assert editView != null;

        int type = getFieldType();
        // A textarea whose code is "ADDRESS" is rendered with the address layout (TYPE_ADDRESS), which
        // adds the long-press map lookup.
        if (type == AmoCustomField.TYPE_TEXTAREA && customField.code != null && customField.code.equals("ADDRESS")) {
            type = AmoCustomField.TYPE_ADDRESS;
        }
        switch (type){
            case AmoCustomField.TYPE_NUMBER:{
                ((TextView)showView.findViewById(R.id.viewTextValue)).setText(value);
                EditText txt = ((EditText)resultView.findViewById(R.id.editTextValue));
                txt.setInputType(InputType.TYPE_CLASS_NUMBER);
                txt.addTextChangedListener(getTextWatcher());
                txt.setText(value);
            }
            break;
            case AmoCustomField.TYPE_CHECKBOX:{
                ((CheckBox)showView.findViewById(R.id.viewCheckboxValue)).setChecked(value.equals("1"));
                CheckBox cb = ((CheckBox)editView.findViewById(R.id.editCheckboxValue));
                cb.setChecked(value.equals("1"));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        setValue(isChecked?"1":"0");
                    }
                });
            }
            break;
            case AmoCustomField.TYPE_SELECT:{
                ((TextView) showView.findViewById(R.id.viewTextValue)).setText(value);
                SpinnerAdapter sa = new SpinnerAdapter(ctx, customField)
                        .setSpinner((ViewGroup)editView)
                        .addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
                            @Override
                            public void onChange(String name, Object value, View spinner) {
                                // The spinner passes the enum key as the value. The key goes to
                                // value_enum and the display name goes to value.
                                value_enum = (int) value;
                                setValue(name);
                            }
                        });
                sa.selectValue(value_enum);
                sa.getDialog().setActionBarSpacing(spinnerOffsetView);
            }
            break;
            case AmoCustomField.TYPE_BIRTHDAY:
            case AmoCustomField.TYPE_DATE: { // date

                addDateCustomFieldView(ctx, spinnerOffsetView, showView, editView);

            }
            break;
            case AmoCustomField.TYPE_URL:{ // URL
                TextView textView = (TextView)showView.findViewById(R.id.viewTextValue);
                SpannableString content = new SpannableString(value);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                textView.setText(content);
                textView.setTextColor(ctx.getResources().getColor(R.color.blue));
                textView.setClickable(true);
                textView.setFocusable(true);
                textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // value is read at press time, so edits made since binding are used. If no
                        // activity resolves it as a URI, a web search for the text opens instead;
                        // the text then turns dark blue.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
                        List<ResolveInfo> activities = ctx.getPackageManager().queryIntentActivities(intent, 0);
                        if (activities.size() > 0)
                            ctx.startActivity(intent);
                        else
                            ctx.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://google.com/search?q="+value)));
                        ((TextView) view).setTextColor(ctx.getResources().getColor(R.color.blue_dark));
                        return true;
                    }
                });
                EditText txt = ((EditText)resultView.findViewById(R.id.editTextValue));
                txt.setText(value);
                txt.addTextChangedListener(getTextWatcher());
                txt.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
            }
            break;
            case AmoCustomField.TYPE_PREDEFINED:{ // Multiline
                // The small label shows the name of the current type, and the action buttons
                // depend on the field code. IM fields get buttons only when their type is SKYPE.
                final TreeMap<Integer, String> enum_map = customField.getEnums();
                ((TextView)showView.findViewById(R.id.elementType)).setText(enum_map.get(value_enum));
                ((TextView)showView.findViewById(R.id.viewTextValue)).setText(value);
                if(customField.code != null){
                    ImageButton msgBtn = (ImageButton)showView.findViewById(R.id.msgIcon);
                    ImageButton phoneBtn = (ImageButton)showView.findViewById(R.id.phoneIcon);
                    if(customField.code.equals("PHONE")){
                        setPhoneAndMessageButtons(ctx, msgBtn, phoneBtn);
                    } else if(customField.code.equals("EMAIL")){
                        setMessageButton(ctx, msgBtn, phoneBtn);
                    } else if(customField.code.equals("IM") && getEnum() != null && getEnum().equals("SKYPE")) {
                        setSkypeButtons(msgBtn, phoneBtn);
                    }
                }
                SpinnerAdapter adapter = new SpinnerAdapter(ctx, customField)
                        .setSpinner((ViewGroup)resultView.findViewById(R.id.typeSpinner))
                        .addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
                            @Override
                            public void onChange(String name, Object value, View spinner) {
                                value_enum = (int) value;
                            }
                        });
                adapter.getDialog().setActionBarSpacing(spinnerOffsetView);
                EditText txt = ((EditText)resultView.findViewById(R.id.editTextValue));
                txt.setText(value);
                txt.addTextChangedListener(getTextWatcher());
                // PHONE and EMAIL get their matching keyboards; IM and any other or missing code
                // get plain text input.
                switch (customField.code == null ? "" : customField.code) {
                    case "PHONE":
                        txt.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case "EMAIL":
                        txt.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT);
                        break;
                    case "IM":
                        txt.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                    default:
                        txt.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                }
                // 0 means no type yet, so the first key from getEnumSortedKeys becomes the default
                // before the spinner selects it. This indexing throws if the field has no enums.
                if (value_enum == 0) {
                    value_enum = customField.getEnumSortedKeys()[0];
                }
                adapter.selectValue(value_enum);
            }
            break;
            case AmoCustomField.TYPE_MULTISELECT:{ // MultySelect
                // Shows the names of stored ids that the field still defines, one per line.
                // Unknown ids are skipped, and if none remain the text view keeps its inflated
                // text. A non-numeric id makes Integer.valueOf throw.
                TreeMap<Integer, String> enum_map = customField.getEnums();
                ArrayList<String> txt = new ArrayList<>();
                if(value.length()>0){
                    for (String id : value.split(",")) {
                        if (enum_map.containsKey(Integer.valueOf(id))) {
                            txt.add(enum_map.get(Integer.valueOf(id)));
                        }
                    }
                }
                if(txt.size()!=0)
                    ((TextView) showView.findViewById(R.id.viewTextValue)).setText(Utils.implode(",\n",txt));
                // The stored ids, including ones the field no longer defines, are passed to
                // selectValues as Integers.
                ArrayList vals = new ArrayList();
                if(value.length()>0){
                    for(String id: value.split(","))
                        vals.add(Integer.valueOf(id));
                }
                new SpinnerAdapter(ctx, customField)
                        .setMultiple(true)
                        .setDeclension(ctx.getResources().getStringArray(R.array.valueEditDecl))
                        .setSpinner((ViewGroup)editView)
                        .addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
                            @Override
                            public void onChange(String name, Object value, View spinner) {
                                setValue(Utils.implode(",", new Object[]{value}));
                            }
                        })
                        .selectValues(vals).getDialog().setActionBarSpacing(spinnerOffsetView);
            }
            break;
            case AmoCustomField.TYPE_TEXTAREA:{ // Textarea
                ((TextView)showView.findViewById(R.id.viewTextValue)).setText(value);
                EditText txtarea = ((EditText)resultView.findViewById(R.id.editTextValue));
                txtarea.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                txtarea.setSingleLine(false);
                txtarea.setLines(2);
                txtarea.setMinLines(2);
                txtarea.addTextChangedListener(getTextWatcher());
                txtarea.setText(value);
            }
            break;
            case AmoCustomField.TYPE_RADIO:{ // RadioButton
                ((TextView)showView.findViewById(R.id.viewTextValue)).setText(value);
                RadioGroup rg = (RadioGroup)resultView.findViewById(R.id.editRadioValue);
                final TreeMap<Integer, String> enum_map = customField.getEnums();
                // One shared LayoutParams with a negative bottom margin of dp10 pulls each button
                // closer to the next.
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ctx, null);
                params.setMargins(0,0,0,-ctx.getResources().getDimensionPixelSize(R.dimen.dp10));
                for (Integer key : enum_map.keySet()){
                    RadioButton rb = new RadioButton(ctx);
                    rb.setText(enum_map.get(key));
                    rb.setTag(key);
                    rg.addView(rb, params);
                    // Buttons are checked before the group listener is attached, so the initial
                    // selection does not call setValue. key.equals boxes value_enum for the
                    // comparison.
                    rb.setChecked(key.equals(value_enum));
                }
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        // Each button's tag holds its enum key, so a check change stores that key
                        // in value_enum and the enum's name in value.
                        value_enum = (int) radioGroup.findViewById(checkedId).getTag();
                        setValue(enum_map.get(value_enum));
                    }
                });
            }
            break;
            case AmoCustomField.TYPE_ADDRESS: { // Address
                TextView textView = (TextView) showView.findViewById(R.id.viewTextValue);
                SpannableString content = new SpannableString(value);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                textView.setText(content);
                textView.setTextColor(ctx.getResources().getColor(R.color.blue));
                textView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Opens a maps search for the text current at press time. NEW_TASK is set
                        // because the call goes through mContext rather than an Activity passed
                        // in.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/?q=" + value));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        return true;
                    }
                });
                EditText txtarea = ((EditText) resultView.findViewById(R.id.editTextValue));
                txtarea.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                txtarea.setSingleLine(false);
                txtarea.setLines(2);
                txtarea.setMinLines(2);
                txtarea.addTextChangedListener(getTextWatcher());
                txtarea.setText(value);
            }
            break;

            case AmoCustomField.TYPE_AMERICAN_ADDRESS: { // american style address

                addAmericanAddressFieldsView(ctx, showView, editView);

            } break;

            default:{
                ((TextView)showView.findViewById(R.id.viewTextValue)).setText(value);
                EditText txt = ((EditText)resultView.findViewById(R.id.editTextValue));
                txt.setText(value);
                txt.addTextChangedListener(getTextWatcher());
            }
        }
        resultView.invalidate();
        return resultView;
    }

    /**
     * Both buttons build skype: URIs from value at click time, "?chat" for messaging and "?call"
     * for calls, and hand them to ImUtils.
     */
    public void setSkypeButtons(ImageButton msgBtn, ImageButton phoneBtn) {
        msgBtn.setVisibility(View.VISIBLE);
        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uri = "skype:" + value + "?chat";
                ImUtils.initiateSkypeUri(mContext, uri);
            }
        });
        phoneBtn.setVisibility(View.VISIBLE);
        phoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String uri = "skype:" + value + "?call";
                ImUtils.initiateSkypeUri(mContext, uri);
            }
        });
    }

    /**
     * Unlike the skype buttons, this reads the address from the tag set now, so later edits to
     * value are not seen by the button.
     */
    public void setMessageButton(final Context ctx, ImageButton msgBtn, ImageButton phoneBtn) {
        phoneBtn.setVisibility(View.GONE);
        msgBtn.setVisibility(View.VISIBLE);
        msgBtn.setTag(value);
        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    String txtPhn = view.getTag().toString();
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{txtPhn});
                    // The CC goes to an account mailbox made of the subdomain and a fixed domain,
                    // whose ending depends on whether the account language is "en".
                    String copyEmail = mAmoAccount.subdomain + "@mail.amocrm.";
                    if (mAmoAccount.language.equals("en")) {
                        copyEmail += "com";
                    } else {
                        copyEmail += "ru";
                    }
                    emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{copyEmail});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Text");
                    ctx.startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    if (com.pelvetra.amocrm.utils.log.Log.Enabled()) {
                        com.pelvetra.amocrm.utils.log.Log.W(e);
                    }
                }
            }
        });
    }

    /**
     * Phone and SMS use the value tagged at bind time. ACTION_CALL places the call directly and
     * needs the CALL_PHONE permission; only ActivityNotFoundException is caught.
     */
    public void setPhoneAndMessageButtons(final Context ctx, ImageButton msgBtn, ImageButton phoneBtn) {
        phoneBtn.setVisibility(View.VISIBLE);
        phoneBtn.setTag(value);
        phoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    String txtPhn = view.getTag().toString();
                    callIntent.setData(Uri.parse("tel:" + txtPhn));
                    ctx.startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                    if (com.pelvetra.amocrm.utils.log.Log.Enabled())
                        com.pelvetra.amocrm.utils.log.Log.W(e);
                }
            }
        });
        msgBtn.setVisibility(View.VISIBLE);
        msgBtn.setTag(value);
        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    String txtPhn = v.getTag().toString();
                    sendIntent.setData(Uri.parse("sms:" + txtPhn));
                    ctx.startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    if (com.pelvetra.amocrm.utils.log.Log.Enabled()) {
                        com.pelvetra.amocrm.utils.log.Log.W(e);
                    }
                }
            }
        });
    }

    /**
     * The read-only text and the edit view's text1 show the formatted stored date. Tapping the
     * edit view opens a calendar dialog whose Done writes back either an empty value or the picked
     * date in raw form.
     */
    private void addDateCustomFieldView(final Context ctx, View spinnerOffsetView, View showView, View editView) {
        String txt = mAmoAccount.getFormattedDateFromRawDate(value);
        ((TextView)showView.findViewById(R.id.viewTextValue)).setText(txt);
        final TextView dateVal = (TextView)editView.findViewById(android.R.id.text1);
        dateVal.setText(txt);
        final AmoDialog dpDialog = new AmoDialog(ctx, 2);
        dpDialog.setActionBarSpacing(spinnerOffsetView);
        dpDialog.setOnButtonClick(new AmoDialog.OnButtonClickListener() {
            @Override
            public boolean onDone(AmoDialog dialog) {
                new DialogTimeValueSetter(dialog) {
                    @Override
                    protected void setEmptyVal() {
                        dateVal.setText("...");
                        AmoCustomFieldValue.this.setValue(null);
                    }

                    @Override
                    protected void setValueFromDate(Date date) {
                        // The displayed text is built as dd.MM.yyyy and converted by
                        // convertToAmericanFormat when isCom() holds. The stored value comes
                        // separately from getRawDateFromFormattedDate, so the display format does
                        // not change what is saved.
                        String formattedDate = new SimpleDateFormat("dd.MM.yyyy").format(date);
                        com.pelvetra.amocrm.utils.log.Log.W(2, formattedDate);
                        if (HttpRequestClient.isCom()) {
                            com.pelvetra.amocrm.utils.log.Log.W(2,convertToAmericanFormat(formattedDate));
                            formattedDate = convertToAmericanFormat(formattedDate);
                        }
                        dateVal.setText(formattedDate);
                        AmoCustomFieldValue.this.setValue(mAmoAccount.getRawDateFromFormattedDate(date,true));

                    }
                }.setDateValueFromAmoDialog();
                return true;
            }

            @Override
            public boolean onCancel(AmoDialog dialog) {
                return true;
            }
        });
        CalendarPickerView calendar = (CalendarPickerView)dpDialog.findViewById(android.R.id.list);
        calendar.setVerticalScrollBarEnabled(false);
        com.pelvetra.amocrm.utils.log.Log.W(2,mAmoAccount.language);
        com.pelvetra.amocrm.utils.log.Log.W(2,Locale.getDefault().toString());
        // The window runs from 100 years back to 10 years ahead, counting 365-day years of
        // 31,536,000,000 ms. The L suffix keeps the product in long, since 100 such years, about
        // 3.15e12 ms, overflow int.
        final Date minDate = new Date(System.currentTimeMillis() - 100L * 365 * 24 * 3600 * 1000), maxDate = new Date(System.currentTimeMillis() + 10L * 365 * 24 * 3600 * 1000);
        calendar.init(minDate, maxDate).inMode(CalendarPickerView.SelectionMode.SINGLE);
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // The picked Date travels in the edit box's tag, next to its formatted text.
                EditText dateEdit = (EditText) dpDialog.findViewById(R.id.dateEdit);
                dateEdit.setText(mAmoAccount.getFormattedDateForEditText(date));
                dateEdit.setTag(date);
            }

            @Override
            public void onDateUnselected(Date date) {}
        });
        final EditText dateEdit = (EditText) dpDialog.findViewById(R.id.dateEdit);
        // A stored value prefills the dialog's text box and tag, and one that cannot be parsed
        // falls back to now. With no value, only the editor shows "..." and the box is left as
        // inflated.
        if(value != null && value.length()>0) {
            Date d = AmoAccount.getDateFromRawDate(value);
            if(d==null)
                d = new Date();
            // A time of exactly zero is moved forward by one second; the same step appears before
            // selectInWindow below, where times at or below zero are moved.
            if(d.getTime()==0)
                d.setTime(d.getTime()+1000);
            dateEdit.setText(mAmoAccount.getFormattedDateForEditText(d));
            dateEdit.setTag(d);
        } else
            dateVal.setText("...");
        dateEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done, the typed text is parsed and, if valid, selected in the calendar. The
                // tag is overwritten even with null, so a bad entry clears the earlier Date.
                // Returning false lets the default Done handling run.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    Date d = mAmoAccount.getDateFromEditText(v.getText());
                    if(d!=null)
                        selectInWindow(calendar, minDate, maxDate, d);
                    v.setTag(d);
                }
                return false;
            }
        });
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each time the dialog opens, the calendar is re-initialised around the stored
                // date, so it reflects value rather than the last picker state.
                Date d = AmoAccount.getDateFromRawDate(value);
                if(d!=null) {
                    if (d.getTime() <= 0)
                        d.setTime(d.getTime() + 1000);
                    selectInWindow(calendar, minDate, maxDate, d);
                }
                dpDialog.show();
            }
        });
    }

    /** Selects d in the picker, its window widened from minDate..maxDate to hold d. */
    private static void selectInWindow(CalendarPickerView calendar, Date minDate, Date maxDate, Date d) {
        // With d twenty years ahead, d is not before maxDate, so the end moves to d plus
        // 86,400,000 ms (one day). With d 150 years back, the start moves to d and the end stays
        // maxDate.
        calendar.init(d.before(minDate) ? d : minDate, d.before(maxDate) ? maxDate : new Date(d.getTime() + 24L * 3600 * 1000))
                .inMode(CalendarPickerView.SelectionMode.SINGLE).withSelectedDate(d);
    }

    /**
     * populateValuesMap must run before the spinner and field helpers, all of which read mValsMap.
     */
    private void addAmericanAddressFieldsView(Context ctx, View showView, View editView) {

        com.pelvetra.amocrm.custom_views.TextView nameTV = (com.pelvetra.amocrm.custom_views.TextView) showView.findViewById(R.id.american_address_name);
        com.pelvetra.amocrm.custom_views.TextView addressStreetTV = (com.pelvetra.amocrm.custom_views.TextView) showView.findViewById(R.id.american_address_street);
        com.pelvetra.amocrm.custom_views.TextView addressStreetExtendedTV = (com.pelvetra.amocrm.custom_views.TextView) showView.findViewById(R.id.american_address_street_extension);
        com.pelvetra.amocrm.custom_views.TextView townTV = (com.pelvetra.amocrm.custom_views.TextView) showView.findViewById(R.id.american_address_town);
        com.pelvetra.amocrm.custom_views.TextView regionTV = (com.pelvetra.amocrm.custom_views.TextView) showView.findViewById(R.id.american_address_region);
        com.pelvetra.amocrm.custom_views.TextView indexTV = (com.pelvetra.amocrm.custom_views.TextView) showView.findViewById(R.id.american_address_index);
        com.pelvetra.amocrm.custom_views.TextView countryTV = (com.pelvetra.amocrm.custom_views.TextView) showView.findViewById(R.id.location_textView);

        com.pelvetra.amocrm.custom_views.TextView edit_nameTV = (com.pelvetra.amocrm.custom_views.TextView) editView.findViewById(R.id.edit_american_address_name);
        EditText edit_addressStreetTV = (EditText) editView.findViewById(R.id.edit_american_address_street);
        EditText edit_addressStreetExtendedTV = (EditText) editView.findViewById(R.id.edit_american_address_street_extension);
        EditText edit_townTV = (EditText) editView.findViewById(R.id.edit_american_address_town);
        EditText edit_regionTV = (EditText) editView.findViewById(R.id.edit_american_address_region);
        EditText edit_indexTV = (EditText) editView.findViewById(R.id.edit_american_address_index);

        // The field name with a colon heads both the shown and the edit layouts.
        nameTV.setText(getField().name + ":");

        populateValuesMap();

        setCountrySpinner(ctx, (ViewGroup) editView);

        populateAmericanAddressTextViews(
                addressStreetTV,
                addressStreetExtendedTV,
                townTV,
                regionTV,
                indexTV,
                countryTV);
        populateAmericanAddressEditText(
                edit_nameTV,
                edit_addressStreetTV,
                edit_addressStreetExtendedTV,
                edit_townTV,
                edit_regionTV,
                edit_indexTV);
    }

    /**
     * Street, extension, town, region and index each get their stored part and a watcher; country
     * is edited only through the spinner.
     */
    private void populateAmericanAddressEditText(com.pelvetra.amocrm.custom_views.TextView edit_nameTV, EditText edit_addressStreetTV, EditText edit_addressStreetExtendedTV, EditText edit_townTV, EditText edit_regionTV, EditText edit_indexTV) {
        edit_nameTV.setText(getField().name + ":");
        setTextValueAndTextWatcher(edit_addressStreetTV, mValsMap);
        setTextValueAndTextWatcher(edit_addressStreetExtendedTV, mValsMap);
        setTextValueAndTextWatcher(edit_townTV, mValsMap);
        setTextValueAndTextWatcher(edit_regionTV, mValsMap);
        setTextValueAndTextWatcher(edit_indexTV, mValsMap);
    }

    /**
     * Parts missing from the map are hidden rather than shown empty; the country is shown by its
     * name.
     */
    private void populateAmericanAddressTextViews(com.pelvetra.amocrm.custom_views.TextView addressStreetTV, com.pelvetra.amocrm.custom_views.TextView addressStreetExtendedTV, com.pelvetra.amocrm.custom_views.TextView townTV, com.pelvetra.amocrm.custom_views.TextView regionTV, com.pelvetra.amocrm.custom_views.TextView indexTV, com.pelvetra.amocrm.custom_views.TextView countryTV) {
        setTextValue(addressStreetTV, mValsMap);
        setTextValue(addressStreetExtendedTV, mValsMap);
        setTextValue(townTV, mValsMap);
        setTextValue(regionTV, mValsMap);
        setTextValue(indexTV, mValsMap);
        setCountryTextValue(countryTV, mValsMap);
    }

    /**
     * Names and values are added as parallel arrays, index for index: first a placeholder pair
     * whose value is the string "null", then the country names and keys in their reordered order.
     * Choosing the placeholder removes key 6, and any other choice stores its key there. Either
     * way, value and subtype are rebuilt without notifying the listener.
     */
    private void setCountrySpinner(Context ctx, ViewGroup editView) {
        LinearLayout layout = (LinearLayout) editView.findViewById(R.id.text1_container);
        final SpinnerAdapter spinnerAdapter = new SpinnerAdapter(ctx);
        spinnerAdapter.addNames(new String[] {"...."});
        spinnerAdapter.addValues(new String[]{"null"});
        spinnerAdapter.addNames(getCountryValues());
        spinnerAdapter.addValues(getCountryKeys());

        spinnerAdapter.setMultiple(false);
        spinnerAdapter.setDeclension(null);

        spinnerAdapter.setSpinner(layout);
        spinnerAdapter.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
            @Override
            public void onChange(String name, Object value, View spinner) {
                if (!value.equals("null")) {
                    mValsMap.put(6, value.toString());
                    setAmericanAddressValue();
                }
                else {
                    mValsMap.remove(6);
                    setAmericanAddressValue();
                }
            }
        });

        // Preselects the stored country key, if any.
        if (mValsMap.get(6) != null) {
            spinnerAdapter.selectValue(mValsMap.get(6));
        }
    }

    /**
     * Each call re-reads and parses the raw country file. Names come in the map's sorted order,
     * with some entries moved to the front by valsUp; getCountryKeys does the same for keys.
     */
    public String[] getCountryValues() {
        ArrayList<String> values = new ArrayList<>(getCountriesValuesMapFromRawFile(getJsonFileId()).values());
        valsUp(values);
        return Arrays.copyOf(values.toArray(), values.size(), String[].class);
    }

    public String[] getCountryKeys() {
        ArrayList<String> keys = new ArrayList<>(getCountriesValuesMapFromRawFile(getJsonFileId()).keySet());
        keysUp(keys);
        return Arrays.copyOf(keys.toArray(), keys.size(), String[].class);
    }

    /**
     * changeToFirst calls run in reverse of the wanted order, since the last one promoted ends up
     * first. After KZ, UA, RU the list starts RU, UA, KZ.
     */
    private void keysUp(ArrayList<String> keys) {
        if(HttpRequestClient.isCom()) {
            changeToFirst(keys, "US");
        } else {
            changeToFirst(keys, "KZ");
            changeToFirst(keys, "UA");
            changeToFirst(keys, "RU");
        }
    }

    /**
     * Mirrors keysUp on the name list. The name and key arrays stay index-aligned only if each
     * promoted name moves to the same slot as its key.
     */
    private void valsUp(ArrayList<String> vals) {
        if(HttpRequestClient.isCom()) {
            changeToFirst(vals, "United States");
        } else {
            changeToFirst(vals, "Казахстан");
            changeToFirst(vals, "Украина");
            changeToFirst(vals, "Россия");
        }
    }

    /**
     * Every match is moved to the front. The scan continues after a move, and the items shifted
     * right have already been checked. Example: [A, B, RU, C] with RU gives [RU, A, B, C].
     */
    private void changeToFirst(ArrayList<String> vals, String value) {
        for (int i = 0; i < vals.size(); i++) {
            if (vals.get(i).equals(value)) {
                changeElementPosToFirst(vals, i);
            }
        }
    }

    /**
     * Shifts items 0..i-1 one slot right and puts item i at 0; an i of 0 changes nothing.
     */
    private void changeElementPosToFirst(ArrayList<String> vals, int i) {
        String temp = vals.get(i);
        for (int j = i; j > 0; j--) {
            vals.set(j, vals.get(j-1));
        }
        vals.set(0, temp);
    }

    /**
     * Splits value on DIVIDE_KEY and subtype on commas, pairing tokens by position: value "X%%%Y"
     * with subtype "3,5" gives {3: X, 5: Y}. If either field is null, the arrays stay as seven
     * nulls and the map ends empty.
     */
    public void populateValuesMap() {
        String[] vals = new String[7];
        String[] subtypes = new String[7];
        if (value != null && subtype != null) {
            vals = value.split(DIVIDE_KEY);
            subtypes = subtype.split(",");
        }

        mValsMap = new SparseArray<>();
        // The loop throws on a non-numeric subtype token, including the single empty token of an
        // empty subtype string, and on fewer codes than parts. The catch keeps entries already
        // added and puts a fixed error text under key 1.
        try {
            for (int i = 0; i < vals.length; i++) {
                if (subtypes[i] != null) {
                    mValsMap.put(Integer.valueOf(subtypes[i]), vals[i]);
                }
            }
        } catch (Exception e) {
            mValsMap.put(1, "error, contact to support@amocrm.ru");
        }
    }

    private void setCountryTextValue(com.pelvetra.amocrm.custom_views.TextView countryTV, SparseArray<String> valsMap) {
        // Each view's tag holds its subtype number as a string. The stored country key is shown as
        // its name from the country file, or as empty text when the file lacks the key.
        String addressText = valsMap.get(Integer.valueOf((String) countryTV.getTag()));
        if (addressText != null) {
            countryTV.setText(getCountryNameFromValue(addressText, getJsonFileId()));
        }
        else {
            countryTV.setVisibility(View.GONE);
        }

    }

    private void setTextValue(com.pelvetra.amocrm.custom_views.TextView addressPartTV, SparseArray<String> valsMap) {
        String addressText = valsMap.get(Integer.valueOf((String)addressPartTV.getTag()));
        if (addressText != null) {
            addressPartTV.setText(addressText);
        }
        else {
            addressPartTV.setVisibility(View.GONE);
        }
    }

    private void setTextValueAndTextWatcher(EditText addressPartTV, SparseArray<String> valsMap) {
        // A missing part leaves the box as inflated, but the watcher is still attached, so typing
        // adds the part.
        String addressText = valsMap.get(Integer.valueOf((String)addressPartTV.getTag()));
        if (addressText != null) {
            addressPartTV.setText(addressText);
        }
        setNewTextWatcher(addressPartTV);
    }

    private void setNewTextWatcher(EditText addressPartTV) {
        addressPartTV.addTextChangedListener(new CustomTextWatcher(addressPartTV) {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clearing a box removes its code from the map entirely instead of storing an
                // empty string, so the part also drops out of subtype.
                String stringTag = mEditText.getTag().toString();
                if (s.toString().equals("")) {
                    mValsMap.remove(Integer.valueOf(stringTag));
                }
                else {
                    mValsMap.put(Integer.valueOf(stringTag), s.toString());
                }
                setAmericanAddressValue();
            }
        });
    }

    /**
     * Rebuilds value and subtype from mValsMap in its index order, keeping the Nth part paired
     * with the Nth code. setValue is not used here, so the listener is not told.
     */
    private void setAmericanAddressValue() {

        ArrayList<String> values = new ArrayList<>();
        ArrayList<Integer> keys = new ArrayList<>();
        for (int i = 0; i < mValsMap.size(); i++) {
            int keyAt = mValsMap.keyAt(i);
            keys.add(keyAt);
            values.add(mValsMap.get(keyAt));

        }
        value = Utils.implode(DIVIDE_KEY, values);
        subtype = Utils.implode(",", keys);
    }

    /**
     * Every change pushes the whole text through setValue, so the listener hears each keystroke.
     */
    private TextWatcher getTextWatcher(){
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable) {
                setValue(editable.toString());
            }
        };
    }

    /**
     * Debug text; subtype and code are left out.
     */
    @Override
    public String toString() {
        return "custom_field_id: "+custom_field_id
                +"\n_element_id: "+_element_id
                +"\nelement_type: "+element_type
                +"\nvalue: "+value
                +"\nvalue_enum: "+value_enum;
    }

    /**
     * A checkbox yields the field name when set and empty text otherwise, and multi-select yields
     * the names of known ids joined by commas. Only TYPE_DATE is formatted, so TYPE_BIRTHDAY falls
     * through to the raw value. Phone numbers go through getNormalizedForSearch.
     */
    public String toSearchString() {
        String s;
        switch (getFieldType()) {
            case AmoCustomField.TYPE_CHECKBOX: {
                s = (value != null && value.equals("1"))?customField.name:"";
            }
            break;
            case AmoCustomField.TYPE_MULTISELECT: { // MultySelect
                TreeMap<Integer, String> enum_map = customField.getEnums();
                ArrayList<String> text = new ArrayList<>();
                if (value.length() > 0) {
                    for (String id : value.split(",")) {
                        if (enum_map.containsKey(Integer.valueOf(id))) {
                            text.add(enum_map.get(Integer.valueOf(id)));
                        }
                    }
                }
                s = Utils.implode(", ",text);
            }
            break;
            case AmoCustomField.TYPE_DATE:{ // date
                s = mAmoAccount.getFormattedDateFromRawDate(value);
            } break;
            case AmoCustomField.TYPE_PREDEFINED:{ // Multiline
                if (code != null && code.equals("PHONE")) {
                    s = Utils.getNormalizedForSearch(value);
                } else {
                    s = value;
                }
            } break;
            default: {
                s = value;
            }
        }
        return s;
    }

    /**
     * Reads the raw resource as UTF-8 in 1024-char chunks. On a read error it prints the trace and
     * returns what was read so far, which the callers' JSON parsing then rejects.
     */
    private String getCountryJsonFromFile(int jsonFileId) {

        String jsonFromFile = "";

        InputStream is = mContext.getResources().openRawResource(jsonFileId);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        jsonFromFile = writer.toString();

        return jsonFromFile;
    }

    /**
     * Returns empty text when the file cannot be parsed or lacks the key, because every exception
     * is swallowed.
     */
    public String getCountryNameFromValue(String countryValue, int jsonFileId) {
        JSONObject jObject;
        String s = "";
        try {
            jObject = new JSONObject(getCountryJsonFromFile(jsonFileId));
            s = jObject.getString(countryValue);

        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Builds a key-to-name map ordered by MapUtils.sortByValue. Any failure is swallowed, leaving
     * the map empty or holding what was read before the error, unsorted.
     */
    public LinkedHashMap<String, String> getCountriesValuesMapFromRawFile(int jsonFileId) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        try {
            getValsMapFromRawFile(jsonFileId, map);
            sortMap(map);
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * The sorted result is copied back into the same LinkedHashMap, whose insertion order then
     * keeps the sorted order for callers.
     */
    private void sortMap(LinkedHashMap<String, String> map) {
        Map result = MapUtils.sortByValue(map);
        map.clear();
        Set<Map.Entry> entrySet = result.entrySet();

        for (Map.Entry object : entrySet) {
            map.put(object.getKey().toString(), object.getValue().toString());
        }
    }

    private void getValsMapFromRawFile(int jsonFileId, LinkedHashMap<String, String> map) throws JSONException {
        JSONObject jObject = new JSONObject(getCountryJsonFromFile(jsonFileId));
        Iterator<String > iterator = jObject.keys();

        while (iterator.hasNext()) {
            String key = iterator.next();
            // Each value must be a JSON string; any other type throws ClassCastException, which
            // the caller swallows.
            String value = (String) jObject.get(key);
            map.put(key, value);
        }
    }

    /**
     * Picks the US country list when isCom() holds and the RU list otherwise; names and keys
     * always come from the same file.
     */
    public int getJsonFileId() {
        int json;
        if (HttpRequestClient.isCom()) {
            json = R.raw.json_country_list_us;
        }
        else {
            json = R.raw.json_country_list_ru;
        }
        return json;
    }

    /**
     * Called only from setValue, with this instance as the changed value.
     */
    public interface OnValueChangedListener{
        void onValueChanged(AmoCustomFieldValue changedValue);
    }
}
