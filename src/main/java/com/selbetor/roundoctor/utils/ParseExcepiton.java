/*
 * Turns an exception into a name/value ResultPassHelper by matching substrings of its localized
 * message. Both methods start from the same error/timeout default, test their checks in a fixed
 * order and return at the first match, so neither returns null. parse gives short code strings,
 * while parsException gives Chinese text, and both give oauth_token_error for messages containing
 * 401.
 */
package com.selbetor.roundoctor.utils;

import android.text.TextUtils;

import com.selbetor.model.domain.model.ResultPassHelper;

public class ParseExcepiton {

    /**
     * The name is error on every path, and only the value varies. It is oauth_token_error for
     * messages containing 401 or 500 Internal Server Error, and timeout otherwise, including null,
     * empty and unmatched messages.
     */
    public static ResultPassHelper parse(Exception e) {
        ResultPassHelper resultPassHelper = new ResultPassHelper();
        resultPassHelper.setName("error");
        resultPassHelper.setValue("timeout");
        if (e == null) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("timeout");
            return resultPassHelper;
        }
        // Catches null as well as empty messages, so the contains checks below never dereference
        // null.
        if (TextUtils.isEmpty(e.getLocalizedMessage())) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("timeout");
            return resultPassHelper;
        }
        if (e.getLocalizedMessage().contains("404 Not Found")) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("timeout");
            return resultPassHelper;
        }
        if (e.getLocalizedMessage().contains("failed to connect to")) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("timeout");
            return resultPassHelper;
        }
        if (e.getLocalizedMessage().contains("400 Bad Request")) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("timeout");
            return resultPassHelper;
        }
        // Matches 401 anywhere in the message, not only as a status code; for example, "read timed
        // out after 401 ms" also gives oauth_token_error.
        if (e.getLocalizedMessage().contains("401")) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("oauth_token_error");
            return resultPassHelper;
        }
        if (e.getLocalizedMessage().contains("500 Internal Server Error")) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("oauth_token_error");
            return resultPassHelper;
        }
        return resultPassHelper;
    }

    /**
     * Runs the same order of checks as parse, plus a case for Unable to resolve host. An unmatched
     * message keeps the default message set before the checks.
     */
    public static ResultPassHelper parsException(Exception e) {
        ResultPassHelper resultPassHelper = new ResultPassHelper();
        resultPassHelper.setName("error");
        resultPassHelper.setValue("网络连接超时");

        if (e == null) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("网络连接超时");
            return resultPassHelper;
        }
        if (TextUtils.isEmpty(e.getLocalizedMessage())) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("网络连接超时");
            return resultPassHelper;
        }
        if(e.getLocalizedMessage().contains("404 Not Found")){
            resultPassHelper.setName("error");
            resultPassHelper.setValue("连接不到服务器，请稍候再试");
            return resultPassHelper;
        }
        if(e.getLocalizedMessage().contains("failed to connect to")){
            resultPassHelper.setName("error");
            resultPassHelper.setValue("连接不上服务器，请确保网络是否良好");
            return resultPassHelper;
        }
        if(e.getLocalizedMessage().contains("400 Bad Request")){
            resultPassHelper.setName("error");
            resultPassHelper.setValue("连接不上服务器，请确保网络是否良好");
            return resultPassHelper;
        }
        if(e.getLocalizedMessage().contains("Unable to resolve host")) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("连接不上服务器，请确保网络是否良好");
            return resultPassHelper;
        }
        // Comes after the connection checks, so a message containing both failed to connect to and
        // 401 gets the connection message.
        if(e.getLocalizedMessage().contains("401")) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("oauth_token_error");
            return resultPassHelper;
        }
        // Reached only when 401 is absent, because the check above returns first.
        if(e.getLocalizedMessage().contains("500 Internal Server Error")) {
            resultPassHelper.setName("error");
            resultPassHelper.setValue("服务器出错，请稍候重试");
            return resultPassHelper;
        }
        return resultPassHelper;
    }
}
