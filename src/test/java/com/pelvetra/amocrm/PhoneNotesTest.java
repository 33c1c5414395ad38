/*
 * Checks that phone activity with a stored contact's number becomes CRM notes on that contact.
 * Calls and SMS are simulated by sending the system broadcasts and then running the main looper.
 * Call-log and SMS rows are also put into the providers before a contact-saved event. Each test
 * signs in and syncs first, so contact 1 (Alice) exists locally. It then inspects the notes table
 * through DbHelper, waiting with awaitNote where a background task does the saving. The pdu helper
 * builds the raw SMS bytes the SMS_RECEIVED broadcast carries.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.stubserver.CrmServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhoneNotesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A call with a stored contact that was answered becomes a note of the contact, which the
     * next sync sends to the CRM; a call that was never answered does not.
     */
    @Test
    public void finishedCallBecomesANote() throws Exception {
        CrmServer server = TestSupport.server();
        TestSupport.signInAndSync();

        // Ringing followed straight by idle, with no off-hook, is an unanswered incoming call and
        // must leave no note.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 555 0100");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // An outgoing call: the dialled number comes first, then off-hook, then more than a second
        // before idle ends it.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+15550100"));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Thread.sleep(1100);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        AmoNote note = awaitNote(AmoNote.TYPE_CALL_OUT);
        assertEquals(alice()._id, note._element_id);
        // The total over both call types is 1, so the unanswered call added nothing.
        assertEquals(1, notes(AmoNote.TYPE_CALL_IN) + notes(AmoNote.TYPE_CALL_OUT));
        assertTrue(note.text, note.text.contains("+15550100"));

        TestamocrmApp.handle(new Intent(AmoService.ACTION_SYNC_ALL));
        boolean sent = false;
        // Looks among the server's stored notes for an outgoing-call note on element 1, which
        // exists only after the sync uploaded it.
        for (JSONObject n : server.records("acme", "notes")) {
            sent |= n.optInt("note_type") == AmoNote.TYPE_CALL_OUT && n.optLong("element_id") == 1;
        }
        assertTrue(sent);
    }

    /**
     * A received SMS from a stored contact becomes a note of the contact once the SMS row of
     * Settings is on; before, it does not.
     */
    @Test
    public void receivedSmsBecomesANote() throws Exception {
        TestSupport.server();
        TestSupport.signInAndSync();

        // Arrives while the SMS row is still off. The count of 1 below shows this one was not
        // turned into a note.
        receiveSms("+15550100", "First try");
        Activity settings = Start.launch(new Intent(app, SettingsActivity.class));
        SettingsTest.click(settings, R.string.settings_sync_sms);
        receiveSms("+15550100", "Call me back");

        AmoNote note = awaitNote(AmoNote.TYPE_SMS_IN);
        assertEquals(alice()._id, note._element_id);
        assertTrue(note.text, note.text.contains("Call me back"));
        assertEquals(1, notes(AmoNote.TYPE_SMS_IN));
    }

    /**
     * When a contact is saved, the calls and SMS with its phone that are already on the phone
     * become its notes (SMS only with the SMS row on).
     */
    @Test
    public void callsAndSmsOnThePhoneBecomeNotesOfASavedContact() throws Exception {
        TestSupport.server();
        DeviceProvider.register();
        TestSupport.signInAndSync();
        long now = System.currentTimeMillis();
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "+15550100");
        call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        // The call is one hour old (3600000 ms) and lasted 75 seconds. The SMS below is two hours
        // old (7200000 ms).
        call.put(CallLog.Calls.DATE, now - 3600000);
        call.put(CallLog.Calls.DURATION, 75);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        ContentValues sms = new ContentValues();
        sms.put("address", "+15550100");
        sms.put("body", "See you at ten");
        sms.put("date", now - 7200000);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        // commit() writes the preference synchronously, so the SMS row is on before the
        // contact-saved event is handled.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SettingsActivity.SETTINGS_KEY_SYNC_SMS, true).commit();

        TestamocrmApp.handle(new Intent(AmoService.ACTION_AFTER_CONTACT_SAVED).putExtra("_id", alice()._id));

        // One note per kind: the call-log row and the inbox row each became exactly one note.
        assertEquals(1, notes(AmoNote.TYPE_CALL_IN));
        assertEquals(1, notes(AmoNote.TYPE_SMS_IN));
    }

    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // Runs the work queued on the main looper, so the receivers have handled the broadcast
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receiveSms(String from, String text) {
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new byte[][]{pdu(from, text)}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GSM SMS-DELIVER PDU from this international number, with a text of plain letters in 7-bit packing. */
    private static byte[] pdu(String number, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only digits are kept. The type byte below marks the number as international, so the "+"
        // is dropped.
        String digits = number.replaceAll("\\D", "");
        out.write(0x00); // no service centre
        out.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        out.write(digits.length());
        out.write(0x91); // international number
        // Digits are packed two per byte with the pair swapped, and an odd count is padded with F.
        // For "15550100" the first pair "15" becomes the byte 0x51.
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2) {
            out.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
        }
        out.write(0x00); // protocol
        out.write(0x00); // GSM 7-bit
        out.write(new byte[]{0x52, 0x21, 0x21, 0x21, 0x21, 0x21, 0x00}, 0, 7); // time stamp
        // For 7-bit text the length field counts characters, not the bytes after packing.
        out.write(text.length());
        int acc = 0;
        int bits = 0;
        for (char ch : text.toCharArray()) {
            // Each character adds 7 bits above those already waiting, and every full byte is
            // written low byte first. For "Hi", 0x48 | (0x69 << 7) gives 0xC8 first, and the
            // leftover 0x34 is written by the tail step below.
            acc |= ch << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Writes the last byte when fewer than 8 bits remain unwritten.
        if (bits > 0) {
            out.write(acc);
        }
        return out.toByteArray();
    }

    private static AmoContact alice() {
        return DbHelper.getInstance().getContact().get(1L);
    }

    /**
     * Counts notes of this type across the whole notes table, whatever contact they belong to.
     */
    private static int notes(int type) {
        int n = 0;
        for (AmoNote note : DbHelper.getInstance().getNote().getAll()) {
            n += note.note_type == type ? 1 : 0;
        }
        return n;
    }

    /** Waits for the note that the app's background task saves. */
    private static AmoNote awaitNote(int type) throws InterruptedException {
        // Tries for up to 10 seconds, sleeping 50 ms after each miss. Each round runs the main
        // looper so results posted back to it are stored before the table is read.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (AmoNote note : DbHelper.getInstance().getNote().getAll()) {
                // Returns the first note of the type found. If none appears in time, the
                // AssertionError below fails the test.
                if (note.note_type == type) {
                    return note;
                }
            }
        }
        throw new AssertionError("no note of type " + type);
    }
}
