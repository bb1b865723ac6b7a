package com.galmenix.android.sdk.uikit.utils;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.galmenix.android.sdk.R;

public final class HHStatusBarHelper {

    /**
     * Colours the status bar with the theme's colorPrimaryDark (Android 5.0 and later). Without
     * that colour in the theme the status bar is left as it is.
     */
    public static void applyStatusBarStyle(Activity activity) {
        if (null == activity || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        TypedValue value = new TypedValue();
        if (!activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true)) return;
        if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT) return;
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(value.data);
    }
}
