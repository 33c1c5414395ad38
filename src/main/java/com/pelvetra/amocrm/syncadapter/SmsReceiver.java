package com.pelvetra.amocrm.syncadapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS and records each one as a note of the contacts with the sender's number.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A long message arrives in several parts from one sender; the parts are joined.
        Object[] pdus = (Object[]) intent.getExtras().get("pdus");
        String phoneNumber = null;
        StringBuilder text = new StringBuilder();
        for (Object pdu : pdus) {
            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
            // Every part carries the same sender, so keeping the last one is enough.
            phoneNumber = message.getOriginatingAddress();
            text.append(message.getMessageBody());
        }
        // An empty pdus array passes a null number and empty text.
        new NoteSmsTask(context).execute(phoneNumber, text.toString());
    }
}
