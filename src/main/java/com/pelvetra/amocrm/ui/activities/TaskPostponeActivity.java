/*
 * Shows a list dialog of postpone intervals for the task whose id arrives in the "_id" extra, and
 * finishes at once when that id is missing or not positive. Picking an entry adds the matching
 * value to the task's complete_till, marks it unsynced, saves it and removes its notification.
 * Cancel, the negative button or back only finish the activity; a resume without a stored account
 * signs out.
 */
package com.pelvetra.amocrm.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.utils.Notification;
import com.pelvetra.amocrm.utils.Utils;
import com.pelvetra.amocrm.utils.log.Log;

public class TaskPostponeActivity extends Activity{
	private static final String TAG = TaskPostponeActivity.class.getName();
	private int _task_id = -1;
	DbHelper mDbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mDbHelper = DbHelper.getInstance();

		Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    if(extras != null) _task_id = extras.getInt("_id", -1);	    
	    if(_task_id <= 0) {
	    	this.finish();
	    	return;
	    }
	    
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle(R.string.title_activity_task_postpone)
		.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	TaskPostponeActivity.this.finish();
	        }
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				TaskPostponeActivity.this.finish();
			}
		})
		.setCancelable(true)
        .setItems(R.array.task_postpone_interval, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {	        	
	        // Labels and values are two resource arrays matched by index: with values {0, 3600},
	        // which=1 adds 3600 to complete_till, while an entry of 0 or less changes no task but
	        // still clears the notification.
	        int[] interval = getResources().getIntArray(R.array.task_postpone_interval_values);
	        if(interval[which] > 0) {
	        	AmoTask task = mDbHelper.getTask().get(_task_id);
	        	if(task != null){
	        		task.complete_till += interval[which];	
					// Resetting synced to 0 marks the changed task for upload on the next sync.
					task.synced = 0;
					mDbHelper.getTask().save(task);
				}
			}	
	        
	        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    // The tag "task" plus the task id must match the ones the notification was posted
		    // with, or nothing is removed.
		    notificationManager.cancel("task", _task_id);
			Notification.isVisible = false;

			TaskPostponeActivity.this.finish();
         }});
        
        alert.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so the dialog closes if the account disappears while the
		// activity is in the background.
		if(AmoAccount.getInstance(this) == null){
			Utils.signOut(this);
			this.finish();
		}
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.close();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Utils.sendScreenName(this, TAG);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Utils.stopTrack(this);
	}
}
