/*
 * Sends one call/refuse request for an incoming call, built from the session parameters plus the
 * call id as orderId, and reports the outcome through OnCallback. It never checks or changes the
 * AvChatObserver call lock, so a refusal is sent whether or not a call is in progress.
 */
package com.galmenix.android.sdk.module.video.avchat.sound;

import android.content.Context;
import android.text.TextUtils;

import com.galmenix.android.sdk.core.net.JsonRequest;
import com.galmenix.android.sdk.core.net.NetQueue;
import com.galmenix.android.sdk.core.net.RequestConfig;
import com.galmenix.android.sdk.model.HHModel;
import com.galmenix.android.sdk.module.user.UserSession;
import com.galmenix.android.sdk.module.video.avchat.ObserveIncoming;
import com.galmenix.android.sdk.utils.HHUtils;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * 拒绝接听医生来电
 */
public final class Refuse {

    /**
     * 拒绝接听结果回调
     */
    public interface OnCallback {
        void onSuccess();

        /**
         * Receives either a fixed local text when the call id is empty, or the text from
         * HHUtils.errorMessage when the request fails.
         */
        void onError(String error);
    }

    /**
     * Tells the server that the incoming call callId is refused. A null callback is allowed.
     */
    public static void refuse(Context context, String callId, final OnCallback callback) {
        final Context appContext = context.getApplicationContext();
        // A null or empty id fails at once, on the caller's thread, and no request is sent.
        if (TextUtils.isEmpty(callId)) {
            if (null != callback) callback.onError("来电信息为空");
            return;
        }
        HashMap<String, Object> params = UserSession.sessionParams(appContext);
        params.put("orderId", callId);
        RequestConfig config = new RequestConfig("call/refuse", params,
                new TypeToken<HHModel<Object>>() {}.getType());
        NetQueue.getRequestQueue(appContext).add(new JsonRequest<Object>(config, data -> {
            // The call is cleared only on success, so after a failed request ObserveIncoming still
            // holds it.
            ObserveIncoming.getInstance(appContext).clearIncoming(callId);
            if (null != callback) callback.onSuccess();
        }, error -> {
            if (null != callback) callback.onError(HHUtils.errorMessage(error));
        }));
    }
}
