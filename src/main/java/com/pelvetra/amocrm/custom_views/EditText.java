package com.pelvetra.amocrm.custom_views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The application's edit box, used in layouts and dialogs in place of the stock one.
 */
public class EditText extends android.widget.EditText {

    /**
     * Constructors for inflation from XML; the box behaves like the stock one.
     */
    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
