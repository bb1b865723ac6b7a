// Stand-in for the EaseMob IM SDK 2.x (com.easemob.util.EMLog), which cannot be had here.
package com.easemob.util;

import android.util.Log;

/**
 * The IM SDK's log helper; writes to android.util.Log.
 */
public class EMLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg == null ? "null" : msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "null" : msg);
    }
}
