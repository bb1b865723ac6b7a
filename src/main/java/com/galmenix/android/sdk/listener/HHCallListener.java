package com.galmenix.android.sdk.listener;

/**
 * 呼叫结果回调
 */
public interface HHCallListener {
    /**
     * 呼叫已开始
     * @param orderId 本次呼叫的订单号
     */
    void onStart(String orderId);

    /**
     * 正在呼叫医生
     */
    void onCalling();

    /**
     * 医生已接通
     */
    void onInTheCall();

    /**
     * 通话已结束（挂断）
     */
    void onFinish();

    void onCallSuccess();

    /**
     * 呼叫失败
     * @param code -5 登录失败；-1 网络或服务端错误
     */
    void onFail(int code);

    void onCancel();

    void onLineUpTimeout();

    /**
     * 正在排队等待医生
     */
    void onLineUp();
}
