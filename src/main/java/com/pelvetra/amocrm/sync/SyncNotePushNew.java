package com.pelvetra.amocrm.sync;

import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes locally created notes with action "add" and stores the server ids they get. Outgoing SMS
 * notes are left to SyncNoteSmsOut.
 */
public class SyncNotePushNew extends SyncNotePushObject implements SyncInterface {
    public SyncNotePushNew(SyncManager syncManager) {
        mContext = syncManager.mContext;
        mDbHelper = syncManager.mDbHelper;
    }

    @Override
    public String getAction() {
        return "add";
    }

    @Override
    public ArrayList<AmoNote> getDataToPush() {
        ArrayList<AmoNote> notes = new ArrayList<AmoNote>();
        // Outgoing SMS notes are left out, so each one is sent once, by SyncNoteSmsOut.
        for (AmoNote note : mDbHelper.getNote().getAllNewNotSynced()) {
            if (note.note_type != AmoNote.TYPE_SMS_OUT) {
                notes.add(note);
            }
        }
        // Filtered before shifting, so only the notes that are sent get the delta.
        return appendDelta(withServerElement(notes));
    }

    @Override
    public boolean onSuccess(int code, JSONObject json) throws JSONException {
        super.onSuccess(code, json);
        // Throws JSONException when "response" is missing, before any note is touched.
        JSONObject response = json.getJSONObject("response");

        if (response.isNull("notes")) return false;

        JSONObject notes = response.getJSONObject("notes");

        // A response without an "add" list reports failure, and no note is marked synced.
        if (notes.isNull("add")) return false;
        JSONArray arNotes = notes.getJSONArray("add");
        for (int i = 0; i < arNotes.length(); i++) {
            JSONObject json_note = arNotes.getJSONObject(i);
            // request_id is the local _id used as the index in the sent form keys.
            AmoNote note = mDbHelper.getNote().get(json_note.getInt("request_id"));
            if (note != null) {
                // The row is reloaded, so the delta added to last_modified for sending is not
                // stored; only the server id and the flag change.
                note.id = json_note.getLong("id");
                note.synced = 1;
                mDbHelper.getNote().save(note);
            } else if (Log.Enabled()) {
                Log.W(0, "skip pushNew Note=" + json_note.toString());
            }
        }
        return true;
    }
}
