/*
 * identity returns its URL argument unchanged, and initNetwork accepts a context.
 */
package com.galmenix.android.sdk.core.net;

import android.content.Context;

public class NetHelper {

    static String identity(String url) {
        return url;
    }

    public static void initNetwork(Context context) {
    }

}
