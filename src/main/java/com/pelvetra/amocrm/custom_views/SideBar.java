/*
 * Draws a vertical strip of index letters beside a list, and touching it jumps the list to the
 * matching section. setChars supplies the letters and setListView supplies the list. On the first
 * draw after redraw, setIncrement measures the height and setCharsToShow picks which letters fit,
 * collapsing skipped runs into dots. onTouchEvent reads displayHeight and absCharHeight from that
 * same pass, so touches depend on a draw having happened.
 */
package com.pelvetra.amocrm.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.pelvetra.amocrm.R;
import com.pelvetra.amocrm.amocrmApp;
import com.pelvetra.amocrm.utils.SharedPreferencesHelper;

public class SideBar extends View {

    /**
     * Row height in dp; init multiplies it by the density from preferences to get
     * m_nItemHeight_px.
     */
    private static int m_nItemHeight = 13;
    private int m_nItemHeight_px;
    float textX;
    private Paint mPaint;
    private ListView list = null;
    private SectionIndexer sectionIndexer = null;
    private Character[] chars;
    private Character[] charsToShow;
    private float increment;
    private int maxchars;
    private float density;
    private int displayHeight, absCharHeight;

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        textX = -1f;
        init(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textX = -1f;
        init(context);
    }

    public SideBar(Context context) {
        super(context);
        textX = -1f;
        init(context);
    }


    private void init(Context context) {
        density = SharedPreferencesHelper.getInstance(context).getDisplayDensity();
        m_nItemHeight_px = (int) (m_nItemHeight*density);
        setBackgroundResource(R.drawable.sidebar_bg);
        mPaint = new Paint();
        mPaint.setColor(0xff92989b);
        mPaint.setTypeface(amocrmApp.font_bold);
        // Text is one dp smaller than the row so neighbouring letters do not touch.
        mPaint.setTextSize((int) ((m_nItemHeight - 1) * density));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
    }

    public void setListView(ListView lv) {
        list = lv;
        // Precondition: the adapter is a HeaderViewListAdapter whose wrapped adapter implements
        // SectionIndexer; otherwise the casts throw.
        sectionIndexer = (SectionIndexer) ((HeaderViewListAdapter) lv.getAdapter())
                .getWrappedAdapter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            int y = (int) event.getY();
            int section = 0;
            if (y > 0) {
                if (y > displayHeight)
                    y = displayHeight;
                // Letter i is drawn in row i (baseline at (i+1) item heights), e.g. y=30 with
                // absCharHeight=13 gives section 2.
                section = (absCharHeight != 1 ? (y / absCharHeight) : 0);
                if (section < 0)
                    section = 0;
                int pos = sectionIndexer.getPositionForSection(section);
                list.setSelection(pos);
            } else
                list.setSelection(0);
        }
        // The event is always consumed so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (charsToShow == null && !setCharsToShow())
            return;

        if (textX < 0)
            textX = getMeasuredWidth() / 3;
        for (int i = 0; i < charsToShow.length; i++) {
            if (charsToShow[i] != null)
                canvas.drawText(charsToShow[i].toString(), textX,
                        m_nItemHeight_px
                                + ((float) m_nItemHeight_px) * i, mPaint);
        }
        super.onDraw(canvas);
    }

    private boolean setCharsToShow() {
        if (chars == null)
            return false;
        if (increment == 0)
            setIncrement();
        charsToShow = new Character[maxchars];
        float incSum = 0.0f;
        int h = 0;
        boolean charsjoin = true;
        for (int i = 0; i < chars.length && h < maxchars; i++) {
            // A letter is shown when its index reaches the rounded running sum, and a Latin or
            // Cyrillic A is always shown. E.g. 52 letters in 26 rows gives increment 2: index 0 is
            // shown (sum 2), index 1 becomes a dot (sum 4), 2 and 3 are dropped, and 4 is shown.
            if (i == Math.round(incSum) || chars[i].equals('A') || chars[i].equals('А')) {
                charsToShow[h++] = chars[i];
                charsjoin = true;
                incSum += increment;
                continue;
            }
            // skipped letters are collapsed into a single dot
            if(charsjoin) {
                charsToShow[h++] = '●';
                charsjoin = false;
                incSum += increment;
            }
        }
        return true;
    }

    public void setChars(Character[] chars) {
        this.chars = chars;
        redraw();
    }

    /**
     * The number of rows that fit is height / row height, e.g. 390 px with 26 px rows gives 15.
     * When all letters fit, each takes a full row; otherwise touches spread the height evenly over
     * all letters, e.g. 30 letters give absCharHeight 13.
     */
    private void setIncrement() {
        displayHeight = getHeight();
        maxchars = displayHeight/m_nItemHeight_px;
        increment = ((float) chars.length / (float) maxchars);
        if (increment <= 1.0f) {
            increment = 1.0f;
            absCharHeight = m_nItemHeight_px;
        } else
            absCharHeight = (displayHeight / chars.length);
    }

    public void redraw() {
        // Zeroing both fields makes the next onDraw re-measure and rebuild the shown letters.
        increment = 0;
        charsToShow = null;
        invalidate();
    }
}
