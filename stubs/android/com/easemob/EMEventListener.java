// Stand-in for the EaseMob IM SDK 2.x (com.easemob.EMEventListener), which cannot be had here.
package com.easemob;

/**
 * Receives chat events; registered with EMChatManager.registerEventListener.
 */
public interface EMEventListener {

    void onEvent(EMNotifierEvent event);
}
