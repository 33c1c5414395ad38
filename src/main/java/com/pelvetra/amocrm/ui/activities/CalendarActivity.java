/*
 * Edits one task in place: onCreate loads or builds mTask, and each widget's listener writes its
 * value straight into mTask, so mTask holds the unsaved edits until save() stores them. setDue is
 * the single place that writes complete_till, refreshes the due text and sets the all-day box. The
 * date dialog, the time dialog and the all-day box each change a Calendar taken from mTask and
 * pass it back through setDue. The linked contact, company or lead is picked in a selector
 * activity, stored in onActivityResult and shown by showElement. Cancel finishes without storing,
 * so the task's stored row stays unchanged.
 */
package com.pelvetra.amocrm.ui.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvetra.amocrm.AmoService;
import com.pelvetra.amocrm.Constants;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AmoDialog;
import com.pelvetra.amocrm.custom_views.EditText;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoLead;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.adapters.SpinnerAdapter;
import com.pelvetra.amocrm.utils.DialogTimeValueSetter;
import com.pelvetra.amocrm.utils.Notification;
import com.pelvetra.amocrm.utils.SparseArray;
import com.pelvetra.amocrm.utils.log.Log;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;

/**
 * Task editor. Extras: "_id" (inner id) of the task to edit, as from a list or a reminder
 * ("fromNotification", which also clears the reminder); without it a new task, linked to a contact
 * or company ("_contact_id") or a lead ("_lead_id") when given. Save stores the task unsynced,
 * starts its push and returns RESULT_OK with "_id".
 */
public class CalendarActivity extends AmoActivity {
    /**
     * Every later step reads the account (task types, users, date format), so onCreate closes the
     * screen when there is none.
     */
    private AmoAccount mAmoAccount;
    /**
     * The task being edited; it is only written to the database in save().
     */
    private AmoTask mTask;

    private EditText mText;
    private TextView mDueView;
    private CheckBox mAllDay;
    private TextView mElementView;
    private CheckBox mComplete;
    private EditText mResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        mAmoAccount = AmoAccount.getInstance(this);
        if (mAmoAccount == null) {
            finish();
            return;
        }

