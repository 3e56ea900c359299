package io.rong.message;

import io.rong.imlib.model.MessageContent;

/**
 * Stand-in for the IM kit's group notification: who did what to the group, with the details as
 * JSON in data.
 */
public class GroupNotificationMessage extends MessageContent {
    private String operatorUserId;
    private String operation;
    private String data;
    private String message;

    public static GroupNotificationMessage obtain(String operatorUserId, String operation, String data, String message) {
        GroupNotificationMessage notification = new GroupNotificationMessage();
        notification.operatorUserId = operatorUserId;
        notification.operation = operation;
        notification.data = data;
        notification.message = message;
        return notification;
    }

    public String getOperation() {
        return operation;
    }

    public String getData() {
        return data;
    }
}
