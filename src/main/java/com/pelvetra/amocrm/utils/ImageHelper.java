/*
 * Builds a rounded, square thumbnail from a bitmap by masking: a rounded rectangle is painted
 * first, then the source is drawn only where that shape is.
 */
package com.pelvetra.amocrm.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageHelper {

    /**
     * Crops the centre square of src and scales it to size x size dp with corners rounded by
     * radius dp. A null src gives null.
     */
    public static Bitmap resizeImageRounded(Context context, Bitmap src, int size, float radius) {
        if (src == null) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels, so a size of 48 at density 2 gives 96 px.
        int px = Math.round(size * density);

        Bitmap output = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF dst = new RectF(0, 0, px, px);
        canvas.drawRoundRect(dst, radius * density, radius * density, paint);

        // For a 300x200 source this gives side 200, left 50 and top 0.
        int side = Math.min(src.getWidth(), src.getHeight());
        int left = (src.getWidth() - side) / 2;
        int top = (src.getHeight() - side) / 2;
        // SRC_IN keeps source pixels only where the rounded shape was drawn, so the shape must be
        // drawn before the bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, new Rect(left, top, left + side, top + side), dst, paint);
        return output;
    }
}
