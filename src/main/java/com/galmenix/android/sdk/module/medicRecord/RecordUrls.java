/*
 * Builds web page addresses for the visit list and visit detail screens. Both builders reject an
 * empty updateUuid by returning an error message instead of a URL. Otherwise they turn updateUuid
 * into a query string with NetParams, encrypt it with SecurityCipher, and append it as the key
 * parameter to a base address that depends on dev mode.
 */
package com.galmenix.android.sdk.module.medicRecord;

import android.content.Context;
import android.text.TextUtils;

import com.galmenix.android.sdk.config.GlobalConfig;
import com.galmenix.android.sdk.core.net.NetParams;
import com.galmenix.android.sdk.utils.Maps;
import com.netease.mobsecurity.interfacejni.SecurityCipher;

import java.util.Map;

public final class RecordUrls {

    /**
     * 就诊列表页面地址
     *
     * @param updateUuid 用户token
     * @param context    上下文
     * @return 就诊列表页面地址
     */
    public static String getRecordListUrl(Context context, String updateUuid) {
        if (TextUtils.isEmpty(updateUuid)) {
            // Failure comes back as a plain text message, not an exception, so callers must tell
            // it apart from a real address.
            return "error: token is null";
        }
        Map<String, String> params = Maps.of("updateUuid", updateUuid);
        String paramsStr = NetParams.buildLinkString(new java.util.HashMap<String, Object>(params));
        // A new cipher is built from the given context on each call, and only the updateUuid query
        // string is encrypted.
        String key = new SecurityCipher(context).getWBEncryptString(paramsStr);
        return getBaseUrl() + "record_list?key=" + key;
    }

    /**
     * 就诊详情页面地址
     *
     * @param followTime 就诊ID
     * @param updateUuid 用户token
     * @param context    上下文
     * @return 就诊详情页面地址
     */
    public static String getRecordDetailUrl(Context context, String updateUuid, String followTime) {
        if (TextUtils.isEmpty(updateUuid)) {
            return "error: token is null";
        }
        if (TextUtils.isEmpty(followTime)) {
            return "error:medicId is null";
        }
        Map<String,String> params = Maps.of("updateUuid", updateUuid);
        String encodeUrl = NetParams.buildLinkString(new java.util.HashMap<String, Object>(params));
        String key =  new SecurityCipher(context).getWBEncryptString(encodeUrl);
        // followTime is appended as given after key, not encrypted.
        return getBaseUrl()+"record_detail?key="+key+"&followTime="+followTime;
    }

    private static String getBaseUrl() {
        // Because the base ends in "#/", the page name and its query fall inside the URL fragment.
        if (GlobalConfig.isDevMode()) {
            return "https://test.service.example/patient_web/#/";
        } else {
            return "https://sec.service.example/patient_web/#/";
        }
    }

}
