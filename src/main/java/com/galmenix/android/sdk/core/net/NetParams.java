/*
 * Builds the headers and query parameters that SDK requests carry. The headers are the
 * CommonParams ones plus the current time encrypted through HHSecurityInfo. The parameters add
 * product, coop, device and build details to the caller's map.
 */
package com.galmenix.android.sdk.core.net;

import android.os.Build;
import android.text.TextUtils;

import com.galmenix.android.sdk.config.GlobalConfig;
import com.galmenix.android.sdk.hhlib.CommonParams;
import com.galmenix.android.sdk.utils.HHStringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * @brief 网络请求的公共参数
 * <p>
 */

public final class NetParams {
    public static Map<String, String> getHeaders() {
        HashMap<String, String> headers = CommonParams.getHeaders();
        String time = "" + System.currentTimeMillis();
        time = HHSecurityInfo.instance.encrypt(time);
        headers.put("encryptString", time);
        return headers;
    }

    public static String buildLinkString(HashMap<String, Object> params) {
        // Common parameters are merged in first, then HHStringUtils joins the map into a link
        // string.
        return HHStringUtils.createLinkString(addCommonParams(params), true);
    }

    /**
     * 获取公共参数
     */
    static HashMap<String, Object> addCommonParams(HashMap<String, Object> params) {
        // A null map is replaced by a new one, while a non-null map is changed in place. Keys such
        // as pid or random overwrite any caller value with the same name.
        if (null == params) params = new HashMap<>();
        params.put("pid", GlobalConfig.getProductId());
        params.put("actionSource", CommonParams.getActionSource());
        params.put("coopId", GlobalConfig.getCoopId());
        params.put("random", String.valueOf(System.currentTimeMillis()));
        params.put("sdk_version", GlobalConfig.getSdkVersion());
        String deviceId = GlobalConfig.getDeviceId();
        if (TextUtils.isEmpty(deviceId))
            deviceId = GlobalConfig.generateDeviceId();
        String imei = GlobalConfig.getImei();
        // imei is sent only when set, while device_id falls back to a freshly generated id if the
        // cached one is empty.
        if (!TextUtils.isEmpty(imei)) params.put("imei", imei);
        params.put("device_id", deviceId);
        params.put("os_version", Build.VERSION.SDK_INT);
        params.put("mobile_model", Build.MODEL);
        return params;
    }

    static String getCommonSign() {
        return CommonParams.getSign(GlobalConfig.isDevMode());
    }

}
