/*
 * Static entry point the host app calls to configure the SDK, manage login, and place, accept,
 * refuse or end doctor video calls. init copies HHSDKOptions into the static GlobalConfig and then
 * hands the push settings to ModuleInitializer. An outgoing call first asks AvChatObserver whether
 * a call is already in progress. It then either locks and dispatches through CallDispatcher or,
 * when no session exists, logs in again with the stored user id and retries. Each login failure on
 * that path reaches the caller as onFail with CallDispatcher.FAIL_LOGIN.
 */
package com.galmenix.android.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galmenix.android.sdk.config.GlobalConfig;
import com.galmenix.android.sdk.config.HHSDKOptions;
import com.galmenix.android.sdk.listener.HHCallListener;
import com.galmenix.android.sdk.listener.HHCallbackListener;
import com.galmenix.android.sdk.listener.HHLoginListener;
import com.galmenix.android.sdk.module.call.CallDispatcher;
import com.galmenix.android.sdk.module.common.CallType;
import com.galmenix.android.sdk.module.init.ModuleInitializer;
import com.galmenix.android.sdk.module.medicRecord.RecordUrls;
import com.galmenix.android.sdk.module.user.UserLogin;
import com.galmenix.android.sdk.module.user.UserSession;
import com.galmenix.android.sdk.module.video.avchat.AvChatNotification;
import com.galmenix.android.sdk.module.video.avchat.ObserveIncoming;
import com.galmenix.android.sdk.module.video.avchat.sound.Accept;
import com.galmenix.android.sdk.module.video.avchat.sound.AvChatObserver;
import com.galmenix.android.sdk.module.video.avchat.sound.ControllerObserver;
import com.galmenix.android.sdk.module.video.avchat.sound.Refuse;
import com.galmenix.android.sdk.utils.HHUtils;
import com.orhanobut.logger.Logger;

/**
 * @brief 医生对外api
 */
public class HHDoctor {
    //内部使用，判断本次呼叫流程时候是主流程。
    private static boolean mainTaskLaunching;

    /**
     * Plain static flag with no synchronization; the value is only stored here and read back by
     * isMainTaskLaunching.
     */
    public static void setMainTaskLaunching(boolean launching) {
        mainTaskLaunching = launching;
    }

    public static boolean isMainTaskLaunching() {
        return mainTaskLaunching;
    }

    public static String SDKVersion() {
        return GlobalConfig.getSdkVersion();
    }

    /**
     * Returns without doing anything when options is null or has an empty product id, so every
     * GlobalConfig default stays in place. Any exception from setup is only logged under the tag
     * HH and never reaches the caller, so a failed init looks the same as a successful one.
     */
    public static void init(Context context, HHSDKOptions options) {
        if (null == options || TextUtils.isEmpty(options.getSdkProductId())) return;
        try {
            Log.i("HH", "init");
            // Configuration is written before module setup, so any GlobalConfig value that
            // ModuleInitializer reads already holds the caller's setting.
            initConfig(options);
            // pushConfig is passed through as is and stays null unless the caller assigned it on
            // the options.
            ModuleInitializer.init(context, options.pushConfig);
        } catch (Exception e) {
            Log.e("HH", e.toString());
        }
    }

    private static void initConfig(HHSDKOptions options) {
        if (options != null) {
            // dev picks the environment: true switches GlobalConfig to dev mode and false switches
            // it back, so a later init can change it either way.
            if (options.dev) {
                GlobalConfig.enableDevMode();
            } else {
                GlobalConfig.disableDevMode();
            }
            // setProductId ignores an empty value, but init has already rejected that case before
            // getting here.
            GlobalConfig.setProductId(options.getSdkProductId());
            GlobalConfig.debugMode = options.isDebug;
            GlobalConfig.deviceType = options.mDeviceType;
            GlobalConfig.setImei(options.mImei);
            GlobalConfig.orientation = options.mOrientation;
            GlobalConfig.openCamera = options.isOpenCamera;
            GlobalConfig.useCustomRingSound = options.useCustomRingSound;
            GlobalConfig.setOpenEvaluation(options.isOpenEvaluation);
            GlobalConfig.videoDefaultFrontCamera = options.videoDefaultFrontCamera;
            // A null or empty coopId keeps the current GlobalConfig value rather than clearing it.
            if (!TextUtils.isEmpty(options.mCoopId))
                GlobalConfig.coopId = options.mCoopId;
        }
    }

    /**
     * 拒绝接听医生来电
     * @param context context
     * @param callId  通知呼叫附加信息
     * @param callback 拒绝接听结果回调接口
     */
    public static void onRefuse(Context context, String callId, Refuse.OnCallback callback) {
        Refuse.refuse(context, callId, callback);
    }

    /**
     * 接听医生来电。
     * @param context context
     * @param listener 呼叫结果回调接口
     */
    public static void onAccept(Context context, HHCallListener listener) {
        Accept.accept(context, listener);
    }

