package com.pelvetra.amocrm.utils.filter;

import java.util.ArrayList;

/**
 * Фильтр  для страницы сделки
 */
public class LeadFilter extends Filter {

    public static final Integer STATUS_ACTIVE  = -1;
    /**
     * null stands for all statuses; it is stored as-is.
     */
    public static final Integer STATUS_ALL     = null;
    public static final int CODE_STATUS = 2;
    public static final int CODE_RESPONSIBLE = 3;
    public static final int CODE_WITH_TASKS = 1;

    /**
     * Устанавливает статус
     * @param val - -1 в работе / null все
     */
    public void setLeadStatus(Integer val){
        set(CODE_STATUS, val != null && val.intValue() == STATUS_ACTIVE ? Integer.valueOf(0) : val);
    }

    /**
     * Возвращает статус сделки
     * @return 0 в работе / null все
     */
    public Integer getLeadStatus(){
        // Returns null when no status is set.
        return getInteger(CODE_STATUS);
    }

    /**
     * Возвращает время интервала последней задачи
     */
    public Long getWithTasks() {
        return getLong(CODE_WITH_TASKS);
    }

    public ArrayList<Integer> getResponsibleUID(){
        return !containsCode(CODE_RESPONSIBLE) ? new ArrayList<Integer>() : getIntegerList(CODE_RESPONSIBLE);
    }
}
