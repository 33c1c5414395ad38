/*
 * Builds filter bounds as Unix timestamps in seconds and as Dates, all anchored to the server
 * calendar's today at 23:59:59. The constructor moves now to that last second and caches it in
 * currentTimestamp. The week and month methods add whole days to that cached value through
 * getTimestampRollDays. The quarter and Date methods work on clones of now, so their arithmetic
 * leaves it untouched.
 */
package com.pelvetra.amocrm.utils;

import com.pelvetra.amocrm.model.AmoAccount;

import java.util.Calendar;
import java.util.Date;

public class FilterDateHelper {

    long currentTimestamp;
    AmoAccount mAmoAccount = AmoAccount.getInstance();
    Calendar now = mAmoAccount.getServerCalendar();

    public FilterDateHelper() {


        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        currentTimestamp = now.getTimeInMillis() / 1000L;
    }

    public long getCurrentDayLastSecTimeStamp() {
        return currentTimestamp;
    }

    public long getTimestampRollDays(int days) {
        long daysTimestamp = days * 24 * 60 * 60;
        return currentTimestamp + daysTimestamp;
    }

    public long getTimestampThisWeekEnd() {

        // With weeks starting Monday, firstWeekDayDelta is 1, so on Wednesday (4) weekDaysLeft is
        // 7 - 3 = 4 and the result lands on Sunday. A result of 7 means today already ends the
        // week, so it becomes 0.
        int firstWeekDayDelta = now.getFirstDayOfWeek() - now.getMinimum(Calendar.DAY_OF_WEEK);
        int weekDaysLeft = now.getMaximum(Calendar.DAY_OF_WEEK) - (now.get(Calendar.DAY_OF_WEEK) - firstWeekDayDelta);

        if (weekDaysLeft == now.getMaximum(Calendar.DAY_OF_WEEK))
            weekDaysLeft = 0;

        return getTimestampRollDays(weekDaysLeft);
    }

    public long getTimestampThisMonthEnd() {
        int monthDaysLeft = (now.getActualMaximum(Calendar.DAY_OF_MONTH) - now.get(Calendar.DAY_OF_MONTH));
        return getTimestampRollDays(monthDaysLeft);
    }

    public long getTimestampThisQuarterEnd() {

        int month = 2;

        // Finds the last month, 0-based, of the current quarter. In May (4) the first check fails
        // and sets 5, then the second check breaks, so the quarter ends in June at today's
        // 23:59:59.
        for (int monthEndQuarter : new int[]{2, 5, 8, 11}) {
            if (now.get(Calendar.MONTH) <= monthEndQuarter) {
                break;
            } else {
                month = monthEndQuarter + 3;
            }
        }

        Calendar clone = (Calendar) now.clone();
        // start from the first day so the month switch cannot overflow
        clone.set(Calendar.DAY_OF_MONTH, 1);
        clone.set(Calendar.MONTH, month);
        clone.set(Calendar.DAY_OF_MONTH, clone.getActualMaximum(Calendar.DAY_OF_MONTH));

        return clone.getTimeInMillis() / 1000L;
    }

    public Date getDate() {
        return now.getTime();
    }

    /**
     * Only handles stepping back into the previous month (of the previous year in January); for
     * forward steps roll keeps the month unchanged, wrapping within it.
     */
    public Date getDateRollDays(int days) {
        Calendar clone = (Calendar) now.clone();

        int thisDayOfMonth = now.get(Calendar.DAY_OF_MONTH);

        if (thisDayOfMonth + days <= 0) {
            clone.add(Calendar.MONTH, -1);
            clone.set(Calendar.DAY_OF_MONTH, clone.getActualMaximum(Calendar.DAY_OF_MONTH) + (days + thisDayOfMonth));
        } else {
            clone.roll(Calendar.DAY_OF_MONTH, days);
        }

        return clone.getTime();
    }

    public Date getDateRollMonths(int months) {
        Calendar clone = (Calendar) now.clone();

        // roll changes only the month: from February, -3 gives November of the same year, which is
        // later than now and so is moved back a year below.
        clone.roll(Calendar.MONTH, months);

        // make sure we won't roll over Jan
        if (months < 0 && clone.compareTo(now) > 0) {
            clone.roll(Calendar.YEAR, -1);
        }

        return clone.getTime();
    }
}
