package com.selbetor.roundoctor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper around one SharedPreferences file. init(Context) must run once (the application does it
 * in onCreate) before getIntance() is used.
 *
 * Global values are stored under fixed keys. Per-user values take the user's id card number as
 * their first argument and are stored under a key that ends with that number, so several users on
 * one phone keep their own values.
 *
 * String getters never return null: a value that was never stored reads as "".
 */
public class PreferUtils {

    private static final String PREFER_NAME = "roundoctor_prefer";

    // global keys
    private static final String KEY_SERVER_URL = "server_url";//服务器地址
    private static final String KEY_IDCARDNO = "idcardno";//当前用户身份证号
    private static final String KEY_USER_PHONE = "user_phone";//当前用户手机号
    private static final String KEY_PASSWORD = "password";//密码
    private static final String KEY_LOGIN_TYPE = "login_type";//true 身份证号登录 false 手机号登录
    private static final String KEY_CONFLICT = "conflict";//账号在别处登录
    private static final String KEY_FIRST_USE = "first_use";//首次使用
    private static final String KEY_ADDRESS = "address";//上次定位地址
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_ANALYSE_VERSION = "analyse_version";//分析算法版本
    private static final String KEY_ECGDATA_UPLOAD_COUNT = "ecgdata_upload_count";//心电数据上传次数
    private static final String KEY_TEMP_SERIALNO = "temp_serialno";//临时设备序列号
    private static final String KEY_MSG_NOTIFICATION = "setting_msg_notification";//新消息通知
    private static final String KEY_MSG_SOUND = "setting_msg_sound";//声音
    private static final String KEY_MSG_VIBRATE = "setting_msg_vibrate";//震动
    private static final String KEY_SHARE_RULE = "share_rule";//分享规则

    // per-user keys, followed by the user's id card number
    private static final String KEY_SELECTED_PATID = "selected_patid_";//选中的家庭成员
    private static final String KEY_SERIALNO = "serialno_";//绑定的设备序列号
    private static final String KEY_THIRD_AGENCY = "third_agency_";//第三方机构
    private static final String KEY_HHUUID = "hhuuid_";//视频医生账号
    private static final String KEY_ECGDEVICE_BTMAC = "ecgdevice_btmac_";//设备蓝牙地址
    private static final String KEY_PLAY_VIDEO = "play_video_";//播放介绍视频
    private static final String KEY_FIRST_REGISTER = "first_register_";//首次注册

    private static PreferUtils instance;

    private final SharedPreferences sp;

