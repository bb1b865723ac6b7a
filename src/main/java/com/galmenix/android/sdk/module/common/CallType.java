/*
 * Each constant's code equals its own name; CallDispatcher.call takes such a code as a string.
 */
package com.galmenix.android.sdk.module.common;

/**
 * 呼叫类型，code 随呼叫请求发给服务端。
 */
public enum CallType {
    child("child"),
    all("all");

    private final String code;

    CallType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
