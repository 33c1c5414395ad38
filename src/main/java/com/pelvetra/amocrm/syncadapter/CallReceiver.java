package com.pelvetra.amocrm.syncadapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.utils.log.Log;

/**
 * Receives phone call events and records finished calls as notes.
 */
public class CallReceiver extends BroadcastReceiver {

    public NotePhoneTask mNotePhoneTask;
    static boolean offHook =false;
    /**
     * Static so the call state survives between broadcasts, since a new receiver instance may
     * handle each one.
     */
    static int mStart =0;
    static String mPhoneNumber;
    static int mCurrentCallType =0;
    static String mCurrentSate;

    @Override
    public void onReceive(Context context, Intent intent) {

        getResultData();

        if (Log.Enabled()){Log.writeCallLog("call received");}
        if (intent.hasExtra("state")){
            mCurrentSate = intent.getStringExtra("state");
        }else{
            mCurrentSate = "";
        }

        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            mCurrentCallType=AmoNote.TYPE_CALL_OUT;
            // get the phone number
            mPhoneNumber = intent.getStringExtra(
                    android.content.Intent.EXTRA_PHONE_NUMBER);
            // Start time is taken when the call is dialled or starts ringing, so the saved
            // duration includes ringing time.
            mStart = AmoAccount.getTimeStamp();
            offHook=false;
        }
        else if (mCurrentSate.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            mCurrentCallType=AmoNote.TYPE_CALL_IN;
            mPhoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            mStart = AmoAccount.getTimeStamp();
            offHook=false;
        }
        else if (mCurrentSate.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // Only marks that the call was answered or dialled; an IDLE without a prior OFFHOOK (a
            // missed call) saves nothing.
            offHook=true;
        }
        else if (mCurrentSate.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // a call that went off hook has ended: save it as a note
            if (offHook){
                if (mNotePhoneTask == null){mNotePhoneTask = new NotePhoneTask(context);}
                // An AsyncTask runs only once, so a second execute on this same instance throws;
                // the task field is per receiver instance.
                mNotePhoneTask.execute(mPhoneNumber, mCurrentCallType, mStart);
                if (Log.Enabled()){Log.writeCallLog("start creating call note");}
             }
            // Reset on every IDLE so a later call cannot reuse this call's type or start time.
            offHook=false;
            mCurrentCallType = 0;
            mStart = 0;
        }
    }
}
