/*
 * Records an incoming SMS as notes. Given the sender number and message text, it looks up stored
 * contacts by the last normalized digits of the number. For each match not marked deleted it saves
 * a non-editable, unsynced incoming-SMS note. It runs on a background thread through
 * execute(number, text) and returns true once the lookup is done, even if no contact matched.
 */
package com.pelvetra.amocrm.syncadapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

public class NoteSmsTask extends AsyncTask<String,Integer,Boolean> {
	Context mContext ;
	DbHelper mDbHelper;
	final String TAG = NoteSmsTask.class.getName();
	
	public NoteSmsTask(Context context){
		this.mContext = context;
	}

	
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			mDbHelper = DbHelper.getInstance(); 
			AmoAccount account = AmoAccount.getInstance(this.mContext);
			if (account == null){
				return result;
			}
			
			String phoneNumber ="";
			String text = "";
			
			// Expects the number at index 0 and the text at index 1. A null or empty parameter
			// list returns false.
			if (params != null && params.length>0)
			{
				phoneNumber = params[0];
				text = params[1];
			}
			else{
				return false;
			}
			
			String normalizedNumber=Utils.getLastNormalizedDigits(phoneNumber).trim();
			
			// An empty normalized number gives nothing to search on, so the task returns false.
			if (normalizedNumber.length() == 0) 
			{
				return false;
			}
			
			Cursor mContacts = mDbHelper.getContact().searchByPhone(normalizedNumber);
			if (mContacts != null){
                while (mContacts.moveToNext()) {
                	int _contact_id = mContacts.getInt(mContacts.getColumnIndex(android.provider.ContactsContract.PhoneLookup._ID));
                  	
                  	AmoContact mContact = mDbHelper.getContact().get(_contact_id);
                  	
                    if (mContact != null){
                  		if (mContact.deleted != 1){
                  			AmoNote mNote = new AmoNote(mContext);
                  			mNote.element_type = mContact.type;
                  			mNote._element_id = mContact._id;
                  			mNote.note_type = AmoNote.TYPE_SMS_IN;
                  			// The note is stamped with the current time, not the time the message
                  			// was sent, and date_create is left unset.
                  			mNote.setSms(String.valueOf(AmoAccount.getTimeStamp()),phoneNumber, text, "");
                  			mNote.last_modified = AmoAccount.getTimeStamp();
                  			mNote.editable = "N";
                  			mNote.deleted = 0;
                  			mNote.synced = 0;
                          
                  			mDbHelper.getNote().save(mNote);
                  		}
                  	}
                 }
                mContacts.close();
            }
			
			Log.close();
			return true;
	}
	
}
