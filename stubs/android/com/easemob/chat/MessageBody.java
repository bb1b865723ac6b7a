// Stand-in for the EaseMob IM SDK 2.x (com.easemob.chat.MessageBody), which cannot be had here.
package com.easemob.chat;

/**
 * Base class of the content of an EMMessage.
 */
public abstract class MessageBody {
}
