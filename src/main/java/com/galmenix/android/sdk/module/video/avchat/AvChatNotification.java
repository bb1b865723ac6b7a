package com.galmenix.android.sdk.module.video.avchat;

import com.galmenix.android.sdk.listener.HHCallListener;
import com.galmenix.android.sdk.listener.HHCallbackListener;
import com.galmenix.android.sdk.module.video.avchat.sound.AvChatObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the call's events to the registered listeners. Call listeners belong to one call: they
 * are dropped when it fails or finishes. Callback listeners stay.
 */
public final class AvChatNotification {
    private static final List<HHCallListener> listeners = new ArrayList<>();
    private static final List<HHCallbackListener> callbackListeners = new ArrayList<>();

    public static synchronized void addListener(HHCallListener listener) {
        if (null != listener && !listeners.contains(listener)) listeners.add(listener);
    }

    public static synchronized void addCallbackListener(HHCallbackListener listener) {
        if (null != listener && !callbackListeners.contains(listener)) callbackListeners.add(listener);
    }

    public static void notifyStart(String orderId) {
        for (HHCallListener l : snapshot(false)) l.onStart(orderId);
    }

    public static void notifyCalling() {
        for (HHCallListener l : snapshot(false)) l.onCalling();
    }

    public static void notifyInTheCall() {
        for (HHCallListener l : snapshot(false)) l.onInTheCall();
    }

    public static void notifyLineUp() {
        for (HHCallListener l : snapshot(false)) l.onLineUp();
    }

    /**
     * Ends the call: releases the lock and drops the call listeners before calling them, so a
     * listener may start a new call from onFail.
     */
    public static void notifyFail(int code) {
        AvChatObserver.getInstance().releaseCall();
        for (HHCallListener l : snapshot(true)) l.onFail(code);
    }

    /**
     * Ends the call after a hang-up, the same way as notifyFail, then tells the callback
     * listeners.
     */
    public static void notifyFinish(String orderId) {
        AvChatObserver.getInstance().releaseCall();
        for (HHCallListener l : snapshot(true)) l.onFinish();
        List<HHCallbackListener> callbacks;
        synchronized (AvChatNotification.class) {
            callbacks = new ArrayList<>(callbackListeners);
        }
        for (HHCallbackListener l : callbacks) l.onCallFinish(orderId);
    }

    private static synchronized List<HHCallListener> snapshot(boolean clear) {
        List<HHCallListener> copy = new ArrayList<>(listeners);
        if (clear) listeners.clear();
        return copy;
    }
}
