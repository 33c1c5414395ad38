/*
 * Draws a thin bar split into equal coloured segments, with a downward triangle hanging under its
 * middle. setColorIds stores the colours and posts _init, which builds one paint per colour and
 * splits the measured height between bar and triangle, then redraws; onDraw runs _init itself if
 * no paints exist yet. With an odd count the triangle is centred under the middle segment. With an
 * even count it is drawn as two right-angled halves meeting at the border of the two middle
 * segments, each in its segment's colour.
 */
package com.pelvetra.amocrm.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.math.BigDecimal;

public class StatusLineView extends View {
    Integer[] mColors;
    Point p11 = new Point(), p12 = new Point(), p13 = new Point(), p21 = new Point(), p22 = new Point(), p23 = new Point();
    Paint[] mPaint;
    int lineHeightPx;
    int triangleHeightPx;

    public StatusLineView(Context context) {
        super(context);
    }

    public StatusLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorIds(Integer... colors) {
        mColors = colors;
        // Posted so _init runs after layout, when the measured height is known.
        post(new Runnable() {
            @Override
            public void run() {
                _init();
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPaint == null || mPaint.length == 0)
            _init();

        // Integer division; leftover pixels at the right edge stay unpainted.
        int segmentWidth = getMeasuredWidth() / mPaint.length;
        int middle = mPaint.length / 2;
        int top = 0, bottom = lineHeightPx;
        boolean single = mPaint.length % 2 > 0;
        int base = 0;
        for (int i = 0; i < mPaint.length; i++) {
            canvas.drawRect(segmentWidth * i, top,
                    segmentWidth * (i + 1), bottom, mPaint[i]);
            if (single) {
                if (i == middle) {
                    // A base width of 2*height-1 is odd, so the apex falls on one pixel. E.g.
                    // width 300, three colours and triangle height 10 give base 19 and points
                    // (141,b), (150,b+10), (160,b).
                    base = triangleHeightPx + triangleHeightPx - 1;
                    p11.set(segmentWidth * i + (segmentWidth / 2)
                            - (base / 2), bottom);
                    p12.set(p11.x + base / 2, bottom + triangleHeightPx);
                    p13.set(p11.x + base, p11.y);
                    canvas.drawPath(getTrianglePath(p11, p12, p13), mPaint[i]);
                }
            } else {
                // base is set once and then reused by both halves of the split triangle.
                if (base == 0)
                    base = triangleHeightPx + triangleHeightPx - 1;
                // with an even count the triangle is split between the two middle segments
                if (i == middle - 1) {
                    // E.g. four colours over 400 px with triangle height 10 give a left half of
                    // (192,b), (200,b+10), (200,b).
                    p11.set((segmentWidth * (i + 1)) - (base / 2) + 1, bottom);
                    p12.set(p11.x + (base / 2) - 1, bottom + triangleHeightPx);
                    p13.set(p12.x, p11.y);
                    canvas.drawPath(getTrianglePath(p11, p12, p13), mPaint[i]);
                } else if (i == middle) {
                    // Reuses p11 and p12 from the previous iteration, so this branch needs i ==
                    // middle - 1 to have run first; the example continues as (200,b+11), (200,b),
                    // (209,b).
                    p21.set(p12.x, p12.y + 1);
                    p22.set(p21.x, p11.y);
                    p23.set(p21.x + (base / 2), p11.y);
                    canvas.drawPath(getTrianglePath(p21, p22, p23), mPaint[i]);
                }
            }
        }
    }

    private void _init() {
        if (mColors == null || mColors.length == 0)
            mColors = new Integer[]{0};
        mPaint = new Paint[mColors.length];
        for (int i = 0; i < mColors.length; i++) {
            mPaint[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
            if (mColors[i] != null)
                mPaint[i].setColor(mColors[i]);
            else {
                // Null entries are replaced with transparent in mColors itself.
                mColors[i] = Color.TRANSPARENT;
                mPaint[i].setColor(mColors[i]);
            }
        }
        int h = getMeasuredHeight();
        float h_top = h / 2, h_bottom = h / 2;
        lineHeightPx = (int) h_top;
        triangleHeightPx = (int) h_bottom;
        if (h - lineHeightPx - triangleHeightPx > 0) {
            if (new BigDecimal(h_top % 1).compareTo(new BigDecimal(h_bottom % 1)) > 0)
                lineHeightPx++;
            else
                triangleHeightPx++;
        }
    }

    /**
     * The path is left open; with the paint's default fill style it is still filled as a triangle.
     */
    private Path getTrianglePath(Point p1, Point p2, Point p3) {
        Path path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        path.lineTo(p3.x, p3.y);
        return path;
    }
}
