package io.rong.push.notification;

import java.io.Serializable;

/**
 * Stand-in for the IM kit's push notification: the conversation it is about and its text.
 */
public class PushNotificationMessage implements Serializable {
    private final String targetId;
    private final String pushContent;

    public PushNotificationMessage(String targetId, String pushContent) {
        this.targetId = targetId;
        this.pushContent = pushContent;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getPushContent() {
        return pushContent;
    }
}
