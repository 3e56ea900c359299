package io.rong.imkit;

import android.content.Context;

import io.rong.imlib.model.Conversation;

/**
 * Stand-in for the IM kit's input bar of an open chat, which hands itself to the plugin that is
 * tapped.
 */
public class RongExtension {
    private final Context context;
    private final Conversation.ConversationType conversationType;
    private final String targetId;

    public RongExtension(Context context, Conversation.ConversationType conversationType, String targetId) {
        this.context = context;
        this.conversationType = conversationType;
        this.targetId = targetId;
    }

    public Context getContext() {
        return context;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }
}
