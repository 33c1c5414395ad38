package com.pelvetra.amocrm.sync;

import android.content.Context;
import android.net.Uri;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls the notes of one parent kind ("company", "contact", "lead" or "task") changed since that
 * kind's watermark and writes them in one batch.
 */
public class SyncNotePull extends SyncPullObject implements SyncInterface {
    /**
     * Also the prefix of each kind's watermark key.
     */
    public static final String TAG = SyncNotePull.class.getSimpleName();

    Context mContext;
    AmoAccount mAmoAccount;
    DbHelper mDbHelper;

    String mType;

    /**
     * Shares the SyncManager's context, account and database; type goes into the query and into
     * the watermark key.
     */
    public SyncNotePull(String type, SyncManager syncManager) {
        mContext = syncManager.mContext;
        mAmoAccount = syncManager.mAmoAccount;
        mDbHelper = syncManager.mDbHelper;
        mType = type;
    }

    @Override
    public int getLastModified() {
        // Each kind keeps its own watermark, e.g. "SyncNotePullcontact".
        return SharedPreferencesHelper.getInstance(mContext).getLM(TAG + mType);
    }

    @Override
    public String getUrl() {
        return HttpRequestClient.getAccountUrl(mAmoAccount.subdomain, HttpRequestClient.NOTES_PATH);
    }

    @Override
    public Uri getBuild(int offset, int limit) {
        // Keeps the base paging parameters and adds the parent kind, e.g.
        // "...&limit_offset=0&type=lead".
        return super.getBuild(offset, limit).buildUpon().appendQueryParameter("type", mType).build();
    }

    @Override
    public boolean onSuccess(int responseCode, JSONObject json) throws JSONException {
        // Runs first, so server_time is kept even when this page returns false below.
        super.onSuccess(responseCode, json);
        if (json.isNull("response")) {
            // No "response" object stops the paging, as a missing "notes" does.
            return false;
        }
        JSONObject response = json.getJSONObject("response");
        // A response without "notes" stops the paging.
        if (response.isNull("notes")) {
            return false;
        }
        JSONArray arNotes = response.getJSONArray("notes");
        // Holds boxed values, so contains() compares the note type by value.
        List<Integer> skipTypes = Arrays.asList(AmoNote.TYPE_SKIP);
        List<AmoNote> notes = new ArrayList<AmoNote>();
        for (int i = 0; i < arNotes.length(); i++) {
            try {
                JSONObject json_note = arNotes.getJSONObject(i);
                AmoNote note = new AmoNote(mContext);
                note.populate(json_note);
                // Looked up by server id before the deleted check, since both the delete and the
                // merge need the local row.
                AmoNote local = mDbHelper.getNote().get(note.id);

                // A deleted note is only flagged locally, and only if a local row exists.
                if (json_note.has("deleted") && json_note.getInt("deleted") > 0) {
                    if (local != null) {
                        local.deleted = 1;
                        local.synced = 1;
                        mDbHelper.getNote().save(local);
                    }
                    continue;
                }
                // Skipped types are not kept, and notes whose parent is not stored locally have
                // nothing to hang on.
                if (skipTypes.contains(note.note_type) || note._element_id == 0) {
                    continue;
                }
                if (local != null) {
                    // A local change not pushed yet is kept; the push after the pulls sends it.
                    if (local.synced == 0) {
                        continue;
                    }
                    // Keeps the local row id, so the row is updated rather than inserted again.
                    note._id = local._id;
                }
                note.synced = 1;
                notes.add(note);
            } catch (Exception e) {
                if (Log.Enabled()) Log.W(e);
            }
        }
        // Runs with an empty list too; true is returned even when every note was skipped.
        mDbHelper.getNote().bulkInsert(notes);
        return true;
    }

    @Override
    public void setAfterSync(int servTime) {
        // Only this kind's watermark moves; the other kinds keep theirs.
        SharedPreferencesHelper.getInstance(mContext).setLM(TAG + mType, servTime);
    }
}
