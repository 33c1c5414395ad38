package com.pelvetra.amocrm.custom_views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The application's button; the root of the action-bar menu item layout.
 */
public class Button extends android.widget.Button {

    /**
     * Constructors for inflation from XML; the view adds nothing to the stock button.
     */
    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
