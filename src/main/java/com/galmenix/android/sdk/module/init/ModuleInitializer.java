package com.galmenix.android.sdk.module.init;

import android.content.Context;

import com.galmenix.android.sdk.config.HHPushConfig;
import com.galmenix.android.sdk.core.net.HHSecurityInfo;
import com.galmenix.android.sdk.core.net.NetHelper;
import com.galmenix.android.sdk.core.net.NetQueue;
import com.galmenix.android.sdk.module.user.UserSession;
import com.galmenix.android.sdk.module.video.avchat.ObserveIncoming;

/**
 * Starts the SDK's modules once GlobalConfig holds the init options.
 */
public final class ModuleInitializer {
    private static HHPushConfig pushConfig;
    private static Context appContext;

    /**
     * Keeps the push settings (their notificationEntrance is opened from the incoming-call
     * notification), prepares the security helper and the network, and watches incoming calls
     * when a session is already stored. The request queue itself is made on the first request.
     */
    public static void init(Context context, HHPushConfig config) {
        Context appContext = null == context.getApplicationContext() ? context : context.getApplicationContext();
        ModuleInitializer.appContext = appContext;
        pushConfig = config;
        HHSecurityInfo.instance.create(appContext);
        NetHelper.initNetwork(appContext);
        if (UserSession.isLogined(appContext)) {
            ObserveIncoming.getInstance(appContext).register(true);
        }
    }

    /**
     * The push settings given to init, or null.
     */
    public static HHPushConfig getPushConfig() {
        return pushConfig;
    }

    /**
     * The application context given to the latest init, else the request queue's, else null.
     */
    public static Context getContext() {
        return null != appContext ? appContext : NetQueue.appContext;
    }
}
