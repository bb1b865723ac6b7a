// Stand-in for the EaseMob IM SDK 2.x (com.easemob.chat.EMMessage), which cannot be had here.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One chat message: id, sender, receiver, time, type, body and extra attributes. The client
 * builds received messages from the server's JSON (see EMChatManager); attribute values keep
 * their JSON type (String, Integer/Long, Double, Boolean). The typed getters also accept a value
 * of another type that converts without loss, for example the string "42" for getIntAttribute.
 */
public class EMMessage {

    public enum Type {
        TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD
    }

    public enum Direct {
        SEND, RECEIVE
    }

    private Type type;
    private Direct direct;
    private String msgId;
    private String from;
    private String to;
    private long msgTime;
    private boolean unread;
    private MessageBody body;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
        this.msgId = UUID.randomUUID().toString();
        this.msgTime = System.currentTimeMillis();
        this.unread = direct == Direct.RECEIVE;
    }

    public static EMMessage createReceiveMessage(Type type) {
        return new EMMessage(type, Direct.RECEIVE);
    }

    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type, Direct.SEND);
    }

    public Type getType() {
        return type;
    }

    public Direct direct() {
        return direct;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public MessageBody getBody() {
        return body;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, int value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, long value) {
        attributes.put(name, value);
    }

    public void setAttribute(String name, boolean value) {
        attributes.put(name, value);
    }

    /** Stores a value as the JSON reader gives it: String, Number or Boolean. */
    void putAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public String getStringAttribute(String name) throws EaseMobException {
        Object value = attribute(name);
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        throw new EaseMobException("attribute " + name + " is not a string");
    }

    public String getStringAttribute(String name, String defaultValue) {
        try {
            return getStringAttribute(name);
        } catch (EaseMobException e) {
            return defaultValue;
        }
    }

    public int getIntAttribute(String name) throws EaseMobException {
        long value = getLongAttribute(name);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new EaseMobException("attribute " + name + " is out of the int range");
        }
        return (int) value;
    }

    public int getIntAttribute(String name, int defaultValue) {
        try {
            return getIntAttribute(name);
        } catch (EaseMobException e) {
            return defaultValue;
        }
    }

    public long getLongAttribute(String name) throws EaseMobException {
        Object value = attribute(name);
        if (value instanceof Integer || value instanceof Long
                || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d)) {
                return (long) d;
            }
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                // falls through to the exception below
            }
        }
        throw new EaseMobException("attribute " + name + " is not an integer");
    }

    public long getLongAttribute(String name, long defaultValue) {
        try {
            return getLongAttribute(name);
        } catch (EaseMobException e) {
            return defaultValue;
        }
    }

    public boolean getBooleanAttribute(String name) throws EaseMobException {
        Object value = attribute(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s)) {
                return false;
            }
        }
        throw new EaseMobException("attribute " + name + " is not a boolean");
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        try {
            return getBooleanAttribute(name);
        } catch (EaseMobException e) {
            return defaultValue;
        }
    }

    private Object attribute(String name) throws EaseMobException {
        Object value = attributes.get(name);
        if (value == null) {
            throw new EaseMobException("attribute " + name + " not found");
        }
        return value;
    }

    @Override
    public String toString() {
        return "msg{from:" + from + ", to:" + to + ", id:" + msgId + ", type:" + type
                + ", time:" + msgTime + ", body:" + body + ", attributes:" + attributes + "}";
    }
}
