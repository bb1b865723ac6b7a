/*
 * The two device kinds the SDK tells apart; nothing here acts on them.
 */
package com.galmenix.android.sdk.config;

/**
 * 设备类型：普通手机或语音设备。
 */
public enum DeviceType {
    NORMAL,
    SOUND
}
