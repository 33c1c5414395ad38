/*
 * Attaches the current user and one custom field's properties to Crashlytics as string keys, so
 * they go along with later crash reports. sendCustomFieldDump reads the user through the three
 * getters, each of which catches its own failure and falls back to null or 0. Every value passes
 * through setString, which writes the literal "null" in place of a missing value.
 */
package com.pelvetra.amocrm.utils;

import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoCustomField;

public class CrashlyticsUtils {
    public static final String NULL = "null";

    public static final String CUSTOM_FIELD_ID = "customField_id";
    public static final String CUSTOM_FIELD_TYPE = "customField_type";
    public static final String CUSTOM_FIELD_CODE = "customField_code";
    public static final String CUSTOM_FILED_ENUMS = "customFiled_enums";
    public static final String CUSTOM_FILED_MULTIPLE = "customFiled_multiple";
    public static final String CUSTOM_FILED_NAME = "customFiled_name";
    public static final String CUSTOM_FIELD_ELEMENT_TYPE = "customField_element_type";

    public static final String USER_ID = "User_id";
    public static final String USER_NAME = "User_name";
    public static final String USER_LOGIN = "User_login";

    public static void sendCustomFieldDump(AmoCustomField field) {
        // field must not be null: dereferencing it throws, and the catch below only prints the
        // exception, leaving the three user keys already set.
        try {

                setString(USER_NAME, getUserName());
                setString(USER_ID, String.valueOf(getUserId()));
                setString(USER_LOGIN, getUserLogin());
                setString(CUSTOM_FIELD_ID, String.valueOf(field.id));
                setString(CUSTOM_FIELD_TYPE, String.valueOf(field.type));
                setString(CUSTOM_FIELD_CODE, field.code);
                setString(CUSTOM_FILED_ENUMS, field.enums);
                setString(CUSTOM_FILED_MULTIPLE, field.multiple);
                setString(CUSTOM_FILED_NAME, field.name);
                setString(CUSTOM_FIELD_ELEMENT_TYPE, String.valueOf(field.element_type));

        }
        catch (Exception e){
            e.printStackTrace();
        }


    }


    @Nullable
    private static String getUserLogin() {
        String ret = null;
        try{
            ret = AmoAccount.getInstance().getCurrentUser().login;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return  ret;
    }

    /**
     * Returns 0 when there is no account or current user, so the User_id key then reads "0" rather
     * than "null".
     */
    private static int getUserId() {
        int ret = 0;
        try{
            ret = AmoAccount.getInstance().getCurrentUser().id;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return  ret;
    }

    @Nullable
    private static String getUserName() {
        String ret = null;
        try {
            ret = AmoAccount.getInstance().getCurrentUser().name;
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return  ret;
    }

    /**
     * A missing value is still written, as the text null, so a key from a later report never keeps
     * an older value by being skipped.
     */
    private static void setString(String id_field, String value) {
        if (value != null) {
            Crashlytics.setString(id_field, value);
        } else {
            Crashlytics.setString(id_field, NULL);
        }
    }
}
