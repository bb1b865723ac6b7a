/*
 * Holds the single Volley request queue, created lazily under the class lock.
 */
package com.galmenix.android.sdk.core.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * @brief Volley队列
 * <p>
 */

public class NetQueue {
    public static Context appContext;
    private static RequestQueue requestQueue;

    /**
     * Only the first call's context is used, switched to the application context and also
     * published as appContext; if getApplicationContext returns null, appContext stays unset.
     */
    public static RequestQueue getRequestQueue(Context context) {
        synchronized (NetQueue.class) {
            if (requestQueue == null) {
                // 尽量不持有Activity的引用作为Context用
                if (null != context.getApplicationContext()) {
                    context = context.getApplicationContext();
                    appContext = context;
                }
                requestQueue = Volley.newRequestQueue(context);
            }
            return requestQueue;
        }
    }
}
