/*
 * UserLogin.login calls one of these for each request when it is given a listener.
 */
package com.galmenix.android.sdk.listener;

/**
 * 登录结果回调
 */
public interface HHLoginListener {
    void onSuccess();

    void onError(String error);
}
