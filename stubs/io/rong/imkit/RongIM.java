/*
 * Every call answers on the caller's thread before it returns, whereas the kit connects and sends
 * over the network and calls back later; code that expects the callback to come after the call
 * sees it come first.
 */
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the RongCloud IM kit's client, in memory: the connection, the conversations with
 * their latest messages, the listeners and the name caches of the chat screen. Its cloud side is
 * ImServer.
 */
public class RongIM {
    public enum SentMessageErrorCode {
        NOT_CONNECTED
    }

    public interface ConversationBehaviorListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link);

        boolean onMessageLongClick(Context context, View view, Message message);
    }

    public interface OnSendMessageListener {
        /** Sees each message before it is sent and returns the message to send. */
        Message onSend(Message message);

        /** Called after each send, successful or not. */
        boolean onSent(Message message, SentMessageErrorCode sentMessageErrorCode);
    }

    private static RongIM instance = new RongIM();

    private String currentUserId;
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, UserInfo> userInfoCache = new HashMap<>();
    private final Map<String, Group> groupInfoCache = new HashMap<>();
    private ConversationBehaviorListener behaviorListener;
    private RongIMClient.OnReceiveMessageListener receiveListener;
    private OnSendMessageListener sendListener;

    /** Starts the kit afresh for the application, with the default extension bar. */
    public static void init(Context context) {
        // The context is not read at all, whereas the kit takes its app key from the application's
        // manifest here.
        instance = new RongIM();
        RongExtensionManager.getInstance().reset();
    }

    public static RongIM getInstance() {
        return instance;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        if (token == null || token.isEmpty()) {
            callback.onTokenIncorrect();
            return;
        }
        String userId = ImServer.userOf(token);
        // A token the server never issued goes to onError with TOKEN_UNKNOWN, and only an empty
        // one reaches onTokenIncorrect; the kit reports a rejected or expired token through
        // onTokenIncorrect.
        if (userId == null) {
            callback.onError(RongIMClient.ErrorCode.TOKEN_UNKNOWN);
            return;
        }
        instance.currentUserId = userId;
        callback.onSuccess(userId);
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        instance.behaviorListener = listener;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        instance.receiveListener = listener;
    }

    /** What the chat screen asks when the user taps a portrait or a message. */
    public ConversationBehaviorListener getConversationBehaviorListener() {
        return behaviorListener;
    }

    public void setSendMessageListener(OnSendMessageListener listener) {
        sendListener = listener;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void logout() {
        // Only the user id is cleared: conversations, caches and listeners stay, and no connection
        // or push registration is dropped as in the kit.
        currentUserId = null;
    }

    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        if (currentUserId == null) {
            callback.onError(message, RongIMClient.ErrorCode.NOT_CONNECTED);
            if (sendListener != null) {
                sendListener.onSent(message, SentMessageErrorCode.NOT_CONNECTED);
            }
            return;
        }
        if (sendListener != null) {
            message = sendListener.onSend(message);
        }
        message.setSenderUserId(currentUserId);
        message.setSentTime(System.currentTimeMillis());
        // The message is only stored locally and never passes to ImServer, so no other user
        // receives it, unlike the kit, which uploads it before onSuccess.
        store(message, false);
        callback.onAttached(message);
        callback.onSuccess(message);
        if (sendListener != null) {
            sendListener.onSent(message, null);
        }
    }

    /** A message from the cloud: stored with the unread count raised, then handed to the listener. */
    void receive(Message message) {
        store(message, true);
        if (receiveListener != null) {
            // left is always 0 here.
            receiveListener.onReceived(message, 0);
        }
    }

    private synchronized void store(Message message, boolean unread) {
        String key = key(message.getConversationType(), message.getTargetId());
        Conversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new Conversation(message.getConversationType(), message.getTargetId());
            conversations.put(key, conversation);
        }
        conversation.setLatestMessage(message);
        if (unread) {
            conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
        }
    }

    /** False, once the callback is told, when no user is connected. */
    private boolean connected(RongIMClient.ResultCallback<?> callback) {
        if (currentUserId == null) {
            callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED);
            return false;
        }
        return true;
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type.getName() + "/" + targetId;
    }

    public void getConversation(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Conversation> callback) {
        if (!connected(callback)) {
            return;
        }
        Conversation conversation;
        synchronized (this) {
            conversation = conversations.get(key(type, targetId));
        }
        callback.onSuccess(conversation);
    }

    /** All conversations, the newest first. */
    public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback) {
        if (!connected(callback)) {
            return;
        }
        List<Conversation> list;
        synchronized (this) {
            list = new ArrayList<>(conversations.values());
        }
        list.sort((a, b) -> Long.compare(b.getSentTime(), a.getSentTime()));
        callback.onSuccess(list);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        if (!connected(callback)) {
            return;
        }
        boolean removed;
        synchronized (this) {
            removed = conversations.remove(key(type, targetId)) != null;
        }
        callback.onSuccess(removed);
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        userInfoCache.put(userInfo.getUserId(), userInfo);
    }

    public void refreshGroupInfoCache(Group group) {
        groupInfoCache.put(group.getId(), group);
    }

    /** What the chat screen shows for a user, or null. */
    public UserInfo getUserInfo(String userId) {
        return userInfoCache.get(userId);
    }

    /** What the chat screen shows for a group, or null. */
    public Group getGroupInfo(String groupId) {
        return groupInfoCache.get(groupId);
    }

    /**
     * Opens the chat screen: ACTION_VIEW on rong://package/conversation/type?targetId=..&title=..
     * with the bundle as extras.
     */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title, Bundle bundle) {
        Uri uri = new Uri.Builder().scheme("rong").authority(context.getPackageName())
                .appendPath("conversation").appendPath(type.getName())
                .appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(context.getPackageName());
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
