/*
 * Shows a SpinnerAdapter's rows in a dialog list: onCreate attaches the adapter to the window's
 * android.R.id.list view, and onStart refreshes the list each time the dialog is shown.
 */
package com.pelvetra.amocrm.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.pelvetra.amocrm.custom_views.AmoDialog;

/**
 * Диалог со списком для спиннера
 */
class SpinnerDialog extends AmoDialog {
    private final SpinnerAdapter mAdapter;
    ListView mListView;

    public SpinnerDialog(Context context, SpinnerAdapter adapter) {
        super(context, 1);
        mAdapter = adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getListView().setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAdapter.notifyDataSetChanged();
    }

    public ListView getListView() {
        // The view is looked up once and cached; a null result is not kept, so the lookup repeats
        // on the next call until the list view exists.
        if (mListView == null) {
            mListView = (ListView) super.getWindow().findViewById(android.R.id.list);
        }
        return mListView;
    }

}