        Intent intent = getIntent();
        int _id = intent.getIntExtra("_id", 0);
        if (_id > 0) {
            mTask = DbHelper.getInstance().getTask().get(_id);
            // The reminder is dismissed before the null check, so a reminder for a task deleted
            // since it was posted is still cleared before the screen closes.
            if (intent.getBooleanExtra("fromNotification", false)) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel("task", _id);
                Notification.isVisible = false;
            }
            if (mTask == null) {
                finish();
                return;
            }
        } else {
            // a new task is due today, all day
            mTask = new AmoTask(this);
            mTask.setAllDay(true);
            // If the current user can't be read, the failure is only logged and created_user_id
            // keeps the value the new AmoTask gave it.
            try {
                mTask.created_user_id = mAmoAccount.getCurrentUser().id;
            } catch (Exception e) {
                if (Log.Enabled()) Log.W(e);
            }
            int _contact_id = intent.getIntExtra("_contact_id", 0);
            int _lead_id = intent.getIntExtra("_lead_id", 0);
            // When both extras are given, the contact link wins. _contact_id serves contacts and
            // companies alike: the stored row's type decides which.
            if (_contact_id > 0) {
                mTask.element_type = DbHelper.getInstance().getContact().get(_contact_id).type;
                mTask._element_id = _contact_id;
            } else if (_lead_id > 0) {
                mTask.element_type = AmoLead.TYPE_LEAD;
                mTask._element_id = _lead_id;
            }
        }

        View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_savebutton, null);
        actionBarView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getSupportActionBar().setCustomView(actionBarView);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ((TextView) actionBarView.findViewById(R.id.actionbarTitle)).setText(mTask._id > 0 ? R.string.calendar_title : R.string.main_add_task);
        actionBarView.findViewById(R.id.actionbarCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBarView.findViewById(R.id.actionbarSaveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        SpinnerAdapter<Integer> types = new SpinnerAdapter<Integer>(this, mAmoAccount.getTaskTypes(this), mAmoAccount.getTaskTypeKeys());
        types.setName(getString(R.string.filter_type));
        ((ViewGroup) findViewById(R.id.task_type)).addView(types.getSpinner());
        types.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
            @Override
            public void onChange(String name, Object value, View spinner) {
                mTask.task_type = (Integer) value;
            }
        });
        // When the task's type is not among the account's type keys, the first type in the list is
        // selected instead.
        if (!types.selectValue(mTask.task_type)) {
            types.selectValueByIdx(0);
        }

        mText = (EditText) findViewById(R.id.task_text);
        mText.setText(mTask.text);

        mDueView = (TextView) findViewById(R.id.task_due);
        mAllDay = (CheckBox) findViewById(R.id.task_all_day);
        // This runs before the all-day listener is attached, so setting the box here to match the
        // stored time does not trigger the listener.
        setDue(mTask.getCompleteTillTime());
        mDueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });
        findViewById(R.id.task_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });
        mAllDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setDue checks the box to match the due time; only a change by the user moves it
                if (isChecked != mTask.isAllDay()) {
                    // setAllDay changes the due time, and setDue then stores it and shows it. The
                    // check above stops setDue's own setChecked from running this code again.
                    mTask.setAllDay(isChecked);
                    setDue(mTask.getCompleteTillTime());
                }
            }
        });

        SpinnerAdapter<Integer> users = new SpinnerAdapter<Integer>(this);
        users.setName(getString(R.string.filter_responsible));
        ((ViewGroup) findViewById(R.id.task_responsible)).addView(users.getSpinner());
        // Entries are added in the order of the account's user list, with each user's id as the
        // value the listener stores.
        SparseArray<AmoAccount.User> allUsers = mAmoAccount.getAllUsers();
        for (int i = 0; i < allUsers.size(); i++) {
            users.add(allUsers.valueAt(i).name, allUsers.keyAt(i));
        }
        users.addOnChangeListener(new SpinnerAdapter.OnChangeListener() {
            @Override
            public void onChange(String name, Object value, View spinner) {
                mTask.responsible_user_id = (Integer) value;
            }
        });
        try {
            // A task with no responsible user (0) shows the current user. If the current user
            // can't be read, the failure is logged and no user is preselected.
            users.selectValue(mTask.responsible_user_id > 0 ? mTask.responsible_user_id : mAmoAccount.getCurrentUser().id);
        } catch (Exception e) {
            if (Log.Enabled()) Log.W(e);
        }

        mElementView = (TextView) findViewById(R.id.task_element);
        showElement();
        mElementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseElement();
            }
        });

        mComplete = (CheckBox) findViewById(R.id.task_complete);
        mResult = (EditText) findViewById(R.id.task_result);
        // The listener is attached before setChecked, so a completed task's result field is shown.
        // For a task that is not completed, the box stays unchecked, no change event fires, and
        // the field keeps the visibility set in the layout.
        mComplete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mResult.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        mComplete.setChecked(mTask.isCompleted());
        if (mTask.isCompleted()) {
            // A result is only loaded for a completed task, so other tasks start with an empty
            // result field.
            mResult.setText(mTask.getResult());
        }
    }

    /**
     * Takes the due time from c (the task's own calendar) into complete_till and shows it.
     */
    private void setDue(Calendar c) {
        // Milliseconds become whole seconds, e.g. 1700000000999 ms is stored as 1700000000.
        mTask.complete_till = (int) (c.getTimeInMillis() / 1000);
        mDueView.setText(mTask.getFormattedCompleteTill());
        mAllDay.setChecked(mTask.isAllDay());
    }

    private void showDateDialog() {
        final AmoDialog dialog = new AmoDialog(this, 2);
        final Calendar due = mTask.getCompleteTillTime();
        final EditText dateEdit = (EditText) dialog.findViewById(R.id.dateEdit);
        dateEdit.setText(mAmoAccount.getFormattedDateForEditText(due.getTime()));

        // The picker allows dates from one year before to two years after the current due date,
        // e.g. a due date in year Y allows Y-1 to Y+2.
        Calendar min = (Calendar) due.clone();
        min.add(Calendar.YEAR, -1);
        Calendar max = (Calendar) due.clone();
        max.add(Calendar.YEAR, 2);
        CalendarPickerView calendar = (CalendarPickerView) dialog.findViewById(android.R.id.list);
        calendar.init(min.getTime(), max.getTime()).inMode(CalendarPickerView.SelectionMode.SINGLE).withSelectedDate(due.getTime());
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // Picking a day only rewrites the dialog's text field; mTask does not change until
                // Done.
                dateEdit.setText(mAmoAccount.getFormattedDateForEditText(date));
            }

            @Override
            public void onDateUnselected(Date date) {
            }
        });

        dialog.setOnButtonClick(new AmoDialog.OnButtonClickListener() {
            @Override
            public boolean onDone(AmoDialog d) {
                new DialogTimeValueSetter(d) {
                    @Override
                    protected void setValueFromDate(Date date) {
                        // only the day changes, the time of day stays
                        Calendar picked = Calendar.getInstance();
                        picked.setTime(date);
                        // Only the year, month and day are copied, so the due time of day and
                        // picked's own time are ignored.
                        due.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
                        setDue(due);
                    }

                    @Override
                    protected void setEmptyVal() {
                        // a task keeps its due date
                    }
                }.setDateValueFromAmoDialog();
                return true;
            }

            @Override
            public boolean onCancel(AmoDialog d) {
                return true;
            }
        });
        dialog.show();
    }

    private void showTimeDialog() {
        final Calendar due = mTask.getCompleteTillTime();
        // The picker opens at the current due hour and minute and follows the system's 12/24-hour
        // setting.
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                due.set(Calendar.HOUR_OF_DAY, hourOfDay);
                due.set(Calendar.MINUTE, minute);
                // Seconds are zeroed, so a due time of 10:30:45 set to 14:05 becomes 14:05:00.
                due.set(Calendar.SECOND, 0);
                setDue(due);
            }
        }, due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show();
    }

    private void showElement() {
        String name = null;
        // A lead's name is also copied into mTask.lead_name, so it is stored with the task on
        // save.
        if (mTask.element_type == AmoLead.TYPE_LEAD) {
            AmoLead lead = DbHelper.getInstance().getLead().get(mTask._element_id);
            if (lead != null) {
                name = lead.name;
                mTask.lead_name = lead.name;
            }
        } else if (mTask._element_id > 0) {
            AmoContact contact = DbHelper.getInstance().getContact().get(mTask._element_id);
            if (contact != null) {
                name = contact.getName();
            }
        }
        // A lead or contact that can't be found shows the same "no element" text as a task with no
        // link.
        if (name == null) {
            mElementView.setText(R.string.calendar_no_element);
        } else {
            // Any element_type other than lead or company is labelled as a contact.
            int type = mTask.element_type == AmoLead.TYPE_LEAD ? R.string.a_lead
                    : mTask.element_type == AmoContact.TYPE_COMPANY ? R.string.a_company : R.string.a_contact;
            mElementView.setText(getString(type) + ": " + name);
        }
    }

    private void chooseElement() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.calendar_element)
                .setItems(new String[]{getString(R.string.a_contact), getString(R.string.a_company), getString(R.string.a_lead)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent;
                                // The item indices follow the array above: 0 contact, 1 company, 2
                                // lead. Each choice uses its own request code, so onActivityResult
                                // can tell which type of item was picked.
                                if (which == 2) {
                                    intent = new Intent(CalendarActivity.this, LeadsListActivity.class);
                                    intent.putExtra("as_selector", true);
                                    startActivityForResult(intent, Constants.SELECT_LEAD);
                                } else {
                                    intent = new Intent(CalendarActivity.this, MainActivity.class);
                                    intent.putExtra("as_selector", true);
                                    intent.putExtra("type", which == 1 ? AmoContact.TYPE_COMPANY : AmoContact.TYPE_CONTACT);
                                    startActivityForResult(intent, which == 1 ? Constants.SELECT_COMPANY : Constants.SELECT_CONTACT);
                                }
                            }
                        })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without an _id, keeps the current link.
        if (resultCode != RESULT_OK || data.getIntExtra("_id", 0) <= 0) {
            return;
        }
        switch (requestCode) {
            case Constants.SELECT_CONTACT:
                mTask.element_type = AmoContact.TYPE_CONTACT;
                break;
            case Constants.SELECT_COMPANY:
                mTask.element_type = AmoContact.TYPE_COMPANY;
                break;
            case Constants.SELECT_LEAD:
                mTask.element_type = AmoLead.TYPE_LEAD;
                break;
            default:
                // An unknown request code leaves both element_type and _element_id unchanged.
                return;
        }
        // The selector returns the chosen item's inner id, which is stored as the link.
        mTask._element_id = data.getIntExtra("_id", 0);
        showElement();
    }

    private void save() {
        String text = mText.getText().toString().trim();
        // Empty or blank text stores nothing and keeps the screen open with an error shown on the
        // field.
        if (text.length() == 0) {
            mText.setError(getString(R.string.error_field_required));
            return;
        }
        mTask.text = text;
        mTask.setCompleted(mComplete.isChecked());
        String result = mResult.getText().toString().trim();
        // A blank result field does not call setResult, so a result stored earlier is kept.
        if (result.length() > 0) {
            mTask.setResult(result);
        }
        // Marks the task for the next push; this is set before save() so the row is stored
        // unsynced.
        mTask.synced = 0;
        DbHelper.getInstance().getTask().save(mTask);
        // written only for a completed task with a result; needs the task's _id
        DbHelper.getInstance().getNote().setTaskResult(mTask);

        // Started after save(), so the _id that save() gives a new task is the one sent to the
        // service.
        Intent service = new Intent(this, AmoService.class);
        service.setAction(AmoService.ACTION_AFTER_TASK_SAVED);
        service.putExtra("_id", mTask._id);
        startService(service);

        // Returns the saved task's _id so the calling screen can find the task.
        setResult(RESULT_OK, new Intent().putExtra("_id", mTask._id));
        finish();
    }

    /**
     * This screen takes no action on service events.
     */
    @Override
    public void onServiceEvent(int event) {
    }
}
