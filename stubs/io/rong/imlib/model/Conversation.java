package io.rong.imlib.model;

/**
 * Stand-in for the IM kit's conversation: the latest message of one chat and its unread count.
 */
public class Conversation {
    public enum ConversationType {
        PRIVATE("private"), GROUP("group");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        /** The name used in the chat screen's address, such as "private". */
        public String getName() {
            return name;
        }
    }

    private final ConversationType conversationType;
    private final String targetId;
    private String senderUserId;
    private MessageContent latestMessage;
    private long sentTime;
    private int unreadMessageCount;

    public Conversation(ConversationType conversationType, String targetId) {
        this.conversationType = conversationType;
        this.targetId = targetId;
    }

    /** Makes message the latest of this conversation. */
    public void setLatestMessage(Message message) {
        senderUserId = message.getSenderUserId();
        latestMessage = message.getContent();
        sentTime = message.getSentTime();
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public MessageContent getLatestMessage() {
        return latestMessage;
    }

    public long getSentTime() {
        return sentTime;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }
}