    /**
     * 呼叫儿科门诊
     * @param context context
     * @param listener 呼叫结果回调接口
     */
    public static void callForChild(Context context, HHCallListener listener) {
        Logger.d("call child");
        // The child outpatient call uses CallType.child, and its result arrives through listener.
        call(context, CallType.child, listener);
    }

    /**
     * 挂断
     */
    public static void hangUp() {
        // Ends the call by notifying the ControllerObserver singleton with an empty string; no
        // context or listener is involved.
        ControllerObserver.getInstance().notify("");
    }

    /**
     * 呼叫普通门诊
     * @param context {@link Context}
     * @param listener 呼叫结果回调接口
     */
    public static void callForAdult(Context context, HHCallListener listener) {
        Logger.d("call adult");
        // The adult outpatient call goes out with CallType.all, not a separate adult type.
        call(context, CallType.all, listener);
    }

    /**
     * 发起音视频通话
     *
     * @param context  {@link Context}
     * @param callType 类型
     */
    private static void call(final Context context, final CallType callType, final HHCallListener listener) {
        // When a call is already active this returns silently, and the listener gets no callback
        // at all.
        if (AvChatObserver.getInstance().isCall()) {
            Log.e("HHDoctor", "is in call,do return");
            Logger.w("is in call,do return");
            return;
        }
        // Logged-in path: lock the call, register the listener with AvChatNotification, then pass
        // the call type's code to the dispatcher.
        if (UserSession.isLogined(context)) {
            //锁定本次通话
            AvChatObserver.getInstance().lockCall();
            AvChatNotification.addListener(listener);
            CallDispatcher.getInstance(context).call(callType.getCode());
        } else {
            // Not logged in: recover with the stored user id. For example, "1024" parses to 1024,
            // login runs, and on success call() starts over. "abc" throws NumberFormatException,
            // which the catch turns into FAIL_LOGIN, and an empty id fails at once with
            // FAIL_LOGIN.
            String uid = UserSession.getUserId(context);
            if (!TextUtils.isEmpty(uid)) {
                long id = 0;
                try {
                    id = Long.parseLong(uid);
                    login(context, id, new HHLoginListener() {
                        @Override
                        public void onSuccess() {
                            // Re-enters the whole call() path instead of dispatching directly, so
                            // the busy check and the session check run again after login.
                            HHDoctor.call(context, callType, listener);
                        }

                        @Override
                        public void onError(String error) {
                            // The caller gets FAIL_LOGIN first, then a user-facing tip carrying
                            // the login error text.
                            HHDoctor.callBackLogin(listener);
                            HHUtils.errorTips(context, error);
                        }
                    });
                } catch (Exception e) {
                    // Catches a bad id format and anything thrown synchronously by login itself.
                    Logger.e(e.toString());
                    callBackLogin(listener);
                }
            } else {
                callBackLogin(listener);
            }
        }
    }

    /**
     * 检查是否登录
     * @param context {@link Context}
     * @return true-已登录；false-未登录
     */
    public static boolean checkUUID(Context context) {
        // Same check as isLogined; both read UserSession.
        return UserSession.isLogined(context);
    }

    /**
     * With a null listener the login failure is dropped silently.
     */
    private static void callBackLogin(HHCallListener listener) {
        if (null != listener) {
            listener.onFail(CallDispatcher.FAIL_LOGIN);
        }
    }

    /**
     * 获得问诊历史列表的url
     * @param context context
     * @param token   登录信息
     * @return url
     */
    public static String getMedicListUrl(Context context, String token) {
        return RecordUrls.getRecordListUrl(context, token);
    }

    /**
     * 获得问诊详情的url
     * @param context context
     * @param uid   用户id
     * @param id    问诊id
     * @return url
     */
    public static String getMedicDetailUrl(Context context, String uid, String id) {
        return RecordUrls.getRecordDetailUrl(context, uid, id);
    }

    /**
     * 预先登录。
     * @param context
     * @param uid     用户id.
     */
    public static void login(Context context, long uid, HHLoginListener listener) {
        // Can be used on its own to log in ahead of time; call() also uses it to recover a missing
        // session.
        UserLogin.login(context, uid, listener);
    }

    /**
     * 退出登录。
     * @param context context
     */
    public static void loginOut(Context context) {
        UserLogin.loginOut(context);
    }

    /**
     * 销毁SDK。
     * @param context context
     */
    public static void release(Context context) {
        try {
            // Stops observing incoming calls; any failure is logged, not thrown.
            ObserveIncoming.getInstance(context).register(false);
        } catch (Exception e) {
            Logger.e(e.toString());
        }
    }

    /**
     * 检查用户是否已登录
     * @param context context
     * @return 是否登录
     */
    public static boolean isLogined(Context context) {
        return UserSession.isLogined(context);
    }

    /**
     * 设置回调
     * @param listener {@link HHCallbackListener}
     */
    public static void setCallbackListener(HHCallbackListener listener) {
        // Adds the listener to AvChatNotification as a callback listener; nothing in this class
        // removes one.
        AvChatNotification.addCallbackListener(listener);
    }
}
