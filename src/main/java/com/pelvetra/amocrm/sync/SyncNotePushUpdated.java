package com.pelvetra.amocrm.sync;

import com.pelvetra.amocrm.model.AmoNote;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes edited notes that already have a server id with action "update".
 */
public class SyncNotePushUpdated extends SyncNotePushObject implements SyncInterface {
    public SyncNotePushUpdated(SyncManager syncManager) {
        mContext = syncManager.mContext;
        mDbHelper = syncManager.mDbHelper;
    }

    @Override
    public String getAction() {
        return "update";
    }

    @Override
    public ArrayList<AmoNote> getDataToPush() {
        // Edited notes whose parent has no server id wait, as new ones do.
        return appendDelta(withServerElement(mDbHelper.getNote().getAllUpdatedNotSynced()));
    }

    @Override
    public boolean onSuccess(int code, JSONObject json) throws JSONException {
        super.onSuccess(code, json);
        // Throws JSONException when the reply has no "response", before any note is marked synced.
        JSONObject response = json.getJSONObject("response");
        // As for tasks, every pushed note is marked synced, and failure is reported when the
        // reply has no "notes".
        for (AmoNote pushed : updateNoteList) {
            // Reloaded, so the delta added to last_modified for sending is not stored.
            AmoNote note = mDbHelper.getNote().get(pushed._id);
            // A row deleted since it was loaded is skipped.
            if (note != null) {
                note.synced = 1;
                mDbHelper.getNote().save(note);
            }
        }
        return !response.isNull("notes");
    }
}
