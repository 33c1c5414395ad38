package com.pelvetra.amocrm.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.ui.adapters.ViewsAdapter;

/**
 * Vertical list of views (custom field containers) that can be reordered by dragging a child by
 * its handle, the view with id R.id.drag inside it.
 */
public class DragLinearLayout extends LinearLayout {
    /**
     * False stops new drags from starting; a drag already under way goes on.
     */
    boolean mDraggable = true;
    // index of the child being dragged, -1 when none
    int mDragIndex = -1;

    // A touch on a handle marks its child (the handle's tag is the child's index) for dragging.
    ViewsAdapter.ChildTouchListener mHandleTouchListener = new ViewsAdapter.ChildTouchListener() {
        @Override
        public void onTouch(int tag) {
            if (mDraggable) {
                // The tag is the index that onInterceptTouchEvent set on this same down.
                mDragIndex = tag;
                // keeps a scrolling parent from taking the drag over
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    };

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public void setAllVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }

    // every addView variant ends here
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // A child without a handle cannot be dragged, but while visible it is still a drop place.
        View handle = child.findViewById(R.id.drag);
        if (handle != null)
            handle.setOnTouchListener(mHandleTouchListener);
    }

    /**
     * Tags each handle with its child's index before a touch reaches the children. Once a handle
     * has been touched, the following moves are taken from the child and handled in onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Every gesture starts with no drag. The handle's listener may set one during this
            // same down, after this runs.
            mDragIndex = -1;
            for (int i = 0; i < getChildCount(); i++) {
                View handle = getChildAt(i).findViewById(R.id.drag);
                if (handle != null)
                    handle.setTag(i);
            }
        }
        // Taking a move sends a cancel to the child, and the moves that follow come to
        // onTouchEvent.
        return mDragIndex >= 0 && ev.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    /**
     * Moves the dragged child to the place of the visible child under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragIndex < 0)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // child bounds are stale until the last move has been laid out
                if (isLayoutRequested())
                    break;
                int y = (int) ev.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Hidden children and the dragged child are skipped, so a move over the
                    // dragged child changes nothing.
                    if (i != mDragIndex && child.getVisibility() == VISIBLE
                            && y >= child.getTop() && y < child.getBottom()) {
                        View dragged = getChildAt(mDragIndex);
                        // Remove, then insert at i: the dragged child ends at i in either
                        // direction. Example: dragging B (1) over D (3) in A,B,C,D gives A,C,D,B.
                        removeViewAt(mDragIndex);
                        // This goes through addView above, so the handle keeps its listener.
                        addView(dragged, i);
                        mDragIndex = i;
                        // At most one move per event; the next waits until the layout check above
                        // passes.
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragIndex = -1;
                break;
        }
        // Every event of a drag is used up here.
        return true;
    }
}
