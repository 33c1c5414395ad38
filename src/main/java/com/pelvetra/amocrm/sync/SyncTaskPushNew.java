/*
 * Pushes tasks that were created locally and never synced, using the "add" action of the shared
 * task push. The server's reply is then used to give each local task its server id and mark it
 * synced.
 */
package com.pelvetra.amocrm.sync;

import android.util.Log;

import com.pelvetra.amocrm.model.AmoTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTaskPushNew extends SyncTaskPushObject implements SyncInterface {
    public final String TAG = SyncTaskPushNew.class.getName();

    public SyncTaskPushNew(SyncManager syncManager) {
        mContext = syncManager.mContext;
        mDbHelper = syncManager.mDbHelper;
    }


    @Override
    public String getAction() {
        return "add";
    }

    @Override
    public ArrayList<AmoTask> getDataToPush() {
        Log.d("abcd", "delta is " + mDbHelper.getTask().getAllNewNotSynced());
        // The list passes through appendDelta, so each task's last_modified is shifted by the
        // stored delta before it is posted.
        return appendDelta(mDbHelper.getTask().getAllNewNotSynced());
    }

    @Override
    public boolean onSuccess(int responseCode, JSONObject json) throws JSONException {

        super.onSuccess(responseCode, json);
        // Needs "response" to be present, because getJSONObject throws JSONException when the key
        // is missing.
        JSONObject response = json.getJSONObject("response");

        if (response.isNull("tasks")) return false;

        JSONObject tasks = response.getJSONObject("tasks");

        // Returns false when the reply holds no "add" list, and no task is marked synced.
        if (tasks.isNull("add")) return false;
        JSONArray arTasks = tasks.getJSONArray("add");
        for (int i = 0; i < arTasks.length(); i++) {
            JSONObject json_task = arTasks.getJSONObject(i);
            // request_id echoes the index each task was posted under, which _postTasks sets to the
            // task's _id. This is how a reply item finds its local task.
            AmoTask task = mDbHelper.getTask().get(json_task.getInt("request_id"));
            if (task != null) {
                // Reads the server id as a long. The fallback is the string form of the same "id"
                // value, parsed.
                task.id = json_task.optLong("id", Long.valueOf(json_task.getString("id")));
                task.synced = 1;
                mDbHelper.getTask().save(task);
            } else if(com.pelvetra.amocrm.utils.log.Log.Enabled())
                com.pelvetra.amocrm.utils.log.Log.W(0,"skip pushNew Task="+json_task.toString());
        }
        return true;
    }

}
