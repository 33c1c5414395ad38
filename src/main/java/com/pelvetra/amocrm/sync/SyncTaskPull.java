/*
 * Pulls the task list from the account's tasks/list endpoint and writes it into the local
 * database. Tasks the server flags as deleted are marked deleted locally. Every other task is
 * matched to its local row, merged with the shadow copy when that row exists, and marked synced,
 * and the whole batch is then stored with one bulk insert. The time cursor for later pulls is kept
 * in preferences under TAG. SyncTaskPushUpdated lowers that same cursor after it pushes tasks.
 */
package com.pelvetra.amocrm.sync;

import android.content.Context;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoModel;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Подключаемся к серверу, получаем список задач
 */

public class SyncTaskPull extends SyncPullObject implements SyncInterface  {
    public static final String TAG = SyncTaskPull.class.getSimpleName();
    Context mContext;
    AmoAccount mAmoAccount;
    DbHelper mDbHelper;

    public SyncTaskPull(SyncManager syncManager) {
        mContext = syncManager.mContext;
        mAmoAccount = syncManager.mAmoAccount;
        mDbHelper = syncManager.mDbHelper;
    }

    @Override
    public String getSyncName() {
        return mContext.getString(R.string.notification_text_tasks);
    }

    @Override
    public int getLastModified() {
        // Reads the cursor that setAfterSync stores under TAG.
        return SharedPreferencesHelper.getInstance(mContext).getLM(TAG);
    }

    @Override
    public String getUrl() {
        return HttpRequestClient.getAccountUrl(mAmoAccount.subdomain, "private/api/v2/json/tasks/list");
    }

    /**
     * Обрабатываем результаты успешного запроса к серверу
     */
    @Override
    public boolean onSuccess(int responseCode, JSONObject json) throws JSONException {
        super.onSuccess(responseCode, json);
        // A missing body or "response" counts as success with nothing to store. A missing "tasks"
        // list returns false.
        if (json == null || json.isNull("response")) return true;
        JSONObject response = json.getJSONObject("response");
        if (response.isNull("tasks")) return false;
        JSONArray arTasks = response.getJSONArray("tasks");
        List<AmoTask> tasks = new ArrayList<AmoTask>();
        for (int i = 0; i < arTasks.length(); i++) {
            // Any exception inside this block skips only that task, and the rest of the batch is
            // still stored.
            try {
                JSONObject json_task = arTasks.getJSONObject(i);
                AmoTask amoTask = new AmoTask(mContext);
                amoTask.populate(json_task);

                // A deleted task is looked up by its server id. It is saved only if it already
                // exists locally, and it is never added to the bulk insert.
                if (json_task.has("deleted") && json_task.getInt("deleted") > 0) {
                    amoTask = mDbHelper.getTask().get(amoTask.id);
                    if (amoTask != null) {
                        amoTask.deleted = 1;
                        mDbHelper.getTask().save(amoTask);
                    }
                    continue;
                } else {
                    // Maps the server id to the local row id. A value above zero means the task is
                    // already stored.
                    amoTask._id = mDbHelper.getTask().getInnerId(amoTask.id);
                    amoTask.synced = 1;

                    if (amoTask._id > 0) {
                        try {
                            // If the merge throws, the exception is logged and the unmerged server
                            // copy is stored in its place.
                            amoTask = (AmoTask) mDbHelper.getShadow().merge(amoTask);
                        } catch (Exception e) {
                            if (Log.Enabled())
                                Log.W(e);
                        }
                    }
                    // Set on every pulled task before it joins the batch.
                    amoTask.settings.add(AmoModel.Settings.DONT_SYNC_DEPENDENCIES);
                    tasks.add(amoTask);
                }

            } catch (Exception e) {
            }
        }
        //все полученные задачи  добавляем в базу;
        mDbHelper.getTask().bulkInsert(tasks);
        return true;
    }

    @Override
    public void setAfterSync(int servTime) {
        // Stores the server time as the cursor that getLastModified returns next time.
        SharedPreferencesHelper.getInstance(mContext).setLM(TAG, servTime);
    }
}
