/*
 * Mirrors one amoCRM person contact into the Android contacts provider as a raw contact under the
 * app's own account. The constructor resolves that account, rejects contacts it cannot mirror, and
 * looks up any existing raw contact id. sync() then copies the name, company, photo and custom
 * fields into this object's fields, and must run after the constructor because it returns null for
 * rejected contacts. Phones, emails and IM handles accumulate as type/label/value maps, while
 * scalar fields keep the last matching value. Static helpers delete raw contacts by sync id or by
 * account type, and read a sync id back from a contact Data row.
 */
package com.pelvetra.amocrm.model;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.SystemContactUtils;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmoSystemContact {
	public Bitmap photo;
	/**
	 * Server id of the source contact, copied in sync() and matched against RawContacts.SYNC1.
	 */
	public long sync_id1;
	/**
	 * Local database _id of the source contact, copied in sync() and matched against
	 * RawContacts.SYNC2.
	 */
	public int sync_id2;
	/**
	 * Raw contact _ID found by the constructor, or 0 when no raw contact matches.
	 */
	public int _id;
	public String name;	

	public String company_name;
	public String position;
	public String address;
	public int deleted;
	public List<Map<String, Object>> mPhoneList;
	public List<Map<String, Object>> mEmailList;
	public List<Map<String, Object>> mImList;
	public String web;

	
	public Account mAccount;
	private AmoContact mAmoContact;
	public String birthDay;
	public SparseArray<String> mAmericanAddressFieldValue;
	private Context mContext;
	
	public AmoSystemContact(Context ctx, AmoContact contact){
		name = "";
		company_name = "";
		position = "";
		address = "";
		deleted = 0;
		web = "";
        birthDay = "";
        mPhoneList = new ArrayList<>();
        mEmailList = new ArrayList<>();
        mImList = new ArrayList<>();

        mContext = ctx;
		mAccount = AmoSystemAccountCreator.createAccount(mContext);
		
		mAmoContact = contact;
		
		// Companies, nameless contacts and a missing account all clear mAmoContact, which makes
		// sync() return null and leaves _id at 0.
		if (mAccount == null || mAmoContact == null || mAmoContact.type == AmoContact.TYPE_COMPANY || mAmoContact.getName() == null || mAmoContact.getName().length() == 0){
			mAmoContact = null;
			return;
		}
		
		_id = getSystemContactInnerId(mContext, contact, mAccount);
	}

	/**
	 * Read from settings at each sync, so a change to "sys_contacts_name" applies to the next
	 * contacts written.
	 */
	static Integer name_format;
	/**
	 * Mimetype of this app's own Data rows; getSyncId() reads data3 only from rows of this type.
	 */
	public static final String CONTENT_ITEM_TYPE  = "vnd.android.cursor.item/vnd.amocrm.contact";
	/**
	 * Given-name and family-name parts that sync() fills from the full name, in the order chosen
	 * by the name-format setting.
	 */
	public String name1 = "";
	public String name2 = "";

	public AmoSystemContact sync() {
		if (mAmoContact == null)
			return null;
		
		sync_id1 = mAmoContact.id;
		sync_id2 = mAmoContact._id;
		
		// The limit of 2 splits only at the first space. For example, "First Second Third" becomes
		// ["First", "Second Third"].
		String[] _name = mAmoContact.getName().split(" ", 2);
		
		if (_name.length <= 0)
			return null;
		
        name_format = SettingsActivity.getInt("sys_contacts_name", mContext);
        
		// With format 0, "First Second" gives name1 = "Second" and name2 = "First". With any other
		// value, name1 = "First" and name2 = "Second". A single word goes to name2 in the first
		// case and to name1 in the second.
		if (name_format == 0){
			if (_name.length > 1)
				name1 = _name[1];
			name2 = _name[0];
		} else {
			name1 = _name[0];
			if (_name.length > 1)
				name2 = _name[1];
		}
		
		syncCustomFields();

		name = mAmoContact.getName();
		company_name = mAmoContact.getCompany().getName();
		photo = mAmoContact.getPhoto(mContext, AmoContact.PHOTO_NORMAL);
		deleted = mAmoContact.deleted;

		return this;
	}

	public void syncCustomFields() {
		// Each field is checked twice, first by its code and then by its field type, so a typed
		// field can overwrite what its code branch set. A later field also overwrites an earlier
		// one for the scalar values.
		for (AmoCustomFieldValue cf : mAmoContact.getCustomFields()){
	        if (cf.code != null){
	            switch (cf.code){
	                case "POSITION":
	                	position = cf.value;
	                break;
	                case "PHONE":
	                	addPhone(cf);
	                break;	
	                case "EMAIL":
	                	addEmail(cf);
	                break;
	                case "WEB":
	                	web = cf.value;
	                break;
	                case "ADDRESS":
	                	// The code branch stores the value even when it is null, while the
	                	// type-based branches below skip null values.
	                	address = cf.value;
	                break;
	                case "IM":
	                	addIm(cf);	                	
	                break;                	
	            }
	        }
	        
	        if (cf.getField()!=null){
		        if (cf.getField().type == AmoCustomField.TYPE_ADDRESS && cf.value!=null){
		            	address = cf.value;
		            }
		        if(cf.getField().type == AmoCustomField.TYPE_URL && cf.value!=null){
		                web = cf.value;
		            }
		        if (cf.getField().type == AmoCustomField.TYPE_AMERICAN_ADDRESS){
		            cf.populateValuesMap();
		            // A null values map keeps the previous American address rather than clearing
		            // it.
		            if (cf.mValsMap != null)
		            	mAmericanAddressFieldValue = cf.mValsMap;
		        }
		        if(cf.getField().type == AmoCustomField.TYPE_BIRTHDAY){
		            String birthDay = cf.value;
		            if(birthDay!=null){
		            	this.birthDay = birthDay;	
		            }
		        }       		                
	        }
	    }
	}

	public void addIm(AmoCustomFieldValue cf) {
        Map<String, Object> map = new HashMap<>();
        int protocolType = SystemContactUtils.convertToSystemContactProtocolType(cf.getEnum());
        // The free-text enum is kept as LABEL only when it maps to no built-in IM protocol.
        if (protocolType == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
            map.put("LABEL", cf.getEnum());
        map.put("TYPE", protocolType);
        map.put("ADDRESS", cf.value);
        mImList.add(map);
	}

	public void addEmail(AmoCustomFieldValue cf) {
        Map<String, Object> map = new HashMap<String, Object>();
        int type = SystemContactUtils.convertToSystemContactEmailType(cf.getEnum());
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM){
            String label = cf.getEnum();
            map.put("LABEL", label);
        }
        map.put("TYPE", type);
        map.put("ADDRESS", cf.value);
        mEmailList.add(map);
	}

	public void addPhone(AmoCustomFieldValue cf) {
        Map<String, Object> map = new HashMap<String, Object>();
        int type = SystemContactUtils.convertToSystemContactPhoneType(cf.getEnum());
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM){
            String label = cf.getEnum();
            map.put("LABEL", label);
        }
        map.put("TYPE", type);
        // Phones store their value under NUMBER, while emails and IM entries use ADDRESS.
        map.put("NUMBER", cf.value);
        mPhoneList.add(map);	
	}
	
	/**
	 * Every matching row is read and the last one's _ID wins. The result is 0 when the query
	 * returns no cursor or no rows.
	 */
	public int getSystemContactInnerId(Context context, AmoContact amoContact, Account account) {
		int id = 0;

		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = getSystemContactCursor(resolver, amoContact, account);

		if (cursor == null)
			return 0;
		
		while (cursor.moveToNext()) {
			id = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
		}

		cursor.close();

		return id;
	}

	public Cursor getSystemContactCursor(ContentResolver resolver,
			AmoContact amoContact, Account account) {
		final String[] projection = new String[] { ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts.SYNC1,
				ContactsContract.RawContacts.SYNC2, ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
				ContactsContract.RawContacts.DELETED };

		// For local _id 5 and server id 120, the clause is "(sync2 = 5 OR sync1 = 120) AND
		// account_name = ? AND account_type = ?". When id is 0 or less, only SYNC2 is matched. The
		// account values are bound as arguments.
		String selection = "(" + ContactsContract.RawContacts.SYNC2 + " = "
				+ amoContact._id + (amoContact.id > 0 ? " OR " + ContactsContract.RawContacts.SYNC1
				+ " = " + amoContact.id : "") + ")" + " AND "
				+ ContactsContract.RawContacts.ACCOUNT_NAME + " = ? " + " AND "
				+ ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ";

		String[] selectionArgs = new String[] { account.name, account.type };

		return resolver.query(ContactsContract.RawContacts.CONTENT_URI,
				projection, selection, selectionArgs, null);
	}
	
    /**
     * Inserts a ContactsContract.Settings row for this account with UNGROUPED_VISIBLE set, as the
     * sync adapter, so contacts that are in no group show up in contact lists.
     */
    public Uri setSystemAccountVisible() throws RemoteException{
    	ContentProviderClient client = mContext.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
    	ContentValues values = new ContentValues();
    	values.put(ContactsContract.Settings.ACCOUNT_NAME, mAccount.name);
    	values.put(ContactsContract.Settings.ACCOUNT_TYPE, mAccount.type);
    	values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
    	return client.insert(ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), values);
    }		
	
	public static void delete(Context cxt, int id){
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		// Matches SYNC1 against the given id with no account filter.
		operationList.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
				.withSelection(ContactsContract.RawContacts.SYNC1 + " = ?", new String[]{Integer.toString(id)})
				.build());
		
		try {
			// Any failure of the batch is caught and only logged when logging is enabled.
			cxt.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			if (Log.Enabled())
				Log.W(e);
		}		
	}
	
	public static void removeAll(Context mContext) {
		Account mAccount = AmoSystemAccountCreator.createAccount(mContext);
		if (mAccount != null){
			// Filters by account type alone, so raw contacts of every account of this type are
			// deleted.
			int deletedSystemContactCount = mContext
					.getContentResolver()
					.delete(ContactsContract.RawContacts.CONTENT_URI,
							ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? ",
							new String[] { mAccount.type });
			
			if (Log.Enabled())
				Log.W(3, "REMOVE ALL CONTACT, deleteSystemContactCount = " + deletedSystemContactCount);
		}		
	}

	public static int getSyncId(Intent intent, Context ctx){
		int res = 0;
		  		
		if (intent.getData() == null)		
			return res;
		
		// The last path segment of the intent's data URI is taken as the Data row _id.
		String data_id = intent.getData().getLastPathSegment();

		if (data_id != null && data_id.length() != 0){
			Cursor cur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[]{"data3"},
				"mimetype=? AND _id=?",
				new String[]{CONTENT_ITEM_TYPE, data_id},
				null);
			
			if (cur != null){
				try{
					if (cur.moveToFirst())
						res = cur.getInt(cur.getColumnIndex("data3"));
				} finally {
					cur.close();
				}				
			}	
		}
		// Returns 0 when the intent has no data, the segment is empty, or no Data row of
		// CONTENT_ITEM_TYPE matches.
		return res;
	}
	
}
