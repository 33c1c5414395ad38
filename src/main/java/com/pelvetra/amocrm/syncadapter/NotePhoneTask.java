/*
 * Turns a finished phone call into call notes in the local database. From the phone number, call
 * type and start time, it finds every stored contact whose number matches by its last normalized
 * digits. It saves one unsynced note for each match not marked deleted. CallReceiver starts it
 * with execute(number, type, start) once the phone goes idle after being off hook. doInBackground
 * runs off the main thread and returns false when the call is rejected, true otherwise.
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

public class NotePhoneTask extends AsyncTask<Object,Integer,Boolean> {
	Context mContext ;
	DbHelper mDbHelper;
	
	public NotePhoneTask(Context context){
		this.mContext = context;
	}

	
		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean result = false;
			mDbHelper = DbHelper.getInstance(); 
			AmoAccount account = AmoAccount.getInstance(this.mContext);
			if (account == null){
				return result;
			}
			
			String phoneNumber ="";
			Integer date = 0;
			Integer	duration = 0;
			Integer callType = 0;
			
			// Parameters are positional: a String number, then an Integer call type and an Integer
			// start timestamp. With no parameters nothing is saved and the task still reports
			// true.
			if (params != null && params.length>0)
			{
				phoneNumber = (String)params[0];
				callType = (Integer)params[1];
				date= (Integer)params[2];	
				// Duration runs from the start stamp to now in AmoAccount.getTimeStamp units, e.g.
				// start 1000 and now 1042 give 42. A zero or negative value is logged with both
				// stamps and the call is dropped.
				duration = AmoAccount.getTimeStamp()-date;
				if (duration<=0){if (Log.Enabled()){Log.W(2, NotePhoneTask.class.getName() + " date: " + date + " \ncrts: " +  AmoAccount.getTimeStampInMillis() );}return false;}
				String shortPhoneNumber=Utils.getLastNormalizedDigits(phoneNumber);
				if (shortPhoneNumber.length() == 0) {
					return false;
				}
				
				Cursor mContacts = mDbHelper.getContact().searchByPhone(shortPhoneNumber);
                try {
                	// Several contacts can share a number, so each match gets its own copy of the
                	// note.
                	while (mContacts.moveToNext()) {
                		int _contact_id = mContacts.getInt(mContacts.getColumnIndex(android.provider.ContactsContract.PhoneLookup._ID));
                  	
                  		AmoContact mContact = mDbHelper.getContact().get(_contact_id);
                  		if (mContact != null){
                  			if (mContact.deleted != 1){
                				AmoNote mNote = new AmoNote(mContext);
                				mNote.date_create = date;
                				mNote.element_type = mContact.type;
                				mNote._element_id = mContact._id;
                				mNote.setCall(String.valueOf(date), phoneNumber,  String.valueOf(duration),  "");
                				Integer type = Integer.valueOf(callType);
                				// Only incoming and outgoing call types are accepted. Any other
                				// type ends the task with false at the first matching contact,
                				// before anything is saved.
                				if (type.intValue() == AmoNote.TYPE_CALL_IN){
                					mNote.note_type = AmoNote.TYPE_CALL_IN;
                				}
                				else if (type.intValue() == AmoNote.TYPE_CALL_OUT){
                					mNote.note_type = AmoNote.TYPE_CALL_OUT;
                				}
                				else {
                					return false;
                				}
                				mNote.last_modified = AmoAccount.getTimeStamp();
                				// A missing current user only loses the author id; the note is
                				// still saved.
                				try {
                					mNote.created_user_id = account.getCurrentUser().id;
                				} catch (Exception e) {
                   					if (Log.Enabled()){Log.W(e);}
                				}
                				mNote.editable = "N";
                				mNote.deleted = 0;
                				// Marked non-editable, not deleted and with synced at 0, so it
                				// stays flagged as not yet synced.
                				mNote.synced = 0;
                       
                				if (Log.Enabled()){Log.writeCallLog("save call note:" + mNote.toString());}
                				mDbHelper.getNote().save(mNote);
                			}
                  			}
                  		}
                  } finally {
                	  // Closing in finally releases the cursor even on the early return false or
                	  // an exception in the loop.
                	  mContacts.close();
                  }
			}
			Log.close();
			return true;
	}	
}
