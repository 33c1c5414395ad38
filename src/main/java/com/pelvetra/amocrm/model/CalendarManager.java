/*
 * Contract for writing tasks into a calendar and removing them, one at a time or in bulk.
 */
package com.pelvetra.amocrm.model;

import java.util.List;

public interface CalendarManager {
    public boolean insertOrUpdateTask(AmoTask task);
    public void bulkInsertOrUpdateTask(List<AmoTask> tasks);
    public boolean deleteTask(AmoTask task);
    public int deleteAll();
}
