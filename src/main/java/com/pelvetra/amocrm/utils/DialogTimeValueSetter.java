/*
 * Reads the text of the dialog's date field, parses it into a Date and passes it to the subclass
 * through setValueFromDate. It calls setEmptyVal instead when the text is null or empty.
 * Subclasses supply those two hooks and decide where the value goes. HttpRequestClient.isCom sets
 * the field order: month first with slashes when true, day first with dots otherwise.
 */
package com.pelvetra.amocrm.utils;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.custom_views.AmoDialog;
import com.pelvetra.amocrm.custom_views.EditText;

import java.util.Calendar;
import java.util.Date;

public abstract  class DialogTimeValueSetter {
    AmoDialog mDialog;

    protected DialogTimeValueSetter(AmoDialog mDialog) {
        this.mDialog = mDialog;
    }

    public void setDateValueFromAmoDialog(){
        EditText currentDate = (EditText) mDialog.findViewById(R.id.dateEdit);
        if (currentDate.getText()!=null) {
            if (!currentDate.getText().toString().equals("")) {
                String strCurrentDate = currentDate.getText().toString();
                boolean isCom = HttpRequestClient.isCom();
                if (isCom) {
                    // Slashes become dots so both formats split the same way, e.g. "03/15/24"
                    // becomes "03.15.24" and splits into 03, 15, 24, giving March 15, 2024.
                    strCurrentDate = strCurrentDate.replaceAll("/", "\\.");
                }
                // The text must hold three numeric parts; fewer parts or non-digit parts throw
                // from the indexing or from Integer.valueOf.
                String array[] = strCurrentDate.split("\\.", 3);
                Integer taskYear = Integer.valueOf(array[2]);
                taskYear = convertYYtoYYYY(array, taskYear);
                Calendar calendar = Calendar.getInstance();
                // clear() zeroes the time fields, so the Date falls at midnight of the parsed day.
                calendar.clear();
                calendar.set(Calendar.YEAR, taskYear);
                if (isCom) {
                    calendar.set(Calendar.MONTH, Integer.valueOf(array[0]) - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(array[1]));
                } else {
                    calendar.set(Calendar.MONTH, Integer.valueOf(array[1]) - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(array[0]));
                }
                setValueFromDate(calendar.getTime());
            } else {
                setEmptyVal();
            }
        }
        else {
            setEmptyVal();
        }

    }

    /**
     * Expands two-digit years in place: up to 20 years past this year's two digits gets "20" (in
     * 2026: 15 -> 2015, 46 -> 2046), otherwise "19" (87 -> 1987); years of 1000 or more are kept.
     */
    private Integer convertYYtoYYYY(String[] array, Integer taskYear) {
        if (taskYear < 1000) {
            if (taskYear <= Calendar.getInstance().get(Calendar.YEAR) % 100 + 20) {
                // array[2] is rewritten as well, so the caller's array also ends up with the
                // four-digit year.
                array[2] = "20"+array[2];
                taskYear = Integer.valueOf(array[2]);
            } else {
                array[2] = "19"+array[2];
                taskYear = Integer.valueOf(array[2]);
            }
        }
        return taskYear;
    }

    public static String convertToAmericanFormat(String strDate) {
         // Turns day.month.year into month/day/year, e.g. "15.03.2024" becomes "03/15/2024".
         String array[] = strDate.split("\\.",3);
        return array[1]+"/"+array[0]+"/"+array[2];

    }

    protected abstract void setValueFromDate(Date date) ;
    protected abstract void setEmptyVal() ;
}
