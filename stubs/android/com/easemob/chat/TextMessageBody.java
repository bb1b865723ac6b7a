// Stand-in for the EaseMob IM SDK 2.x (com.easemob.chat.TextMessageBody), which cannot be had here.
package com.easemob.chat;

/**
 * The text of a message.
 */
public class TextMessageBody extends MessageBody {

    private final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "txt:\"" + message + "\"";
    }
}
