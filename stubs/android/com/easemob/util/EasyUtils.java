// Stand-in for the EaseMob IM SDK 2.x (com.easemob.util.EasyUtils), which cannot be had here.
package com.easemob.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Small Android helpers of the IM SDK.
 */
public class EasyUtils {

    /**
     * True while this app's process is the foreground one (it shows the top activity).
     */
    public static boolean isAppRunningForeground(Context context) {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        } catch (Exception e) {
            return false;
        }
    }
}
