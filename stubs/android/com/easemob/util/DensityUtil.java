// Stand-in for the EaseMob IM SDK 2.x (com.easemob.util.DensityUtil), which cannot be had here.
package com.easemob.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels with the screen density.
 */
public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
