/*
 * Wraps one SecruityInfo object in a shared singleton that encrypts values sent to the server and
 * decrypts server replies. When create or checkObject has not supplied a context, the object is
 * built lazily from NetQueue.appContext. That context exists only once the request queue has been
 * created.
 */
package com.galmenix.android.sdk.core.net;

import android.content.Context;
import android.util.Log;

import com.netease.mobsecurity.interfacejni.SecruityInfo;

public class HHSecurityInfo {
    public static final HHSecurityInfo instance = new HHSecurityInfo();
    private SecruityInfo mInfo;

    public void create(Context context) {
        mInfo = new SecruityInfo(context);
    }

    /**
     * Null or empty input gives "", and so does a missing object when no app context is available.
     */
    public String encrypt(String data) {
        if (null == data || data.isEmpty()) return "";
        if (null == mInfo) {
            Log.e("HHSecurityInfo", "mInfo 是空的============");
            if (null == NetQueue.appContext) return "";
            mInfo = new SecruityInfo(NetQueue.appContext);
        }
        return mInfo.encryptStringToServer(data);
    }

    public String decrypt(String data) {
        // Unlike encrypt, null or empty input returns null here, while a missing context still
        // returns "".
        if (null == data || data.isEmpty()) return null;
        if (null == mInfo) {
            Log.e("HHSecurityInfo", "mInfo 是空的============");
            if (null == NetQueue.appContext) return "";
            mInfo = new SecruityInfo(NetQueue.appContext);
        }
        return mInfo.decryptStringFromServer(data);
    }

    public static void checkObject(Context context) {
        if (null == instance) return;
        if (null == instance.mInfo && null != context) {
            instance.mInfo = new SecruityInfo(context);
        }
    }
}
