package com.selbetor.roundoctor.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * Bitmap helpers for the round avatars.
 */
public class ImageUtil {

    private ImageUtil() {
    }

    /**
     * Returns a new size x size bitmap holding the source clipped to a circle; the corners are
     * transparent. With centerCrop the largest centred square of the source is used, so the
     * picture keeps its proportions; without it the whole source is squeezed into the square.
     * A size of 0 or less (a view that has not been measured yet) means the source's shorter
     * side. Returns null for a null or recycled source.
     */
    public static Bitmap createCircleImage(Bitmap source, int size, boolean centerCrop) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }
        if (size <= 0) {
            size = Math.min(srcWidth, srcHeight);
        }

        Rect src;
        if (centerCrop) {
            int side = Math.min(srcWidth, srcHeight);
            int left = (srcWidth - side) / 2;
            int top = (srcHeight - side) / 2;
            src = new Rect(left, top, left + side, top + side);
        } else {
            src = new Rect(0, 0, srcWidth, srcHeight);
        }
        Rect dst = new Rect(0, 0, size, size);

        Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The circle is drawn first; SRC_IN then keeps only the source pixels inside it.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, src, dst, paint);
        return target;
    }
}
