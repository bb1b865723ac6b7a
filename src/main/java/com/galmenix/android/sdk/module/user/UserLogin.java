/*
 * Logs a user in and out with the server and keeps UserSession and ObserveIncoming in step with
 * the result. login sends the uid, stores the returned token and starts polling for incoming
 * calls. loginOut stops polling first, sends a logout only while a token is stored, and then wipes
 * the stored session.
 */
package com.galmenix.android.sdk.module.user;

import android.content.Context;
import android.text.TextUtils;

import com.galmenix.android.sdk.core.net.JsonRequest;
import com.galmenix.android.sdk.core.net.NetQueue;
import com.galmenix.android.sdk.core.net.RequestConfig;
import com.galmenix.android.sdk.listener.HHLoginListener;
import com.galmenix.android.sdk.model.HHModel;
import com.galmenix.android.sdk.module.video.avchat.ObserveIncoming;
import com.galmenix.android.sdk.utils.HHUtils;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.util.HashMap;

/**
 * 登录与退出登录
 */
public final class UserLogin {

    /**
     * Asks the server to log uid in. On success the session is stored, incoming calls are
     * watched and listener.onSuccess() runs; otherwise listener.onError(message).
     */
    public static void login(Context context, final long uid, final HHLoginListener listener) {
        final Context appContext = context.getApplicationContext();
        HashMap<String, Object> params = new HashMap<>();
        // The id is sent as text, e.g. 42 becomes "42", and the same text is stored on success.
        params.put("uid", String.valueOf(uid));
        RequestConfig config = new RequestConfig("user/login", params,
                new TypeToken<HHModel<LoginInfo>>() {}.getType());
        NetQueue.getRequestQueue(appContext).add(new JsonRequest<LoginInfo>(config, info -> {
            // A 200 answer without a token counts as a failure, so nothing is stored.
            if (null == info || TextUtils.isEmpty(info.token)) {
                if (null != listener) listener.onError("登录失败");
                return;
            }
            UserSession.save(appContext, String.valueOf(uid), info.token);
            // Polling starts only after the session is saved, because each poll is skipped while
            // no token is stored.
            ObserveIncoming.getInstance(appContext).register(true);
            if (null != listener) listener.onSuccess();
        }, error -> {
            if (null != listener) listener.onError(HHUtils.errorMessage(error));
        }));
    }

    /**
     * Tells the server (without waiting for its answer), stops watching incoming calls and
     * forgets the session, user id included.
     */
    public static void loginOut(Context context) {
        Context appContext = context.getApplicationContext();
        ObserveIncoming.getInstance(appContext).register(false);
        // Checked before the clear below, so the logout request still carries the uid and token.
        if (UserSession.isLogined(appContext)) {
            RequestConfig config = new RequestConfig("user/logout", UserSession.sessionParams(appContext),
                    new TypeToken<HHModel<Object>>() {}.getType());
            NetQueue.getRequestQueue(appContext).add(new JsonRequest<Object>(config, data -> {
            }, error -> Logger.w("logout: " + HHUtils.errorMessage(error))));
        }
        // Clears the session right away, so it is gone even when the logout request later fails.
        UserSession.clear(appContext);
    }

    private static class LoginInfo {
        String token;
    }
}
