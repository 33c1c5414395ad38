package com.pelvetra.amocrm.sync;

import android.database.Cursor;
import android.net.Uri;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.ui.activities.SettingsActivity;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

/**
 * Turns SMS sent since the stored watermark to numbers of known contacts into outgoing SMS notes
 * (type 103), then pushes all new outgoing SMS notes with action "add". Runs only while SMS sync
 * is on in the settings.
 */
public class SyncNoteSmsOut extends SyncNotePushNew implements SyncInterface {
    /**
     * Also the key of the SMS watermark.
     */
    public static final String TAG = SyncNoteSmsOut.class.getSimpleName();

    public SyncNoteSmsOut(SyncManager syncManager) {
        super(syncManager);
    }

    @Override
    public boolean hasDataToPush() {
        // Checked before the import, so with the setting off no SMS is read and no waiting SMS
        // note is pushed.
        if (!SettingsActivity.getBoolean(SettingsActivity.SETTINGS_KEY_SYNC_SMS, mContext)) {
            return false;
        }
        // Runs first, so super.hasDataToPush loads the notes it saves along with the rest.
        importSentSms();
        return super.hasDataToPush();
    }

    /**
     * Notes left unsent by an earlier run go with the new ones.
     */
    @Override
    public ArrayList<AmoNote> getDataToPush() {
        ArrayList<AmoNote> notes = new ArrayList<AmoNote>();
        for (AmoNote note : mDbHelper.getNote().getAllNewNotSynced()) {
            if (note.note_type == AmoNote.TYPE_SMS_OUT) {
                notes.add(note);
            }
        }
        return appendDelta(withServerElement(notes));
    }

    /**
     * Saves a note for each known contact that a sent SMS newer than the watermark went to, and
     * moves the watermark (seconds) to the newest SMS read. SMS of the watermark's own second are
     * read again; the notes table drops them as duplicates of the same contact and time. Errors,
     * such as a missing SMS permission, are logged so the rest of the sync goes on.
     */
    private void importSentSms() {
        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(mContext);
        int lastModified = sph.getLM(TAG);
        // Starts at the watermark, so the mark never moves back.
        int newest = lastModified;
        Cursor sms = null;
        try {
            sms = mContext.getContentResolver().query(Uri.parse("content://sms/sent"),
                    new String[]{"address", "body", "date"}, "date > ?",
                    new String[]{Long.toString(lastModified * 1000L)}, "date ASC");
            if (sms != null) {
                while (sms.moveToNext()) {
                    String phoneNumber = sms.getString(0);
                    String text = sms.getString(1);
                    // Truncated to seconds, e.g. 1500999 ms gives 1500.
                    int date = (int) (sms.getLong(2) / 1000);
                    String normalizedNumber = Utils.getLastNormalizedDigits(phoneNumber);
                    // A number with no digits left saves nothing but still moves the watermark.
                    if (normalizedNumber.length() > 0) {
                        saveNotes(normalizedNumber, phoneNumber, text, date);
                    }
                    if (date > newest) {
                        newest = date;
                    }
                }
            }
        } catch (Exception e) {
            // Rows read before the error stay saved, and the watermark below still moves to the
            // newest of them.
            if (Log.Enabled()) Log.W(e);
        } finally {
            if (sms != null) {
                sms.close();
            }
        }
        if (newest > lastModified) {
            sph.setLM(TAG, newest);
        }
    }

    private void saveNotes(String normalizedNumber, String phoneNumber, String text, int date) {
        // Several contacts can share a number; each gets its own note.
        Cursor contacts = mDbHelper.getContact().searchByPhone(normalizedNumber);
        try {
            while (contacts.moveToNext()) {
                // The column is "_id" and holds the local contact id.
                int _contact_id = contacts.getInt(contacts.getColumnIndex(android.provider.ContactsContract.PhoneLookup._ID));
                AmoContact contact = mDbHelper.getContact().get(_contact_id);
                if (contact != null && contact.deleted != 1) {
                    AmoNote note = Utils.newPhoneNote(mContext, contact, AmoAccount.getInstance(mContext),
                            AmoNote.TYPE_SMS_OUT, date);
                    note.setSms(String.valueOf(date), phoneNumber, text, "");
                    mDbHelper.getNote().save(note);
                }
            }
        } finally {
            // Closed even when a save throws.
            contacts.close();
        }
    }
}
