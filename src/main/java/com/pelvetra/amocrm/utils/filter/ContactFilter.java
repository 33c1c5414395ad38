/*
 * Typed accessors over Filter's code-keyed values for a contact list. The type code falls back to
 * TYPE_ALL, and the lead-status and responsible lists fall back to new empty lists when their code
 * was never set.
 */
package com.pelvetra.amocrm.utils.filter;

import java.util.ArrayList;

/**
 * Фильтр для страницы контакта
 */
public class ContactFilter extends Filter {
    public static final int CODE_TYPE = 0;
    public static final int CODE_WITH_TASKS = 1;
    public static final int CODE_LEAD_STATUS = 2;
    public static final int CODE_RESPONSIBLE = 3;

    public static final int TYPE_CONTACT = 1;
    public static final int TYPE_COMPANY = 3;
    public static final int TYPE_ALL     = 0;

    /**
     * Возвращает тип элементов в списке
     */
    public int getType(){
        // getInteger is unboxed to int here, so a value stored under CODE_TYPE must be an Integer
        // and not null.
        return containsCode(CODE_TYPE) ? getInteger(CODE_TYPE) : TYPE_ALL;
    }

    /**
     * Возвращает список статусов сделок
     */
    public ArrayList<Integer> getLeadStatus() {
        return !containsCode(CODE_LEAD_STATUS) ? new ArrayList<Integer>() : getIntegerList(CODE_LEAD_STATUS);
    }

    /**
     * Возвращает время интервала последней задачи
     */
    public Long getWithTasks() {
        // Returns null when CODE_WITH_TASKS was never set, unlike the list getters.
        return getLong(CODE_WITH_TASKS);
    }


    public ArrayList<Integer> getResponsibleUID(){
        return !containsCode(CODE_RESPONSIBLE) ? new ArrayList<Integer>() : getIntegerList(CODE_RESPONSIBLE);
    }
}
