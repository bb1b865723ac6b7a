package com.galmenix.android.sdk.hhlib;

import com.galmenix.android.sdk.config.GlobalConfig;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求公共头与签名。
 */
public final class CommonParams {

    /**
     * A new map on each call: the common values plus "sign".
     */
    public static HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>(signedParams());
        headers.put("sign", getSign(GlobalConfig.isDevMode()));
        return headers;
    }

    public static String getActionSource() {
        return GlobalConfig.isSoundDevice() ? "android_sound" : "android";
    }

    /**
     * MD5 (lower-case hex) of the signed common values as "key=value" joined with "&amp;" in key
     * order, followed by "&amp;env=test" (dev) or "&amp;env=online". It is a plain digest, not a
     * secret: the server recomputes it from the same headers.
     */
    public static String getSign(boolean dev) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : signedParams().entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        sb.append("env=").append(dev ? "test" : "online");
        return md5(sb.toString());
    }

    private static TreeMap<String, String> signedParams() {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("pid", valueOf(GlobalConfig.getProductId()));
        params.put("coopId", valueOf(GlobalConfig.getCoopId()));
        params.put("sdkVersion", GlobalConfig.getSdkVersion());
        params.put("deviceId", valueOf(GlobalConfig.getDeviceId()));
        params.put("actionSource", getActionSource());
        return params;
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
