/*
 * Builds the form parameters for pushing contacts or companies to the set endpoints. The contact
 * list comes from getDataToPush once and is cached in updateContactList by whichever of
 * hasDataToPush or populateNameValuePairList runs first, so later calls reuse the same objects.
 * populateNameValuePairList writes one block of keys per contact through _postContacts, which adds
 * the fixed fields, the custom fields grouped by field id through _populatePostCustomFields, the
 * tags and the linked leads, before the parent adds its own pairs. Subclasses supply the action
 * and the contact type.
 */
package com.pelvetra.amocrm.sync;

import android.content.Context;
import android.util.Log;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.Utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class SyncContactPushObject extends SyncPushObject implements SyncInterface {
    public final String TAG = SyncContactPushObject.class.getName();

    Context mContext;
    protected DbHelper mDbHelper;

    /**
     * Null until first needed; once loaded it is not refreshed by this class.
     */
    ArrayList<AmoContact> updateContactList;

    protected ArrayList<AmoContact> appendDelta(ArrayList<AmoContact> list) {
        // Adds the stored delta time to each contact's last_modified in place and returns the same
        // list; a delta of 30 turns 1000 into 1030.
        int delta = SharedPreferencesHelper.getInstance(mContext).getDeltaTime();

        for (AmoContact c : list) {
            c.last_modified += delta;
        }

        return list;
    }

    public SyncContactPushObject() {
    }

    @Override
    abstract public String getAction();

    @Override
    public String getUrl() {
        String accountUrl = null;
        // The contact type picks the contacts or company set endpoint on the shared account's
        // subdomain; any other type yields null.
        switch( getContactType() ) {
            case AmoContact.TYPE_CONTACT:
                accountUrl = HttpRequestClient.getAccountUrl(AmoAccount.getInstance().subdomain, "private/api/v2/json/contacts/set");
                break;
            case AmoContact.TYPE_COMPANY:
                accountUrl = HttpRequestClient.getAccountUrl(AmoAccount.getInstance().subdomain, "private/api/v2/json/company/set");
                break;
        }

        return accountUrl;
    }

    @Override
    public boolean hasDataToPush() {
        // Loads and caches the list on the first call, so the count checked here comes from the
        // same list that populateNameValuePairList later sends.
        if (updateContactList == null) {
            updateContactList = getDataToPush();
        }

        return updateContactList.size() > 0;
    }

    public abstract int getContactType();

    public ArrayList<AmoContact> getDataToPush() {
        return null;
    }

    @Override
    public void populateNameValuePairList(List<Map.Entry<String, String>> np) {
        if (updateContactList == null) {
            updateContactList = getDataToPush();
        }

        for (AmoContact contact : updateContactList) {
            _postContacts(getAction(), np, contact);
        }

        super.populateNameValuePairList(np);
    }

    /**
     * Every key is prefixed with the action and the contact's local _id, for example
     * request[contacts][add][7][name] for _id 7, so several contacts share one request without
     * clashing.
     */
    private void _postContacts(String action, List<Map.Entry<String, String>> params, AmoContact contact) {
        // A last_modified earlier than date_create is raised to it before being sent, so 400 with
        // a date_create of 500 becomes 500.
        if (contact.last_modified < contact.date_create) {
            contact.last_modified = contact.date_create;
        }


        Log.e("POST CONTACT", "company: "+contact.getCompany().id+" leads: "+ Utils.implode("\n", contact.getLeads()));
        // An update sends the server id; any other action sends the creation time instead.
        if ( action.equals("update") ) {
            params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][id]", action, contact._id), String.valueOf(contact.id)));
        } else {
            params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][date_create]", action, contact._id), Integer.toString(contact.date_create)));
        }
        params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][name]", action, contact._id), contact.getName()));

        params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][linked_company_id]", action, contact._id), Long.toString(contact.getCompany().id)));

        // A responsible user id of zero or less is sent as an empty string.
        params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][responsible_user_id]", action, contact._id), contact.responsible_user_id > 0 ? String.valueOf(contact.responsible_user_id) : ""));
        params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][last_modified]", action, contact._id), Integer.toString(contact.last_modified)));

        // populate custom fields
        HashMap<Integer, ArrayList<AmoCustomFieldValue>> valuesByField = new HashMap<Integer, ArrayList<AmoCustomFieldValue>>();
        // Values are grouped by custom_field_id so that each field gets one block. The blocks are
        // numbered 0, 1, 2 in HashMap key order, which need not match the order the values came
        // in.
        for (AmoCustomFieldValue customFieldValue : contact.getCustomFields()) {
            ArrayList<AmoCustomFieldValue> customFieldValues = valuesByField.get(customFieldValue.custom_field_id);
            if (customFieldValues == null) {
                customFieldValues = new ArrayList<AmoCustomFieldValue>();
            }
            customFieldValues.add(customFieldValue);
            valuesByField.put(customFieldValue.custom_field_id, customFieldValues);
        }

        int i = 0;
        for (Integer custom_field_id : valuesByField.keySet() ) {
            ArrayList<AmoCustomFieldValue> customFieldValues = valuesByField.get(custom_field_id);
            _populatePostCustomFields(action, params, contact, customFieldValues, i++);
        }

        params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][tags]", action, contact._id), Utils.implode(",", contact.getTags())));

        // Only plain contacts carry lead links. With no leads, linked_leads_id is sent with a null
        // value; otherwise each lead id goes under its own index starting at 0.
        if (contact.type == AmoContact.TYPE_CONTACT) {
            int k = 0;
            if (contact.getLeads().size() == 0) {
                params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][linked_leads_id]", action, contact._id), null));
            } else {
                for (AmoLead lead : contact.getLeads()) {
                    params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][linked_leads_id][%d]", action, contact._id, k), Long.toString(lead.id)));
                    k++;
                }
            }
        }
    }

    private void _populatePostCustomFields(String action, List<Map.Entry<String, String>> params, AmoContact contact, ArrayList<AmoCustomFieldValue> values, int i) {
        // An empty group adds nothing. The field id and code come from the first value, since
        // every value in the group shares that field id.
        if (values.size() == 0) {
            return;
        }

        params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][custom_fields][%d][id]", action, contact._id, i),
                String.valueOf(values.get(0).custom_field_id)));
        params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][custom_fields][%d][code]", action, contact._id, i),
                values.get(0).code));

        int j = 0;
        for (AmoCustomFieldValue f : values) {
            // The field definition is looked up on the shared account for this contact type, once
            // for each value.
            switch( AmoAccount.getInstance().getCustomField(contact.type, f.custom_field_id).type ) {
                case 4:
                    params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][custom_fields][%d][values][%d][enum]", action, contact._id, i, j), String.valueOf(f.value_enum)));
                default:
                    params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][custom_fields][%d][values][%d][value]", action, contact._id, i, j), f.value));
                    params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][custom_fields][%d][values][%d][enum]", action, contact._id, i, j), String.valueOf(f.value_enum)));
                    break;
                case 5:
                    j = 0;
                    // Type 5 splits the comma-separated value into one indexed entry per id, so
                    // "3,8" gives values[0]=3 and values[1]=8.
                    for( String id : f.value.split(",") ) {
                        params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][custom_fields][%d][values][%d]", action, contact._id, i, j), id));
                        j++;
                    }
                    break;
                case 13:
                    // Type 13 pairs the parts of value split on %%% with the comma-separated
                    // subtype numbers, naming each part through toAddressLine: value "Main
                    // St%%%Springfield" with subtype "1,3" sends address_line_1 Main St and city
                    // Springfield. A null value or subtype returns from the method, so no later
                    // values of the field are added.
                    if( f.value != null && f.subtype != null ) {
                        String[] vals = f.value.split("%%%");
                        String[] subtypes = f.subtype.split(",");

                        for(j = 0; j < vals.length; j++) {
                            params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][custom_fields][%d][values][%d][subtype]", action, contact._id, i, j),
                                    toAddressLine(Integer.valueOf(subtypes[j]))));
                            String val = vals[j];
                            params.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[contacts][%s][%d][custom_fields][%d][values][%d][value]", action, contact._id, i, j), val));
                        }
                        break;
                    }
                    return;
            }
            j++;
        }
    }

    /**
     * Maps subtype numbers 1 to 6 to the address part names used in the request keys; any other
     * number gives null.
     */
    public static String toAddressLine(int line) {
        String s = null;

        switch(line) {
            case 1:
                s = "address_line_1";
                break;
            case 2:
                s = "address_line_2";
                break;
            case 3:
                s = "city";
                break;
            case 4:
                s = "state";
                break;
            case 5:
                s = "zip";
                break;
            case 6:
                s = "country";
                break;
        }

        return s;
    }

}
