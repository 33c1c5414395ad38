/*
 * Schedules a repeating alarm that, each minute, looks in the local task table for unfinished
 * timed tasks that belong to the current user and fall due within the configured look-ahead
 * window. It posts one notification per task, with open, complete and postpone actions. Completion
 * and dismissal come back through the nested receivers. They share the static isVisible flag with
 * notifyTask, which plays a sound only while the flag is false. Completing or dismissing resets
 * the flag, so a run of reminders sounds once until the user acts.
 */
package com.pelvetra.amocrm.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoTask;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.model.helper.TaskTableHelper;
import com.pelvetra.amocrm.ui.activities.CalendarActivity;
import com.pelvetra.amocrm.ui.activities.TaskPostponeActivity;
import com.pelvetra.amocrm.utils.log.Log;

import java.util.ArrayList;

public class Notification {
    private static final String TAG = Notification.class.getName();
    private Context mContext;
    public static boolean isVisible = false;

    public Notification(Context ctx) {
        mContext = ctx;
    }

    public void startAlarmManager() {
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        Intent receiverIntent = new Intent(mContext, NotificationRepeatService.class);
        // Request code 0 and an intent without extras mean repeated calls yield the same
        // PendingIntent, so setRepeating replaces the existing alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, receiverIntent,0);
        // Fires at once and then every 60 seconds; the stored interval does not change this
        // period, only how far ahead onReceive looks.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60*1000, pendingIntent);
    }

    public void setAlarmManager(int intervalSeconds)
    {
        SharedPreferencesHelper sph = SharedPreferencesHelper.getInstance(mContext);
        if (intervalSeconds != sph.getTaskNotificationInterval())
            sph.setTaskNotificationInterval(intervalSeconds);

        startAlarmManager();
    }

    public static class NotificationRepeatService extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            AmoAccount amoAccount = AmoAccount.getInstance(context);
            if (amoAccount!=null) {
                int deltaSeconds = SharedPreferencesHelper.getInstance(context).getTaskNotificationInterval();
                // A negative interval skips the check entirely.
                if (deltaSeconds>=0) {
                    DbHelper mDbHelper = DbHelper.getInstance();
                    long timestampSeconds = System.currentTimeMillis()/1000;
                    // The window runs from now to now plus the interval, in seconds. With 900, a
                    // task due in ten minutes is re-posted on each minute's tick while it stays in
                    // the window.
                    ArrayList<AmoTask> tasks = mDbHelper.getTask().getAllNotCompletedBetween(timestampSeconds, timestampSeconds+deltaSeconds);

                    if (tasks.size()>0) {
                        for (AmoTask task :tasks) {
                            if (!task.isAllDay()) {
                                // If the user lookup throws, the exception is only logged and the
                                // task is still notified.
                                try {
                                    if (!String.valueOf(task.responsible_user_id).equals(""+amoAccount.getCurrentUser().id))
                                        continue;
                                } catch (Exception e) {
                                    if (Log.Enabled()) Log.W(e);
                                }
                                notifyTask(context, task);
                            }
                        }
                    }
                }
            }
        }
    }

    public static class TaskCompleteListener extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            DbHelper mDbHelper = DbHelper.getInstance();
            // -1 stands for a missing extra, so any id below 0 is ignored.
            int _task_id = intent.getIntExtra("_id",-1);
            if (_task_id>=0) {
                AmoTask task = mDbHelper.getTask().get(_task_id);
                if (task!=null) {
                    task.status = TaskTableHelper.TaskStatusComplete;
                    // The task is saved locally with synced set to 0. Its notification is then
                    // cancelled by the same tag and id that notifyTask used.
                    task.synced = 0;
                    mDbHelper.getTask().save(task);
                    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel("task",_task_id);
                    isVisible = false;
                    Log.close();
                }
            }
        }
    }

    public static void notifyTask(Context mContext, AmoTask task)
    {
        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);

        Intent detail = new Intent(mContext, CalendarActivity.class);
        // The task id as the action keeps these intents distinct for each task. PendingIntents
        // with the same request code 0 are matched by action and component but not by extras.
        // Without it, every task's buttons would share one PendingIntent, and FLAG_UPDATE_CURRENT
        // would overwrite their _id extras.
        detail.setAction(String.valueOf(task._id));
        detail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        detail.putExtra("_id",task._id);
        detail.putExtra("fromNotification",true);


        Intent complete = new Intent(mContext, TaskCompleteListener.class);
        complete.setAction(String.valueOf(task._id));
        complete.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        complete.putExtra("_id",task._id);

        Intent postpone = new Intent(mContext, TaskPostponeActivity.class);
        postpone.setAction(String.valueOf(task._id));
        postpone.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        postpone.putExtra("_id",task._id);


        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_stat_callend_icon)
                        .setContentTitle(task.text)
                        .setContentText(task.getFormattedCompleteTill())
                        .setWhen(0)
                        .setContentIntent(PendingIntent.getActivity(mContext,0, detail, PendingIntent.FLAG_UPDATE_CURRENT))
                        .addAction(R.drawable.ic_cab_done_holo_dark, mContext.getString(R.string.complete),PendingIntent.getBroadcast(mContext,0, complete, PendingIntent.FLAG_UPDATE_CURRENT))
                        .addAction(R.drawable.ic_audio_alarm, mContext.getString(R.string.postpone),PendingIntent.getActivity(mContext,0, postpone,PendingIntent.FLAG_UPDATE_CURRENT))
                        .setDeleteIntent(PendingIntent.getBroadcast(mContext,0,new Intent(mContext,deleteNotificationListener.class),PendingIntent.FLAG_UPDATE_CURRENT));
        if (!isVisible) {
            mBuilder.setDefaults(android.app.Notification.DEFAULT_SOUND);
        }
        isVisible = true;
        // Tag "task" plus the task id makes a repeat for the same task replace its notification
        // rather than stack a new one.
        notificationManager.notify("task",task._id, mBuilder.build());
    }

    public static class deleteNotificationListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isVisible = false;
        }
    }
}
