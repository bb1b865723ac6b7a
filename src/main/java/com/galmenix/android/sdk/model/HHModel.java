package com.galmenix.android.sdk.model;

/**
 * SDK 服务端应答：{"status":200,"error_msg":"...","data":...}。只有 status 200 算成功。
 */
public class HHModel<T> {
    public int status;
    public String error_msg;
    public T data;

    /**
     * Fills in a message for a failed answer that came without one.
     */
    public void error() {
        if (error_msg == null || error_msg.isEmpty()) {
            error_msg = "请求失败(" + status + ")";
        }
    }
}
