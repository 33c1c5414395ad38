/*
 * Represents a lead (deal) whose annotated fields are filled reflectively from a database cursor,
 * server JSON or another lead by the inherited populate methods. The JSON path additionally
 * resolves the linked company to its local record and builds custom-field values and tags.
 * Contacts, custom fields, tags, tasks and the company are loaded lazily from DbHelper on first
 * request and then cached, so a null cache means "not loaded yet". Price and creation-date helpers
 * format stored values using the account's currency and date pattern.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;
import android.database.Cursor;

import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для описания элементов Каталога сделок
 * 
 */
@AmoModel.Sync.Annotation
public class AmoLead extends AmoSyncModel implements AmoModel.wTags, AmoModel.wCustomFields {

	public final String TAG = AmoLead.class.getName();
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.amocrm.leads";
	/**
	 * Element type code for leads; it is passed when building custom fields and tags and is what
	 * AmoModel.getType returns for a lead.
	 */
	public static final int TYPE_LEAD = 2;

	/**
	 * Each collection below is null until loaded or set; the getters use null to decide whether to
	 * query the database.
	 */
	private ArrayList<AmoCustomFieldValue> customFieldValues;
	private ArrayList<AmoContact> mContacts;
	private ArrayList<AmoTask> mTasks;
	private AmoContact company;

	private ArrayList<AmoTag> tags;

	@Sync.Property(dbName = "name", jsonName = "name")
	public String name;

	@Sync.Property(dbName = "status_id", jsonName = "status_id")
	public int status_id;

	@Sync.Property(dbName = "group_id", jsonName = "group_id")
	public int group_id;

	@Sync.Property(dbName = "responsible_user_id", jsonName = "responsible_user_id")
	public int responsible_user_id;

	@Sync.Property(dbName = "date_create", jsonName = "date_create")
	public int date_create;

	@Sync.Property(dbName = "created_user_id", jsonName = "created_user_id")
	public int created_user_id;

	@Sync.Property(dbName = "price", jsonName = "price")
	public String price;
	
	/**
	 * Local database id of the company; it has no JSON key, so it is only derived from company_id
	 * in populate(JSONObject) or set through setCompany.
	 */
	@Sync.Property(dbName = "_company_id")
	public int _company_id;


	public AmoLead(Context ctx) {
		super(ctx);
	}

	@Override
	public void populate(Cursor c) {
		super.populate(c);
	}

	/**
	 * Server id of the linked company; it has no database column, so a cursor never fills it.
	 */
	@Sync.Property(jsonName = "linked_company_id")
	public long company_id;

	@Override
	public void populate(JSONObject json) throws JSONException {
		// Must run first because it fills company_id (from "linked_company_id") and the scalar
		// fields that the steps below depend on.
		super.populate(json);

		if (company_id > 0) {
			// Maps the server company id to a local contact; if none is stored locally,
			// _company_id keeps its previous value.
			company = DbHelper.getInstance().getContact().get(company_id);
			if (company != null)
				_company_id = company._id;
		}

		if (!json.isNull("custom_fields")) {
			JSONArray ar = json.getJSONArray("custom_fields");

			// Replaces any cached custom-field list with a fresh one built for this lead's current
			// local _id.
			customFieldValues = new ArrayList<AmoCustomFieldValue>();
			AmoCustomField.populateCustomFields(mContext, AmoLead.TYPE_LEAD, _id,
					ar, customFieldValues);
		}

		if (!json.isNull("tags")) {
			JSONArray tArray = json.getJSONArray("tags");

			// Unlike custom fields, an existing tag list is kept and the parsed tags are added to
			// it.
			if (tags == null)
				tags = new ArrayList<AmoTag>();

			AmoTag.populateTags(mContext, tArray, AmoLead.TYPE_LEAD, tags);
		}
	}

	@Override
	public void populate(AmoModel obj) {
		super.populate(obj);
		// Shares the other lead's lists by reference rather than copying them; a non-AmoLead
		// argument throws ClassCastException. Company and tasks are not carried over.
		customFieldValues = ((AmoLead) obj).customFieldValues;
		mContacts = ((AmoLead) obj).mContacts;
		tags = ((AmoLead) obj).tags;
	}

	public static String getPrice(Long price, Context mContext, Boolean with_currency) {
		// Groups digits using the default locale and swaps commas for spaces, e.g. 1234567 gives
		// "1,234,567" and then "1 234 567" where the locale groups with commas.
		return String.format("%,d", price).replace(',', ' ')
				+ (with_currency ? (" " + getCurrency(mContext)) : "");
	}

