/*
 * Stand-in for NetEase's native mobile-security library (com.netease.mobsecurity, class
 * SecurityCipher, a JNI white-box cipher). The native cipher is not rebuilt: it is a plain
 * pass-through.
 */
package com.netease.mobsecurity.interfacejni;

import android.content.Context;

public class SecurityCipher {

    public SecurityCipher(Context context) {
    }

    /**
     * Returns its input unchanged.
     */
    public String getWBEncryptString(String data) {
        return data;
    }
}
