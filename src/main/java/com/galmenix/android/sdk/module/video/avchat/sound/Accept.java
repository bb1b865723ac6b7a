package com.galmenix.android.sdk.module.video.avchat.sound;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galmenix.android.sdk.core.net.JsonRequest;
import com.galmenix.android.sdk.core.net.NetQueue;
import com.galmenix.android.sdk.core.net.RequestConfig;
import com.galmenix.android.sdk.listener.HHCallListener;
import com.galmenix.android.sdk.model.HHModel;
import com.galmenix.android.sdk.module.call.CallDispatcher;
import com.galmenix.android.sdk.module.user.UserSession;
import com.galmenix.android.sdk.module.video.avchat.AvChatNotification;
import com.galmenix.android.sdk.module.video.avchat.ObserveIncoming;
import com.galmenix.android.sdk.utils.HHUtils;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.util.HashMap;

/**
 * 接听医生来电
 */
public final class Accept {

    /**
     * Answers the incoming call that ObserveIncoming holds. While another call is in progress it
     * returns with no callback, like a second outgoing call. Otherwise the listener gets
     * onStart(orderId) and onInTheCall once the server has taken the answer, or onFail (-5 not
     * logged in, -1 no incoming call or a failed request).
     */
    public static void accept(Context context, final HHCallListener listener) {
        final Context appContext = context.getApplicationContext();
        final AvChatObserver observer = AvChatObserver.getInstance();
        if (observer.isCall()) {
            Log.e("Accept", "is in call,do return");
            return;
        }
        if (!UserSession.isLogined(appContext)) {
            if (null != listener) listener.onFail(CallDispatcher.FAIL_LOGIN);
            return;
        }
        final String callId = ObserveIncoming.getInstance(appContext).getIncomingCallId();
        if (TextUtils.isEmpty(callId)) {
            if (null != listener) listener.onFail(CallDispatcher.FAIL_REQUEST);
            return;
        }
        // Made now so that a hang-up finds the dispatcher and tells the server.
        final CallDispatcher dispatcher = CallDispatcher.getInstance(appContext);
        observer.lockCall();
        final int seq = observer.getCallSeq();
        AvChatNotification.addListener(listener);
        HashMap<String, Object> params = UserSession.sessionParams(appContext);
        params.put("orderId", callId);
        RequestConfig config = new RequestConfig("call/accept", params,
                new TypeToken<HHModel<Object>>() {}.getType());
        NetQueue.getRequestQueue(appContext).add(new JsonRequest<Object>(config, data -> {
            ObserveIncoming.getInstance(appContext).clearIncoming(callId);
            if (!observer.isCurrent(seq)) {
                // Hung up while the answer was on its way.
                dispatcher.hangUpOrder(callId);
                return;
            }
            observer.setOrderId(callId);
            AvChatNotification.notifyStart(callId);
            AvChatNotification.notifyInTheCall();
        }, error -> {
            if (!observer.isCurrent(seq)) return;
            Logger.e("accept: " + HHUtils.errorMessage(error));
            AvChatNotification.notifyFail(UserSession.isLogined(appContext)
                    ? CallDispatcher.FAIL_REQUEST : CallDispatcher.FAIL_LOGIN);
        }));
    }
}
