/*
 * Builds the form fields for the account's tasks/set endpoint, which subclasses drive through
 * getAction and getDataToPush. The task list is loaded lazily into updateTaskList, which
 * hasDataToPush, populateNameValuePairList and SyncTaskPushUpdated.onSuccess all share. Before
 * posting, any task whose linked contact, lead or company is marked deleted locally is unlinked
 * and saved. The list is then loaded again and each task is written as
 * request[tasks][action][_id][field] pairs before the parent class adds its own pairs.
 */
package com.pelvetra.amocrm.sync;

import android.content.Context;

import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.HttpRequestClient;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Отправка задач на сервер
 */
abstract public class SyncTaskPushObject extends SyncPushObject implements SyncInterface {
    public final String TAG = SyncTaskPushObject.class.getName();

    Context mContext;

    protected DbHelper mDbHelper;
    /**
     * Stays null until the first of hasDataToPush or populateNameValuePairList loads it from
     * getDataToPush.
     */
    ArrayList<AmoTask> updateTaskList;
    /**
     * Changes the tasks in place and returns the same list. Example: a last_modified of 1000 with
     * a delta of 30 becomes 1030.
     */
    protected ArrayList<AmoTask> appendDelta(ArrayList<AmoTask> list) {
        int deltaTime = SharedPreferencesHelper.getInstance(mContext).getDeltaTime();
        for (AmoTask task : list) {
            task.last_modified += deltaTime;
        }
        return list;
    }

    @Override
    public String getUrl() {
        return  HttpRequestClient.getAccountUrl(AmoAccount.getInstance().subdomain, "private/api/v2/json/tasks/set");
    }

    @Override
    public boolean hasDataToPush() {
        // Loads the list only once, so later calls count the cached list.
        if(updateTaskList == null){
            updateTaskList = getDataToPush();
        }
        return updateTaskList.size() > 0;
    }

    /**
     * Subclasses override this to supply the tasks for their action.
     */
    public ArrayList<AmoTask> getDataToPush() {
        return null;
    }

    @Override
    public void populateNameValuePairList(List<Map.Entry<String, String>> nameValuePairs) {
        // Detaching saves each changed task to the database.
        if(updateTaskList == null){
            updateTaskList = getDataToPush();
        }
        // убираем связи задача<-контакт/сделка с объектами, которые уже удалены
        for(int i=0;i<updateTaskList.size();i++){
            detachTaskFromDeletedEntities(updateTaskList.get(i));
        }

        // Reloads the list from the database, so the posted fields include any links cleared
        // above.
        updateTaskList = getDataToPush();
        for(AmoTask task:updateTaskList){
            _postTasks(getAction(),nameValuePairs,task);
        }
        super.populateNameValuePairList(nameValuePairs);
    }

    /**
     * Удаление привязки отправляемой задачи к удаленным связанным элементам (контакт/сделка)
     * @param task - задача
     */
    private void detachTaskFromDeletedEntities(AmoTask task) {
        // Only contact, lead and company links are checked. A link whose record is not found
        // locally, or is not marked deleted, is kept.
        switch(task.element_type){
            case AmoContact.TYPE_CONTACT:// тип связанной сущности = контакт
                AmoContact contact = mDbHelper.getContact().get(task.getElementId());
                if(contact != null && contact.deleted==1){// проверяем, удален ли связанный контакт
                    detach(task);//удаляем связь с этим контактом
                }
                break;
            case AmoLead.TYPE_LEAD:// тип связанной сущности = сделка
                AmoLead lead = mDbHelper.getLead().get(task.getElementId());
                if(lead != null && lead.deleted==1){
                    detach(task);
                }
                break;
            // Companies are looked up through the contact table, the same as contacts.
            case AmoContact.TYPE_COMPANY:
                AmoContact company = mDbHelper.getContact().get(task.getElementId());
                if(company != null && company.deleted==1){
                    detach(task);
                }
                break;
        }


    }

    /**
     * Clears both the element id and the type, so the task is posted as unlinked, and saves that
     * change locally.
     */
    private void detach(AmoTask task){
        if(Log.Enabled())
            Log.W(2,"\u0421\u0443\u0449\u043d\u043e\u0441\u0442\u044c, \u043a \u043a\u043e\u0442\u043e\u0440\u043e\u0439 \u043f\u0440\u0438\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u0430 \u0437\u0430\u0434\u0430\u0447\u0430, \u0443\u0434\u0430\u043b\u0435\u043d\u0430");
        task._element_id = 0;
        task.element_type = 0;
        mDbHelper.getTask().save(task);
    }


    private void _postTasks(String action, List<Map.Entry<String, String>> nameValuePairs, AmoTask task) {
        // The posted last_modified is never earlier than date_create. Example: a date_create of
        // 500 with a last_modified of 480 sends 500.
        if(task.last_modified < task.date_create){
            task.last_modified = task.date_create;
        }
        // An update sends the server id, while an add sends date_create instead. In both cases the
        // local _id is the request index.
        if(action.equals("update")){
            nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[tasks][%s][%d][id]", action, task._id), Long.toString(task.id)));
        }else{
            nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[tasks][%s][%d][date_create]", action, task._id), Integer.toString(task.date_create)));
        }
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[tasks][%s][%d][element_id]", action, task._id),Long.toString(task.getElementId())));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[tasks][%s][%d][element_type]", action, task._id),Integer.toString(task.element_type)));
        String type;
        // Types 1 and 3 are sent as "CALL" and type 2 as "MEETING". Any other type is sent as its
        // number, so 5 is sent as "5".
        switch(task.task_type){
            case 1:
            case 3:
                type = "CALL";
                break;
            case 2:
                type = "MEETING";
                break;
            default:
                type = Integer.toString(task.task_type);
                break;

        }
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[tasks][%s][%d][task_type]", action, task._id), type));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[tasks][%s][%d][complete_till]", action, task._id), Integer.toString(task.complete_till)));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[tasks][%s][%d][last_modified]", action, task._id), Integer.toString(task.last_modified)));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[tasks][%s][%d][text]", action, task._id), task.text));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[tasks][%s][%d][responsible_user_id]", action, task._id), Integer.toString(task.responsible_user_id)));
        nameValuePairs.add(new AbstractMap.SimpleEntry<String, String>(String.format("request[tasks][%s][%d][status]", action, task._id), Integer.toString(task.status)));
    }



}
