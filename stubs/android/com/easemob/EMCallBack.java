// Stand-in for the EaseMob IM SDK 2.x (com.easemob.EMCallBack), which cannot be had here.
package com.easemob;

/**
 * Result of an asynchronous IM call such as EMChatManager.login.
 */
public interface EMCallBack {

    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
