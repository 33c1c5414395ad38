/*
 * Stand-in for the SlidingMenu library, which no package registry serves. A small working
 * replacement with only the members this app calls: a menu view behind the activity's content
 * that toggle() slides open and shut. No drag gestures, fading or shadows.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private int mBehindOffset;
    private boolean mOpen;
    private OnOpenedListener mOpenedListener;

    public SlidingMenu(Activity activity) {
        super(activity);
        mBehind = new FrameLayout(activity);
        mAbove = new FrameLayout(activity);
        mBehind.setVisibility(View.INVISIBLE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Ignored: the menu is always on the left; the library also places it right or on both sides.
     */
    public void setMode(int mode) {
    }

    public void setFadeEnabled(boolean enabled) {
    }

    public void setBehindScrollScale(float scale) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        ((LayoutParams) mBehind.getLayoutParams()).rightMargin = offset;
        mBehind.requestLayout();
    }

    /** Puts the window's content above the menu, as the library's SLIDING_WINDOW mode does. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        mAbove.addView(content);
        decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        mBehind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, mBehind, true);
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void toggle() {
        mOpen = !mOpen;
        mBehind.setVisibility(mOpen ? View.VISIBLE : View.INVISIBLE);
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        mAbove.animate().translationX(mOpen ? width - mBehindOffset : 0).setDuration(250).start();
        if (mOpen && mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }
}
