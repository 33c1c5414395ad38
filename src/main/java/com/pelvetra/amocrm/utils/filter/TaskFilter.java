/*
 * Task-list view of Filter's values: reads the time limit, type list, status and responsible list
 * by their codes, returning empty lists when a list code is unset.
 */
package com.pelvetra.amocrm.utils.filter;

import java.util.ArrayList;

/**
 * Фильтр для задач
 */
public class TaskFilter extends Filter {
    public static final int CODE_TYPE = 0;
    public static final int CODE_WITH_TASKS = 1; // date to
    public static final int CODE_WITH_TASKS_INTERVAL = 5;

    public static final int CODE_STATUS = 2;
    public static final int STATUS_NOT_COMPLETED    = -1;
    public static final int STATUS_FAILED           = 1;
    public static final int STATUS_COMPLETED        = 2;
    public static final int STATUS_ALL              = 0;

    public static final int CODE_RESPONSIBLE = 3;

    public Long getTaskTimeUntil() {
        return getLong(CODE_WITH_TASKS);
    }

    public ArrayList<Integer> getResponsibleUID(){
        return !containsCode(CODE_RESPONSIBLE) ? new ArrayList<>() : getIntegerList(CODE_RESPONSIBLE);
    }

    public ArrayList<Integer> getTypes() {
        return !containsCode(CODE_TYPE) ? new ArrayList<Integer>() : getIntegerList(CODE_TYPE);
    }
    public int getStatus() {
        // The value is unboxed to int, so CODE_STATUS must be set before this is called; a missing
        // value throws NullPointerException.
        return getInteger(CODE_STATUS);
    }
}