    private PreferUtils(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        sp = appContext.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Builds the shared instance. Later calls replace it with one for the same file.
     */
    public static synchronized void init(Context context) {
        instance = new PreferUtils(context);
    }

    /**
     * Returns the instance built by init(Context), or null before init has run.
     */
    public static PreferUtils getIntance() {
        return instance;
    }

    private String getString(String key) {
        String value = sp.getString(key, "");
        return value == null ? "" : value;
    }

    private void putString(String key, String value) {
        sp.edit().putString(key, value == null ? "" : value).apply();
    }

    private boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    private static String userKey(String key, String idCardNo) {
        return key + idCardNo;
    }

    // ---------------- global ----------------

    public String getServerUrl() {
        return getString(KEY_SERVER_URL);
    }

    public void setServerUrl(String serverUrl) {
        putString(KEY_SERVER_URL, serverUrl);
    }

    public String getIdCardNo() {
        return getString(KEY_IDCARDNO);
    }

    public void setIdCardNo(String idCardNo) {
        putString(KEY_IDCARDNO, idCardNo);
    }

    public String getUserPhone() {
        return getString(KEY_USER_PHONE);
    }

    public void setUserPhone(String userPhone) {
        putString(KEY_USER_PHONE, userPhone);
    }

    /**
     * The password as the user typed it; callers md5 it when they send it.
     */
    public String getPassword() {
        return getString(KEY_PASSWORD);
    }

    public void setPassword(String password) {
        putString(KEY_PASSWORD, password);
    }

    /**
     * true: the user logged in with the id card number; false (default): with the phone number.
     */
    public boolean getLoginType() {
        return getBoolean(KEY_LOGIN_TYPE, false);
    }

    public void setLoginType(boolean loginType) {
        putBoolean(KEY_LOGIN_TYPE, loginType);
    }

    /**
     * true after the account was logged in on another phone; default false.
     */
    public boolean getConflict() {
        return getBoolean(KEY_CONFLICT, false);
    }

    public void setConflict(boolean conflict) {
        putBoolean(KEY_CONFLICT, conflict);
    }

    /**
     * true (default) until the splash screen has shown the guide once.
     */
    public boolean getIsFirstUse() {
        return getBoolean(KEY_FIRST_USE, true);
    }

    public void setIsFirstUse(boolean isFirstUse) {
        putBoolean(KEY_FIRST_USE, isFirstUse);
    }

    public String getAddress() {
        return getString(KEY_ADDRESS);
    }

    public void setAddress(String address) {
        putString(KEY_ADDRESS, address);
    }

    public String getLatitude() {
        return getString(KEY_LATITUDE);
    }

    public void setLatitude(String latitude) {
        putString(KEY_LATITUDE, latitude);
    }

    public String getLongitude() {
        return getString(KEY_LONGITUDE);
    }

    public void setLongitude(String longitude) {
        putString(KEY_LONGITUDE, longitude);
    }

    public String getAnalyseVersion() {
        return getString(KEY_ANALYSE_VERSION);
    }

    public void setAnalyseVersion(String analyseVersion) {
        putString(KEY_ANALYSE_VERSION, analyseVersion);
    }

    /**
     * Failed upload attempts of the current ECG record; default 0.
     */
    public int getECGDataUploadCount() {
        return sp.getInt(KEY_ECGDATA_UPLOAD_COUNT, 0);
    }

    public void setECGDataUploadCount(int count) {
        sp.edit().putInt(KEY_ECGDATA_UPLOAD_COUNT, count).apply();
    }

    public String getTempSerialNo() {
        return getString(KEY_TEMP_SERIALNO);
    }

    public void setTempSerialNo(String tempSerialNo) {
        putString(KEY_TEMP_SERIALNO, tempSerialNo);
    }

    /**
     * The three message settings are on by default.
     */
    public boolean getSettingMsgNotification() {
        return getBoolean(KEY_MSG_NOTIFICATION, true);
    }

    public void setSettingMsgNotification(boolean notification) {
        putBoolean(KEY_MSG_NOTIFICATION, notification);
    }

    public boolean getSettingMsgSound() {
        return getBoolean(KEY_MSG_SOUND, true);
    }

    public void setSettingMsgSound(boolean sound) {
        putBoolean(KEY_MSG_SOUND, sound);
    }

    public boolean getSettingMsgVibrate() {
        return getBoolean(KEY_MSG_VIBRATE, true);
    }

    public void setSettingMsgVibrate(boolean vibrate) {
        putBoolean(KEY_MSG_VIBRATE, vibrate);
    }

    public void setShareRule(String shareRule) {
        putString(KEY_SHARE_RULE, shareRule);
    }

    // ---------------- per user ----------------

    /**
     * Id card number of the family member chosen on the home and files screens.
     */
    public String getSelectedPatid(String idCardNo) {
        return getString(userKey(KEY_SELECTED_PATID, idCardNo));
    }

    public void setSelectedPatid(String idCardNo, String patId) {
        putString(userKey(KEY_SELECTED_PATID, idCardNo), patId);
    }

    public String getSerialNo(String idCardNo) {
        return getString(userKey(KEY_SERIALNO, idCardNo));
    }

    public void setSerialNo(String idCardNo, String serialNo) {
        putString(userKey(KEY_SERIALNO, idCardNo), serialNo);
    }

    /**
     * Client ids of the device's third agencies, comma separated.
     */
    public String getThirdAgency(String idCardNo) {
        return getString(userKey(KEY_THIRD_AGENCY, idCardNo));
    }

    public void setThirdAgency(String idCardNo, String thirdAgency) {
        putString(userKey(KEY_THIRD_AGENCY, idCardNo), thirdAgency);
    }

    /**
     * The video-doctor account id; "" when the user has no video-doctor service.
     */
    public String getHHUUid(String idCardNo) {
        return getString(userKey(KEY_HHUUID, idCardNo));
    }

    public void setHHUUid(String idCardNo, String hhUUid) {
        putString(userKey(KEY_HHUUID, idCardNo), hhUUid);
    }

    public String getECGDeviceBTMAC(String idCardNo) {
        return getString(userKey(KEY_ECGDEVICE_BTMAC, idCardNo));
    }

    public void setECGDeviceBTMAC(String idCardNo, String mac) {
        putString(userKey(KEY_ECGDEVICE_BTMAC, idCardNo), mac);
    }

    /**
     * Whether the device intro video is played before a measurement; default true, so a new
     * user sees it.
     */
    public boolean isPlayVideo(String idCardNo) {
        return getBoolean(userKey(KEY_PLAY_VIDEO, idCardNo), true);
    }

    public void setPlayVideo(String idCardNo, boolean playVideo) {
        putBoolean(userKey(KEY_PLAY_VIDEO, idCardNo), playVideo);
    }

    /**
     * true only between registration and the first home screen; default false.
     */
    public boolean isFirstRegister(String idCardNo) {
        return getBoolean(userKey(KEY_FIRST_REGISTER, idCardNo), false);
    }

    public void setFirstRegister(String idCardNo, boolean firstRegister) {
        putBoolean(userKey(KEY_FIRST_REGISTER, idCardNo), firstRegister);
    }
}
