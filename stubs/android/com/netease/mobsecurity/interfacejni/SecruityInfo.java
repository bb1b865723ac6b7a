/*
 * Stand-in for NetEase's native mobile-security library (com.netease.mobsecurity, class
 * SecruityInfo, a JNI wrapper). The native encryption is not rebuilt: both directions are a plain
 * pass-through, so the stand-in server reads and writes the same text.
 */
package com.netease.mobsecurity.interfacejni;

import android.content.Context;

public class SecruityInfo {

    public SecruityInfo(Context context) {
    }

    /**
     * Returns its input unchanged.
     */
    public String encryptStringToServer(String data) {
        return data;
    }

    /**
     * Returns its input unchanged.
     */
    public String decryptStringFromServer(String data) {
        return data;
    }
}
