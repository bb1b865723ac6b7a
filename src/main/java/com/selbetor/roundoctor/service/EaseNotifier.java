/*
 * Turns incoming chat messages into a status-bar notification, a vibration and a ringtone. Text
 * messages from the "appadmin" sender are also turned into AppNotificationMessage records, which
 * are published through BaseNotifyObserver. init must run first, because it caches the context,
 * the system services and the locale-chosen template set that later steps use. onNewMsg and
 * onNewMesg check the settings and whether the app is in the foreground, then call the
 * sendNotification overloads. Those overloads share the notificationNum and fromUsers counters
 * that build the summary line. viberateAndPlayTone limits alerts to one per second, and reset
 * clears the counters and the background notification.
 */
package com.selbetor.roundoctor.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.easemob.util.EasyUtils;
import com.selbetor.model.domain.enumutil.FrequencyUnit;
import com.selbetor.model.domain.enumutil.NotificationMesageStatus;
import com.selbetor.model.domain.enumutil.NotifyDoctorAskStatus;
import com.selbetor.model.domain.model.AppNotificationMessage;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.util.StringUtil;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.utils.PreferUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class EaseNotifier {
    private final static String TAG = "notify";
    /**
     * Templates indexed by message type: 0 text, 1 image, 2 voice, 3 location, 4 video, 5 file.
     * Index 6 is the summary line, where %1 stands for the number of distinct senders and %2 for
     * the message count.
     */
    protected static final String[] msg_eng = {
            "sent a message", "sent a picture", "sent a voice",
            "sent location message", "sent a video", "sent a file", "%1 contacts sent %2 messages"
    };

    /**
     * Chinese versions in the same index order; init picks this array when the default locale
     * language is "zh".
     */
    protected static final String[] msg_ch = {
            "发来一条消息", "发来一张图片", "发来一段语音", "发来位置信息", "发来一个视频", "发来一个文件", "%1个联系人发来%2条消息"
    };

    /**
     * Every background notification is posted under this one ID, so each new one replaces the
     * previous one. The same value is used as the PendingIntent request code.
     */
    protected static int notifyID = 0x155;
    /**
     * Used only for foreground notifications, which are cancelled straight after they are posted.
     */
    protected static int foregroundNotifyID = 0x16d;

    protected NotificationManager notificationManager = null;

    /**
     * Time in milliseconds of the last alert that passed the throttle; alerts less than 1000 ms
     * after it are skipped.
     */
    protected long lastNotifiyTime = 0;
    protected AudioManager audioManager = null;
    protected Vibrator vibrator = null;

    /**
     * Distinct senders and running message count since the last reset. Both grow only while the
     * app is in the background and feed the summary text.
     */
    protected HashSet<String> fromUsers = new HashSet<String>();
    protected int notificationNum = 0;

    protected Context appContext = null;
    protected String packageName = null;
    /**
     * Assigned by init. Until then it is null, so a notification attempted before init fails
     * inside the try block and nothing is posted.
     */
    protected String[] msgs = null;

    /**
     * Created on the first alert that has sound allowed, then reused, so the isPlaying check below
     * always refers to the same tone.
     */
    Ringtone ringtone = null;

    /**
     * Optional hook. Any non-null title, ticker text or summary it returns, and any non-zero icon,
     * overrides the default. Its launch intent replaces the default whenever a provider is set.
     */
    protected EaseNotificationInfoProvider notificationInfoProvider;

    /**
     * Must run before any other method. It returns this so that creation and init can be chained.
     * Example: with a default locale of zh-CN the language is "zh", so the Chinese templates are
     * chosen; en-US gets the English ones.
     */
    @SuppressWarnings("deprecation")
    public EaseNotifier init(Context context) {
        appContext = context;
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        packageName = appContext.getApplicationInfo().packageName;

        if (Locale.getDefault().getLanguage().equals("zh")) {
            msgs = msg_ch;
        } else {
            msgs = msg_eng;
        }

        audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);

        return this;
    }

    /**
     * 清空所有通知
     */
    public void reset() {
        // The counters are cleared first, so the next background notification starts its summary
        // at one sender and one message.
        resetNotificationCount();

        cancelNotificaton();
    }

    /**
     * 重置通知总数
     */
    void resetNotificationCount() {
        notificationNum = 0;
        fromUsers.clear();
    }

    /**
     * 清除所有通知
     */
    void cancelNotificaton() {
        // Only the background ID is cancelled here, because foreground notifications are already
        // cancelled as soon as they are posted.
        if (notificationManager != null)
            notificationManager.cancel(notifyID);
    }

    /**
     * handle new message
     * <p>
     * you can override it, you can only call when you get new message
     * otherwise, there will be no any notification
     *
     * @param message
     */
    public synchronized void onNewMsg(EMMessage message) {
        // Silent messages skip everything below, including appadmin processing.
        if (EMChatManager.getInstance().isSlientMessage(message)) {
            return;
        }

        // When notifications are disabled in settings, only the notification, its sound and its
        // vibration are skipped; appadmin messages are still processed.
        boolean notifyAllowed = EaseUI.getInstance().getSettingsProvider().isMsgNotifyAllowed(message);
        // check if app is running in background
        if (notifyAllowed && !EasyUtils.isAppRunningForeground(appContext)) {
            EMLog.d(TAG, "app is running in backgroud");
            // The two-argument overload passes numIncrease true, so this message counts toward the
            // background summary.
            sendNotification(message, false);
        } else if (notifyAllowed) {
            // A foreground notification leaves the counters unchanged.
            sendNotification(message, true);
        }

        // The sender is compared ignoring case, and only text messages are handled. Their bodies
        // carry the commands that dealOfflineMsg maps to records.
        if (message.getFrom().equalsIgnoreCase("appadmin") && message.getType().equals(EMMessage.Type.TXT)) {
            String action = "";
            // If reading the command attribute throws, action stays empty and the message is still
            // handled. Only a parsed action of "new_group" skips dealOfflineMsg.
            try {
                String command = message.getStringAttribute("command");
                if (TextUtils.isEmpty(command)) {
                    action = "";
                } else {
                    action = StringUtil.parseAction(command);
                }
            } catch (EaseMobException e) {
                e.printStackTrace();
            }
            if (!"new_group".equals(action)) {
                dealOfflineMsg(message);
            }
            // Marks the whole appadmin conversation as read. Any failure here is swallowed, so the
            // alert below still runs.
            try {
                EMChatManager.getInstance().getConversation("appadmin").markAllMessagesAsRead();
            } catch (Exception e) {
            }
        }

        // Sound and vibration depend on the same setting as the notification.
        if (notifyAllowed) {
            viberateAndPlayTone(message);
        }
    }

    /**
     * handle new message group
     * <p>
     * you can override it, you can only call when you get new message
     * otherwise, there will be no any notification
     *
     * @param messages
     */
    public synchronized void onNewMesg(List<EMMessage> messages) {
        // The list must not be empty. Only its last message decides whether the whole batch is
        // treated as silent.
        if (EMChatManager.getInstance().isSlientMessage(messages.get(messages.size() - 1))) {
            return;
        }

        // Unlike onNewMsg, a disabled setting returns here before any appadmin message is handled.
        // The settings provider is asked with a null message.
        if (!EaseUI.getInstance().getSettingsProvider().isMsgNotifyAllowed(null)) {
            return;
        }
        if (!EasyUtils.isAppRunningForeground(appContext)) {
            EMLog.d(TAG, "app is running in backgroud");
            sendNotification(messages, false);
        } else {
            sendNotification(messages, true);
        }

        // Every appadmin text message in the batch is handled, with no "new_group" check.
        for (EMMessage message : messages) {
            if (message.getFrom().equalsIgnoreCase("appadmin") && message.getType().equals(EMMessage.Type.TXT)) {
                //appadmin
                dealOfflineMsg(message);
            }
        }

        // One alert for the whole batch, judged by the last message.
        viberateAndPlayTone(messages.get(messages.size() - 1));
    }

    /**
     * send it to notification bar
     * This can be override by subclass to provide customer implementation
     *
     * @param messages
     * @param isForeground
     */
    protected void sendNotification(List<EMMessage> messages, boolean isForeground) {
        // In the background, each message adds one to notificationNum and puts its sender into
        // fromUsers. The last message is then posted with numIncrease false, so it is not counted
        // twice. Example: three background messages from two senders add 3 to the count and give
        // two distinct senders.
        String from = null;
        for (EMMessage message : messages) {
            from = message.getFrom();
            if (!isForeground) {
                notificationNum++;
                fromUsers.add(from);
            }
        }
        sendNotification(messages.get(messages.size() - 1), isForeground, false);
    }

    /**
     * send it to notification bar
     * This can be override by subclass to provide customer implementation
     *
     * @param message
     * @param isForeground
     */
    protected void sendNotification(EMMessage message, boolean isForeground) {
        // The single-message path counts the message itself by passing numIncrease true.
        sendNotification(message, isForeground, true);
    }

    /**
     * send it to notification bar
     *
     * @param message
     */
    protected void sendNotification(EMMessage message, boolean isForeground, boolean numIncrease) {
        String username = message.getFrom();
        try {
            // Ticker text is a prefix, then a space, then the type template. The prefix is "系统"
            // for appadmin and empty otherwise. Example: a text from appadmin under an English
            // locale gives "系统 sent a message". Types outside the six cases get only the prefix
            // and the space.
            String notifyText = username.equalsIgnoreCase("appadmin") ? "系统" : "";
            notifyText += " ";
            switch (message.getType()) {
                case TXT:
                    notifyText += msgs[0];
                    break;
                case IMAGE:
                    notifyText += msgs[1];
                    break;
                case VOICE:
                    notifyText += msgs[2];
                    break;
                case LOCATION:
                    notifyText += msgs[3];
                    break;
                case VIDEO:
                    notifyText += msgs[4];
                    break;
                case FILE:
                    notifyText += msgs[5];
                    break;
                default:
                    break;
            }

            // The notification title defaults to the application label.
            String contentTitle = (String) appContext.getPackageManager().getApplicationLabel(appContext.getApplicationInfo());

            // Each provider value replaces the default only when it is non-null.
            if (notificationInfoProvider != null) {
                String customNotifyText = notificationInfoProvider.getDisplayedText(message);
                String customContentTitle = notificationInfoProvider.getTitle(message);
                if (customNotifyText != null) {
                    // 设置自定义的状态栏提示内容
                    notifyText = customNotifyText;
                }
                if (customContentTitle != null) {
                    // 设置自定义的通知标题
                    contentTitle = customContentTitle;
                }
            }

            // create and send notificaiton
            NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext)
                    .setSmallIcon(appContext.getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true);

            // By default a click opens the app's launch activity.
            Intent msgIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (notificationInfoProvider != null) {
                msgIntent = notificationInfoProvider.getLaunchIntent(message);
            }

            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code take on
            // the new intent's extras, so a click uses the latest message's intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notifyID, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Counts here only when the caller has not counted already and the app is in the
            // background.
            if (numIncrease && !isForeground) {
                notificationNum++;
                fromUsers.add(message.getFrom());

            }

            int fromUsersNum = fromUsers.size();
            // Example: with 2 senders and 5 messages, the English summary becomes "2 contacts sent
            // 5 messages". In the foreground the counts may still be 0 from an earlier reset.
            String summary = msgs[6].replaceFirst("%1", Integer.toString(fromUsersNum)).replaceFirst("%2", Integer.toString(notificationNum));
            if (notificationInfoProvider != null) {
                // use latest text as summary
                String customSummary = notificationInfoProvider.getLatestText(message, fromUsersNum, notificationNum);
                if (customSummary != null) {
                    summary = customSummary;
                }
                int smallIcon = notificationInfoProvider.getSmallIcon(message);
                // 0 means the provider gives no icon, so the application icon set on the builder
                // stays.
                if (smallIcon != 0) {
                    builder.setSmallIcon(smallIcon);
                }
            }

            builder.setContentTitle(contentTitle);
            builder.setTicker(notifyText);
            builder.setContentText(summary);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();

            // The foreground notification is posted and then cancelled at once, so it does not
            // stay in the status bar. The background one stays under notifyID until it is tapped
            // (auto-cancel) or reset.
            if (isForeground) {
                notificationManager.notify(foregroundNotifyID, notification);
                notificationManager.cancel(foregroundNotifyID);
            } else {
                notificationManager.notify(notifyID, notification);
            }


        } catch (Exception e) {
            // Any exception drops only this notification. Counter increments made before the
            // failure are kept.
            e.printStackTrace();

            // it is better to use more robust best practice to handle the exception
            // du to the notification bar message is not so important, so just ignore here
        }
    }

    /**
     * vebrate and play tone
     */
    @SuppressLint("DefaultLocale")
    public void viberateAndPlayTone(EMMessage message) {
        // A null message passes this check and goes on to the throttle and settings checks.
        if(message != null && EMChatManager.getInstance().isSlientMessage(message)) {
            return;
        }

        // Example: alerts at t=1000 and t=1500 ms give one alert, because the second one returns
        // without updating the timestamp. An alert at t=2100 plays again, since 2100 − 1000 = 1100
        // is not below 1000.
        if (System.currentTimeMillis() - lastNotifiyTime < 1000) {
            // received new messages within 1 second, skip play ringtone
            return;
        }

        try {
            // The time is recorded before the silent-mode check, so an attempt silenced by ringer
            // mode still starts a new one-second window.
            lastNotifiyTime = System.currentTimeMillis();

            // check if in silent mode
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                EMLog.e(TAG, "in slient mode now");
                return;
            }

            EaseUI.EaseSettingsProvider settingsProvider = EaseUI.getInstance().getSettingsProvider();
            if (settingsProvider.isMsgVibrateAllowed(message)) {
                // Android vibration pattern: wait 0 ms, vibrate 180 ms, pause 80 ms, vibrate 120
                // ms; the repeat index -1 means the pattern plays once.
                long[] pattern = new long[]{0, 180, 80, 120};
                vibrator.vibrate(pattern, -1);
            }

            if (settingsProvider.isMsgSoundAllowed(message)) {
                if (ringtone == null) {
                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    ringtone = RingtoneManager.getRingtone(appContext, notificationSound);
                    // If no default notification sound resolves, the method returns with ringtone
                    // still null, so the lookup is tried again on the next alert.
                    if (ringtone == null) {
                        EMLog.d(TAG, "cant find ringtone at:" + notificationSound.getPath());
                        return;
                    }
                }

                // A tone that is still playing is not restarted. The vibration above still
                // happens.
                if (!ringtone.isPlaying()) {

                    // The manufacturer name is lower-cased before matching, so the match ignores
                    // case.
                    String vendor = Build.MANUFACTURER;


                    ringtone.play();
                    // on samsung devices stop the ringtone after 3s if it is still playing
                    if (vendor != null && vendor.toLowerCase().contains("samsung")) {
                        // The wait runs on its own thread, so the synchronized caller is not
                        // blocked for 3 seconds. Errors on that thread are ignored.
                        Thread ctlThread = new Thread() {
                            public void run() {
                                try {
                                    Thread.sleep(3000);
                                    if (ringtone.isPlaying()) {
                                        ringtone.stop();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        };
                        ctlThread.start();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 设置通知信息提供者
     *
     * @param provider 通知信息提供者
     */
    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        // Takes effect from the next notification; null brings back the defaults.
        notificationInfoProvider = provider;
    }


    /**
     * 点击弹出的自定义 消息通知provider
     */
    public static interface EaseNotificationInfoProvider {
        /**
         * 设置通知标题
         *
         * @param message 消息对象
         * @return 通知标题
         */
        public String getTitle(EMMessage message);

        /**
         * 设置显示的通知文本
         *
         * @param message 消息对象
         */
        public String getDisplayedText(EMMessage message);

        /**
         * 设置最新新消息 内容
         *
         * @param message          消息对象
         * @param fromUsersNum     来自用户的信息
         * @param messageNum       消息通知总数
         * @return 返回消息内容 字符串
         */
        public String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

        /**
         * 设置 消息通知图标
         *
         * @param message 消息对象
         * @return 返回消息通知图标id
         */
        public int getSmallIcon(EMMessage message);

        /**
         * 设置通知点击时的intent
         *
         * @param message 消息对象
         * @return 消息通知intent
         */
        public Intent getLaunchIntent(EMMessage message);
    }

    /**
     * Picks a record type by exact, case-sensitive match on the text body. Each matching branch
     * fills an AppNotificationMessage from message attributes, marks it unread, and publishes it
     * through BaseNotifyObserver, which also saves it. Bodies that match no branch are ignored.
     */
    public void dealOfflineMsg(EMMessage message) {
        TextMessageBody txtBody = (TextMessageBody) message.getBody();
        try {
            StringUtil.writException2File("", "'");
            if (txtBody.getMessage().equals("NEW_TESTED_DATA")) {
                AppNotificationMessage appNotifyMessage = new AppNotificationMessage();
                appNotifyMessage.setSubject("NEW_TESTED_DATA");
                // An EaseMobException from any attribute read jumps to the outer catch, so that
                // record is neither saved nor published.
                appNotifyMessage.setMessage(message.getStringAttribute("autoDiagnosisResult"));
                // testedTime arrives here as a string and is parsed as a long. A non-numeric value
                // throws NumberFormatException, which the catch below does not handle.
                appNotifyMessage.setTestTime(Long.parseLong(message.getStringAttribute("testedTime")));
                String patientId = message.getStringAttribute("patientId");
                // The patient lookup is best effort. If it fails, the patient name stays unset but
                // the record is still published.
                try {
                    appNotifyMessage.setMsgPatientIdCardNo(patientId);
                    Patient patient = PatientDao.getInstance(PreferUtils.getIntance().getIdCardNo()).getPatientByPatid(patientId);
                    if (patient != null && !TextUtils.isEmpty(patient.getName()))
                        appNotifyMessage.setMsgOther(patient.getName());
                } catch (Exception e) {
                }
                appNotifyMessage.setTime(message.getMsgTime());
                appNotifyMessage.setMsgId(message.getMsgId());
                appNotifyMessage.setStatus(NotificationMesageStatus.UNREAD);
                appNotifyMessage.setAskStatus(NotifyDoctorAskStatus.ASK);
                BaseNotifyObserver.getInstance().setAppNotifyMsg(appNotifyMessage);
            }
            if (txtBody.getMessage().equals("NEW_HH_MedicalRecord")) {
                AppNotificationMessage appNotifyMessage = new AppNotificationMessage();
                appNotifyMessage.setSubject("NEW_HH_MedicalRecord");
                // This branch reads testedTime as a long attribute. The record time is the
                // device's current time, not the message time.
                int mdrId = message.getIntAttribute("mdr_id");
                String hhUserToken = message.getStringAttribute("hhUserToken");
                long time = message.getLongAttribute("testedTime");
                String patientName = message.getStringAttribute("patientName");
                appNotifyMessage.setMessage(message.getStringAttribute("summary"));
                appNotifyMessage.setMsgComment(hhUserToken);
                // General-purpose fields hold values specific to this branch: the record id goes
                // in doctorName, the user token in msgComment and the patient name in the ID card
                // field. Readers must check the subject before reading them.
                appNotifyMessage.setDoctorName(String.valueOf(mdrId));
                appNotifyMessage.setMsgPatientIdCardNo(patientName);
                appNotifyMessage.setTestTime(time);
                appNotifyMessage.setTime(new Date().getTime());
                appNotifyMessage.setMsgId(message.getMsgId());
                appNotifyMessage.setAskStatus(NotifyDoctorAskStatus.ASK);
                appNotifyMessage.setStatus(NotificationMesageStatus.UNREAD);
                BaseNotifyObserver.getInstance().setAppNotifyMsg(appNotifyMessage);
            }
            if (txtBody.getMessage().equals("Renew_DTP_Service_Msg")) {
                AppNotificationMessage appNotifyMessage = new AppNotificationMessage();
                appNotifyMessage.setSubject("Renew_DTP_Service_Msg");
                appNotifyMessage.setMessage(message.getStringAttribute("content"));
                appNotifyMessage.setMsgComment(message.getStringAttribute("orderId"));
                appNotifyMessage.setTime(message.getMsgTime());
                appNotifyMessage.setMsgId(message.getMsgId());
                appNotifyMessage.setAskStatus(NotifyDoctorAskStatus.ASK);
                appNotifyMessage.setStatus(NotificationMesageStatus.UNREAD);
                BaseNotifyObserver.getInstance().setAppNotifyMsg(appNotifyMessage);
            }
            if (txtBody.getMessage().equals("YuanYuan_Giving_gift")) {
                AppNotificationMessage appNotifyMessage = new AppNotificationMessage();
                appNotifyMessage.setSubject("YuanYuan_Giving_gift");
                appNotifyMessage.setMessage(message.getStringAttribute("fromUserCellPhone"));
                appNotifyMessage.setMsgComment(String.valueOf(message.getLongAttribute("hhCardId")));
                appNotifyMessage.setMsgPatientIdCardNo(message.getStringAttribute("fromUserName"));
                appNotifyMessage.setMsgOther(String.valueOf(message.getLongAttribute("transactionId")));

                //赠送服务时长
                int serviceLength = message.getIntAttribute("period");
                int unit = message.getIntAttribute("unit");
                // unit is compared with FrequencyUnit ordinals. Example: a Year unit labels the
                // record as a year card. A Month unit with period 3 gives a quarter card and
                // period 1 a month card. Any other combination leaves the label unset.
                if (unit == FrequencyUnit.Year.ordinal()) {
                    appNotifyMessage.setMsgEaseMobString("年卡");
                } else if (unit == FrequencyUnit.Month.ordinal()) {
                    if (serviceLength == 3) {
                        appNotifyMessage.setMsgEaseMobString("季卡");
                    } else if (serviceLength == 1) {
                        appNotifyMessage.setMsgEaseMobString("月卡");
                    }
                }
                appNotifyMessage.setTime(message.getMsgTime());
                appNotifyMessage.setMsgId(message.getMsgId());
                appNotifyMessage.setAskStatus(NotifyDoctorAskStatus.ASK);
                appNotifyMessage.setStatus(NotificationMesageStatus.UNREAD);
                BaseNotifyObserver.getInstance().setAppNotifyMsg(appNotifyMessage);
            }

            // Accept and reject records are filled in exactly the same way and differ only in
            // subject.
            if (txtBody.getMessage().equals("YuanYuan_Accept_gift")) {
                AppNotificationMessage appNotifyMessage = new AppNotificationMessage();
                appNotifyMessage.setSubject("YuanYuan_Accept_gift");
                appNotifyMessage.setMessage(String.valueOf(message.getLongAttribute("hhCardId")));
                appNotifyMessage.setMsgDoctorIdCardNo(message.getStringAttribute("receiverId"));
                appNotifyMessage.setMsgHospital(message.getStringAttribute("receiverCellPhone"));
                appNotifyMessage.setMsgPatientIdCardNo(message.getStringAttribute("receiverName"));
                appNotifyMessage.setTestTime(message.getLongAttribute("givingTime"));
                appNotifyMessage.setTime(message.getMsgTime());
                appNotifyMessage.setMsgId(message.getMsgId());
                appNotifyMessage.setAskStatus(NotifyDoctorAskStatus.ASK);
                appNotifyMessage.setStatus(NotificationMesageStatus.UNREAD);
                BaseNotifyObserver.getInstance().setAppNotifyMsg(appNotifyMessage);
            }
            if (txtBody.getMessage().equals("YuanYuan_Reject_gift")) {
                AppNotificationMessage appNotifyMessage = new AppNotificationMessage();
                appNotifyMessage.setSubject("YuanYuan_Reject_gift");
                appNotifyMessage.setMessage(String.valueOf(message.getLongAttribute("hhCardId")));
                appNotifyMessage.setMsgDoctorIdCardNo(message.getStringAttribute("receiverId"));
                appNotifyMessage.setMsgHospital(message.getStringAttribute("receiverCellPhone"));
                appNotifyMessage.setMsgPatientIdCardNo(message.getStringAttribute("receiverName"));
                appNotifyMessage.setTestTime(message.getLongAttribute("givingTime"));
                appNotifyMessage.setTime(message.getMsgTime());
                appNotifyMessage.setMsgId(message.getMsgId());
                appNotifyMessage.setAskStatus(NotifyDoctorAskStatus.ASK);
                appNotifyMessage.setStatus(NotificationMesageStatus.UNREAD);
                BaseNotifyObserver.getInstance().setAppNotifyMsg(appNotifyMessage);
            }
            if (txtBody.getMessage().equals("YuanYuan_Expired_gift")) {
                AppNotificationMessage appNotifyMessage = new AppNotificationMessage();
                appNotifyMessage.setSubject("YuanYuan_Expired_gift");
                appNotifyMessage.setTestTime(message.getLongAttribute("givingTime"));
                appNotifyMessage.setMsgComment(message.getStringAttribute("receiverCellPhone"));
                // Concatenating with "" turns the long card id into a string, the same as
                // String.valueOf in the other branches.
                appNotifyMessage.setMsgOther(message.getLongAttribute("hhCardId") + "");
                appNotifyMessage.setTime(message.getMsgTime());
                appNotifyMessage.setMsgId(message.getMsgId());
                appNotifyMessage.setAskStatus(NotifyDoctorAskStatus.ASK);
                appNotifyMessage.setStatus(NotificationMesageStatus.UNREAD);
                BaseNotifyObserver.getInstance().setAppNotifyMsg(appNotifyMessage);
            }
            if (txtBody.getMessage().equals("Purchase_Video_Service_Msg")) {
                AppNotificationMessage appNotifyMessage = new AppNotificationMessage();
                appNotifyMessage.setSubject("Purchase_Video_Service_Msg");
                appNotifyMessage.setMessage(message.getStringAttribute("content"));
                appNotifyMessage.setMsgComment(message.getStringAttribute("orderId"));
                appNotifyMessage.setTime(message.getMsgTime());
                appNotifyMessage.setMsgId(message.getMsgId());
                appNotifyMessage.setAskStatus(NotifyDoctorAskStatus.ASK);
                appNotifyMessage.setStatus(NotificationMesageStatus.UNREAD);
                BaseNotifyObserver.getInstance().setAppNotifyMsg(appNotifyMessage);
            }
            // For general text messages, the subject comes from the title attribute instead of a
            // fixed name.
            if (txtBody.getMessage().equals("txtMessage")) {
                AppNotificationMessage appNotifyMessage = new AppNotificationMessage();
                appNotifyMessage.setSubject(message.getStringAttribute("title"));
                appNotifyMessage.setMessage(message.getStringAttribute("content"));
                appNotifyMessage.setTime(message.getMsgTime());
                appNotifyMessage.setMsgId(message.getMsgId());
                appNotifyMessage.setAskStatus(NotifyDoctorAskStatus.ASK);
                appNotifyMessage.setStatus(NotificationMesageStatus.UNREAD);
                BaseNotifyObserver.getInstance().setAppNotifyMsg(appNotifyMessage);
            }
        } catch (EaseMobException e) {
            // Only attribute-read failures are caught here. Any branch that was already published
            // stays published, because each branch publishes as soon as it is filled.
            e.printStackTrace();
        }
    }
}
