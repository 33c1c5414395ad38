package com.pelvetra.amocrm.custom_views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.pelvetra.amocrm.R;

/**
 * Full-screen dialog whose own action bar (Cancel / Done) lies over the activity's action bar.
 * Below the bar a see-through space as high as an anchor view (setActionBarSpacing) leaves that
 * view visible, and the content fills the rest. A tap on the see-through part cancels.
 * Modes: 0 text editor (android.R.id.edit), 1 list (android.R.id.list), 2 date or date range
 * (R.id.dateEdit, R.id.dateEdit2, a CalendarPickerView android.R.id.list and the tag holder
 * android.R.id.closeButton).
 * The content is set in the constructor, so its views can be found before show().
 */
public class AmoDialog extends Dialog {
    /**
     * Indexed by mode, so mode must be 0, 1 or 2; any other value throws in the constructor.
     */
    private static final int[] LAYOUTS = {R.layout.amo_dialog_text, R.layout.amo_dialog_list, R.layout.amo_dialog_date};

    /**
     * Shows the bar even when a list dialog (mode 1) has no listener, that is with Cancel only.
     */
    public boolean alwaysShowActionBar;
    private final int mMode;
    private Object mObject;
    private View mSpacingAnchor;
    private OnButtonClickListener mOnButtonClickListener;
    private OnShownListener mOnShownListener;

    public AmoDialog(Context context, int mode) {
        // A full-screen theme without an action bar of its own; the dialog's bar comes from its
        // layout.
        super(context, android.R.style.Theme_Holo_Light_NoActionBar);
        mMode = mode;
        setContentView(LAYOUTS[mode]);
        // Transparent, so the activity shows through the see-through space.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // the bar takes the height of the owner's action bar, which it covers
        TypedValue actionBarSize = new TypedValue();
        // If the theme has no actionBarSize, the bar keeps the height from its layout.
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, actionBarSize, true))
            findViewById(R.id.amo_dialog_bar).getLayoutParams().height = TypedValue.complexToDimensionPixelSize(
                    actionBarSize.data, context.getResources().getDisplayMetrics());

        findViewById(R.id.amo_dialog_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClicked();
            }
        });
        findViewById(android.R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClicked();
            }
        });
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener Done just closes; with one, the dialog closes only when onDone
                // returns true.
                if (mOnButtonClickListener == null || mOnButtonClickListener.onDone(AmoDialog.this))
                    dismiss();
            }
        });
    }

    /**
     * Shared by the Cancel button, taps outside the content and the back key; without a listener
     * the dialog simply closes.
     */
    private void cancelClicked() {
        if (mOnButtonClickListener == null || mOnButtonClickListener.onCancel(AmoDialog.this))
            dismiss();
    }

    @Override
    public void onBackPressed() {
        cancelClicked();
    }

    @Override
    protected void onStart() {
        super.onStart();
        boolean listening = mOnButtonClickListener != null;
        // Worked out on every start, so listeners and flags set after construction but before
        // show() count. INVISIBLE, not GONE, keeps the content below the bar's place.
        findViewById(R.id.amo_dialog_bar).setVisibility(
                mMode != 1 || listening || alwaysShowActionBar ? View.VISIBLE : View.INVISIBLE);
        // In list mode with no listener only Cancel is left.
        findViewById(android.R.id.button1).setVisibility(mMode != 1 || listening ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams lp = findViewById(R.id.amo_dialog_spacing).getLayoutParams();
        // The anchor's height is read when the dialog starts, so the anchor must already be laid
        // out; before layout it is 0.
        lp.height = mSpacingAnchor != null ? mSpacingAnchor.getHeight() : 0;
        findViewById(R.id.amo_dialog_spacing).setLayoutParams(lp);
    }

    @Override
    public void show() {
        super.show();
        if (mOnShownListener != null) {
            // runs once the window is up, like Dialog's own OnShowListener
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    mOnShownListener.OnShown(AmoDialog.this);
                }
            });
        }
    }

    /**
     * Leaves the anchor (a title under the action bar; may be null) visible between the dialog's
     * bar and its content.
     */
    public void setActionBarSpacing(View anchor) {
        mSpacingAnchor = anchor;
    }

    public void setObject(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }

    public void setOnButtonClick(OnButtonClickListener listener) {
        mOnButtonClickListener = listener;
    }

    public void setOnShownListener(OnShownListener listener) {
        mOnShownListener = listener;
    }

    /**
     * Done and Cancel handlers; returning true closes the dialog.
     */
    public interface OnButtonClickListener {
        boolean onDone(AmoDialog d);

        boolean onCancel(AmoDialog d);
    }

    public interface OnShownListener {
        void OnShown(AmoDialog d);
    }
}
