/*
 * Keeps a JSON snapshot ("shadow") of each contact, lead and task as it stood when last synced,
 * and uses it for a three-way merge when a remote copy arrives. save writes the model's JSON into
 * one row keyed by id and element type, replacing any earlier row. It adds tags, custom-field
 * values and, for contacts, linked lead ids. save only stores models whose synced flag is nonzero,
 * while merge only consults the shadow when the local copy has synced == 0. merge picks a winner
 * by timestamps, copies changed scalar fields by reflection and combines the lead, custom-field
 * and tag lists through ArrayListMerge.
 */
package com.pelvetra.amocrm.model.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.model.AmoSyncModel;
import com.pelvetra.amocrm.model.AmoTag;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShadowTableHelper extends DbHelper.Table {
    public static final String TABLE_NAME = "Shadow";
    public static final String ID = "id";
    /**
     * Leads are stored as 2 and tasks as 4, while contacts store their own type field; merge must
     * look rows up with the same values or getData finds nothing.
     */
    public static final String ELEMENT_TYPE = "element_type";
    public static final String DATA = "data";
    public static final String LAST_MODIFIED = "last_modified";
    static final String CUSTOM_FIELDS_VALUES = "custom_fields_values";
    static final String TAGS = "tags";

    // for AmoContact
    static final String _LINKED_LEADS_ID = "_linked_leads_id";

    public ShadowTableHelper(DbHelper dbh) {
        super(dbh);
    }

    @Override
    String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE(id, element_type) constraint allows one shadow per record, so the
        // CONFLICT_REPLACE insert in save overwrites the previous snapshot instead of adding a
        // row.
        db.execSQL("create table Shadow ( "
                + "id BIGINT, "
                + "element_type INTEGER, "
                + "data TEXT, "
                + "last_modified INTEGER, "
                + "UNIQUE(id,element_type))"
        );
        db.execSQL("create index shdw1 on Shadow (id,element_type)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns false for null, a non-positive id, synced == 0 or an unsupported class; otherwise
     * the JSON is written and true is returned.
     */
    public boolean save(AmoSyncModel model) {
        boolean result = false;
        if( model != null && model.id > 0 && model.synced != 0 ) {
            ContentValues cv = new ContentValues();
            cv.put(ID, model.id);
            cv.put(LAST_MODIFIED, model.last_modified);
            // The base JSON of the model; the tag, custom-field and linked-lead arrays below are
            // added into this same object before it is stored.
            JSONObject data = model.getJSON(true);
            if( model instanceof AmoContact ) {
                AmoContact c = (AmoContact) model;
                // The row key for a contact depends on its stored type, which is why merge reads
                // the type from the local contact before calling getData.
                cv.put(ELEMENT_TYPE, c.type);
                // The linked-leads array is written only when the contact has leads, so for a
                // contact without leads merge gets null from optJSONArray and its merge keeps the
                // strong list plus non-intersecting weak leads.
                if( c.getLeads().size() > 0 ) {
                    JSONArray jLeads = new JSONArray();
                    for(AmoLead lead: c.getLeads()) {
                        JSONObject jLead = new JSONObject();
                        try {
                            jLead.put("id", lead.id);
                            jLead.put("_id", lead._id);
                        } catch (JSONException e) {}
                        jLeads.put(jLead);
                    }
                    try {
                        data.put(_LINKED_LEADS_ID, jLeads);
                    } catch (JSONException e) {}
                }
            } else if( model instanceof AmoLead ) {
                cv.put(ELEMENT_TYPE, 2);
            } else if( model instanceof AmoTask ) {
                cv.put(ELEMENT_TYPE, 4);
            } else {
                // unknown object type
                return false;
            }

            // save Tags

            if (model instanceof AmoModel.wTags) {
                // Unlike linked leads, the tags array is written even when empty, so the shadow
                // records "no tags" explicitly.
                JSONArray tags = new JSONArray();
                for(AmoTag dbTag: ((AmoModel.wTags) model).getTags()) {
                    JSONObject tag = new JSONObject();
                    try {
                        tag.put("id", dbTag.id);
                        tag.put("name", dbTag.name);
                    } catch (JSONException e) {}
                    tags.put(tag);
                }
                try {
                    data.put(TAGS, tags);
                } catch (JSONException e) {}
            }

            if (model instanceof AmoModel.wCustomFields) {
                JSONArray fields = new JSONArray();
                for(AmoCustomFieldValue dbCF: ((AmoModel.wCustomFields) model).getCustomFields()) {
                    JSONObject field = new JSONObject();
                    try {
                        field.put("custom_field_id", dbCF.custom_field_id);
                        field.put("value", dbCF.value);
                        // These three keys are what processShadowIteration in merge reads back for
                        // each custom-field entry.
                        field.put("value_enum", dbCF.value_enum);
                    } catch (JSONException e) {}
                    fields.put(field);
                }
                try {
                    data.put(CUSTOM_FIELDS_VALUES, fields);
                } catch (JSONException e) {}
            }

            // The row is written only when getJSON produced an object; otherwise result stays
            // false.
            if( data != null ) {
                cv.put(DATA, data.toString());
                getWritableDatabase().insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns extModel unchanged unless a local record exists with a positive id and unsynced
     * changes; otherwise it returns either the local model or extModel with local changes merged
     * in. Reflection and JSON exceptions propagate to the caller.
     */
    public AmoSyncModel merge(AmoSyncModel extModel)
                throws NoSuchFieldException, IllegalAccessException, JSONException
    {
        AmoSyncModel dbModel = null;
        // type is the element type used both for the shadow lookup and for looking up custom-field
        // definitions; it stays 0 for other classes, where dbModel also stays null.
        int type = 0;
        if( extModel instanceof AmoContact ) {
            dbModel = dbh.getContact().get(extModel.id);
            if( dbModel != null ) {
                type = ((AmoContact)dbModel).type;
            } else {
                type = 0;
            }
        } else if( extModel instanceof AmoLead ) {
            dbModel = dbh.getLead().get(extModel.id);
            type = 2;
        } else if( extModel instanceof AmoTask ) {
            dbModel = dbh.getTask().get(extModel.id);
            type = 4;
        }
        // Only a local record with synced == 0 has edits that could be lost, so only then is
        // merging needed.
        if( dbModel != null && dbModel.id > 0 && dbModel.synced == 0 ) {
            // Local wins when its time plus the preference delta is strictly greater: local 1000,
            // delta 60 beats remote 1050 (1060 > 1050), but loses to remote 1060 or later.
            boolean localWins = dbModel.last_modified +
                    SharedPreferencesHelper.getInstance(getContext()).getDeltaTime() > extModel.last_modified;
            JSONObject shadow = getData(dbModel.id, type);
            // Without a shadow there is no base to compare against, so the whole object is taken
            // from the winner.
            if( shadow == null ) {
                if( localWins ) {
                    extModel = dbModel;
                }
            } else {
                // getFields returns public fields, inherited ones included; only those annotated
                // with a non-empty dbName take part.
                Field[] fields = extModel.getClass().getFields();
                for(Field f: fields) {
                    if( f.isAnnotationPresent(AmoModel.Sync.Property.class) ) {
                        AmoModel.Sync.Property ap = f.getAnnotation(AmoModel.Sync.Property.class);
                        String dbName = ap.dbName();
                        if( dbName.length() > 0 ) {
                            // A field is copied from local only when local wins and the local
                            // value differs from the shadow, i.e. the user changed it. Untouched
                            // fields keep the remote value. equals is not called at all when
                            // remote wins.
                            if (localWins && ! equals(dbName, shadow, f, dbModel)) {
                                f.set(extModel, f.get(dbModel));
                            }
                        }
                    }
                }

                // Linked leads are merged only when the stored contact type is 1; other contact
                // types keep extModel's leads as received.
                if( type == 1 ) {
                    ArrayList<AmoLead> strongItems;
                    ArrayList<AmoLead> weakItems;
                    // The winner's list is "strong" and is kept whole; the loser's list is "weak"
                    // and only contributes items not removed by the shadow or already present.
                    if( localWins ) {
                        strongItems = ((AmoContact) dbModel).getLeads();
                        weakItems = ((AmoContact) extModel).getLeads();
                    } else {
                        strongItems = ((AmoContact) extModel).getLeads();
                        weakItems = ((AmoContact) dbModel).getLeads();
                    }
                    ArrayListMerge<AmoLead> aml = new ArrayListMerge<AmoLead>() {
                        long id;
                        int _id;

                        @Override
                        boolean processShadowIteration(JSONArray shadowArray, int i) {
                            boolean result = false;
                            JSONObject shadowLead = shadowArray.optJSONObject(i);
                            if( shadowLead != null ) {
                                // A missing id or _id reads as -1, so a shadow entry without a
                                // server id can match only by _id.
                                id = shadowLead.optLong("id", -1);
                                _id = shadowLead.optInt("_id", -1);
                                result = true;
                            }
                            return result;
                        }

                        @Override
                        boolean isEqualsShadow(AmoLead model) {
                            // A lead matches the shadow entry by local _id, or by server id when
                            // that id is positive.
                            return model._id == _id || ( id > 0 && model.id == id );
                        }

                        @Override
                        boolean isIntersected(AmoLead model, AmoLead model2) {
                            return model._id == model2._id || ( model.id > 0 && model.id == model2.id );
                        }
                    };
                    ((AmoContact)extModel).setLeads(aml.merge(strongItems, weakItems, shadow.optJSONArray(_LINKED_LEADS_ID)));
                }

                // merge CustomFields AmoModel.wCustomFields

                if( extModel instanceof AmoModel.wCustomFields ) {
                    ArrayList<AmoCustomFieldValue> strongItems;
                    ArrayList<AmoCustomFieldValue> weakItems;
                    if( localWins ) {
                        strongItems = ((AmoModel.wCustomFields) dbModel).getCustomFields();
                        weakItems = ((AmoModel.wCustomFields) extModel).getCustomFields();
                    } else {
                        strongItems = ((AmoModel.wCustomFields) extModel).getCustomFields();
                        weakItems = ((AmoModel.wCustomFields) dbModel).getCustomFields();
                    }
                    // type is reassigned above, so it cannot be captured by the anonymous class;
                    // this final copy is captured instead.
                    final int fieldType = type;
                    ArrayListMerge<AmoCustomFieldValue> aml = new ArrayListMerge<AmoCustomFieldValue>() {
                        int custom_field_id;
                        boolean multiple;
                        int value_enum;
                        String value;
                        AmoCustomField f;

                        @Override
                        boolean processShadowIteration(JSONArray shadowArray, int i) {
                            boolean result = false;
                            JSONObject shadowCFV = shadowArray.optJSONObject(i);
                            if( shadowCFV != null ) {
                                // Entries whose field definition is not found return false and so
                                // remove nothing from the weak list.
                                AmoCustomField f = AmoAccount.getInstance().getCustomField(fieldType, shadowCFV.optInt("custom_field_id"));
                                if( f != null ) {
                                    custom_field_id = f.id;
                                    // For field types 4 and 5 the value is cleared, so
                                    // isEqualsShadow compares only value_enum for them.
                                    switch( f.type ) {
                                        case 4:
                                        case 5:
                                            value = null;
                                            value_enum = shadowCFV.optInt("value_enum");
                                            break;
                                        default:
                                            value = shadowCFV.optString("value");
                                            value_enum = shadowCFV.optInt("value_enum");
                                    }
                                    // multiple is true only when the definition's flag is exactly
                                    // "Y".
                                    multiple = f.multiple.equals("Y");
                                    result = true;
                                }
                            }

                            return result;
                        }

                        @Override
                        boolean isEqualsShadow(AmoCustomFieldValue model) {
                            // For a single-value field any value of the same field matches the
                            // shadow; for a multiple field the enum must match and the value must
                            // match unless the shadow value is null.
                            return model.custom_field_id == custom_field_id && ( ! multiple || (
                                    (value == null || value.equals(model.value)) &&
                                    value_enum == model.value_enum
                                )
                            );
                        }

                        @Override
                        boolean isIntersected(AmoCustomFieldValue model, AmoCustomFieldValue model2) {
                            // A value of a multiple field matches only the same value of the other
                            // side.
                            return model.custom_field_id == model2.custom_field_id &&
                                    ( ! model.isFieldMultiple() ||
                                        (
                                            model2.value_enum == model.value_enum &&
                                            ( model2.value == null || model2.value.equals(model.value) )
                                        )
                                    )
                            ;
                        }
                    };
                    ((AmoModel.wCustomFields)extModel).setCustomFields(aml.merge(strongItems, weakItems, shadow.optJSONArray(CUSTOM_FIELDS_VALUES)));
                }

                // merge Tags AmoModel.wTags

                if( extModel instanceof AmoModel.wTags ) {
                    ArrayList<AmoTag> strongItems;
                    ArrayList<AmoTag> weakItems;
                    if( localWins ) {
                        strongItems = ((AmoModel.wTags) dbModel).getTags();
                        weakItems = ((AmoModel.wTags) extModel).getTags();
                    } else {
                        strongItems = ((AmoModel.wTags) extModel).getTags();
                        weakItems = ((AmoModel.wTags) dbModel).getTags();
                    }
                    ArrayListMerge<AmoTag> aml = new ArrayListMerge<AmoTag>() {
                        int id;
                        String name;

                        @Override
                        boolean processShadowIteration(JSONArray shadowArray, int i) {
                            boolean result = false;
                            JSONObject shadowTag = shadowArray.optJSONObject(i);
                            if( shadowTag != null ) {
                                // A missing id reads as -1, so the match falls back to the name.
                                id = shadowTag.optInt("id", -1);
                                name = shadowTag.optString("name");
                                result = true;
                            }
                            return result;
                        }

                        @Override
                        boolean isEqualsShadow(AmoTag model) {
                            // optString returns an empty string for a missing name, so name is
                            // never null here and tags match by positive id or by equal name.
                            return ( id > 0 && id == model.id ) || name.equals(model.name);
                        }

                        @Override
                        boolean isIntersected(AmoTag model, AmoTag model2) {
                            // Tags without a positive id never count as intersecting, so they are
                            // never dropped by this check.
                            return model.id > 0 && model.id == model2.id;
                        }
                    };
                    ((AmoModel.wTags)extModel).setTags(aml.merge(strongItems, weakItems, shadow.optJSONArray(TAGS)));
                }
            }
        }
        return extModel;
    }

    /**
     * Returns true when the local field value equals the value stored under dbName in the shadow,
     * meaning the field was not changed locally since the last sync.
     */
    private boolean equals(String dbName, JSONObject shadow, Field f, AmoSyncModel dbModel) throws IllegalAccessException {
        boolean isDifferent = false;
        Class<?> type = f.getType();
        Object dbObj = null;
        try { dbObj = f.get(dbModel); } catch (NullPointerException e) {}
        if( type.equals(String.class) ) {
            // optString returns an empty string for a missing key, so an empty local string counts
            // as unchanged.
            String shadowStr = shadow.optString(dbName);
            if( shadowStr == null ) {
                if (dbObj != null) isDifferent = true;
            } else {
                if( ! shadowStr.equals(dbObj) ) isDifferent = true;
            }
        } else if( type.equals(int.class) || type.equals(Integer.class) ) {
            // optInt returns 0 for a missing key, so a local 0 counts as unchanged; the same holds
            // for the long, double and boolean branches with their defaults.
            if( shadow.optInt(dbName) != (Integer) dbObj )
                isDifferent = true;
        } else if( type.equals(long.class) || type.equals(Long.class) ) {
            if( shadow.optLong(dbName) != (Long) dbObj )
                isDifferent = true;
        } else if( type.equals(double.class) || type.equals(Double.class) ) {
            if( shadow.optDouble(dbName) != (Double) dbObj )
                isDifferent = true;
        } else if( type.equals(boolean.class) || type.equals(Boolean.class) ) {
            if( shadow.optBoolean(dbName) != (Boolean) dbObj )
                isDifferent = true;
        } else {
            // => each class must have method .equals(Object obj)
            Object shadowObj;
            // For other types the raw JSON value is compared with equals; a missing key makes get
            // throw, which counts as a change.
            try {
                shadowObj = shadow.get(dbName);
                if( shadowObj == null ) {
                    if (dbObj != null) isDifferent = true;
                } else {
                    if (shadowObj.equals(dbObj) == false)
                        isDifferent = true;
                }
            } catch (JSONException e) {
                isDifferent = true;
            }
        }
        return ! isDifferent;
    }

    /**
     * Returns the parsed snapshot, or null when id or element_type is 0, no row exists or the
     * stored text is not valid JSON.
     */
    public JSONObject getData(long id, int element_type) {
        JSONObject result = null;
        if( id != 0 && element_type != 0 ) {
            Cursor c = getReadableDatabase().rawQuery("SELECT " + DATA +
                            " FROM Shadow " +
                            " WHERE " + ID + " = " + id +
                            " AND " + ELEMENT_TYPE + " = " + element_type,
                    null
            );
            // The unique constraint means at most one row matches, so only the first is read.
            if (c.moveToFirst()) {
                try {
                    result = new JSONObject(c.getString(0));
                } catch (JSONException e) {
                    if(Log.Enabled()) Log.W(e);
                }
            }
            c.close();
        }
        return result;
    }

    /**
     * Each subclass keeps the current shadow entry in its own fields: processShadowIteration loads
     * entry i, then isEqualsShadow compares weak items against it. That is why the two are always
     * called in this order.
     */
    abstract class ArrayListMerge<T extends AmoModel> {
        /**
         * Merge operation between strongItems, weakItems and shadowArray
         * Algorithm based on Venn diagram logic:
         * Take away from weakItems all new items added in shadow and present in strongItems
         * Add strongItems
         * Add remaining weakItems which are not present in strongItems ( intersected by Venn diagram )
         * @param strongItems chosen items
         * @param weakItems rejected items
         * @param shadowArray shadow logic
         * @return merged ArrayList
         */
        ArrayList<T> merge(ArrayList<T> strongItems, ArrayList<T> weakItems, JSONArray shadowArray) {
            // An empty weak list returns strong unchanged. An empty strong list with no shadow
            // returns the weak list itself. Otherwise items are added into strongItems, changing
            // the caller's list.
            if (weakItems.size() > 0 ) {
                if (strongItems.size() <= 0 && (shadowArray == null || shadowArray.length() == 0)) {
                    strongItems = weakItems;
                } else {
                    if( shadowArray != null && shadowArray.length() > 0 ) {
                        for(int i = 0; i < shadowArray.length(); i++) {
                            // Shadow entries that processShadowIteration rejects are skipped.
                            if (processShadowIteration(shadowArray, i)) {
                                for (int j = 0; j < weakItems.size(); j++) {
                                    T m = weakItems.get(j);
                                    if( m != null ) {
                                        // A weak item that is in the shadow existed at the last
                                        // sync; the winner keeps it only if it is still in strong,
                                        // so removing it here keeps a deletion made on the winning
                                        // side.
                                        if( isEqualsShadow(m) ) {
                                            weakItems.set(j, null);
                                        } else {
                                            for (T m2 : strongItems) {
                                                if( m2 != null && isIntersected(m, m2) ) {
                                                    weakItems.set(j, null);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Drops weak items the strong list already has. Example: strong [A,B], weak
                    // [B',C,D], shadow [D]: D goes via the shadow and B' via intersection with B,
                    // giving [A,B,C].
                    for(int i = 0; i < weakItems.size(); i++) {
                        T m = weakItems.get(i);
                        if( m != null ) {
                            for (T m2 : strongItems) {
                                if( m2 != null && isIntersected(m, m2) ) {
                                    weakItems.set(i, null);
                                }
                            }
                        }
                    }
                    // Surviving weak items are appended after all strong items, keeping their
                    // relative order.
                    for(T m: weakItems ) {
                        if( m != null) {
                            strongItems.add(m);
                        }
                    }
                }
            }
            return strongItems;
        }

        /**
         * Returns false for an entry that cannot be used, so the caller skips it.
         */
        abstract boolean processShadowIteration(JSONArray shadowArray, int i);
        abstract boolean isEqualsShadow(T model);
        abstract boolean isIntersected(T model, T model2);
    }
}
