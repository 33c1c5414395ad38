package com.pelvetra.amocrm.model;

import android.content.Context;

import com.pelvetra.amocrm.utils.log.Log;

import java.util.List;

/**
 * Puts tasks into the system calendar through AmoSystemCalendar. Calendar errors (no permission,
 * no account) are only logged: the task saves that call this must not fail because of them.
 */
public class CalendarManagerImpl implements CalendarManager {

    private final Context mContext;

    public CalendarManagerImpl(Context context) {
        mContext = context;
    }

    @Override
    public boolean insertOrUpdateTask(AmoTask task) {
        try {
            return new AmoSystemCalendar(mContext, task).sync() > 0;
        } catch (Exception e) {
            if (Log.Enabled()) {
                Log.W(e);
            }
            return false;
        }
    }

    @Override
    public void bulkInsertOrUpdateTask(List<AmoTask> tasks) {
        // Results are dropped. Each call catches its own errors, so one failing task never stops
        // the rest.
        for (AmoTask task : tasks) {
            insertOrUpdateTask(task);
        }
    }

    @Override
    public boolean deleteTask(AmoTask task) {
        // Any failure is logged and reported as false, never thrown to the caller.
        try {
            return new AmoSystemCalendar(mContext, task).delete(task);
        } catch (Exception e) {
            if (Log.Enabled()) {
                Log.W(e);
            }
            return false;
        }
    }

    /**
     * Removes the events of the account. AmoSystemCalendar gives no count, so the result is 1 when
     * the events were removed and 0 when that failed.
     */
    @Override
    public int deleteAll() {
        try {
            // The calendar looks up the event of its task; a new task has none.
            new AmoSystemCalendar(mContext, new AmoTask(mContext)).deleteAll();
            return 1;
        } catch (Exception e) {
            if (Log.Enabled()) {
                Log.W(e);
            }
            return 0;
        }
    }
}
