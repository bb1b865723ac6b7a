package com.galmenix.android.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;

public final class HHUtils {

    /**
     * Shows the message as a short toast, on the main thread. An empty message shows a general
     * network error text.
     */
    public static void errorTips(Context context, String error) {
        if (null == context) return;
        final Context appContext = context.getApplicationContext();
        final String text = TextUtils.isEmpty(error) ? "网络异常，请稍后重试" : error;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(
                    () -> Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * The server's error_msg carried by the error, or a general network error text for
     * connection, timeout and parse failures (those carry a cause or no message).
     */
    public static String errorMessage(VolleyError error) {
        if (null == error || null != error.getCause() || TextUtils.isEmpty(error.getMessage()))
            return "网络异常，请稍后重试";
        return error.getMessage();
    }
}
