// Stand-in for the EaseMob IM SDK 2.x (com.easemob.EMNotifierEvent), which cannot be had here.
package com.easemob;

/**
 * One chat event. For EventNewMessage and EventNewCMDMessage the data is the EMMessage.
 */
public class EMNotifierEvent {

    public enum Event {
        EventNewMessage,
        EventNewCMDMessage
    }

    private final Event event;
    private final Object data;

    public EMNotifierEvent(Event event, Object data) {
        this.event = event;
        this.data = data;
    }

    public Event getEvent() {
        return event;
    }

    public Object getData() {
        return data;
    }
}
