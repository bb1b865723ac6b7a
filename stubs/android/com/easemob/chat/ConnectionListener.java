// Stand-in for the EaseMob IM SDK 2.x (com.easemob.chat.ConnectionListener), which cannot be had here.
package com.easemob.chat;

/**
 * Connection state of the IM client. EMChatManager calls these on the main thread.
 * onDisConnected gets "conflict" when the account was logged in on another device.
 */
public interface ConnectionListener {

    void onConnected();

    void onDisConnected(String errorString);

    void onReConnected();

    void onReConnecting();

    void onConnecting(String progress);
}
