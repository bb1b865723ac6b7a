// Stand-in for the EaseMob IM SDK 2.x (com.easemob.chat.EMChat), which cannot be had here.
package com.easemob.chat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Entry of the IM client. Holds the address of the IM server that EMChatManager talks to
 * (protocol: see EMChatManager). The address defaults to {@link #DEFAULT_SERVER_URL}; it can be
 * set with {@link #setServerUrl(String)}, or by the manifest meta-data "EASEMOB_SERVER_URL",
 * which {@link #init(Context)} reads when present.
 */
public class EMChat {

    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8089/roundoctor";

    /** Manifest meta-data key read by init(Context). */
    public static final String META_SERVER_URL = "EASEMOB_SERVER_URL";

    private static final EMChat instance = new EMChat();

    private volatile String serverUrl = DEFAULT_SERVER_URL;
    private volatile Context appContext;

    private EMChat() {
    }

    public static EMChat getInstance() {
        return instance;
    }

    /**
     * Keeps the application context and takes the server address from the manifest meta-data
     * "EASEMOB_SERVER_URL" if the manifest has one.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                String url = meta.getString(META_SERVER_URL);
                if (!TextUtils.isEmpty(url)) {
                    setServerUrl(url);
                }
            }
        } catch (Exception e) {
            // no meta-data: the current address stays
        }
    }

    public Context getAppContext() {
        return appContext;
    }

    /** Sets the IM server's base address, for example "http://127.0.0.1:8089/roundoctor". */
    public void setServerUrl(String url) {
        if (url == null || url.trim().length() == 0) {
            serverUrl = DEFAULT_SERVER_URL;
            return;
        }
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        serverUrl = u;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
