package com.pelvetra.amocrm.custom_views;

import android.text.TextWatcher;

/**
 * A text watcher that knows the edit box it watches, so one subclass can serve several boxes
 * told apart by their tags.
 */
public abstract class CustomTextWatcher implements TextWatcher {
    /**
     * Protected, so subclasses can read the box's tag in their callbacks.
     */
    protected EditText mEditText;

    public CustomTextWatcher(EditText editText) {
        mEditText = editText;
    }
}
