/*
 * Push settings carried by HHSDKOptions.pushConfig: app identifiers, certificate names,
 * notification icon resource id and the Activity opened on tap.
 */
package com.galmenix.android.sdk.config;

import android.app.Activity;

public class HHPushConfig {
    //小米推送配置信息
    public String xmAppId;
    public String xmAppKey;
    public String xmCertificateName;
    public String hwCertificateName;

    public int notificationSmallIconId;
    public Class<? extends Activity> notificationEntrance; // 点击通知栏后响应跳转的Activity
}
