/*
 * A ListView whose rows each hold a front view (R.id.listViewFront) over a back view
 * (R.id.listViewBack): a horizontal drag slides the front view, and on release it animates open,
 * closed or back to rest. dispatchTouchEvent runs the gesture. ACTION_DOWN finds the row under the
 * finger and decides whether a swipe may start, ACTION_MOVE either commits to a swipe or hands the
 * gesture back to normal scrolling, and ACTION_UP starts the release animation. Each position's
 * open and opened-to-the-right flags live in two parallel lists that resetItems grows whenever the
 * adapter changes. Touch-scrolling closes open rows, and a blank placeholder header keeps an
 * external sticky view translated with the top of the list.
 */
package com.pelvetra.amocrm.custom_views.lv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.ui.adapters.ActivityListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SwipeListView extends ListView {
    /**
     * REVEAL lets the front view follow the drag and may open the row; CHOICE limits the drag to
     * about DISPLACE_CHOICE pixels and always snaps back to zero; NONE is set on every
     * ACTION_DOWN.
     */
    public static final int SWIPE_ACTION_REVEAL = 0;

    public static final int SWIPE_ACTION_CHOICE = 2;

    public static final int SWIPE_ACTION_NONE = 3;

    private static final int DISPLACE_CHOICE = 80;

    /**
     * Starting at 1 makes the first dispatched event read the real width; after that the check
     * fails, so later size changes are not picked up.
     */
    private int viewWidth = 1;

    private float backWidth;

    /**
     * Set to viewWidth - backWidth, so a row opened to the left rests at -viewWidth + leftOffset =
     * -backWidth; for example, width 1080 and back 300 give leftOffset 780 and a resting
     * translation of -300.
     */
    private float leftOffset;

    /**
     * Width of the strip at the right edge of a closed row where a swipe may begin; with 0 the
     * strip is an empty Rect, whose contains() is false, so closed rows never start a swipe.
     */
    int unTouchAbleZoneLR = 0;
    boolean isTouchable = true;

    /**
     * Indexed by the position getPositionForView returns; openedRight only matters where opened is
     * true.
     */
    private List<Boolean> opened = new ArrayList<>();

    private List<Boolean> openedRight = new ArrayList<>();
    private boolean swiping;

    private boolean swipingRight;

    private View.OnClickListener onFrontClickListener;

    private long animationTime;
    private int swipeCurrentAction;
    /**
     * INVALID_POSITION means no row is tracked, and ACTION_MOVE and ACTION_UP then leave the
     * gesture to ListView.
     */
    private int downPosition;
    private View frontView;
    private View backView;
    private Rect rect = new Rect();
    float downY;
    float downX;
    private boolean mEnabled = true;
    private int mSlop;
    StickyViewScrollListener mStickyViewScrollListener;
    AbsListView.OnScrollListener mOnScrollListener;
    onInterceptXScrollListener mOnInterceptXScrollListener;
    private View mPlaceholderView;
    private View mStickyView;
    /**
     * True while the list is being touch-scrolled; ACTION_DOWN then picks no row.
     */
    boolean paused = false;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * animationTime is the platform short-animation duration; mSlop is the scaled touch slop used
     * when deciding whether a drag is a swipe.
     */
    private void init() {
        animationTime = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        mSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Must be set before the first touch, because leftOffset is derived from it only once, when
     * the width is first read.
     */
    public void setSwipeOffset(int swipeOffset_px) {
        backWidth = swipeOffset_px;
    }

    /**
     * The listener is not set on the list itself; it is attached to the front view of each row
     * touched on ACTION_DOWN.
     */
    public void setOnClickListener(OnClickListener listener) {
        this.onFrontClickListener = listener;
    }

    /**
     * Installs its own scroll listener, replacing any set earlier, and forwards its callbacks only
     * to an ActivityListAdapter adapter.
     */
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter == null)
            return;
        resetItems();
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                resetItems();
            }
        });
        if (adapter instanceof ActivityListAdapter)
            mOnScrollListener = (AbsListView.OnScrollListener) adapter;
        setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A touch scroll stops swipe tracking and closes open rows; fling and idle states
                // resume it.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    paused = true;
                    closeOpenedItems();
                } else {
                    paused = false;
                }

                if (mOnScrollListener != null)
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                if (mOnScrollListener != null)
                    mOnScrollListener.onScroll(view, firstVisibleItem,
                            visibleItemCount, totalItemCount);

                onScrollChanged();
            }
        });
    }

    /**
     * The sticky view is not added to the list; a blank header with its measured height plus its
     * vertical padding reserves its space. The layout listener is registered only on the first
     * call.
     */
    public void addStickyHeaderView(View headerView) {
        if (mStickyView == null) {
            getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            onScrollChanged();
                        }
                    });
        }
        mStickyView = headerView;
        mPlaceholderView = new View(getContext());
        mPlaceholderView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                headerView.getMeasuredHeight() + headerView.getPaddingBottom()
                        + headerView.getPaddingTop()
        ));
        addHeaderView(mPlaceholderView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With swiping disabled, events go straight to ListView.
        if (!mEnabled)
            return super.dispatchTouchEvent(ev);

        // When not touchable, the event is consumed and dropped, so the list neither scrolls nor
        // clicks.
        if (!isTouchable)
            return true;

        int action = ev.getAction();

        if (viewWidth < 2) {
            viewWidth = getWidth();
            leftOffset = viewWidth - backWidth;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                swipeCurrentAction = SWIPE_ACTION_NONE;
                downPosition = ListView.INVALID_POSITION;
                frontView = null;
                if (!paused) {
                    // Raw screen coordinates minus the list's screen location give list
                    // coordinates, which is what the child hit rects use.
                    int[] listViewCoords = new int[2];
                    this.getLocationOnScreen(listViewCoords);
                    int x = (int) ev.getRawX() - listViewCoords[0];
                    int y = (int) ev.getRawY() - listViewCoords[1];
                    View child = null;

                    int childCount = getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        child = getChildAt(i);
                        child.getHitRect(rect);
                        if (rect.contains(x, y)) {
                            frontView = child.findViewById(R.id.listViewFront);
                            backView = child.findViewById(R.id.listViewBack);
                            break;
                        }
                    }

                    // Rows without both views cannot swipe, and downPosition stays invalid.
                    if (child == null || frontView == null || backView == null)
                        break;

                    int childPosition = getPositionForView(child);
                    if (onFrontClickListener != null) {
                        frontView.setOnClickListener(onFrontClickListener);
                    }

                    // A closed row sends clicks to the front view; an open row sends them to the
                    // back view.
                    if (!opened.get(childPosition)) {
                        frontView.setClickable(true);
                        frontView.setLongClickable(true);
                        backView.setClickable(false);
                        backView.setLongClickable(false);

                        // Shrinks the row's hit rect to its right-hand strip unTouchAbleZoneLR
                        // pixels wide.
                        rect.set(rect.right - unTouchAbleZoneLR, rect.top, rect.right,
                                rect.bottom);

                        // a closed row only starts a swipe inside the right-hand touch zone
                        if (!rect.contains(x, y))
                            break;
                    } else {
                        frontView.setClickable(false);
                        frontView.setLongClickable(false);
                        backView.setClickable(true);
                        backView.setLongClickable(true);

                        // On an open row, a touch in the rightmost backWidth pixels (780 to 1080
                        // for width 1080 and back 300) is left to the back view's buttons instead
                        // of starting a swipe.
                        rect.set((int) (rect.right - backWidth), rect.top, rect.right,
                                rect.bottom);
                        if (rect.contains(x, y))
                            break;
                    }
                    downPosition = childPosition;
                    downX = ev.getRawX();
                    downY = ev.getRawY();

                    // Tells the listener that a horizontal gesture may be claimed; every path that
                    // returns through ListView reports false.
                    if (mOnInterceptXScrollListener != null)
                        mOnInterceptXScrollListener.onIntercept(true);

                    downEvent = ev;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (swiping && downPosition != ListView.INVALID_POSITION) {
                    paused = false;
                    swiping = false;
                    frontView.setPressed(false);
                    frontView.invalidate();
                    float user_x = ev.getRawX();

                    float deltaX = user_x - downX;
                    boolean swap = false;
                    boolean swapRight = false;
                    // With backWidth 300, deltaX -350 gives swap true and swapRight false; deltaX
                    // 200 gives no swap, so the row animates back to where it rested.
                    if (Math.abs(deltaX) > this.backWidth) {
                        swap = true;
                        swapRight = deltaX > 0;
                    }

                    generateAnimate(frontView, swap, swapRight, downPosition);

                    downX = 0;
                    // A copy of the event, turned into ACTION_CANCEL, ends ListView's own press
                    // and click tracking for this gesture; returning true keeps the UP from
                    // reaching the children.
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent
                            .setAction(MotionEvent.ACTION_CANCEL
                                    | (MotionEventCompat.getActionIndex(ev) << MotionEventCompat.ACTION_POINTER_INDEX_SHIFT));
                    onTouchEvent(cancelEvent);
                    return true;
                } else {
                    swiping = false;
                    paused = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (paused || downPosition == ListView.INVALID_POSITION)
                    break;

                float user_x = ev.getRawX();
                float user_y = ev.getRawY();

                float deltaX = user_x - downX;
                float deltaY = user_y - downY;
                if (!swiping) {
                    // Decided once per gesture. The drag must be mostly horizontal and not already
                    // more than mSlop to the left: with slop 24, a first move of deltaX -10,
                    // deltaY 2 starts a swipe, but deltaX -30 hands the gesture back.
                    if (Math.abs(deltaX) > Math.abs(deltaY) && -deltaX < mSlop) {
                        swiping = true;
                        swipingRight = (deltaX > 0);

                        // Open rows and rightward drags reveal; a leftward drag on a closed row
                        // becomes a choice.
                        if ((opened.get(downPosition) || swipingRight))
                            swipeCurrentAction = SWIPE_ACTION_REVEAL;
                        else
                            swipeCurrentAction = SWIPE_ACTION_CHOICE;
                    } else {
                        downPosition = ListView.INVALID_POSITION;
                        if (mOnInterceptXScrollListener != null)
                            mOnInterceptXScrollListener.onIntercept(false);
                        return super.dispatchTouchEvent(ev);
                    }
                }
                // Keeps parent views from taking the gesture, then cancels ListView's press state.
                requestDisallowInterceptTouchEvent(true);
                // Cancel childs focus
                MotionEvent cancelEvent = MotionEvent.obtain(ev);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                        | (MotionEventCompat.getActionIndex(ev) << MotionEventCompat.ACTION_POINTER_INDEX_SHIFT));
                this.onTouchEvent(cancelEvent);

                if (swiping && downPosition != ListView.INVALID_POSITION) {
                    // Shifts the delta by the row's resting translation so the drag continues from
                    // where the front view sits: a row opened left with backWidth 300, dragged
                    // +100, ends at -200.
                    if (opened.get(downPosition)) {
                        deltaX += openedRight.get(downPosition) ? this.viewWidth
                                : -this.viewWidth + this.leftOffset;
                    }
                    move(deltaX);
                    return true;
                }
                closeOpenedItems();
                break;
        }
        if (mOnInterceptXScrollListener != null)
            mOnInterceptXScrollListener.onIntercept(false);
        return super.dispatchTouchEvent(ev);
    }

    MotionEvent downEvent;

    public void triggerScroll() {
        onScrollChanged();
    }

    /**
     * While the placeholder is visible, the sticky view follows its top, clamped at 0; once the
     * placeholder scrolls away the offset is 0, so the sticky view stays pinned. mPlaceholderView
     * is read here, so addStickyHeaderView must have run before headers are visible.
     */
    private void onScrollChanged() {
        if (mStickyViewScrollListener != null) {
            int placeholderTop = 0;
            if (getFirstVisiblePosition() < getHeaderViewsCount()) {
                placeholderTop = Math.max(0, mPlaceholderView.getTop()
                        - getScrollY());
            }
            offsetStickyView(placeholderTop);
            mStickyViewScrollListener.onScroll(placeholderTop, this);
        }
    }

    public void offsetStickyView(int by) {
        ViewHelper.setTranslationY(mStickyView, by);
    }

    /**
     * Jumps to selectPosition unless it is already first, then scrolls so the placeholder top sits
     * at `by`, and moves the sticky view to match.
     */
    public void offsetHeaderBy(int by, int selectPosition) {
        if (selectPosition >= 0
                && getFirstVisiblePosition() != selectPosition) {
            setSelection(selectPosition);
        }
        scrollTo(0, mPlaceholderView.getTop() - by);
        offsetStickyView(by);
    }

    public void setSwipeEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setOnStickyViewScrollListener(
            StickyViewScrollListener listener) {
        mStickyViewScrollListener = listener;
    }

    public void setOnInterceptXScrollListener(
            onInterceptXScrollListener listener) {
        mOnInterceptXScrollListener = listener;
    }

    public void setTouchzone(int unTouchAbleZoneLR) {
        this.unTouchAbleZoneLR = unTouchAbleZoneLR;
    }

    /**
     * Any row open when touch is turned off is closed.
     */
    public void setTouchable(boolean touchable) {
        this.isTouchable = touchable;
        closeOpenedItems();
    }

    void closeOpenedItems() {
        if (opened != null) {
            int start = getFirstVisiblePosition();
            int end = getLastVisiblePosition();

            // Only visible rows are closed; children are indexed relative to the first visible
            // position.
            for (int i = start; i <= end; i++) {
                if (opened.get(i))
                    closeAnimate(getChildAt(i - start).findViewById(R.id.listViewFront), i);
            }
        }
    }

    /**
     * Passing swap true on an open row animates it to 0, and the animation's end marks it closed.
     */
    private void closeAnimate(View view, int position) {
        if (opened.get(position)) {
            generateRevealAnimate(view, true, false, position);
        }
    }

    private void generateRevealAnimate(final View view, final boolean swap,
                                       final boolean swapRight, final int position) {
        if (view == null)
            return;

        // Target translation: open without swap returns to rest (viewWidth or -backWidth); open
        // with swap goes to 0; closed with swap goes to viewWidth or -backWidth; closed without
        // swap goes to 0.
        int moveTo = 0;
        if (opened.get(position)) {
            if (!swap)
                moveTo = openedRight.get(position) ? viewWidth
                        : (int) (-this.viewWidth + leftOffset);
        } else {
            if (swap)
                moveTo = swapRight ? viewWidth
                        : (int) (-this.viewWidth + leftOffset);
        }
        ViewPropertyAnimator.animate(view).translationX(moveTo)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The open flags change only when the animation ends, so a touch during
                        // the animation still sees the old state.
                        if (swap) {
                            boolean nowOpen = !opened.get(position);
                            opened.set(position, nowOpen);
                            if (nowOpen) {
                                openedRight.set(position, swapRight);
                            }
                        }
                        // Clears the tracked row through downPosition, not through this
                        // animation's position.
                        resetCell();
                    }
                });
    }

    public void resetItems() {
        if (getAdapter() != null) {
            int count = getAdapter().getCount();
            // Grows the lists to count + 1 entries and never shrinks them, so existing flags stay
            // at their positions.
            for (int i = opened.size(); i <= count; i++) {
                opened.add(false);
                openedRight.add(false);
            }
        }
    }

    public void move(float deltaX) {
        // Front view x, shifted back by the open row's resting offset, so its sign shows which
        // side of the resting place the row has been dragged to.
        float posX = ViewHelper.getX(frontView);
        if (opened.get(downPosition)) {
            posX += openedRight.get(downPosition) ? -this.viewWidth
                    : this.viewWidth - leftOffset;
        }

        // Crossing zero switches direction and turns the gesture into a reveal.
        if (posX > 0 && !swipingRight) {
            swipingRight = true;
            swipeCurrentAction = SWIPE_ACTION_REVEAL;
        }
        if (posX < 0 && swipingRight) {
            swipingRight = false;
            swipeCurrentAction = SWIPE_ACTION_REVEAL;
        }

        // In choice mode the front view follows the drag only while the drag, or the view's
        // current x, is within DISPLACE_CHOICE (80 px); for example, deltaX -50 moves it, but once
        // x is past -80 a further left drag no longer does.
        if (swipeCurrentAction == SWIPE_ACTION_CHOICE) {
            if ((swipingRight && deltaX > 0 && posX < DISPLACE_CHOICE)
                    || (!swipingRight && deltaX < 0 && posX > -DISPLACE_CHOICE)
                    || (swipingRight && deltaX < DISPLACE_CHOICE)
                    || (!swipingRight && deltaX > -DISPLACE_CHOICE))
                ViewHelper.setTranslationX(frontView, deltaX);

        } else {
            ViewHelper.setTranslationX(frontView, deltaX);
        }
    }

    private void resetCell() {
        // Stops tracking the row, so later moves and releases leave it alone until the next
        // ACTION_DOWN.
        if (downPosition != ListView.INVALID_POSITION) {
            frontView.setClickable(opened.get(downPosition));
            frontView.setLongClickable(opened.get(downPosition));
            frontView = null;
            backView = null;
            downPosition = ListView.INVALID_POSITION;
        }
    }

    private void generateAnimate(final View view, final boolean swap,
                                 final boolean swapRight, final int position) {
        if (swipeCurrentAction == SWIPE_ACTION_REVEAL) {
            generateRevealAnimate(view, swap, swapRight, position);
        }
        if (swipeCurrentAction == SWIPE_ACTION_CHOICE) {
            generateChoiceAnimate(view, position);
        }
    }

    /**
     * A choice never opens the row: the front view always slides back to 0 and the flags stay
     * unchanged.
     */
    private void generateChoiceAnimate(final View view, final int position) {
        ViewPropertyAnimator
                .animate(view)
                .translationX(0)
                .setDuration(animationTime)
                .setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetCell();
                    }

                });
    }

    /**
     * Receives the offset onScrollChanged computed and already applied to the sticky view.
     */
    public static interface StickyViewScrollListener {
        public void onScroll(int stickyViewOffset, SwipeListView listView);
    }

    /**
     * Receives true on an ACTION_DOWN that may start a swipe, and false when the gesture is handed
     * back to ListView.
     */
    public interface onInterceptXScrollListener {
        void onIntercept(boolean scrollEnabled);
    }
}
