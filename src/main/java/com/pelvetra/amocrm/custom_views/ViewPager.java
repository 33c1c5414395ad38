/*
 * A pager whose swiping can be switched off with allowSwiping. While swiping is off,
 * dispatchTouchEvent remembers where a touch went down. It swallows each move or scroll event
 * whose displacement since then is more horizontal than vertical, so neither the pager nor its
 * pages see it. Mostly vertical movements still reach them.
 */
package com.pelvetra.amocrm.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPager extends android.support.v4.view.ViewPager {
    boolean canSwipe = true;
    float x,y;
    private boolean intercepted;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void allowSwiping(boolean allow) {
        canSwipe = allow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(canSwipe)
            return super.dispatchTouchEvent(ev);
        else {
            // Reset for every event, so each event is judged on its own displacement from the down
            // point.
            intercepted = false;
            float dx, dy;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = ev.getRawX();
                    y = ev.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    dx = ev.getRawX() - x;
                    dy = ev.getRawY() - y;
                    if(!canSwipe && Math.abs(dx) > Math.abs(dy)){
                        intercepted = true;
                    }
                    break;
                case MotionEvent.ACTION_SCROLL:
                    dx = ev.getRawX() - x;
                    dy = ev.getRawY() - y;
                    if(!canSwipe && Math.abs(dx) > Math.abs(dy)){
                        intercepted = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Clears the stored origin before the next gesture.
                    x = 0;
                    y = 0;
                    intercepted = false;
                    break;
            }
            // horizontal movements are consumed here so the pager does not swipe
            return intercepted || super.dispatchTouchEvent(ev);
        }
    }
}