	public String getPrice(Boolean with_currency) {
		if (price != null && price.length() != 0) {
			long p = 0;
			try {
				// A value that does not parse, such as "abc", is logged and formatted as 0, giving
				// "0"; a null or empty price yields an empty string.
				p = Long.valueOf(price);
			} catch (NumberFormatException e) {
				if (Log.Enabled())
					Log.W(price, e);
			}
			return getPrice(p, mContext, with_currency);
		} else
			return "";
	}

	public String getCurrency() {
		return getCurrency(this.mContext);
	}

	public static String getCurrency(Context mContext) {
		// Throws IllegalArgumentException if the account's currency code is not a valid ISO 4217
		// code.
		Currency cur = Currency.getInstance(AmoAccount.getInstance(mContext).getCurrency());
		return cur.getSymbol();
	}

	public String getDateCreate() {
		// date_create holds seconds; casting to long before multiplying avoids int overflow, e.g.
		// 1400000000 * 1000 exceeds the int range.
		Date d = new Date((long) date_create * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat(AmoAccount.getInstance(mContext)
				.getDateFormatPattern());
		return sdf.format(d);
	}

	/**
	 * @return the mContacts
	 */
	public ArrayList<AmoContact> getContacts() {
		if (mContacts == null) {
			mContacts = new ArrayList<AmoContact>();
			DbHelper dbh = DbHelper.getInstance();
			Cursor c = dbh.getContact().getAllByLead(this);
			// If the query returns no cursor, the empty list stays cached and later calls do not
			// query again.
			if (c != null) {
				try {
					while (c.moveToNext()) {
						AmoContact _contact = new AmoContact(mContext);
						_contact.populate(c);
						mContacts.add(_contact);
					}
				} finally {
					c.close();
				}
			}
		}
		return mContacts;
	}

	/**
	 * @param contacts
	 *            the mContacts to set
	 */
	public void setContacts(ArrayList<AmoContact> contacts) {
		// Null clears the cache so the next getContacts reloads from the database; otherwise a new
		// list is built with null entries dropped.
		if (contacts == null)
			mContacts = null;
		else {
			mContacts = new ArrayList<AmoContact>();
			for (AmoContact contact : contacts) {
				if (contact != null)
					mContacts.add(contact);
			}
		}
	}

	public String toSearchString() {
		String res = this.name + " ";

		// Calling the getters here can trigger database loads for custom fields and contacts;
		// every part, including the last, is followed by a space.
		for (AmoCustomFieldValue val : this.getCustomFields()) {
			res += val.toSearchString() + " ";
		}

		for (AmoContact c : this.getContacts()) {
			res += c.getName() + " ";
		}

		return res;
	}

	@Override
	public ArrayList<AmoCustomFieldValue> getCustomFields() {

		if (customFieldValues == null) {
			DbHelper mDbHelper = DbHelper.getInstance();

			customFieldValues = mDbHelper.getCustomField().getByElement(this);
		}
		return customFieldValues;
	}

	@Override
	public void setCustomFields(ArrayList<AmoCustomFieldValue> fieldVals) {
		customFieldValues = fieldVals;
	}

	/**
	 * True whenever the list is non-null, which includes after getCustomFields has loaded it;
	 * resetCustomFields sets it back to false.
	 */
	public boolean isCustomFieldsModified() {
		return customFieldValues != null;
	}

	public void resetCustomFields() {
		customFieldValues = null;
	}

	@Override
	public ArrayList<AmoTag> getTags() {
		if (tags == null) {
			DbHelper mDbHelper = DbHelper.getInstance();

			tags = mDbHelper.getLead().getTags(this);
		}
		return tags;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	@Override
	public void setTags(ArrayList<AmoTag> tags) {
		this.tags = tags;
	}

	public boolean tagsHasChanged() {
		return this.tags != null;
	}
	
	public void setCompany(AmoContact company) {
		this.company = company;
		if (company != null)
			_company_id = company._id;
	}

	public AmoContact getCompany() {
		if (company != null)
			return company;
		else {
			// Never returns null: if no local company is found, an empty AmoContact is created and
			// cached as a placeholder.
			if (_company_id > 0)
				company = DbHelper.getInstance().getContact().get(_company_id);
			if (company == null)
				company = new AmoContact(mContext);
			return company;
		}
	}
	
	public ArrayList<AmoTask> getTasks() {
		// Loaded once by local _id and then cached; there is no setter or reset, so later changes
		// in the database are not seen by this instance.
		if (mTasks == null) {
			DbHelper dbh = DbHelper.getInstance();
			mTasks = dbh.getTask().getAllByLeadId(_id);
		}
		return mTasks;
	}
}
