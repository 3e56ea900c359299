package io.rong.imkit;

import io.rong.imlib.model.Message;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the RongCloud IM cloud: what the app server and the other users do through it. It
 * issues connect tokens and delivers messages to this client.
 */
public class ImServer {
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** A new token with which userId connects. */
    public static String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    static String userOf(String token) {
        return tokens.get(token);
    }

    /** Delivers a message from senderUserId into the conversation that the message names. */
    public static void deliver(Message message, String senderUserId) {
        message.setSenderUserId(senderUserId);
        message.setSentTime(System.currentTimeMillis());
        RongIM.getInstance().receive(message);
    }
}
