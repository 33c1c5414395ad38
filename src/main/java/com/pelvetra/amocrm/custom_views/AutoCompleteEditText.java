package com.pelvetra.amocrm.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * Auto-complete edit box that can be switched between a read-only label and an editor (tags).
 */
public class AutoCompleteEditText extends AutoCompleteTextView {

    public AutoCompleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoCompleteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A box that is not editable cannot take focus, so it shows its text without a cursor and
     * the keyboard never opens for it.
     */
    public void setEditable(boolean editable) {
        // Making a view focusable does not make it focusable in touch mode, so both are set;
        // without the second a tap would not open the editor.
        setFocusable(editable);
        setFocusableInTouchMode(editable);
        setCursorVisible(editable);
    }
}
