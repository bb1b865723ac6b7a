package com.selbetor.roundoctor.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.selbetor.roundoctor.utils.PreferUtils;

/**
 * Starts the IM client (from RounDoctorApplication.onCreate), owns the EaseNotifier and hands every new chat message
 * to it. The message settings that EMSetActivity writes decide through the settings provider
 * whether a message is notified, rings and vibrates.
 */
public class EaseUI {
    private static final String TAG = "EaseUI";

    private static EaseUI instance;

    private volatile EaseNotifier notifier;
    private EaseSettingsProvider settingsProvider;

    /**
     * New chat messages go to the notifier. Called on the IM client's polling thread.
     */
    private final EMEventListener messageListener = new EMEventListener() {
        @Override
        public void onEvent(EMNotifierEvent event) {
            if (event == null || event.getEvent() != EMNotifierEvent.Event.EventNewMessage) {
                return;
            }
            Object data = event.getData();
            EaseNotifier currentNotifier = notifier;
            if (data instanceof EMMessage && currentNotifier != null) {
                currentNotifier.onNewMsg((EMMessage) data);
            }
        }
    };

    private EaseUI() {
        settingsProvider = new DefaultSettingsProvider();
    }

    public static synchronized EaseUI getInstance() {
        if (instance == null) {
            instance = new EaseUI();
        }
        return instance;
    }

    /**
     * Starts the IM client, creates the notifier and registers the new-message listener. Nothing
     * here talks to the server: the client connects when the app logs in, so this works with no
     * server running. A later call (a new application object in the same process) starts over
     * with the new context; the listener stays registered once.
     */
    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        // Back to the default first, so that EMChat.init reads the manifest afresh.
        EMChat.getInstance().setServerUrl(null);
        EMChat.getInstance().init(appContext);
        // The IM service runs on the app's own server. A manifest "EASEMOB_SERVER_URL" (read by
        // EMChat.init) wins; otherwise the server address from the settings is used.
        PreferUtils prefer = PreferUtils.getIntance();
        if (prefer != null && EMChat.DEFAULT_SERVER_URL.equals(EMChat.getInstance().getServerUrl())) {
            String serverUrl = prefer.getServerUrl();
            if (!TextUtils.isEmpty(serverUrl)) {
                EMChat.getInstance().setServerUrl(serverUrl);
            }
        }

        EaseNotifier newNotifier = new EaseNotifier();
        newNotifier.init(appContext);
        notifier = newNotifier;

        EMChatManager.getInstance().registerEventListener(messageListener,
                new EMNotifierEvent.Event[]{EMNotifierEvent.Event.EventNewMessage});
        Log.d(TAG, "IM client started, server " + EMChat.getInstance().getServerUrl());
    }

    /**
     * Never null: the default provider reads the message settings.
     */
    public EaseSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    /**
     * Decides, per message, whether it is notified and whether it rings and vibrates. The message
     * may be null when a batch is checked.
     */
    public interface EaseSettingsProvider {
        boolean isMsgNotifyAllowed(EMMessage message);

        boolean isMsgSoundAllowed(EMMessage message);

        boolean isMsgVibrateAllowed(EMMessage message);
    }

    /**
     * Reads the three switches of the message-alert settings (all on by default). Sound and
     * vibration are allowed only while notifications are on, as the settings screen hides their
     * rows when notifications are off.
     */
    protected class DefaultSettingsProvider implements EaseSettingsProvider {

        @Override
        public boolean isMsgNotifyAllowed(EMMessage message) {
            PreferUtils prefer = PreferUtils.getIntance();
            return prefer == null || prefer.getSettingMsgNotification();
        }

        @Override
        public boolean isMsgSoundAllowed(EMMessage message) {
            PreferUtils prefer = PreferUtils.getIntance();
            return prefer == null || (prefer.getSettingMsgNotification() && prefer.getSettingMsgSound());
        }

        @Override
        public boolean isMsgVibrateAllowed(EMMessage message) {
            PreferUtils prefer = PreferUtils.getIntance();
            return prefer == null || (prefer.getSettingMsgNotification() && prefer.getSettingMsgVibrate());
        }
    }
}
