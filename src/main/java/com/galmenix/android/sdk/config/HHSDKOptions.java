/*
 * Option bag the host app fills in and passes to HHDoctor.init, which copies each field into
 * GlobalConfig and hands pushConfig to module setup. The product id is fixed by the constructor,
 * and init does nothing when it is null or empty.
 */
package com.galmenix.android.sdk.config;

import android.content.pm.ActivityInfo;

public class HHSDKOptions {
    public boolean isDebug = false;
    public boolean isOpenCamera = true;
    public DeviceType mDeviceType = DeviceType.NORMAL;
    public String mImei;
    public int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public HHPushConfig pushConfig;
    /**
     * dev true为测试环境
     */
    public boolean dev = false;
    /**
     * 是否使用呼叫提示音
     */
    public boolean useCustomRingSound = false;
    /**
     * 视频默认打开前置摄像头
     */
    public boolean videoDefaultFrontCamera = true;

    /**
     * 是否需要显示评价
     */
    public boolean isOpenEvaluation = true;
    /**
     * coopid不为空，则使用传进来的值，否则使用默认值
     */
    public String mCoopId;
    private String sdkProductId;

    public HHSDKOptions(String sdkProductId) {
        this.sdkProductId = sdkProductId;
    }

    public String getSdkProductId() {
        return sdkProductId;
    }

    /**
     * 取得语音设备的默认配置
     */
    public static HHSDKOptions defaultSoundOption(String sdkProductId) {
        // Starts from the normal defaults and changes only three: camera off, landscape
        // orientation and the SOUND device type.
        HHSDKOptions options = new HHSDKOptions(sdkProductId);
        options.isOpenCamera = false;
        options.mOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        options.mDeviceType = DeviceType.SOUND;
        return options;
    }
}
