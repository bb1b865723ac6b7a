package com.galmenix.android.sdk.core.net;

import android.content.Context;
import android.util.Log;

import com.galmenix.android.sdk.module.init.ModuleInitializer;
import com.galmenix.android.sdk.module.user.UserSession;

/**
 * Errors that concern the whole SDK, not one request.
 */
public class HHNetApplactionConfig {

    /**
     * 401 means the session token is no longer valid: the token is dropped (the user id stays, so
     * the next call logs in again with it).
     */
    static void notifyError(int status, String message) {
        Log.e("HH", "net error " + status + ": " + message);
        Context context = ModuleInitializer.getContext();
        if (status == 401 && null != context) {
            UserSession.clearToken(context);
        }
    }
}
