/*
 * Holds one custom field definition from the account's JSON settings and the helpers that work
 * with it. populate replaces server names for several known codes with localized strings. Select
 * options are kept as raw JSON text in enums and parsed into a sorted map on each getEnums call.
 * populateCustomFields turns an element's custom_fields JSON into AmoCustomFieldValue objects by
 * finding each field's definition on the account. Parse failures are logged to Crashlytics rather
 * than thrown.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.utils.CrashlyticsUtils;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AmoModel.Sync.Annotation
public class AmoCustomField extends AmoModel implements AmoModel.Sync {

    /**
     * Values of type, read from type_id; getLayoutId picks a view layout from them.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_NUMBER = 2;
    public static final int TYPE_CHECKBOX = 3;
    public static final int TYPE_SELECT = 4;
    public static final int TYPE_MULTISELECT = 5;
    public static final int TYPE_DATE = 6;
    public static final int TYPE_URL = 7;
    public static final int TYPE_PREDEFINED = 8;
    public static final int TYPE_TEXTAREA = 9;
    public static final int TYPE_RADIO = 10;
    public static final int TYPE_ADDRESS = 11;
    public static final int TYPE_AMERICAN_ADDRESS = 13;
    public static final int TYPE_BIRTHDAY = 14;

    /**
     * Matched against code; populate localizes the names of ADDRESS, EMAIL, WEB, PHONE and IM, but
     * not POSITION.
     */
    public static final String CODE_PHONE = "PHONE";
    public static final String CODE_POSITION = "POSITION";
    public static final String CODE_EMAIL = "EMAIL"; //email
    public static final String CODE_WEB = "WEB"; //site
    public static final String CODE_IM = "IM"; //messenger
    public static final String CODE_ADDRESS = "ADDRESS";

    public static final String KEY_PHONE_MOBILE = "MOB";
    public static final String KEY_WORK = "WORK";

    /**
     * Created on the first call to sort and reused afterwards.
     */
    private static Comparator<AmoCustomField> mComparator = null;

    @Property(jsonName = "id")
    public int id;
    @Property(jsonName = "name")
    public String name;
    @Property(jsonName = "type_id")
    public int type;
    @Property(jsonName = "code")
    public String code;
    /**
     * "Y" makes populateCustomFields read one value per entry of the field's values array.
     */
    @Property(jsonName = "multiple")
    public String multiple;

    @Property(jsonName = "disabled")
    public int disabled;

    /**
     * Has no JSON mapping, so populate never sets it.
     */
    public int element_type;
    @Property(jsonName = "sort")
    public int sort;

    /**
     * Kept as raw JSON text because parseString is false; getEnums parses it again on every call.
     */
    @Property(jsonName = "enums", parseString = false)
    public String enums;

    public AmoCustomField(Context ctx) {
        super(ctx);
    }

    public AmoCustomField(Context ctx, int type) {
        super(ctx);
        this.type = type;
    }

    @Override
    public void populate(JSONObject json) throws JSONException {
        super.populate(json);
        if(code != null && code.length() > 0)
            switch (code) {
                case AmoCustomField.CODE_ADDRESS:
                    name = mContext.getString(R.string.Address);
                    break;
                case AmoCustomField.CODE_EMAIL:
                    name  = mContext.getString(R.string.Email);
                    break;
                case AmoCustomField.CODE_WEB:
                    name  = mContext.getString(R.string.Web);
                    break;
                case AmoCustomField.CODE_PHONE:
                    name  = mContext.getString(R.string.Phone);
                    break;
                case AmoCustomField.CODE_IM:
                    name  = mContext.getString(R.string.Im);
            }
    }

    public TreeMap<Integer, String> getEnums() {
        return getEnums(null);
    }

    /**
     * Builds a map that is always sorted by id, with zeroElement first under key 0; e.g. enums
     * {"5":"A","2":"B"} with "None" gives {0=None, 2=B, 5=A}. A JSON key "0" would overwrite
     * zeroElement. Parsing stops at the first failure, which is reported, and the entries read so
     * far are returned.
     */
    public TreeMap<Integer, String> getEnums(String zeroElement) {
        TreeMap<Integer, String> res = new TreeMap<>();
        if (zeroElement != null)
            res.put(0, zeroElement);
        try {
            JSONObject _enums = new JSONObject(enums);
            Iterator<String> it = _enums.keys();
            while (it.hasNext()) {
                String key = it.next();
                res.put(Integer.valueOf(key), parseString(_enums.getString(key)));
            }
        } catch (Exception e) {
            // If sending the dump fails, the original parse exception is still logged.
            try {
                if (Log.Enabled())
                    Log.W(enums, e);
                CrashlyticsUtils.sendCustomFieldDump(this);
                Crashlytics.logException(e);
            } catch (Exception e1) {
                Crashlytics.logException(e);
            }
        }
        return res;
    }

    public Integer[] getEnumSortedKeys() {
        Set<Integer> _keys = getEnums().keySet();
        // The keys already come out of the TreeMap in ascending order, so sorting them leaves the
        // order unchanged.
        Integer[] keys = _keys.toArray(new Integer[_keys.size()]);
        Arrays.sort(keys);
        return keys;
    }

    public int getLayoutId() {
        // Text is the default layout, used by every type not listed below.
        int i = R.layout.customfield_text;
        switch (this.type) {
            case AmoCustomField.TYPE_CHECKBOX:
                i = R.layout.customfield_checkbox;
                break;
            case AmoCustomField.TYPE_RADIO:
                i = R.layout.customfield_radio;
                break;
            case AmoCustomField.TYPE_DATE:
            case AmoCustomField.TYPE_BIRTHDAY:
                i = R.layout.customfield_date;
                break;
            case AmoCustomField.TYPE_SELECT:
                i = R.layout.customfield_select;
                break;
            case AmoCustomField.TYPE_MULTISELECT:
                i = R.layout.customfield_multiselect;
                break;
            case AmoCustomField.TYPE_AMERICAN_ADDRESS:
                i = R.layout.custom_field_american_address;
                break;
            case AmoCustomField.TYPE_PREDEFINED:
                i = R.layout.customfield_predefined;
                break;
            default:
                break;
        }
        return i;
    }

    /**
     * Looks up each JSON field's definition by element type and id and skips unknown ids; multiple
     * fields yield one value per values entry, indexed j, and others yield a single value. A value
     * with bad JSON is logged and skipped, but a missing "id" throws out of the whole call.
     */
    public static void populateCustomFields(Context mContext, int elementType, int _id, JSONArray fields,
                                            ArrayList<AmoCustomFieldValue> customFieldValues) throws JSONException {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            AmoCustomField cf = AmoAccount.getInstance(mContext).getCustomField(elementType, field.getInt("id"));
            if (cf != null) {
                if (cf.multiple.equals("Y")) {
                    JSONArray ar = field.getJSONArray("values");
                    for (int j = 0; j < ar.length(); j++) {
                        try {
                            final AmoCustomFieldValue cv = new AmoCustomFieldValue(mContext);
                            cv.populate(elementType, field, j);
                            // Ties every value to the owning element's local id.
                            cv._element_id = _id;
                            customFieldValues.add(cv);
                        } catch (JSONException e) {
                            logCustomFieldJsonException(mContext, field, e);
                        }
                    }
                } else {
                    try {
                        final AmoCustomFieldValue cv = new AmoCustomFieldValue(mContext);
                        cv.populate(elementType, field);
                        cv._element_id = _id;
                        customFieldValues.add(cv);
                    } catch (JSONException e) {
                        logCustomFieldJsonException(mContext, field, e);
                    }
                }
            }
        }

    }

    /**
     * Adds the field JSON and the account as Crashlytics log lines before the exception, so the
     * report shows which field failed.
     */
    private static void logCustomFieldJsonException(Context mContext, JSONObject field, JSONException e) {
        if (Log.Enabled())
            Log.W("populate custom field error json_field= " + field.toString(), e);
        Crashlytics.log(field.toString());
        Crashlytics.log(AmoAccount.getInstance().toString());

        Crashlytics.logException(e);
    }

    /**
     * Sorts in place, ascending by sort, e.g. sort values 10 and 3 give 3 - 10 = -7 for (3, 10),
     * so the field with sort 3 comes first.
     */
    public static void sort(ArrayList<AmoCustomField> fields) {
        if (mComparator == null)
            mComparator = new Comparator<AmoCustomField>() {
                @Override
                public int compare(AmoCustomField lhs, AmoCustomField rhs) {
                    return lhs.sort - rhs.sort;
                }
            };
        Collections.sort(fields, mComparator);
    }

    @Nullable
    public Integer getEnumFromKey(String key) {
        for (Map.Entry<Integer, String> entry : getEnums().entrySet()) {
            if(entry.getValue().equals(key)) {
                return entry.getKey();
            }
        }

        return null;
    }
}
