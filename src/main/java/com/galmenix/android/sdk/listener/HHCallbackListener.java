package com.galmenix.android.sdk.listener;

/**
 * SDK 全局回调，通过 HHDoctor.setCallbackListener 设置；保留到进程结束。
 */
public interface HHCallbackListener {
    /**
     * 一次通话结束（挂断）后回调。
     * @param orderId 本次通话的订单号，呼叫尚未得到订单号时为 null
     */
    default void onCallFinish(String orderId) {
    }
}
