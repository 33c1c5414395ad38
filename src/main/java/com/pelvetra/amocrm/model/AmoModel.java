/*
 * Base class that maps public fields annotated with Sync.Property onto database columns and JSON
 * keys by reflection, but only for subclasses marked with Sync.Annotation. The populate methods
 * read values into those fields from a cursor, from JSON or from another model, while getJSON
 * writes them back out. Failures are caught and logged per field, so one bad field does not stop
 * the others. Settings carries per-instance bit flags, and getType maps a subclass to its element
 * type code.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;
import android.database.Cursor;

import com.pelvetra.amocrm.utils.log.Log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class AmoModel {

    /**
     * Holds the base class name even in subclasses, because the initializer refers to
     * AmoModel.class.
     */
    public final String TAG = AmoModel.class.getName();

    protected Context mContext;

    private AmoModel() {
    }

    public AmoModel(Context ctx) {
        mContext = ctx;
    }

    /*
     * Sets current model context
     */
    public void setContext(Context ctx) {
        this.mContext = ctx;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isSynced() {
        boolean res = false;
        // getField finds public fields including inherited ones; if either field is missing, the
        // exception is logged and false is returned.
        Class<? extends AmoModel> cl = this.getClass();
        if (cl.isAnnotationPresent(Sync.Annotation.class)) {
            Field synced;
            Field _id;
            try {
                synced = cl.getField("synced");
                _id = cl.getField("_id");
                // Both conditions are needed: for example synced = 1 with _id = 0 still gives
                // false.
                if (synced != null && synced.getInt(this) > 0 && _id != null && _id.getInt(this) > 0)
                    res = true;
            } catch (Exception e) {
                if (Log.Enabled())
                    Log.W(cl.getName(), e);
            }
        }

        return res;
    }

    /**
     * Merges rather than overwrites: only values that are non-null, non-zero and non-empty are
     * copied, so a zero status_id in obj leaves this object's value unchanged. Boolean fields are
     * copied even when false.
     */
    public void populate(AmoModel obj) {
        Class<? extends AmoModel> cl = this.getClass();
        Class<? extends AmoModel> objcl = obj.getClass();

        if (cl.isAnnotationPresent(Sync.Annotation.class)) {

            Field[] fields = cl.getFields();
            // Requires obj's class to be this object's class or one of its superclasses; otherwise
            // nothing is copied.
            if (objcl.isAssignableFrom(cl)) {
                for (Field f : fields) {
                    if (f.isAnnotationPresent(Sync.Property.class)) {

                        try {
                            // getDeclaredField sees only fields declared directly on obj's class,
                            // so an inherited annotated field throws NoSuchFieldException here,
                            // which is logged and skipped.
                            Field objf = objcl.getDeclaredField(f.getName());
                            Object objProp = objf.get(obj);
                            if (objProp != null && // not null value
                                    !(f.getType().equals(int.class) && Integer.valueOf(
                                            objProp.toString()).intValue() == 0) // not
                                                                                 // zero
                                                                                 // int
                                    && !(f.getType().equals(byte.class) && Byte.valueOf(
                                            objProp.toString()).byteValue() == 0)
                                    && !(f.getType().equals(short.class) && Short.valueOf(
                                            objProp.toString()).shortValue() == 0)
                                    && !(f.getType().equals(long.class) && Long.valueOf(
                                            objProp.toString()).longValue() == 0)
                                    && !(f.getType().equals(float.class) && Float.valueOf(
                                            objProp.toString()).floatValue() == 0)
                                    && !(f.getType().equals(double.class) && Double.valueOf(
                                            objProp.toString()).doubleValue() == 0)
                                    && !(f.getType().equals(String.class) && objProp.toString()
                                            .equals("")))

                                f.set(this, objf.get(obj));
                        } catch (Exception e) {
                            if (Log.Enabled())
                                Log.W(cl.getName() + "populate Exception f=" + f.getName(), e);
                        }
                    }
                }
            } else
                System.out.println("populate: wrong class type clname=" + cl.toString());

        }
    }

    /**
     * Only fields with a non-empty dbName are read; a column missing from the cursor (index -1)
     * leaves the field unchanged.
     */
    public void populate(Cursor c) {
        Class<? extends AmoModel> cl = this.getClass();

        if (cl.isAnnotationPresent(Sync.Annotation.class)) {

            Field[] fields = cl.getFields();
            for (Field f : fields) {
                if (f.isAnnotationPresent(Sync.Property.class)) {
                    Sync.Property ap = f.getAnnotation(Sync.Property.class);
                    try {
                        if (!ap.dbName().equals("")) {
                            int idx = c.getColumnIndex(ap.dbName());
                            if (idx >= 0) {
                                // Any field that is not a String is read with getInt and passed to
                                // Field.set, which widens the value to long or double fields; for
                                // types it cannot convert to, the exception is logged.
                                if (f.getType().equals(String.class)) {
                                    String value = c.getString(idx);
                                    f.set(this, value);
                                } else
                                    f.set(this, c.getInt(idx));
                            }
                        }
                    } catch (Exception e) {
                        if (Log.Enabled())
                            Log.W(cl.getName() + " populate from Cursor Exception f="
                                    + f.getName(), e);
                    }
                }
            }

        }

    }

    /**
     * Only fields with a non-empty jsonName are read. A key that is missing or JSON null leaves
     * the field unchanged, and field types not listed below, such as boolean or LinkedList, are
     * ignored here.
     */
    public void populate(JSONObject json) throws JSONException {
        Class<? extends AmoModel> cl = this.getClass();

        if (cl.isAnnotationPresent(Sync.Annotation.class)) {

            Field[] fields = cl.getFields();
            for (Field f : fields) {
                if (f.isAnnotationPresent(Sync.Property.class)) {
                    Sync.Property ap = f.getAnnotation(Sync.Property.class);
                    try {
                        if (!ap.jsonName().equals("") && !json.isNull(ap.jsonName())) {
                            if (f.getType().equals(String.class)) {
                                // parseString defaults to true, so strings are entity-decoded
                                // unless a property opts out.
                                if (ap.parseString())
                                    f.set(this, AmoModel.parseString(json.getString(ap.jsonName())));
                                else
                                    f.set(this, json.getString(ap.jsonName()));
                            } else if (f.getType().equals(int.class)
                                    || f.getType().equals(Integer.class)
                                    || f.getType().equals(byte.class)
                                    || f.getType().equals(byte.class)) {
                                f.set(this, json.optInt(ap.jsonName(), 0));
                            } else if (f.getType().equals(long.class)) {
                                f.set(this, json.optLong(ap.jsonName(), 0));
                            } else if (f.getType().equals(Double.class)
                                    || f.getType().equals(double.class)) {
                                f.set(this, json.optDouble(ap.jsonName(), 0));
                            }
                        }
                    } catch (Exception e) {
                        if (Log.Enabled())
                            Log.W(cl.getSimpleName() + " populate from json Exception f="
                                    + f.getName(), e);
                    }
                }
            }

        }
    }

    /**
     * Decodes only these four entities, in this order. Because &amp; is done after &quot;,
     * "&amp;quot;" becomes "&quot;", not a quote.
     */
    public static String parseString(String s) {
        // Because &lt; is decoded after &amp;, "&amp;lt;" does become "<", unlike "&amp;quot;".
        return s.replaceAll("&quot;", "\"").replaceAll("&amp;", "&").replaceAll("&gt;", ">")
                .replaceAll("&lt;", "<");
    }

    /**
     * Lists annotated fields as name=value pairs, each followed by a space; an unannotated class
     * gives an empty string.
     */
    @Override
    public String toString() {
        String result = "";
        Class<? extends AmoModel> cl = this.getClass();

        if (cl.isAnnotationPresent(Sync.Annotation.class)) {

            Field[] fields = cl.getFields();
            for (Field f : fields) {
                if (f.isAnnotationPresent(Sync.Property.class)) {
                    try {
                        result += f.getName()
                                + "="
                                + (f.get(this) != null ? f.get(this).toString() : "null")
                                + " ";
                    } catch (Exception e) {
                        if (Log.Enabled())
                            Log.W(cl.getName() + "toString Exception f=" + f.getName(), e);
                    }
                }
            }

        }
        return result;
    }

    /**
     * Unlike populate(JSONObject), this checks only that the key is present with has, applies no
     * entity decoding, and also handles LinkedList, boolean and other field types.
     */
    public void populateStrict(JSONObject json) throws JSONException {
        if (json == null)
            return;
        Class<? extends AmoModel> cl = this.getClass();

        if (cl.isAnnotationPresent(Sync.Annotation.class)) {

            Field[] fields = cl.getFields();
            for (Field f : fields) {
                if (f.isAnnotationPresent(Sync.Property.class)) {
                    Sync.Property ap = f.getAnnotation(Sync.Property.class);
                    try {
                        if (json.has(ap.jsonName())) {
                            if (f.getType().equals(String.class)) {
                                f.set(this, json.getString(ap.jsonName()));
                            } else if (f.getType().equals(int.class)
                                    || f.getType().equals(Integer.class)) {
                                // The fallback argument is evaluated on every call, so a
                                // non-numeric value such as "abc" throws NumberFormatException; it
                                // is logged and the field is left unchanged.
                                f.set(this,
                                        json.optInt(ap.jsonName(),
                                                Integer.valueOf(json.getString(ap.jsonName()))));
                            } else if (f.getType().equals(long.class) || f.getType().equals(Long.class)) {
                                f.set(this,
                                        json.optLong(ap.jsonName(),
                                                Long.valueOf(json.getString(ap.jsonName()))));
                            } else if (f.getType().equals(double.class)
                                    || f.getType().equals(Double.class)) {
                                f.set(this, json.optDouble(ap.jsonName(), Double.valueOf(json
                                        .getString(ap.jsonName()))));
                            } else if (f.getType().equals(LinkedList.class)) {
                                // Expects an array of string arrays, e.g. [["a","b"],["c"]], which
                                // becomes a list of two String[] elements.
                                LinkedList<String[]> list = new LinkedList<String[]>();
                                JSONArray ar = json.getJSONArray(ap.jsonName());
                                for (int i = 0; i < ar.length(); i++) {
                                    JSONArray ar2 = ar.getJSONArray(i);
                                    String[] strings = new String[ar2.length()];
                                    for (int k = 0; k < ar2.length(); k++)
                                        strings[k] = ar2.getString(k);
                                    list.add(strings);
                                }
                                f.set(this, list);
                            } else if (f.getType().equals(boolean.class) || f.getType().equals(Boolean.class)) {
                                // optBoolean returns false when the value cannot be read as a
                                // boolean.
                                f.set(this, json.optBoolean(ap.jsonName()));
                            } else
                                f.set(this, json.get(ap.jsonName()));
                        }
                    } catch (Exception e) {
                        if (Log.Enabled())
                            Log.W(cl.getSimpleName() + " populate from json Exception f="
                                    + f.getName(), e);
                    }
                }
            }

        }
    }

    /**
     * Writes each annotated field under its jsonName, boxing primitives. With org.json, putting a
     * null value removes the key, so null strings are left out, and types not listed here are
     * skipped.
     */
    public JSONObject getJSON() {
        Class<? extends AmoModel> cl = this.getClass();
        JSONObject json = new JSONObject();
        if (cl.isAnnotationPresent(Sync.Annotation.class)) {

            Field[] fields = cl.getFields();
            for (Field f : fields) {
                if (f.isAnnotationPresent(Sync.Property.class)) {
                    Sync.Property ap = f.getAnnotation(Sync.Property.class);
                    try {
                        if (f.getType().equals(String.class)) {
                            json.put(ap.jsonName(), f.get(this));
                        } else if (f.getType().equals(int.class) || f.getType().equals(Integer.class)) {
                            json.put(ap.jsonName(), f.get(this));
                        } else if (f.getType().equals(long.class) || f.getType().equals(Long.class)) {
                            json.put(ap.jsonName(), f.get(this));
                        } else if (f.getType().equals(double.class)
                                || f.getType().equals(Double.class)) {
                            json.put(ap.jsonName(), f.get(this));
                        } else if (f.getType().equals(LinkedList.class)) {
                            // A null list is omitted; otherwise each String[] becomes a nested
                            // JSONArray, the reverse of populateStrict.
                            LinkedList<String[]> list = (LinkedList<String[]>) f.get(this);
                            if (list != null) {
                                JSONArray jsonArray = new JSONArray();
                                for (String[] strings : list) {
                                    JSONArray jstrings = new JSONArray();
                                    for (String str : strings) {
                                        jstrings.put(str);
                                    }
                                    jsonArray.put(jstrings);
                                }
                                json.put(ap.jsonName(), jsonArray);
                            }
                        } else if (f.getType().equals(boolean.class) || f.getType().equals(Boolean.class)) {
                            json.put(ap.jsonName(), f.get(this));
                        }
                    } catch (Exception e) {
                        if (Log.Enabled())
                            Log.W(cl.getSimpleName() + " populate from json Exception f="
                                    + f.getName(), e);
                    }
                }
            }

        }
        return json;
    }

    /**
     * Same output as getJSON(), except that with fromDb set the keys are the dbName values, which
     * can be used to build a row-shaped object.
     */
    public JSONObject getJSON(boolean fromDb) {
        Class<? extends AmoModel> cl = this.getClass();
        JSONObject json = new JSONObject();
        String fieldName;
        if (cl.isAnnotationPresent(Sync.Annotation.class)) {

            Field[] fields = cl.getFields();
            for (Field f : fields) {
                if (f.isAnnotationPresent(Sync.Property.class)) {
                    Sync.Property ap = f.getAnnotation(Sync.Property.class);
                    if (fromDb)
                        fieldName = ap.dbName();
                    else
                        fieldName = ap.jsonName();
                    try {
                        if (f.getType().equals(String.class)) {
                            json.put(fieldName, f.get(this));
                        } else if (f.getType().equals(int.class) || f.getType().equals(Integer.class)) {
                            json.put(fieldName, f.get(this));
                        } else if (f.getType().equals(long.class) || f.getType().equals(Long.class)) {
                            json.put(fieldName, f.get(this));
                        } else if (f.getType().equals(double.class)
                                || f.getType().equals(Double.class)) {
                            json.put(fieldName, f.get(this));
                        } else if (f.getType().equals(LinkedList.class)) {
                            LinkedList<String[]> list = (LinkedList<String[]>) f.get(this);
                            if (list != null) {
                                JSONArray jsonArray = new JSONArray();
                                for (String[] strings : list) {
                                    JSONArray jstrings = new JSONArray();
                                    for (String str : strings) {
                                        jstrings.put(str);
                                    }
                                    jsonArray.put(jstrings);
                                }
                                json.put(fieldName, jsonArray);
                            }
                        } else if (f.getType().equals(boolean.class) || f.getType().equals(Boolean.class)) {
                            json.put(fieldName, f.get(this));
                        }
                    } catch (Exception e) {
                        if (Log.Enabled())
                            Log.W(cl.getSimpleName() + " populate from json Exception f="
                                    + f.getName(), e);
                    }
                }
            }

        }
        return json;
    }

    /**
     * Annotation is the class-level marker that every reflective method checks first; Property
     * names the column and key for each field.
     */
    public interface Sync {
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.TYPE)
        public @interface Annotation {

        }

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        public @interface Property {
            public String dbName() default "";

            public String jsonName() default "";

            /**
             * Read only by populate(JSONObject) to decide whether string values get
             * entity-decoded.
             */
            public boolean parseString() default true;
        }

        public void populate(AmoModel obj);

        public void populate(Cursor cursor);

        public void populate(JSONObject json) throws JSONException;
    }

    public interface wCustomFields {
        public ArrayList<AmoCustomFieldValue> getCustomFields();

        public void setCustomFields(ArrayList<AmoCustomFieldValue> fieldVals);
    }

    public interface wTags {
        public ArrayList<AmoTag> getTags();

        public void setTags(ArrayList<AmoTag> tags);
    }

    /**
     * Each model instance has its own flag set, starting empty.
     */
    public Settings settings = new Settings();

    public static class Settings {

        /**
         * The flags are distinct powers of two, so several can be combined in one int.
         */
        public static final int DONT_SYNC_DEPENDENCIES = 1;
        public static final int BACKUP_SHADOW = 2;
        public static final int DONT_UPDATE_CACHE = 4;

        private int set = 0;

        public void add(int setting) {
            set |= setting;
        }

        public void remove(int setting) {
            // The contains check stops XOR from setting a flag that was absent: with set = 1,
            // remove(2) leaves 1 instead of giving 3.
            if (this.contains(setting))
                set ^= setting;
        }

        public boolean contains(int setting) {
            // True only if every bit in setting is present: with set = 1, contains(3) computes 1|3
            // = 3, which is not 1, so it returns false; contains(0) is always true.
            return set == (set | setting);
        }

    }

    // Returns object type according to it's class
    public int getType() {
        // Contacts report their own type field, leads return 2, tasks return AmoTask.TYPE_TASK,
        // and any other model, such as AmoLink, returns -1.
        int res = -1;

        if (this instanceof AmoContact)
            res = ((AmoContact) this).type;
        else if (this instanceof AmoLead)
            res = AmoLead.TYPE_LEAD;
        else if (this instanceof AmoTask)
            res = AmoTask.TYPE_TASK;

        return res;
    }
}
