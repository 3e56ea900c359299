/*
 * Carries one int status over EventBus; ConversationActivity reads it as the doctor's online
 * value.
 */
package com.welvitor.push;

public class EventMessage {
    private int message;
    public EventMessage(int isOnLine) {
        this.message = isOnLine;
    }
    public void setMessage(int message) {
        this.message = message;
    }
    public int getMessage() {
        return message;
    }
}
