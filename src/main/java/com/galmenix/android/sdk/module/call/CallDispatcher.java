package com.galmenix.android.sdk.module.call;

import android.content.Context;
import android.text.TextUtils;

import com.galmenix.android.sdk.core.net.JsonRequest;
import com.galmenix.android.sdk.core.net.NetQueue;
import com.galmenix.android.sdk.core.net.RequestConfig;
import com.galmenix.android.sdk.model.HHModel;
import com.galmenix.android.sdk.module.user.UserSession;
import com.galmenix.android.sdk.module.video.avchat.AvChatNotification;
import com.galmenix.android.sdk.module.video.avchat.sound.AvChatObserver;
import com.galmenix.android.sdk.utils.HHUtils;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

import java.util.HashMap;

/**
 * 呼叫医生：向服务端请求医生，并把结果交给 AvChatNotification 的监听者。音视频本身不在此实现。
 */
public class CallDispatcher {
    /**
     * onFail code for a failed request while the user is still logged in.
     */
    public static final int FAIL_REQUEST = -1;
    /**
     * onFail code when the session was refused by the server.
     */
    public static final int FAIL_LOGIN = -5;

    private static CallDispatcher instance;
    private Context context;

    private CallDispatcher(Context context) {
        this.context = context;
    }

    /**
     * The one dispatcher; it keeps the latest context given here.
     */
    public static synchronized CallDispatcher getInstance(Context context) {
        Context appContext = null == context.getApplicationContext() ? context : context.getApplicationContext();
        if (null == instance) {
            instance = new CallDispatcher(appContext);
        } else {
            instance.context = appContext;
        }
        return instance;
    }

    /**
     * The dispatcher if one was made, else null.
     */
    public static synchronized CallDispatcher peekInstance() {
        return instance;
    }

    /**
     * Asks the server for a doctor. The call must already be locked (AvChatObserver.lockCall).
     * The listeners get onStart(orderId) and onCalling, then onInTheCall when a doctor took the
     * call or onLineUp when it is queued; onFail when the request fails.
     *
     * @param callType CallType code
     */
    public void call(String callType) {
        final int seq = AvChatObserver.getInstance().getCallSeq();
        HashMap<String, Object> params = UserSession.sessionParams(context);
        params.put("callType", callType);
        RequestConfig config = new RequestConfig("call", params,
                new TypeToken<HHModel<CallInfo>>() {}.getType());
        NetQueue.getRequestQueue(context).add(new JsonRequest<CallInfo>(config, info -> {
            AvChatObserver observer = AvChatObserver.getInstance();
            if (!observer.isCurrent(seq)) {
                // Hung up before the server answered: end the order the server just opened.
                if (null != info && !TextUtils.isEmpty(info.orderId)) hangUpOrder(info.orderId);
                return;
            }
            if (null == info || TextUtils.isEmpty(info.orderId)) {
                AvChatNotification.notifyFail(FAIL_REQUEST);
                return;
            }
            observer.setOrderId(info.orderId);
            AvChatNotification.notifyStart(info.orderId);
            AvChatNotification.notifyCalling();
            if (info.lineUp) {
                AvChatNotification.notifyLineUp();
            } else {
                AvChatNotification.notifyInTheCall();
            }
        }, error -> {
            if (!AvChatObserver.getInstance().isCurrent(seq)) return;
            Logger.e("call: " + HHUtils.errorMessage(error));
            // A refused session (401) has dropped the token by now.
            AvChatNotification.notifyFail(UserSession.isLogined(context) ? FAIL_REQUEST : FAIL_LOGIN);
        }));
    }

    /**
     * Ends the call in progress, if any: tells the server about its order and gives the
     * listeners onFinish.
     */
    public void hangUp() {
        AvChatObserver observer = AvChatObserver.getInstance();
        if (!observer.isCall()) return;
        String orderId = observer.getOrderId();
        if (!TextUtils.isEmpty(orderId)) hangUpOrder(orderId);
        AvChatNotification.notifyFinish(orderId);
    }

    /**
     * Tells the server that the order's call has ended, without waiting for its answer.
     */
    public void hangUpOrder(String orderId) {
        HashMap<String, Object> params = UserSession.sessionParams(context);
        params.put("orderId", orderId);
        RequestConfig config = new RequestConfig("call/hangup", params,
                new TypeToken<HHModel<Object>>() {}.getType());
        NetQueue.getRequestQueue(context).add(new JsonRequest<Object>(config, data -> {
        }, error -> Logger.w("hangup: " + HHUtils.errorMessage(error))));
    }

    private static class CallInfo {
        String orderId;
        boolean lineUp;
    }
}
