package com.galmenix.android.sdk.module.video.avchat.sound;

import android.util.Log;

import com.galmenix.android.sdk.module.call.CallDispatcher;
import com.galmenix.android.sdk.module.video.avchat.AvChatNotification;

/**
 * Commands to the running call. An empty command hangs up.
 */
public class ControllerObserver {
    private static final ControllerObserver instance = new ControllerObserver();

    public static ControllerObserver getInstance() {
        return instance;
    }

    public void notify(String command) {
        if (null == command || command.isEmpty()) {
            CallDispatcher dispatcher = CallDispatcher.peekInstance();
            if (null == dispatcher) {
                // No call was ever made through the dispatcher: nothing to tell the server.
                AvChatObserver observer = AvChatObserver.getInstance();
                if (observer.isCall()) AvChatNotification.notifyFinish(observer.getOrderId());
                return;
            }
            dispatcher.hangUp();
        } else {
            Log.w("HH", "unknown call command: " + command);
        }
    }
}
