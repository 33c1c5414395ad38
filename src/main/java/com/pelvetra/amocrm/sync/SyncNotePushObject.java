package com.pelvetra.amocrm.sync;

import android.content.Context;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoNote;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the form fields of notes set requests; each note's fields are keyed by its local _id,
 * e.g. request[notes][add][17][text].
 */
abstract public class SyncNotePushObject extends SyncPushObject implements SyncInterface {
    Context mContext;
    protected DbHelper mDbHelper;
    /**
     * Set by hasDataToPush; populateNameValuePairList and the subclasses' onSuccess read it, so
     * hasDataToPush must run first.
     */
    ArrayList<AmoNote> updateNoteList;

    /**
     * Shifts each note's last_modified by the stored delta time, so it is sent on the server's
     * clock. The objects in the passed list are changed in place.
     */
    protected ArrayList<AmoNote> appendDelta(ArrayList<AmoNote> list) {
        int deltaTime = SharedPreferencesHelper.getInstance(mContext).getDeltaTime();
        for (AmoNote n : list) {
            // E.g. a delta of 120 turns last_modified 1000 into 1120.
            n.last_modified += deltaTime;
        }
        return list;
    }

    /**
     * Keeps the notes whose parent already has a server id; the others wait for a later sync.
     */
    protected ArrayList<AmoNote> withServerElement(ArrayList<AmoNote> list) {
        ArrayList<AmoNote> notes = new ArrayList<AmoNote>();
        for (AmoNote note : list) {
            // 0 or less means the parent has no server id yet.
            if (note.getElementId() > 0) {
                notes.add(note);
            }
        }
        return notes;
    }

    @Override
    public String getUrl() {
        return HttpRequestClient.getAccountUrl(AmoAccount.getInstance().subdomain, HttpRequestClient.NOTES_SET_PATH);
    }

    /**
     * Loads the notes to push; the form and the reply handling use this list.
     */
    @Override
    public boolean hasDataToPush() {
        // Each call reloads and reshifts the list; the form is built from this one.
        updateNoteList = getDataToPush();
        return updateNoteList.size() > 0;
    }

    public abstract ArrayList<AmoNote> getDataToPush();

    @Override
    public void populateNameValuePairList(List<Map.Entry<String, String>> nameValuePairs) {
        for (AmoNote note : updateNoteList) {
            _postNotes(getAction(), nameValuePairs, note);
        }
        super.populateNameValuePairList(nameValuePairs);
    }

    private void _postNotes(String action, List<Map.Entry<String, String>> nameValuePairs, AmoNote note) {
        // last_modified is never sent earlier than date_create.
        if (note.last_modified < note.date_create) {
            note.last_modified = note.date_create;
        }
        // Only an update sends the server id.
        if (action.equals("update")) {
            // E.g. request[notes][update][17][id] carries the server id; for "add" the server
            // answers with request_id 17 instead.
            nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[notes][%s][%d][id]", action, note._id), Long.toString(note.id)));
        }
        // The parent's server id, not the local _element_id.
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[notes][%s][%d][element_id]", action, note._id), Long.toString(note.getElementId())));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[notes][%s][%d][element_type]", action, note._id), Integer.toString(note.element_type)));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[notes][%s][%d][note_type]", action, note._id), Integer.toString(note.note_type)));
        // A null text is sent as an empty value.
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[notes][%s][%d][text]", action, note._id), note.text));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[notes][%s][%d][date_create]", action, note._id), Integer.toString(note.date_create)));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[notes][%s][%d][last_modified]", action, note._id), Integer.toString(note.last_modified)));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[notes][%s][%d][created_user_id]", action, note._id), Integer.toString(note.created_user_id)));
    }
}
