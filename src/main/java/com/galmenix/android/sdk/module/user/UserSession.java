/*
 * Reads and writes the SDK session in one private SharedPreferences file, always through the
 * application context. save and clear are limited to the user package. clearToken, which
 * HHNetApplactionConfig calls on a 401, keeps the uid.
 */
package com.galmenix.android.sdk.module.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * 登录信息，保存在 SharedPreferences：用户 id 与服务端发的 token。有 token 才算已登录。
 */
public final class UserSession {
    private static final String PREFS = "hh_sdk_session";
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isLogined(Context context) {
        // An empty token counts as logged out, the same as a missing one.
        return !TextUtils.isEmpty(getToken(context));
    }

    public static String getUserId(Context context) {
        return prefs(context).getString(KEY_UID, null);
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    static void save(Context context, String uid, String token) {
        // apply updates the in-memory values at once and writes to disk in the background, so
        // isLogined sees the new token right after this call.
        prefs(context).edit().putString(KEY_UID, uid).putString(KEY_TOKEN, token).apply();
    }

    /**
     * Drops the token and keeps the user id.
     */
    public static void clearToken(Context context) {
        prefs(context).edit().remove(KEY_TOKEN).apply();
    }

    static void clear(Context context) {
        // Removes every key in the file, the uid included.
        prefs(context).edit().clear().apply();
    }

    /**
     * A new map with "uid" and "token", for requests made on the user's behalf.
     */
    public static HashMap<String, Object> sessionParams(Context context) {
        HashMap<String, Object> params = new HashMap<>();
        // Either value is null when it is not stored; the uploader skips such null fields.
        params.put(KEY_UID, getUserId(context));
        params.put(KEY_TOKEN, getToken(context));
        return params;
    }
}
