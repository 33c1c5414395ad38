package com.pelvetra.amocrm.custom_views;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The application's text view. Adds text flow around a neighbour view and a link movement
 * method that leaves all touches off links to the list row that holds the view.
 */
public class TextView extends android.widget.TextView {

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Breaks text so that its first line fits into width less firstLineIndent (the space a
     * neighbour view takes on the first line) and starts after that indent; the rest goes on the
     * next lines at full width. The break goes after the last whole word that fits, or inside a
     * word longer than the line.
     */
    public CharSequence getTextFlow(String text, int width, float firstLineIndent) {
        if (text == null)
            return null;
        // Only the first line is fitted; later lines stay as they are.
        int lineEnd = text.indexOf('\n');
        if (lineEnd < 0)
            lineEnd = text.length();
        int count = getPaint().breakText(text, 0, lineEnd, true, width - firstLineIndent, null);
        if (count < lineEnd) {
            // Example: in "Call back tomorrow" with 11 chars fitting, the last space at or before
            // 11 is at 9, so the first line is "Call back".
            int space = text.lastIndexOf(' ', count);
            // If no space is found, or it is at 0, the cut stays inside the word.
            if (space > 0)
                count = space;
            // trim drops the space at the cut, and any spaces at the end of the rest as well.
            text = text.substring(0, count) + "\n" + text.substring(count).trim();
            lineEnd = count;
        }
        SpannableString flow = new SpannableString(text);
        // The margin covers the first line and its newline. The min keeps the end in range when
        // the text has no newline.
        flow.setSpan(new LeadingMarginSpan.Standard((int) firstLineIndent, 0), 0, Math.min(lineEnd + 1, text.length()), 0);
        return flow;
    }

    /**
     * With AmoLinkMovementMethod the view takes no focus, so a list row that holds it still
     * gets item clicks.
     */
    @Override
    public void setFocusable(int focusable) {
        super.setFocusable(getMovementMethod() instanceof AmoLinkMovementMethod ? NOT_FOCUSABLE : focusable);
    }

    // Before API 26 TextView sets its focus through this overload only.
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable && !(getMovementMethod() instanceof AmoLinkMovementMethod));
    }

    /**
     * With AmoLinkMovementMethod only touches on links are taken; every other touch, including
     * long presses, goes to the parent (the list row).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getMovementMethod() instanceof AmoLinkMovementMethod && getText() instanceof Spannable)
            return getMovementMethod().onTouchEvent(this, (Spannable) getText(), event);
        return super.onTouchEvent(event);
    }

    /**
     * Opens links like LinkMovementMethod, but reports a touch that is not on a link as not
     * handled.
     */
    public static class AmoLinkMovementMethod extends LinkMovementMethod {
        private static AmoLinkMovementMethod sInstance;

        public static MovementMethod getInstance() {
            // One shared instance, made on first use.
            if (sInstance == null)
                sInstance = new AmoLinkMovementMethod();
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(android.widget.TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getActionMasked();
            // Only down and up are checked; other actions go straight to the base class.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                // The touch point in layout coordinates: padding taken off, scroll added.
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                Layout layout = widget.getLayout();
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                // Off a link the selection is cleared so no link stays highlighted, and returning
                // false passes the touch on.
                if (buffer.getSpans(offset, offset, ClickableSpan.class).length == 0) {
                    Selection.removeSelection(buffer);
                    return false;
                }
            }
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
