/*
 * Models a CRM task tied to a contact or a lead, filled from server JSON or a database cursor.
 * Parsing from JSON maps string task types to numeric codes and turns the server element id into a
 * local inner id. The due time complete_till is stored as Unix seconds and exposed through a
 * cached Calendar. A 23:59 time of day marks an all-day task, and status 1 means completed. Search
 * text, results and element ids are looked up through DbHelper.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;
import android.database.Cursor;

import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

@AmoModel.Sync.Annotation
public class AmoTask extends AmoSyncModel {
    public static final String TASK_TYPE_MEETING = "MEETING";
    public static final String TASK_TYPE_CALL = "CALL";
    @Deprecated
    public static final String TASK_TYPE_LETTER = "LETTER";

    /**
     * The same numeric codes are compared against element_type. Values 1 and 3 refer to contacts
     * and 2 refers to leads.
     */
    public static final int TYPE_FOLLOW_UP = 1;
    public static final int TYPE_MEETING = 2;
    @Deprecated
    public static final int TYPE_LETTER = 3;
    public static final int TYPE_TASK = 4;

    @Sync.Property(jsonName = "responsible_user_id", dbName = "responsible_user_id")
    public int responsible_user_id;
    @Sync.Property(jsonName = "group_id", dbName = "group_id")
    public int group_id;
    @Sync.Property(jsonName = "created_user_id", dbName = "created_user_id")
    public int created_user_id;
    @Sync.Property(jsonName = "date_create", dbName = "date_create")
    public int date_create;
    @Sync.Property(jsonName = "text", dbName = "text")
    public String text;
    @Sync.Property(jsonName = "task_type", dbName = "task_type")
    public int task_type;
    @Sync.Property(jsonName = "element_type", dbName = "element_type")
    public int element_type;
    @Sync.Property(dbName = "_element_id")
    public int _element_id;
    @Sync.Property(jsonName = "complete_till", dbName = "complete_till")
    public int complete_till;
    @Sync.Property(jsonName = "status", dbName = "status")
    public int status;
    @Sync.Property(dbName = "lead_name")
    public String lead_name;

    public AmoTask(Context ctx) {
        super(ctx);
    }

    @Override
    public void populate(JSONObject json) throws JSONException {
        super.populate(json);

        // Runs after super.populate, so a string task type in the JSON overrides whatever the
        // generic population set.
        taskTypeFix(json);

        // optLong yields 0 when element_id is absent, and _element_id is then left unchanged.
        long element_id = json.optLong("element_id");
        if (element_id > 0)
            switch (this.element_type) {
                case TYPE_FOLLOW_UP:
                case TYPE_LETTER:
                    _element_id = DbHelper.getInstance().getContact().getInnerId(element_id); break;
                case AmoTask.TYPE_MEETING:
                    _element_id = DbHelper.getInstance().getLead().getInnerId(element_id); break;
                default: break;
            }
    }

    @Override
    public void populate(Cursor cursor) {
        super.populate(cursor);
    }

    private Calendar completeTillTime;
    private int complete_till_temp;

    /**
     * The Calendar is rebuilt only when complete_till differs from the value last applied. For
     * example, 1000 seconds becomes 1,000,000 ms. While complete_till is 0, it matches the initial
     * complete_till_temp, so the Calendar keeps the time it was created with.
     */
    public Calendar getCompleteTillTime() {
        if (null == completeTillTime) {
            completeTillTime = new GregorianCalendar();
        }
        if (complete_till != complete_till_temp) {
            Long date = Integer.valueOf(complete_till).longValue() * 1000;
            completeTillTime.setTimeInMillis(date);
            complete_till_temp = complete_till;
        }
        return completeTillTime;
    }

    /**
     * A complete_till of 0 is never all-day. Otherwise the hour and minute are read in the default
     * time zone.
     */
    public boolean isAllDay() {
        return complete_till != 0 && getCompleteTillTime().get(Calendar.HOUR_OF_DAY) == 23 && getCompleteTillTime().get(Calendar.MINUTE) == 59;
    }

    /**
     * Only the cached Calendar changes here, and complete_till keeps its value. A later change to
     * complete_till resets the Calendar from it.
     */
    public void setAllDay(boolean allDay) {
        if (allDay) {
            getCompleteTillTime().set(Calendar.HOUR_OF_DAY, 23);
            getCompleteTillTime().set(Calendar.MINUTE, 59);
            getCompleteTillTime().set(Calendar.SECOND, 59);
        } else {
            getCompleteTillTime().set(Calendar.HOUR_OF_DAY, 12);
            getCompleteTillTime().set(Calendar.MINUTE, 0);
            getCompleteTillTime().set(Calendar.SECOND, 0);
        }
    }

    public boolean isCompleted() {
        boolean completed = false;
        switch (status) {
            // Only status 1 counts as completed.
            case 1: completed = true; break;
        }
        return completed;
    }

    public void setCompleted(boolean completed) {
        status = completed ? 1 : 0;
    }

    public String getFormattedCompleteTill(){
        // Passes false as the second argument for all-day tasks and true otherwise.
        return isAllDay() ? AmoAccount.getInstance(mContext).getFormattedDateFromTimestamp(complete_till, false, 0) : AmoAccount.getInstance(mContext).getFormattedDateFromTimestamp(complete_till, true, 0);
    }
    public Integer getTypeId(){
        // A task_type of 0 is reported as null.
        return task_type == 0 ? null : task_type;
    }

    private void taskTypeFix(JSONObject json) {
        try {
            // getString throws when task_type is missing. That case is logged unless the JSON
            // carries a "deleted" key. Strings other than the ones handled here leave task_type as
            // populated.
            String tt = json.getString("task_type");
            if (tt != null) {
                switch (tt) {
                    case AmoTask.TASK_TYPE_CALL:
                    case AmoTask.TASK_TYPE_LETTER:
                        task_type = AmoTask.TYPE_FOLLOW_UP; break;
                    case AmoTask.TASK_TYPE_MEETING:
                        task_type = AmoTask.TYPE_MEETING; break;
                }
            }
        } catch (JSONException e) {
            if (Log.Enabled()) if (!json.has("deleted")) Log.W(json.toString(), e);
        }
    }

    @Override
    public String toString() {
        return "_id: " + _id + " id: " + id + " _element_id: " + _element_id + " element_type: " + element_type + " task_type: " + task_type + " responsible_user_id: " + responsible_user_id + "\ntext: "
                + text + " complete_till: " + complete_till + " status: " + status
                + "\ndate_create: " + date_create + " last_modified: " + last_modified + " deleted: " + deleted + " synced: " + synced;
    }

    public String toSearchString() {
        // Contact-bound tasks add the contact name and, when a company is linked, the company
        // name. Lead-bound tasks add lead_name, and other element types add nothing.
        String elementTxt = "";
        switch (element_type) {
            case TYPE_FOLLOW_UP:
            case TYPE_LETTER:
                AmoContact cntct = DbHelper.getInstance().getContact().get(_element_id);
                if (null != cntct) {
                    elementTxt = cntct.getName() + " " + (cntct._company_id > 0 ? cntct.getCompany().getName() : "");
                }
                break;
            case TYPE_MEETING:
                elementTxt = lead_name;
                break;
            default: break;
        }
        return text + " " + elementTxt;
    }

    private String result;

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        // Loaded lazily from notes. A null result from the database means the lookup runs again on
        // the next call.
        if (null == result)
            result = DbHelper.getInstance().getNote().getTaskResult(this);
        return result;
    }

    public long getElementId(){
        android.util.Log.d("abcd", "AmoTask" + DbHelper.getInstance().getTask().getElementId(this));
        return DbHelper.getInstance().getTask().getElementId(this);
    }
}
