/*
 * Holds one account's settings and serves as a process-wide cache of them: getInstance loads the
 * row whose id is stored in shared preferences and keeps it in a static field until it is cleared
 * or refreshed. Users, task types and three custom-field lists live in memory and are mirrored
 * into Base64 strings of Java-serialized objects, which sit in annotated fields with database
 * column names. populate(Cursor) rebuilds the in-memory forms from those strings, while the
 * JSON-taking populate methods rebuild both forms. Date helpers turn date_pattern into
 * SimpleDateFormat patterns, and the can* methods read the current user's rights, found by
 * matching the stored login.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.Base64;

import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.amocrmApp;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AmoModel.Sync.Annotation
public class AmoAccount extends AmoModel implements AmoModel.Sync {
	/**
	 * Shared cache for getInstance; null until the first lookup, and again after clearInstance or
	 * when no account row is found.
	 */
	private static AmoAccount instance;
	
	public final String 					TAG = AmoAccount.class.getName();
	
	public @Sync.Property(dbName = "_id") int _id = 0;
	public @Sync.Property(dbName = "id", jsonName = "id") String id;
	public @Sync.Property(dbName = "name", jsonName = "name") String name;
	public @Sync.Property(dbName = "last_modified", jsonName = "last_modified") int last_modified;
	public @Sync.Property(dbName = "currency", jsonName = "currency") String currency;
	public @Sync.Property(dbName = "date_pattern", jsonName = "date_pattern") String date_pattern;
	public @Sync.Property(dbName = "language", jsonName = "language") String language;
	public @Sync.Property(dbName = "timezone", jsonName = "timezone") String timezone;
	/**
	 * getServerCalendar reads characters 0, 1, 2, 4 and 5 of this value, so it must be a sign, two
	 * hour digits, one separator and two minute digits, such as "+03:00".
	 */
	public @Sync.Property(dbName = "timezoneoffset", jsonName = "timezoneoffset") String timezoneoffset;
	public @Sync.Property(dbName = "subdomain", jsonName = "subdomain") String subdomain;
	/**
	 * Base64 of a serialized LinkedHashMap of users keyed by id. It has no jsonName; populateUsers
	 * writes it and populate(Cursor) decodes it back into users.
	 */
	public @Sync.Property(dbName = "users_base64") String users_base64;
	public @Sync.Property(dbName = "task_types_base64") String task_types_base64;
	/**
	 * Base64 of the serialized JSON text of the contacts custom-field array; the companies and
	 * leads fields below use the same form.
	 */
	public @Sync.Property(dbName = "cf_contacts_base64") String cf_contacts_base64;
	public @Sync.Property(dbName = "cf_companies_base64") String cf_companies_base64;
	public @Sync.Property(dbName = "cf_leads_base64") String cf_leads_base64;


	/**
	 * Per-type custom fields, ordered by AmoCustomField.sort. populateCustomFields(JSONObject)
	 * clears and refills these same list objects, so a list returned earlier by getCustomFields
	 * shows later refills.
	 */
	private ArrayList<AmoCustomField> contacts_custom_fields = new ArrayList<>();
	private ArrayList<AmoCustomField> companies_custom_fields = new ArrayList<>();
	private ArrayList<AmoCustomField> leads_custom_fields = new ArrayList<>();
	/**
	 * User records keyed by user id as a string, each mapping the keys written in populateUsers.
	 * LinkedHashMap keeps the server's order, which getUsers and getAllUsers follow.
	 */
	private LinkedHashMap<String, HashMap<String, Object>>	users			= new LinkedHashMap<>();
	/**
	 * Task types keyed by id string; each value holds id, name and code.
	 */
	private LinkedHashMap<String, HashMap<String, Object>>	task_types		= new LinkedHashMap<>();
	/**
	 * Derived lazily by getDateFormatPattern and reset to null by getInstance, so a reloaded
	 * date_pattern gets re-derived.
	 */
	private String 				formatted_date_pattern;
	private String 				formatted_time_pattern;
	
	/**
	 * Permission levels stored in User rights fields and returned by the can*(int) methods. The
	 * one-letter codes below are the server values that _getPermissionCode maps onto them.
	 */
	public final static int PERMISSION_ALLOWED = 0;
	public final static int PERMISSION_ALLOWED_IF_RESPONSIBLE = 1;
	public final static int PERMISSION_ALLOWED_FOR_GROUP = 2;
	public final static int PERMISSION_DENIED = 3;
	
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.amocrm.contacts";
	
	public final static String _PERMISSION_ALLOWED = "A";
	public final static String _PERMISSION_ALLOWED_IF_RESPONSIBLE = "M";
	public final static String _PERMISSION_ALLOWED_FOR_GROUP = "G";
	public final static String _PERMISSION_DENIED = "D";
	
	public boolean flag = false;
	
	/**
	 * Cache for getCurrentUser; getInstance resets it when it reloads the account.
	 */
	private User current_user;
	
	public AmoAccount(Context context) {
		super(context);
	}

	/**
	 * Uses the application context; loads at most once unless cleared, as described for
	 * getInstance(Context, boolean).
	 */
	public static AmoAccount getInstance() {
		return getInstance(amocrmApp.getContext());
	}

	public static AmoAccount getInstance(Context context) {
		return getInstance(context, false);
	}

	/**
	 * Reloads on first use or on forceRefresh. If no row matches the stored account id, the result
	 * is null and instance stays null, so the next call queries the database again. The derived
	 * patterns and the cached user are cleared because they depend on data that may have changed.
	 */
	public static AmoAccount getInstance(Context context, boolean forceRefresh) {
		if (instance == null || forceRefresh) {

			instance = DbHelper.getInstance()
					.getAccount()
					.get(SharedPreferencesHelper.getInstance(context)
							.getAccountId());
			if (instance != null) {
				instance.formatted_date_pattern = null;
				instance.formatted_time_pattern = null;
				instance.current_user = null;
			}
		}
		
		return instance;
	}

	public static void clearInstance() {
		instance = null;
	}
	
	/**
	 * Device raw offset minus server raw offset, in seconds. For a device at +02:00 (7200) and a
	 * server at +03:00 (10800) the result is -3600. It reads the shared instance rather than this
	 * object, and raw offsets leave daylight saving out.
	 */
	public int getDeltaOffset() {
		int server_offset = getInstance().getServerCalendar().getTimeZone().getRawOffset()/1000;
		int tel_offset = TimeZone.getDefault().getRawOffset()/1000;
		return tel_offset - server_offset;
	}
	
	/**
	 * Builds a calendar with a fixed-offset zone from timezoneoffset and a locale from language.
	 * SimpleTimeZone is given only an offset and an ID, so no daylight-saving rules apply.
	 */
	public Calendar getServerCalendar() {
		int time_offset = 0;
		if (timezoneoffset != null) {
			// Digits are read at fixed positions. For "+03:30": 0*36000 + 3*3600 + 3*600 + 0*60 =
			// 12600 seconds. A shorter string or a non-digit at those positions throws at runtime.
			time_offset = Integer.parseInt(String.valueOf(timezoneoffset.charAt(1)))*10*60*60 +
							Integer.valueOf(String.valueOf(timezoneoffset.charAt(2)))*60*60 +
							Integer.valueOf(String.valueOf(timezoneoffset.charAt(4)))*10*60 +
							Integer.valueOf(String.valueOf(timezoneoffset.charAt(5)))*60;
			// Any first character other than '+' negates the value, since x - 2x = -x. So "-05:00"
			// gives -18000.
			if ( ! String.valueOf(timezoneoffset.charAt(0)).equals("+") ) {
				time_offset = time_offset - (time_offset * 2);
			}
		}
		
		TimeZone tz;
		if (timezone != null) {
			// SimpleTimeZone takes milliseconds, hence the factor of 1000; the timezone string
			// becomes only the zone's ID.
			tz = new SimpleTimeZone(time_offset*1000, timezone);
		} else {
			tz = new SimpleTimeZone(time_offset, "");
		}
		
		Locale locale = new Locale("");
		
		// With no language, the calendar uses the empty-language locale created above.
		if (language != null) {
			locale = new Locale(language);
		}
		
		Calendar now = Calendar.getInstance(locale);
		now.setTimeZone(tz);
		return now;
	}
	
	/**
	 * Whole seconds since the epoch, truncated to int; the relative-date code measures elapsed
	 * time against it.
	 */
	public static int getTimeStamp() {
		return (int)(System.currentTimeMillis() / 1000);
	}
	
	public static long getTimeStampInMillis() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Wraps the fields' JSON under the key that populateCustomFields(JSONObject) expects for
	 * elementType, then delegates. The Base64 copy, the rebuild and the database comparison
	 * therefore run as they do for server data. An unknown element type returns with nothing
	 * changed, and a JSONException is only logged.
	 */
	public void populateCustomFields(ArrayList<AmoCustomField> customFields, int elementType) {
		JSONArray arr = new JSONArray();

		JSONObject json = new JSONObject();
		for (AmoCustomField field : customFields) {
			arr.put(field.getJSON(false));
		}
		try {
			switch ( elementType ) {
				case AmoContact.TYPE_CONTACT:
					json.put("contacts", arr);
					break;
				case AmoContact.TYPE_COMPANY:
					json.put("companies", arr);
					break;
				case AmoLead.TYPE_LEAD:
					json.put("leads", arr);
					break;
				default:
					return;
			}
			populateCustomFields(json);
		} catch (JSONException e) {
			if (Log.Enabled()) {
				Log.W(json.toString(), e);
			}
		}
	}
	
	/**
	 * For each element type whose key (contacts, companies or leads) is present, stores the raw
	 * array as Base64, rebuilds the matching list and has the custom-field table compare old and
	 * new. A missing key leaves that type's list and Base64 untouched. A malformed entry throws
	 * out of the loop, leaving the current list partly filled.
	 */
	public void populateCustomFields(JSONObject result) throws JSONException {

		for (Integer type : Constants.ELEMENT_TYPES) {
			int elementType = type;

			JSONArray arr = null;
			ArrayList<AmoCustomField> objCF = null;
			AmoCustomField oldCF[] = null;

			switch (elementType) {
				case AmoContact.TYPE_CONTACT:
					arr = result.optJSONArray("contacts");
					if (arr != null) {
						cf_contacts_base64 = _getBase64FromString(arr.toString());
						objCF = contacts_custom_fields;
					} else {
						continue;
					}
					break;
				case AmoContact.TYPE_COMPANY:
					arr = result.optJSONArray("companies");
					if (arr != null) {
						cf_companies_base64 = _getBase64FromString(arr.toString());
						objCF = companies_custom_fields;
					} else {
						continue;
					}
					break;
				case AmoLead.TYPE_LEAD:
					arr = result.optJSONArray("leads");
					if (arr != null) {
						cf_leads_base64 = _getBase64FromString(arr.toString());
						objCF = leads_custom_fields;
					} else {
						continue;
					}
					break;
				default:
					continue;
			}

			// Keep the old fields for the check below
			oldCF = objCF.toArray(new AmoCustomField[objCF.size()]);
			objCF.clear();

			for (int i = 0; i < arr.length(); i++) {
				final JSONObject tmp_field = arr.getJSONObject(i);
				// The array position becomes the sort key. Because the array was encoded to Base64
				// before this loop, the stored copy lacks "sort" unless the server sent it, and
				// populate(Cursor) then falls back to the position.
				tmp_field.put("sort", i);
				AmoCustomField amoCustomField = new AmoCustomField(mContext);
				amoCustomField.populate(tmp_field);
				// Set after populate so each field carries the type of the list it is placed in.
				amoCustomField.element_type = elementType;
				objCF.add(amoCustomField);
			}

			// Runs before sorting, so the comparison sees the new fields in server order.
			DbHelper.getInstance().getCustomField().check(oldCF, objCF);

			// Sort fields
			AmoCustomField.sort(objCF);
		}
	}
	
	/**
	 * Replaces the user map only when arr is non-empty. An empty array leaves both the previous
	 * users and users_base64 unchanged. Logins are lowercased, as the stored credential is, so the
	 * match ignores case. A missing required rights key throws JSONException and leaves the map
	 * partly filled.
	 */
	public void populateUsers(JSONArray arr) throws JSONException {
		if (arr.length() > 0) {
			users = new LinkedHashMap<>();
		}

		for (int i = 0; i < arr.length(); i++) {
			HashMap<String, Object> tmp_hash = new HashMap<>();
			JSONObject user = arr.getJSONObject(i);

			tmp_hash.put("id", user.getString("id"));
			tmp_hash.put("login", user.getString("login").toLowerCase());
			tmp_hash.put("name", user.getString("name"));
			// A JSON null last name becomes an empty string, so display names built from it never
			// contain the text "null".
			tmp_hash.put("lname", user.isNull("last_name") ? "" : user.getString("last_name") );
			// Missing group_id defaults to 0 and is stored as an Integer, which getUser casts
			// back.
			tmp_hash.put("group_id", user.has("group_id") ? user.getInt("group_id") : 0);

			tmp_hash.put("rights_contact_view",	user.getString("rights_contact_view"));
			tmp_hash.put("rights_contact_add",	user.getString("rights_contact_add"));
			tmp_hash.put("rights_contact_edit",	user.getString("rights_contact_edit"));
			
			// Absent company rights become an empty string, which _getPermissionCode maps to
			// PERMISSION_ALLOWED.
			tmp_hash.put("rights_company_view",	user.has("rights_company_view") ? user.getString("rights_company_view") : "");
			tmp_hash.put("rights_company_add",	user.has("rights_company_add") ? user.getString("rights_company_add") : "");
			tmp_hash.put("rights_company_edit",	user.has("rights_company_edit") ? user.getString("rights_company_edit") : "");
			
			tmp_hash.put("rights_lead_view",	user.getString("rights_lead_view"));
			tmp_hash.put("rights_lead_add",		user.getString("rights_lead_add"));
			tmp_hash.put("rights_lead_edit",	user.getString("rights_lead_edit"));

			// A repeated id overwrites the earlier entry but keeps its original position in the
			// map's order.
			users.put(user.getString("id"), tmp_hash);
		}

		if (null != users && users.size() > 0) {
			users_base64 = _getBase64FromEnum(users);
		}
	}
	
	/**
	 * Same rule as populateUsers: an empty array keeps the previous task types and
	 * task_types_base64. Names pass through parseString before they are stored.
	 */
	public void populateTaskTypes(JSONArray arr) throws JSONException {
		if (arr.length() > 0) {
			task_types = new LinkedHashMap<>();
		}

		for (int i = 0; i < arr.length(); i++) {
			HashMap<String, Object> tmp_hash = new HashMap<>();
			JSONObject tmp_field = arr.getJSONObject(i);

			tmp_hash.put("id",		tmp_field.getString("id"));
			tmp_hash.put("name",	parseString(tmp_field.getString("name")));
			tmp_hash.put("code",	tmp_field.getString("code"));

			// A repeated id replaces the earlier entry.
			task_types.put(tmp_field.getString("id"), tmp_hash);
		}

		if (null != task_types && task_types.size() > 0) {
			task_types_base64 = _getBase64FromEnum(task_types);
		}
	}
	
	@Override
	public void populate(Cursor c) {
		super.populate(c);
		
		try {
			users = _getEnumFromBase64(users_base64);

			for (Integer type : Constants.ELEMENT_TYPES) {
				int elementType = type;

				JSONArray arr = null;
				ArrayList<AmoCustomField> objCF = null;

				switch (elementType) {
					case AmoContact.TYPE_CONTACT:
						arr = _getJsonFromBase64(cf_contacts_base64);
						objCF = contacts_custom_fields;
						break;
					case AmoContact.TYPE_COMPANY:
						arr = _getJsonFromBase64(cf_companies_base64);
						objCF = companies_custom_fields;
						break;
					case AmoLead.TYPE_LEAD:
						arr = _getJsonFromBase64(cf_leads_base64);
						objCF = leads_custom_fields;
						break;
					default:
						continue;
				}

				for (int i = 0; i < arr.length(); i++) {
					JSONObject tmp_field = arr.getJSONObject(i);
					// Keeps a stored sort value and otherwise uses the array position, matching
					// the numbering done in populateCustomFields.
					if (!tmp_field.has("sort")) {
						tmp_field.put("sort", i);
					}
					AmoCustomField amoCustomField = new AmoCustomField(mContext);
					amoCustomField.populate(tmp_field);
					amoCustomField.element_type = elementType;
					objCF.add(amoCustomField);
				}

				// Sort fields
				AmoCustomField.sort(objCF);
			}
			// Decoded last, so an exception in the custom-field loop leaves task_types as it was.
			task_types = _getEnumFromBase64(task_types_base64);
		} catch (Exception e) {
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
	}
	
	@Override
	public String toString() {
		String r = "";
		
		r = String.format(
			"_id=%d id=%s name=%s currency=%s last_mod=%d timezone=%s subdomain=%s"
			, _id, id, name, currency, last_modified, timezone, subdomain
		);
		return r;		
	}
	
	/**
	 * Reverses _getBase64FromEnum: Base64 decoding with DEFAULT flags (0), then Java
	 * deserialization. A null string, or an IO or class-not-found failure, yields an empty map.
	 */
	private LinkedHashMap<String, HashMap<String, Object>> _getEnumFromBase64(String s) {
		LinkedHashMap<String, HashMap<String, Object>> tmp_enum = new LinkedHashMap<>();
		if (null != s) {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(s, 0));
			ObjectInputStream objectInputStream;
			try {
				objectInputStream = new ObjectInputStream(byteArrayInputStream);
				tmp_enum = (LinkedHashMap<String, HashMap<String, Object>>) objectInputStream.readObject();
			} catch (ClassNotFoundException | IOException e) {
				if (Log.Enabled()) {
					Log.W(s, e);
				}
			}

		}
		return tmp_enum;
	}
	
	/**
	 * Reverses _getBase64FromString: decodes, deserializes the stored String and parses it as a
	 * JSON array. A null string or any of the caught failures gives an empty array, so
	 * populate(Cursor)'s loop for that type runs zero times.
	 */
	private JSONArray _getJsonFromBase64(String s) {
		JSONArray json = new JSONArray();
		if (null != s) {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(s, 0));
			ObjectInputStream objectInputStream;
			try {
				objectInputStream = new ObjectInputStream(byteArrayInputStream);
				json = new JSONArray((String) objectInputStream.readObject());
			} catch (ClassNotFoundException | IOException | JSONException e) {
				if (Log.Enabled()) {
					Log.W(s, e);
				}
			}

		}
		return json;
	}
	
	/**
	 * Tries the server's date-and-time form first and then the date-only form. A value with no
	 * time part fails the first and parses as midnight. Both use the device's default zone, and
	 * null, empty or unparseable input returns null.
	 */
	public static Date getDateFromRawDate(String date) {
		Date d = null;

		if (null != date && date.length() != 0) {
			try {
				d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
			} catch (ParseException e) {
				try {
					d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
				} catch (ParseException e1) {
					e1.printStackTrace();
					if (Log.Enabled()) {
						Log.W(date, e);
					}
				}
			}
		}
		return d;
	}

	/**
	 * Parses with the device's short date format, the same one getFormattedDateForEditText writes,
	 * so the two round-trip. A parse failure returns null; a null argument throws.
	 */
	public Date getDateFromEditText(CharSequence date) {
		Date d = null;
		
		try {
			java.text.DateFormat date_format = DateFormat.getDateFormat(getContext());
			d = date_format.parse(date.toString());
		} catch (ParseException e) {
			if (Log.Enabled()) {
				Log.W(date.toString(), e);
			}
		}
		
		return d;
	}
	
	public String getFormattedDateForEditText(Date d) {
		java.text.DateFormat date_format = DateFormat.getDateFormat(getContext());
		
		return date_format.format(d);
	}
	
	/**
	 * Writes the server form yyyy-MM-dd, adding " HH:mm:ss" when get_time is true;
	 * getDateFromRawDate reads either back.
	 */
	public String getRawDateFromFormattedDate(Date date, boolean get_time) {
		SimpleDateFormat	sdf = new SimpleDateFormat("yyyy-MM-dd" + (get_time ? " HH:mm:ss" : ""));
		
		return sdf.format(date);
	}
	
	/**
	 * Month-first when HttpRequestClient.isCom() is true, day-first otherwise.
	 */
	public String getOnlyDayAndMonth(Date d) {
		SimpleDateFormat	sdf = null;
		
		if (HttpRequestClient.isCom()) {
			sdf = new SimpleDateFormat("MM/dd");
		} else {
			sdf = new SimpleDateFormat("dd.MM");
		}
		
		return sdf.format(d);
	}
	
	/**
	 * Parses with the account's date-only pattern (mode 1), then rewrites the date in the server
	 * form. A parse failure returns null.
	 */
	public String getRawDateFromFormattedDate(String date, boolean get_time) {
		String result = null;
		
		try {
			result = getRawDateFromFormattedDate(
				new SimpleDateFormat( getDateFormatPattern(1) ).parse(date)
				, get_time
			);
		} catch (ParseException e) {
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		
		return result;
	}
	
	public String getFormattedDateFromRawDate(Date d) {
		return getFormattedDateFromRawDate(d, false);
	}
	
	/**
	 * Null gives an empty string. show_time picks mode 0 (date and time) over mode 1 (date only).
	 */
	public String getFormattedDateFromRawDate(Date d, boolean show_time) {
		if (d == null) return "";
		
		SimpleDateFormat sdf;

		sdf = new SimpleDateFormat(getDateFormatPattern(show_time ? 0 : 1));
		
		return sdf.format(d);
	}
	
	public String getFormattedDateFromRawDate(String date) {
		return getFormattedDateFromRawDate(date, false);
	}
	
	/**
	 * Unparseable or empty text becomes a null Date, so the result is "".
	 */
	public String getFormattedDateFromRawDate(String date, boolean show_time) {
			return getFormattedDateFromRawDate(getDateFromRawDate(date), show_time);
	}
	
	public String getFormattedDateFromTimestamp(int ts) {
		return getFormattedDateFromTimestamp(ts, false);
	}
	
	/**
	 * The cast to long happens before multiplying by 1000; in int arithmetic, current timestamps
	 * would overflow.
	 */
	public String getFormattedDateFromTimestamp(int ts, boolean show_time) {
		return getFormattedDateFromRawDate(new Date((long)(ts)*1000), show_time);
	}
	
	/**
	 * Compares ts with local midnight. Yesterday is labelled only in mode 0. Mode 1 gives "n days
	 * ago" for the past week and seconds, minutes or hours for earlier today. A ts later today, or
	 * tomorrow, gets a today or tomorrow label in every mode. Everything else falls back to the
	 * account's absolute format.
	 */
	public String getFormattedDateFromTimestamp(int ts, boolean show_time, int loyal_date_format) {
		Calendar now = Calendar.getInstance();
		// Local midnight today in the device's zone. The milliseconds field is not reset, but
		// dividing by 1000 drops it.
		now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), 0, 0, 0);
		long start_day = now.getTimeInMillis()/1000;
		
		if ( ts < start_day ) {
			// Yesterday
			long start_prev_day = start_day - 24*3600;
			// The yesterday label covers only the 24 hours before midnight, and only in mode 0.
			if ( loyal_date_format == 0 && ts >= start_prev_day ) {
				
				return show_time
					? getContext().getString(R.string.Yesterday_s, getOnlyTime(ts))
					: getContext().getString(R.string.Yesterday_s, "");
				
			}
			
			// n Days ago
			if ( loyal_date_format == 1 ) {
				int diff = getTimeStamp() - ts;
				if ( diff < 7*24*3600 ) { // less than a week
					// Whole days elapsed plus one: 90000 s gives 90000/86400 = 1, so day_count is
					// 2; anything under a day gives 1.
					int day_count = (int)Math.ceil(diff/(24*3600)) + 1;
					
					return show_time
						? Utils.timeAgo(getContext(), R.array.daysDecl, day_count, getOnlyTime(ts))
						: Utils.timeAgo(getContext(), R.array.daysDecl, day_count, "");
					
				}
			}
		} else {
			long start_Tomorrow = start_day + 24*3600;
			if ( ts < start_Tomorrow ) {
				// Today
				int diff = getTimeStamp() - ts;
				// A positive diff means ts is earlier today. A ts now or later today takes the
				// else branch and reads as today.
				if ( diff > 0 ) {
					if ( loyal_date_format == 0 ) {
						return show_time
							? getContext().getString(R.string.today, getOnlyTime(ts))
							: getContext().getString(R.string.today, "").trim();
						
					} else if ( loyal_date_format == 1 ) {
						if ( diff < 60 ) {
							return Utils.timeAgo(getContext(), R.array.secondsDecl, diff, "");
						} else if ( diff < 3600 ) { // up to an hour
							// Integer division gives whole minutes: 150 s gives 2.
							int minute_count = (int)Math.ceil(diff/60);
							return Utils.timeAgo(getContext(), R.array.minutesDecl, minute_count, "");
						} else if ( diff < 24*3600 ) {
							int hour_count = (int)Math.ceil(diff/3600);
							return Utils.timeAgo(getContext(), R.array.hoursDecl, hour_count, "");
						}
					}
				} else {
					return show_time
						? getContext().getString(R.string.today, getOnlyTime(ts))
						: getContext().getString(R.string.today, "").trim();
				}
			} else if ( ts < (start_Tomorrow + 24*3600) ) {
				// Tomorrow
				return show_time
					? getContext().getString(R.string.tomorrow, getOnlyTime(ts))
					: getContext().getString(R.string.tomorrow, "").trim();
			}
		}
		
		return getFormattedDateFromRawDate(new Date((long)(ts) * 1000), show_time);
	}

	private
	String getOnlyTime(int ts) {
		Date d = new Date((long)ts*1000);
		SimpleDateFormat sdf = new SimpleDateFormat(getDateFormatPattern(2));
		
		return sdf.format(d);
	}

	/**
	 * Builds a new User from the stored map on each call, or returns null for an unknown id. The
	 * name is first and last name trimmed, falling back to login when both are empty. Rights
	 * letters go through _getPermissionCode. A missing key leaves the field at 0, which equals
	 * PERMISSION_ALLOWED.
	 */
	public User getUser(int id) {
		User tmp_user = null;

		String key = String.valueOf(id);

		if (users.containsKey(key)) {
			HashMap<String, Object> hash = users.get(key);

			tmp_user = new User();
			tmp_user.id = id;
			tmp_user.login = hash.get("login").toString();
			tmp_user.name  = (hash.get("name").toString() + " " + hash.get("lname")).trim();
			if (tmp_user.name.length() == 0) {
				tmp_user.name = tmp_user.login;
			}
			if (hash.containsKey("group_id")) {
				tmp_user.group = (Integer) hash.get("group_id");
			}

			if (hash.containsKey("rights_lead_add")) {
				tmp_user.rights_lead_add = _getPermissionCode(hash.get("rights_lead_add").toString());
			}

			if (hash.containsKey("rights_lead_view")) {
				tmp_user.rights_lead_view = _getPermissionCode(hash.get("rights_lead_view").toString());
			}

			if (hash.containsKey("rights_lead_edit")) {
				tmp_user.rights_lead_edit = _getPermissionCode(hash.get("rights_lead_edit").toString());
			}

			if (hash.containsKey("rights_contact_add")) {
				tmp_user.rights_contact_add = _getPermissionCode(hash.get("rights_contact_add").toString());
			}

			if (hash.containsKey("rights_contact_view")) {
				tmp_user.rights_contact_view = _getPermissionCode(hash.get("rights_contact_view").toString());
			}

			if (hash.containsKey("rights_contact_edit")) {
				tmp_user.rights_contact_edit = _getPermissionCode(hash.get("rights_contact_edit").toString());
			}

			if (hash.containsKey("rights_company_add")) {
				tmp_user.rights_company_add = _getPermissionCode(hash.get("rights_company_add").toString());
			}

			if (hash.containsKey("rights_company_view")) {
				tmp_user.rights_company_view = _getPermissionCode(hash.get("rights_company_view").toString());
			}

			if (hash.containsKey("rights_company_edit")) {
				tmp_user.rights_company_edit = _getPermissionCode(hash.get("rights_company_edit").toString());
			}
		}
		return tmp_user;
	}
	
	/**
	 * Ids are parsed from the map keys, so a non-numeric key throws NumberFormatException.
	 */
	public SparseArray<User> getAllUsers() {
		SparseArray<User> tmp_users = new SparseArray<>();
		
		Set<String> users_keys = users.keySet();
		for (String key : users_keys) {
			User u = getUser(Integer.valueOf(key));
			if (null != u) {
				tmp_users.append(u.id, u);
			}
		}
		
		return tmp_users;
	}
	
	/**
	 * Maps A, M, G and D to the int levels. Any other string, including the empty default for
	 * absent company rights, yields PERMISSION_ALLOWED.
	 */
	private int _getPermissionCode(String code) {
		int rc = PERMISSION_ALLOWED;
		switch ( code ) {
			case _PERMISSION_ALLOWED:
				rc = PERMISSION_ALLOWED;
				break;
			case _PERMISSION_ALLOWED_IF_RESPONSIBLE:
				rc = PERMISSION_ALLOWED_IF_RESPONSIBLE;
				break;
			case _PERMISSION_ALLOWED_FOR_GROUP:
				rc = PERMISSION_ALLOWED_FOR_GROUP;
				break;
			case _PERMISSION_DENIED:
				rc = PERMISSION_DENIED;
				break;
		}
		return rc;
	}
	
	/**
	 * Each entry is a one-element map from user id to name plus a space plus the last name. The
	 * space is added even when the last name is empty.
	 */
	public ArrayList<HashMap<String, String>> getUsers() {
		ArrayList<HashMap<String, String>> tmp_users = new ArrayList<>();
		
		Set<Map.Entry<String, HashMap<String, Object>>> users_set = users.entrySet();
		for ( Map.Entry<String, HashMap<String, Object>> user : users_set ) {
			HashMap<String, String> map = new HashMap<>();
			map.put(user.getKey(), user.getValue().get("name").toString() + " " + user.getValue().get("lname"));
			
			tmp_users.add(map);
		}
		
		return tmp_users;
	}
	
	/**
	 * Java-serializes the map and Base64-encodes it with DEFAULT flags (0), the same flags
	 * _getEnumFromBase64 decodes with.
	 */
	private String _getBase64FromEnum(LinkedHashMap<String, HashMap<String, Object>> obj) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String result = "";
		
		try {
			new ObjectOutputStream(baos).writeObject(obj);
		} catch (IOException e) {
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		
		result = Base64.encodeToString(baos.toByteArray(), 0);
		
		return result;
	}
	
	/**
	 * Serializes the String as a Java object rather than as raw bytes, so it reads back only
	 * through the ObjectInputStream in _getJsonFromBase64.
	 */
	private String _getBase64FromString(String obj) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String result = "";

		try {
			new ObjectOutputStream(baos).writeObject(obj);
		} catch (IOException e) {
			if (Log.Enabled()) {
				Log.W(obj, e);
			}
		}

		result = Base64.encodeToString(baos.toByteArray(), 0);

		return result;
	}
	
	/**
	 * Returns the raw view level: company rights for companies, contact rights for every other
	 * type. Without a current user, or when getCurrentUser throws, it stays PERMISSION_DENIED.
	 */
	public int canViewContact(int type) {
		int user_perm = PERMISSION_DENIED;
		
		try {
			if (getCurrentUser() != null) {
				user_perm = type == AmoContact.TYPE_COMPANY
					? getCurrentUser().rights_company_view
					: getCurrentUser().rights_contact_view;
			}
		} catch (Exception e) {
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		return user_perm;
	}
	
	/**
	 * Without a current user, for a null contact, or if an exception is thrown inside, the result
	 * is false. A responsible user id of 0 or below never matches under the responsible-only
	 * rule.
	 */
	public boolean canViewContact(AmoContact c) {
		// Starts true, so PERMISSION_ALLOWED and any level the switch does not match allow
		// viewing.
		boolean can_view = true;
		
		try {
			if (getCurrentUser() != null && c != null) {
				int user_perm = PERMISSION_ALLOWED;
				if ( c.type == AmoContact.TYPE_COMPANY ) {
					user_perm = getCurrentUser().rights_company_view;
				} else {
					user_perm = getCurrentUser().rights_contact_view;
				}
				
				switch ( user_perm ) {
					case PERMISSION_DENIED:
						can_view = false;
						break;
					case PERMISSION_ALLOWED_IF_RESPONSIBLE:
						// getCurrentUserId can return null. The int comparison then throws
						// NullPointerException, which the catch turns into a false result.
						if (c.responsible_user_id > 0 && c.responsible_user_id == getCurrentUserId()) {
							can_view = true;
						} else {
							can_view = false;
						}
						break;
					case PERMISSION_ALLOWED_FOR_GROUP:
						// Group rule: visible only when the contact's group equals the user's
						// group.
						if (c.group_id != getCurrentUser().group) {
							can_view = false;
						}
						break;
				}
					
			} else {
				can_view = false;
			}
		} catch (Exception e) {
			can_view = false;
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		
		return can_view;
	}
	
	/**
	 * Only PERMISSION_ALLOWED permits adding; responsible-only and group levels give false. Any
	 * type other than company uses the contact rights.
	 */
	public boolean canAddContact(int type) {
		boolean can_add = false;
		
		try {
			if (getCurrentUser() != null) {
				int user_perm = PERMISSION_ALLOWED;
				switch ( type ) {
					case AmoContact.TYPE_COMPANY:
						user_perm = getCurrentUser().rights_company_add;
						break;
					default:
						user_perm = getCurrentUser().rights_contact_add;
				}
				
				can_add = (user_perm == PERMISSION_ALLOWED);
			}
		} catch (Exception e) {
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		
		return can_add;
	}
	
	/**
	 * Same decision table as canViewContact(AmoContact), using edit rights. Denied gives false.
	 * Responsible-only needs a positive responsible id equal to the current user's. Group needs
	 * equal group ids. Anything else gives true. No user, a null contact or an exception gives
	 * false.
	 */
	public boolean canEditContact(AmoContact c) {
		boolean can_edit = true;
		
		try {
			if (getCurrentUser() != null && c != null) {
				int user_perm = PERMISSION_ALLOWED;
				if ( c.type == AmoContact.TYPE_COMPANY ) {
					user_perm = getCurrentUser().rights_company_edit;
				} else {
					user_perm = getCurrentUser().rights_contact_edit;
				}
				
				switch ( user_perm ) {
					case PERMISSION_DENIED:
						can_edit = false;
						break;
					case PERMISSION_ALLOWED_IF_RESPONSIBLE:
						if (c.responsible_user_id > 0 && c.responsible_user_id == getCurrentUserId()) {
							can_edit = true;
						} else {
							can_edit = false;
						}
						break;
					case PERMISSION_ALLOWED_FOR_GROUP:
						if (c.group_id != getCurrentUser().group) {
							can_edit = false;
						}
						break;
				}
			} else {
				can_edit = false;
			}
		} catch (Exception e) {
			can_edit = false;
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		
		return can_edit;
	}
	
	/**
	 * Raw lead view level, or PERMISSION_DENIED when there is no current user or the lookup
	 * throws.
	 */
	public int canViewLead() {
		int user_perm = PERMISSION_DENIED;
		
		try {
			if (getCurrentUser() != null) {
				user_perm = getCurrentUser().rights_lead_view;
			}
		} catch (Exception e) {
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		return user_perm;
	}
	
	/**
	 * Same rules as canViewContact(AmoContact), applied to the lead view right. A null current
	 * user id throws inside the comparison and gives false.
	 */
	public boolean canViewLead(AmoLead l) {
		boolean can_view = true;
		
		try {
			if (getCurrentUser() != null && l != null) {
				switch ( getCurrentUser().rights_lead_view ) {
					case PERMISSION_DENIED:
						can_view = false;
						break;
					case PERMISSION_ALLOWED_IF_RESPONSIBLE:
						if (l.responsible_user_id > 0 && l.responsible_user_id == getCurrentUserId()) {
							can_view = true;
						} else {
							can_view = false;
						}
						break;
					case PERMISSION_ALLOWED_FOR_GROUP:
						if (l.group_id != getCurrentUser().group) {
							can_view = false;
						}
						break;
				}
					
			} else {
				can_view = false;
			}
		} catch (Exception e) {
			can_view = false;
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		
		return can_view;
	}
	
	/**
	 * True only for PERMISSION_ALLOWED; any failure leaves it false.
	 */
	public boolean canAddLead() {
		boolean can_add = false;
		
		try {
			if (getCurrentUser() != null) {
				can_add = getCurrentUser().rights_lead_add == PERMISSION_ALLOWED;
			}
		} catch (Exception e) {
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		
		return can_add;
	}
	
	/**
	 * Same rules as canEditContact, applied to the lead edit right.
	 */
	public boolean canEditLead(AmoLead l) {
		boolean can_edit = true;
		
		try {
			if (getCurrentUser() != null && l != null) {
				switch ( getCurrentUser().rights_lead_edit ) {
					case PERMISSION_DENIED:
						can_edit = false;
						break;
					case PERMISSION_ALLOWED_IF_RESPONSIBLE:
						if (l.responsible_user_id > 0 && l.responsible_user_id == getCurrentUserId()) {
							can_edit = true;
						} else {
							can_edit = false;
						}
						break;
					case PERMISSION_ALLOWED_FOR_GROUP:
						if (l.group_id != getCurrentUser().group) {
							can_edit = false;
						}
						break;
				}
			} else {
				can_edit = false;
			}
		} catch (Exception e) {
			can_edit = false;
			if (Log.Enabled()) {
				Log.W(e);
			}
		}
		
		return can_edit;
	}
	
	/**
	 * Caches the first successful lookup until getInstance reloads. If no stored login matches,
	 * getCurrentUserId returns null and unboxing it into uid throws NullPointerException. A
	 * matched id with no User in getAllUsers throws the plain Exception. The callers in this class
	 * catch both.
	 */
	public User getCurrentUser() throws Exception {
		if ( current_user != null ) {
			return current_user;
		} else {
			int uid = getCurrentUserId();
			current_user = getAllUsers().get(uid, null);
			if ( current_user == null ) {
				throw new Exception ( "Cant find UID = "+uid );
			} else {
				return current_user;
			}
		}
	}
	
	/**
	 * The comparison is exact after trimming; the stored logins and the credential's login are
	 * both lowercased, so the case of either does not matter.
	 */
	private HashMap<String, Object> _getUser() {
        String login = SharedPreferencesHelper.getInstance(mContext).getCredential().login.trim();
		
		for ( Map.Entry<String, HashMap<String, Object>> user : users.entrySet() ) {
			if ( user.getValue().get("login").equals(login) ) {
				return user.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Null when no stored login matches; otherwise the stored id string parsed as an Integer.
	 */
	private Integer getCurrentUserId() {
		HashMap<String, Object> user = this._getUser();
		return user == null ? null : Integer.valueOf(user.get("id").toString());
	}
	
	public String getCurrency() {
		return currency;
	}
	
	/**
	 * Linear search of the list for elementType. Returns null for an unknown type or id.
	 */
	public AmoCustomField getCustomField(int elementType, int cfId) {

		switch (elementType) {
			case AmoContact.TYPE_CONTACT:
				for (AmoCustomField acf : contacts_custom_fields) {
					if (acf.id == cfId) {
						return acf;
					}
				}
				break;
			case AmoContact.TYPE_COMPANY:
				for (AmoCustomField acf : companies_custom_fields) {
					if (acf.id == cfId) {
						return acf;
					}
				}
				break;
			case AmoLead.TYPE_LEAD:
				for (AmoCustomField acf : leads_custom_fields) {
					if (acf.id == cfId) {
						return acf;
					}
				}
				break;
		}

		return null;
	}
	
	/**
	 * Returns the live list, not a copy, or null for an unknown element type.
	 */
	public ArrayList<AmoCustomField> getCustomFields(int elementType) {
		ArrayList<AmoCustomField> result = null;

		switch (elementType) {
			case AmoContact.TYPE_CONTACT:
				result = contacts_custom_fields;
				break;
			case AmoContact.TYPE_COMPANY:
				result = companies_custom_fields;
				break;
			case AmoLead.TYPE_LEAD:
				result = leads_custom_fields;
				break;
		}

		return result;
	}

	@Nullable
	public AmoCustomField getPredefinedField(int elementType, String name) {
		return getAvailableField(elementType, name, null);
	}

	/**
	 * Returns the first match in the list's sorted order. For an unknown element type, ans stays
	 * the empty list, so the result is null.
	 */
	@Nullable
	public AmoCustomField getAvailableField(int elementType, @Nullable String name, @Nullable Integer fieldType) {

		ArrayList<AmoCustomField> ans = new ArrayList<>();
		switch (elementType) {
			case AmoContact.TYPE_CONTACT:
				ans = contacts_custom_fields;
				break;
			case AmoContact.TYPE_COMPANY:
				ans = companies_custom_fields;
				break;
			case AmoLead.TYPE_LEAD:
				ans = leads_custom_fields;
				break;
		}
		if (ans != null) {
			for (AmoCustomField f : ans) {
				// With a code, look for a predefined field (type 8) with that code; otherwise match the type
				if (name != null ?
						name.equals(f.code) && f.type == AmoCustomField.TYPE_PREDEFINED
						: f.type == fieldType) {
					return f;
				}
			}
		}

		return null;
	}
	
	public String getDateFormatPattern() {
		return getDateFormatPattern(0);
	}
	
	/**
	 * Derives and caches both patterns once from date_pattern. For "d.m.Y H:i", the date part
	 * keeps "d.m.Y", which becomes "dd.MM.yyyy", and the time part keeps " H:i", which becomes
	 * "HH:mm". The order of the replacements matters: d becomes dd before j becomes d, so j ends
	 * up as a single d. Mode 1 gives the date, 2 the time, and 0 or any other value both joined by
	 * a space. Without date_pattern the result is "".
	 */
	public String getDateFormatPattern(int mode) {
		String r = "";
		if ( formatted_date_pattern == null && date_pattern != null ) {
			formatted_date_pattern	= date_pattern.replaceAll("[^YMmdj ,\\.]", "")
					.replaceAll("Y", "yyyy").replaceAll("M", "MMM").replaceAll("m", "MM").replaceAll("d", "dd").replaceAll("j", "d")
					.replaceAll(" :[ ]?", "")
					.trim().replaceAll("[ ]+", " ");

			formatted_time_pattern	= date_pattern.replaceAll("[^HigA :]", "")
					.replaceAll("H", "HH").replaceAll("i", "mm").replaceAll("g", "h").replaceAll("A", "a")
					.replaceAll(" :[ ]?", "")
					.trim().replaceAll("[ ]+", " ");
		}
		if ( formatted_date_pattern == null ) {
			r = "";
		} else if( mode == 0 ) {
			r = formatted_date_pattern + " " + formatted_time_pattern;
		} else if ( mode == 1 ) {
			r = formatted_date_pattern;
		} else if ( mode == 2 ) {
			r = formatted_time_pattern;
		} else {
			r = formatted_date_pattern + " " + formatted_time_pattern;
		}
		return r;
	}

	/**
	 * Follow-up and letter share a fixed label, meeting uses a string resource, and other types
	 * look up the stored name. Unknown types return null.
	 */
	public String getTaskType(int task_type, Context context) {
		Resources resources = context.getResources();
		String type_name = null;
		HashMap<String, Object> hash;
		switch ( task_type ) {
			case AmoTask.TYPE_FOLLOW_UP:
			case AmoTask.TYPE_LETTER:
				type_name = "Follow-up";
				break;
			case AmoTask.TYPE_MEETING:
				type_name = resources.getString(R.string.task_type_meeting);
				break;
			default:
				hash = task_types.get(String.valueOf(task_type));
				type_name = hash == null ? null : (String) hash.get("name");
		}

		return type_name;
	}

	/**
	 * Walks stored task types in order: key 1 becomes the fixed Follow-up label, key 3 is left
	 * out, key 2 uses the meeting resource, and others use their stored name.
	 */
	public String[] getTaskTypes(Context context) {
		Resources resources = context.getResources();
		ArrayList<String> list = new ArrayList<>();

		Set<Map.Entry<String, HashMap<String, Object>>> task_type_set = task_types.entrySet();

		for ( Map.Entry<String, HashMap<String, Object>> task_type : task_type_set ) {
			Integer key = Integer.valueOf(task_type.getKey());
			if (key.equals(1) || key.equals(String.valueOf(1))) {
				list.add("Follow-up");
			} else if (key.equals(3) || key.equals(String.valueOf(3))) {
				
			} else if (key.equals(2) || key.equals(String.valueOf(2))) {
				list.add(resources.getString(R.string.task_type_meeting));
			} else {
				list.add((String) task_type.getValue().get("name"));
			}
		}
		
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Parses the stored keys in order and leaves out the letter type.
	 */
	public Integer[] getTaskTypeKeys() {
		Set<String> keysSet = task_types.keySet();
		Integer [] result = new Integer[keysSet.size()];
		int i = 0;
		for (String key : keysSet) {
			int task_type = Integer.valueOf(key);
			if (task_type == AmoTask.TYPE_LETTER) {
				continue;
			}
			result[i] = task_type;
			i++;
		}

		return result;
	}
	
	/**
	 * Snapshot of one stored user built by getUser. Rights fields hold PERMISSION_* levels and
	 * group holds group_id (0 when absent). Changing it leaves the stored map unchanged.
	 */
	public class User {
		public int	id;
		public String login;
		public String name;
		public int	group;
		
		public int 	rights_lead_view;
		public int 	rights_lead_add;
		public int 	rights_lead_edit;
		
		public int 	rights_contact_view;
		public int 	rights_contact_add;
		public int 	rights_contact_edit;
		
		public int 	rights_company_view;
		public int 	rights_company_add;
		public int 	rights_company_edit;
	}
	
}
