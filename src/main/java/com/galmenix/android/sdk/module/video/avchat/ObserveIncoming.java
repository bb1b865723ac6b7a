/*
 * Polls the server for a doctor's incoming call while the user is logged in and shows one
 * notification for each new call. register(true) posts pollTask on the main looper; the task
 * reschedules itself every POLL_INTERVAL and sends a call/incoming request. The answer sets or
 * clears incomingCallId together with the notification. register(false) and clearIncoming forget
 * the pending id and cancel the notification, so the two stay in step. The single instance keeps
 * the latest application context, which the requests and the NotificationManager use.
 */
package com.galmenix.android.sdk.module.video.avchat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.galmenix.android.sdk.config.HHPushConfig;
import com.galmenix.android.sdk.core.net.JsonRequest;
import com.galmenix.android.sdk.core.net.NetQueue;
import com.galmenix.android.sdk.core.net.RequestConfig;
import com.galmenix.android.sdk.model.HHModel;
import com.galmenix.android.sdk.module.init.ModuleInitializer;
import com.galmenix.android.sdk.module.user.UserSession;
import com.galmenix.android.sdk.module.video.avchat.sound.AvChatObserver;
import com.galmenix.android.sdk.utils.HHUtils;
import com.google.gson.reflect.TypeToken;
import com.orhanobut.logger.Logger;

/**
 * 医生来电：登录后每隔一段时间向服务端询问是否有来电；有新来电时发一条通知，点击后打开
 * HHPushConfig.notificationEntrance，intent 附带 "callId"。来电由 Accept/Refuse 应答。
 */
public class ObserveIncoming {
    /**
     * Intent extra of the notification: the incoming call's id, for HHDoctor.onRefuse.
     */
    public static final String EXTRA_CALL_ID = "callId";
    /**
     * Polls run 10 s apart; an earlier request may still be in flight when the next one is sent.
     */
    private static final long POLL_INTERVAL = 10 * 1000L;
    /**
     * Used as the id for notify and cancel and as the PendingIntent request code, so at most one
     * incoming-call notification is shown.
     */
    private static final int NOTIFICATION_ID = 0x4848;
    private static final String CHANNEL_ID = "hh_incoming_call";

    private static ObserveIncoming instance;
    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Checked by the poll task and by each answer, so both stop once register(false) runs.
     */
    private boolean registered;
    private String incomingCallId;

    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (!registered) return;
            // Rescheduled before poll, so the next round is queued even when poll returns early
            // for a logged-out user or a call in progress.
            handler.postDelayed(this, POLL_INTERVAL);
            poll();
        }
    };

    private ObserveIncoming(Context context) {
        this.context = context;
    }

    /**
     * The one observer; it keeps the latest context given here.
     */
    public static synchronized ObserveIncoming getInstance(Context context) {
        Context appContext = null == context.getApplicationContext() ? context : context.getApplicationContext();
        if (null == instance) {
            instance = new ObserveIncoming(appContext);
        } else {
            instance.context = appContext;
        }
        return instance;
    }

    /**
     * true starts watching (asks at once, then every 10 s, on the main looper); false stops it,
     * forgets the pending call and removes its notification.
     */
    public void register(boolean register) {
        // Removing first keeps repeated register(true) calls from running two poll loops.
        handler.removeCallbacks(pollTask);
        registered = register;
        if (register) {
            handler.post(pollTask);
        } else {
            // Passing the current id always matches, so the notification is removed.
            clearIncoming(incomingCallId);
        }
    }

    /**
     * The incoming call not yet answered, or null.
     */
    public String getIncomingCallId() {
        return incomingCallId;
    }

    /**
     * Forgets the pending call if it is callId, and removes its notification.
     */
    public void clearIncoming(String callId) {
        // TextUtils.equals treats two nulls as equal, so clearIncoming(null) with nothing pending
        // still cancels the notification; an id for an older call is ignored.
        if (!TextUtils.equals(callId, incomingCallId)) return;
        incomingCallId = null;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != manager) manager.cancel(NOTIFICATION_ID);
    }

    private void poll() {
        // No asking while logged out or while a call is in progress.
        if (!UserSession.isLogined(context) || AvChatObserver.getInstance().isCall()) return;
        RequestConfig config = new RequestConfig("call/incoming", UserSession.sessionParams(context),
                new TypeToken<HHModel<IncomingInfo>>() {}.getType());
        NetQueue.getRequestQueue(context).add(new JsonRequest<IncomingInfo>(config, info -> {
            // An answer that arrives after register(false) is dropped, so it cannot bring the
            // notification back.
            if (!registered) return;
            if (null == info || TextUtils.isEmpty(info.orderId)) {
                // The doctor stopped calling.
                clearIncoming(incomingCallId);
            } else if (!TextUtils.equals(info.orderId, incomingCallId)) {
                // The id is recorded even when showNotification then returns without posting
                // anything.
                incomingCallId = info.orderId;
                showNotification(info);
            }
        }, error -> Logger.w("incoming: " + HHUtils.errorMessage(error))));
    }

    private void showNotification(IncomingInfo info) {
        HHPushConfig pushConfig = ModuleInitializer.getPushConfig();
        Class<? extends Activity> entrance = null == pushConfig ? null : pushConfig.notificationEntrance;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without an entrance activity there is nothing to open, so no notification is posted.
        if (null == entrance || null == manager) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not duplicate it, so doing this for each
            // new call is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "医生来电",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(context, entrance);
        intent.putExtra(EXTRA_CALL_ID, info.orderId);
        // NEW_TASK is required to start an activity from an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        // Because the request code stays the same and FLAG_UPDATE_CURRENT is set, a newer call's
        // id replaces the extra in the existing PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, flags);
        int icon = pushConfig.notificationSmallIconId;
        // An icon id of 0 falls back to the app's icon, then to the platform's incoming-call icon.
        if (0 == icon) icon = context.getApplicationInfo().icon;
        if (0 == icon) icon = android.R.drawable.sym_call_incoming;
        String text = TextUtils.isEmpty(info.doctorName) ? "医生正在呼叫您，点击接听"
                : info.doctorName + "医生正在呼叫您，点击接听";
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle("医生来电")
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .build();
        // Because the id is the same, a new call's notification replaces the earlier one.
        manager.notify(NOTIFICATION_ID, notification);
    }

    private static class IncomingInfo {
        String orderId;
        String doctorName;
    }
}
