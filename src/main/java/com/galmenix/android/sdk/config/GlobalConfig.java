/*
 * Process-wide static settings for the SDK, which keep their defaults until HHDoctor.init
 * overwrites them from HHSDKOptions. The network layer reads them on each request. Product id,
 * coop id, device id and imei go into the common parameters, while debugMode and dev mode decide
 * logging and signing. All fields are plain statics without synchronization.
 */
package com.galmenix.android.sdk.config;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

/**
 * @brief 全局配置参数
 * <p>
 */
public class GlobalConfig {

    /**
     * 默认的调试模式，true会进行打印日志
     */
    public static boolean debugMode;
    public static boolean openCamera = true;
    public static boolean useCustomRingSound;
    public static boolean videoDefaultFrontCamera = true;
    public static String coopId = "YOUR_COOP_ID";
    /**
     * false 线上，true 测试环境
     */
    private static boolean devMode;
    private static String productId = "3001";
    private static String imei;
    public static DeviceType deviceType = DeviceType.NORMAL;
    public static int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    /**
     * 是否需要显示评价
     */
    public static boolean openEvaluation = true;

    /**
     * Computed once when the class is loaded, so it stays the same for the whole process.
     */
    private static String deviceId = generateDeviceId();

    public static boolean isDevMode() {
        return devMode;
    }

    public static void setImei(String imei) {
        GlobalConfig.imei = imei;
    }

    /**
     * A null deviceType, possible because the field is public, is reset to NORMAL before the
     * comparison; getDeviceType does the same.
     */
    public static boolean isSoundDevice() {
        if (null == deviceType) deviceType = DeviceType.NORMAL;
        return deviceType == DeviceType.SOUND;
    }

    public static String getImei() {
        return imei;
    }

    public static DeviceType getDeviceType() {
        if (null == deviceType) deviceType = DeviceType.NORMAL;
        return deviceType;
    }

    public static void enableDevMode() {
        GlobalConfig.devMode = true;
    }

    public static void disableDevMode() {
        GlobalConfig.devMode = false;
    }

    public static void setOpenEvaluation(boolean isOpenEvaluation) {
        openEvaluation = isOpenEvaluation;
    }

    /**
     * A null or empty id is ignored, so the previous id stays.
     */
    public static void setProductId(String productId) {
        if (!TextUtils.isEmpty(productId))
            GlobalConfig.productId = productId;
    }

    public static String getProductId() {
        return productId;
    }

    public static String getCoopId() {
        return coopId;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * Builds "35" followed by seven digits, each being the length modulo 10 of a Build field; for
     * example, a BOARD of "msm8998" (7 characters) gives the digit 7. The hash codes of that
     * string and of the serial become the two halves of the UUID. If reading SERIAL by reflection
     * fails, the hash of the literal "serial" takes its place.
     */
    public static String generateDeviceId() {
        String m_szDevIDShort = "35" +
                Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10;
        String serial;
        try {
            serial = Build.class.getField("SERIAL").get(null).toString();
            UUID deviceUuid = new UUID(
                    m_szDevIDShort.hashCode(), serial.hashCode());
            return deviceUuid.toString();
        } catch (Exception e) {
            return new UUID(m_szDevIDShort.hashCode(), "serial".hashCode()).toString();
        }
    }

    public static String getSdkVersion() {
        return "2.0.6";
    }
}
