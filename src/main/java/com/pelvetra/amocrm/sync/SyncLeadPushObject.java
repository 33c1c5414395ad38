/*
 * Builds the form body shared by the lead push steps that post to leads/set. Subclasses supply
 * getDataToPush and getAction. The list is loaded once into updateLeadList by hasDataToPush or
 * populateNameValuePairList, and each lead is flattened into "request[leads][action][_id][field]"
 * pairs, including custom fields whose layout depends on the account's field type. appendDelta
 * lets subclasses shift local timestamps before sending.
 */
package com.pelvetra.amocrm.sync;

import android.content.Context;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.Utils;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

abstract public class SyncLeadPushObject extends SyncPushObject implements
		SyncInterface {
	public final String TAG = SyncLeadPushObject.class.getName();
	Context mContext;
	protected DbHelper mDbHelper;
	/**
	 * Cached leads to push; this stays null until first loaded and is then reused, not reloaded,
	 * by the subclasses' reply handlers.
	 */
	ArrayList<AmoLead> updateLeadList;

	boolean success = true;

	/**
	 * Adds the stored delta time to each lead's last_modified in place and returns the same list;
	 * for example, 1000 with a delta of 25 becomes 1025.
	 */
	protected ArrayList<AmoLead> appendDelta(ArrayList<AmoLead> arLeads) {
		int serverDelta = SharedPreferencesHelper.getInstance(mContext)
				.getDeltaTime();
		for (AmoLead l : arLeads) {
			l.last_modified += serverDelta;
		}
		return arLeads;
	}

	@Override
	public String getUrl() {
		return HttpRequestClient.getAccountUrl(
				AmoAccount.getInstance().subdomain,
				"private/api/v2/json/leads/set");
	}

	@Override
	public boolean hasDataToPush() {
		if (updateLeadList == null) {
			updateLeadList = getDataToPush();
		}
		return updateLeadList.size() > 0;
	}

	public ArrayList<AmoLead> getDataToPush() {
		return null;
	}

	@Override
	public void populateNameValuePairList(
			List<Entry<String, String>> nameValuePairs) {
		if (updateLeadList == null) {
			updateLeadList = getDataToPush();
		}
		for (AmoLead l : updateLeadList) {
			_postLeads(getAction(), nameValuePairs, l);
		}
		// The lead pairs are added before the superclass adds its own.
		super.populateNameValuePairList(nameValuePairs);
	}

	private void _postLeads(String action,
			List<Entry<String, String>> nameValuePairs, AmoLead lead) {
		// last_modified is raised to at least date_create; for example, 90 with a date_create of
		// 100 is sent as 100.
		if (lead.last_modified < lead.date_create) {
			lead.last_modified = lead.date_create;
		}

		// Only "update" sends the server id, and every other action sends date_create instead.
		// Pairs are keyed by the local _id, so _id 7 under update gives
		// "request[leads][update][7][id]".
		if (action.equals("update")) {
			nameValuePairs.add(new SimpleEntry<String, String>(String.format(
					"request[leads][%s][%d][id]", action, lead._id),
					Long.toString(lead.id)));
		} else {
			nameValuePairs
					.add(new SimpleEntry<String, String>(String.format(
							"request[leads][%s][%d][date_create]", action,
							lead._id), Integer.toString(lead.date_create)));
		}

		nameValuePairs.add(new SimpleEntry<String, String>(String.format(
				"request[leads][%s][%d][name]", action, lead._id), lead.name));

		nameValuePairs
				.add(new SimpleEntry<String, String>(String.format(
						"request[leads][%s][%d][status_id]", action, lead._id),
						Integer.toString(lead.status_id)));

		nameValuePairs.add(new SimpleEntry<String, String>(String.format(
				"request[leads][%s][%d][responsible_user_id]", action, lead._id),
				String.valueOf(lead.responsible_user_id)));

		nameValuePairs.add(new SimpleEntry<String, String>(String.format(
				"request[leads][%s][%d][price]", action, lead._id),
				lead.price));

		nameValuePairs.add(new SimpleEntry<String, String>(String.format(
				"request[leads][%s][%d][linked_company_id]", action, lead._id),
				Long.toString(lead.getCompany().id)));

		nameValuePairs
				.add(new SimpleEntry<String, String>(String.format(
						"request[leads][%s][%d][last_modified]", action,
						lead._id), Integer.toString(lead.last_modified)));

		nameValuePairs.add(new SimpleEntry<String, String>(String.format(
				"request[leads][%s][%d][account_id]", action, lead._id),
				AmoAccount.getInstance().id));

		// i numbers this lead's custom fields from 0 in the keys.
		int i = 0;
		for (AmoCustomFieldValue f : lead.getCustomFields()) {
			_populatePostCustomFields(action, nameValuePairs, lead, f, i++);
		}
		nameValuePairs.add(new SimpleEntry<String, String>(String.format(
				"request[leads][%s][%d][tags]", action, lead._id), Utils
				.implode(",", new Object[]{lead.getTags()})));
	}

	private void _populatePostCustomFields(String action,
			List<Entry<String, String>> nameValuePairs, AmoLead lead,
			AmoCustomFieldValue f, int i) {
		nameValuePairs.add(new SimpleEntry<String, String>(String.format(
				"request[leads][%s][%d][custom_fields][%d][id]", action,
				lead._id, i), String.valueOf(f.custom_field_id)));

		nameValuePairs.add(new SimpleEntry<String, String>(String.format(
				"request[leads][%s][%d][custom_fields][%d][code]", action,
				lead._id, i), f.code));

		// j numbers the values of one custom field.
		int j = 0;
		String value;

		// The type is read from the account's lead field definition with this id. Types other than
		// 4, 5 and 13 send one value entry and one enum entry under values[0].
		switch (AmoAccount.getInstance().getCustomField(AmoLead.TYPE_LEAD, f.custom_field_id).type) {
		case 4:
			// enum field: the enum is sent first, then value and enum as for other fields
			nameValuePairs.add(new SimpleEntry<String, String>(String.format(
					"request[leads][%s][%d][custom_fields][%d][values][%d][enum]",
					action, lead._id, i, j), String.valueOf(f.value_enum)));
		default:
			value = f.value;
			nameValuePairs.add(new SimpleEntry<String, String>(String.format(
					"request[leads][%s][%d][custom_fields][%d][values][%d][value]",
					action, lead._id, i, j), value));
			value = String.valueOf(f.value_enum);
			nameValuePairs.add(new SimpleEntry<String, String>(String.format(
					"request[leads][%s][%d][custom_fields][%d][values][%d][enum]",
					action, lead._id, i, j), value));
			break;
		case 5:
			// Each comma-separated part becomes its own values entry, so "a,b" gives values[0]=a
			// and values[1]=b.
			for (String val : f.value.split(",")) {
				nameValuePairs.add(new SimpleEntry<String, String>(String.format(
						"request[leads][%s][%d][custom_fields][%d][values][%d]",
						action, lead._id, i, j++), val));
			}
			break;
		case 13:
			// Values split on "%%%" are paired by position with subtypes split on ","; value "Main
			// St%%%Paris" with subtype "1,3" sends address_line_1 = Main St and city = Paris. If
			// value or subtype is null, nothing is sent.
			if (f.value != null && f.subtype != null) {
				String[] values = f.value.split("%%%");
				String[] subtypes = f.subtype.split(",");
				for (j = 0; j < values.length; j++) {
					int subtype = Integer.valueOf(subtypes[j]);
					nameValuePairs
							.add(new SimpleEntry<String, String>(
									String.format(
											"request[leads][%s][%d][custom_fields][%d][values][%d][subtype]",
											action, lead._id, i, j),
									toAddressLine(subtype)));
					value = values[j];
					nameValuePairs
							.add(new SimpleEntry<String, String>(
									String.format(
											"request[leads][%s][%d][custom_fields][%d][values][%d][value]",
											action, lead._id, i, j), value));
				}
			}
			break;
		}

	}

	/**
	 * Maps 1 to 6 to address part names; any other number gives null.
	 */
	public static String toAddressLine(int i) {
		String ret;
		switch (i) {
		case 1:
			ret = "address_line_1";
			break;
		case 2:
			ret = "address_line_2";
			break;
		case 3:
			ret = "city";
			break;
		case 4:
			ret = "state";
			break;
		case 5:
			ret = "zip";
			break;
		case 6:
			ret = "country";
			break;
		default:
			ret = null;
			break;
		}
		return ret;
	}
}
