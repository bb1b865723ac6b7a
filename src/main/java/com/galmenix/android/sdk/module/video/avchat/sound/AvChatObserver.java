package com.galmenix.android.sdk.module.video.avchat.sound;

/**
 * Whether a call is in progress, and its order id once the server has given one. Only one call
 * at a time.
 */
public class AvChatObserver {
    private static final AvChatObserver instance = new AvChatObserver();
    private boolean call;
    private String orderId;
    /**
     * Counts locks, so that an answer meant for an earlier call can be told apart.
     */
    private int callSeq;

    public static AvChatObserver getInstance() {
        return instance;
    }

    public synchronized boolean isCall() {
        return call;
    }

    /**
     * Marks a call as in progress (with no order id yet).
     */
    public synchronized void lockCall() {
        call = true;
        orderId = null;
        callSeq++;
    }

    public synchronized void releaseCall() {
        call = false;
        orderId = null;
    }

    public synchronized int getCallSeq() {
        return callSeq;
    }

    /**
     * True while the call that was locked as seq is still in progress.
     */
    public synchronized boolean isCurrent(int seq) {
        return call && callSeq == seq;
    }

    public synchronized String getOrderId() {
        return orderId;
    }

    public synchronized void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
