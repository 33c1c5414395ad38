/*
 * Factory that builds a new CalendarManagerImpl for the given context on each call.
 */
package com.pelvetra.amocrm.model;

import android.content.Context;

public class CalendarManagerCreator {
    public static CalendarManager createCalendarManager(Context context) {
        return new CalendarManagerImpl(context);
    }
}
