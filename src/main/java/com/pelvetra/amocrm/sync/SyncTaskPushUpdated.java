package com.pelvetra.amocrm.sync;

import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTaskPushUpdated extends SyncTaskPushObject implements SyncInterface {
    public final String TAG = SyncTaskPushUpdated.class.getName();

    public SyncTaskPushUpdated(SyncManager syncManager) {
        mContext = syncManager.mContext;
        mDbHelper = syncManager.mDbHelper;
    }

    @Override
    public String getAction() {
        return "update";
    }

    @Override
    public ArrayList<AmoTask> getDataToPush() {
        return appendDelta(mDbHelper.getTask().getAllUpdatedNotSynced());
    }

    @Override
    public boolean onSuccess(int responseCode, JSONObject json) throws JSONException {
        super.onSuccess(responseCode, json);
        // The list must already be loaded, since updatePushedTasks walks it.
        if(updateTaskList == null){
            updateTaskList = getDataToPush();
        }
        JSONObject response = json.getJSONObject("response");
        ArrayList<Long> responseIds = new ArrayList<Long>();
        boolean ret = true;
        // Without "tasks" the push failed: failure is reported and the tasks stay unsynced.
        if (response.isNull("tasks")) {
            ret = false;
        }else{
            JSONObject tasks = response.getJSONObject("tasks");
            if (!tasks.isNull("update")) {
                JSONArray arTasks = tasks.getJSONArray("update");
                for (int i = 0; i < arTasks.length(); i++) {
                    JSONObject json_task = arTasks.getJSONObject(i);
                    AmoTask task = new AmoTask(mContext);
                    task.populate(json_task);
                    responseIds.add(task.id);
                    AmoTask local = mDbHelper.getTask().get(task.id);
                    // A task returned by the server but missing locally is stored as received.
                    if(local == null){
                        mDbHelper.getTask().save(task);
                        continue;
                    }
                    // The local copy is marked synced only if the server copy is at least as new.
                    // Otherwise it stays unsynced and is pushed again.
                    if(local.last_modified <= task.last_modified){
                        local.synced = 1;
                        mDbHelper.getTask().save(local);
                    }else{
                        if(Log.Enabled())
                            Log.W(0,"skip pushUpd Task="+json_task.toString());
                    }
                }
            }
            updatePushedTasks(responseIds);
        }
        return ret;
    }

    /**
     * Pushed tasks that are not in the response are marked synced. The smallest last_modified
     * among them becomes the pull cursor when it is earlier, so the next pull fetches changes
     * from that point. For
     * values 100, 80 and 120, the cursor becomes 80.
     */
    private void updatePushedTasks(ArrayList<Long> responseIds) {
        int last_modified = 0;
        for (AmoTask task : updateTaskList) {
            if(responseIds != null && responseIds.contains(task.id)){
                continue;
            }
            task.synced = 1;
            mDbHelper.getTask().save(task);
            // запоминаем наименьшее время изменения среди отправленных задач
            if(last_modified!=0 && last_modified <= task.last_modified){
                continue;
            }else{
                last_modified = task.last_modified;
            }
        }
        // The cursor is left unchanged when no task was counted, or when it is already earlier.
        if(last_modified>0 && last_modified < SharedPreferencesHelper.getInstance(mContext).getLM(SyncTaskPull.TAG)){
            SharedPreferencesHelper.getInstance(mContext).setLM(SyncTaskPull.TAG, last_modified);
        }

    }

}
