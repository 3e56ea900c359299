/*
 * Bridges a webview front end to the RongIM chat SDK. The page calls connect first; its success
 * callback sets g_ifconnect to 1 and installs the send listener, and most other entry points
 * return early or answer "err" while the flag is 0. Results reach the page either through
 * JSUtil.execCallback with a callback id taken from args, or through evalJS calls to global page
 * functions. startGroupChat and startPrivateChat record the open chat in chatInfo. The send
 * listener later reads chatInfo to decide whether to look up a doctor's online state, send an
 * offline auto-reply and report the message to the app server, using form POSTs on worker threads.
 */
package com.welvitor.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.github.kevinsawicki.http.HttpRequest;
import com.qianqi.fs.R;

import de.greenrobot.event.EventBus;

import io.dcloud.MainActivity;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;
import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.GroupNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public (IWebview, JSONArray) method reads its inputs from args by position. optString
 * returns "" for a missing index, so absent arguments become empty strings rather than exceptions.
 */
public class Push extends StandardFeature {
    /**
     * Static, so every instance shares the flag. connect's onSuccess is the only place that
     * assigns it, and logout leaves it unchanged.
     */
    public static int g_ifconnect = 0;
    /**
     * setUserInfoProvider compares the head-image argument against this exact value and, on a
     * match, builds a default image URL under it.
     */
    final String IP_FILE = "http://server.example:9999";
    /**
     * Base of every "/web" form POST below; each request names the server operation in its
     * "method" field.
     */
    final String IP = "https://server.example:8888";
    /**
     * Kept by startPrivateChat so that gotoPrivateChatView can still reach the activity when it
     * runs later on the lookup worker thread.
     */
    private IWebview privateChatWebview;
    String TAG = "push";


    /**
     * State of the most recently opened chat. Each startGroupChat or startPrivateChat overwrites
     * it, and the send listener reads it later. "messageCount" is "0" until the offline auto-reply
     * for the current doctor has been sent, then "1". Synchronized, because the send listener's
     * worker threads read and write it too.
     */
    private Map<String,String> chatInfo = Collections.synchronizedMap(new HashMap<>());
    /**
     * Form fields for the addInteraction request. The same map is refilled on every send, and each
     * request's worker thread posts its own copy.
     */
    Map<String,String> map = new HashMap<>();
    /**
     * Form fields for the getDoctorMemberInfoById request, refilled by both startPrivateChat and
     * the send listener. The send listener posts a copy, while startPrivateChat's runnable posts
     * this map itself.
     */
    Map<String,String> getDoctorMemberInfoById = new HashMap<>();
    /**
     * Form fields for the auto-reply request. The map also serves as the lock that lets only one
     * lookup thread at a time check and send the reply.
     */
    Map<String,String> sendTextMsgToUserByDoctor = new HashMap<>();
    /*
     * 提供给前端同步调用的函数
     * 如果需要返回值，通过return返回
     * 此函数不能执行UI操作，并切不要执行任何耗时操作
     * args 收到的参数，JSONArray类型
     * pWebview 回调js所在的webview对象，需要回调时能使用，可能为null
     * */
    public String test(IWebview pWebview, JSONArray args) {
        // Synchronous entry point: the returned string is already wrapped as a JS value, so the
        // page receives it as the call's result.
        return JSUtil.wrapJsVar("Html5 Plus Plugin Hello1!");
    }

    /*
     * 提供前端异步调用的函数
     * 通过JSUtil.execCallback类函数回调数据给前端
     * args 收到的参数，JSONArray类型
     * pWebview 回调js所在的webview对象
     * */
    public void connect(IWebview pWebview, JSONArray args) {
        // The token is args[0] and the callback id is args[1]; both default to "".
        String token = args.optString(0,"");
        final String CallBackID = args.optString(1,"");
        // Only onSuccess and onError answer the page; onTokenIncorrect sends nothing back.
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
                    /**
                     * Token 错误。可以从下面两点检查 1.  Token 是否过期，如果过期您需要向 App Server 重新请求一个新的 Token
                     *                  2.  token 对应的 appKey 和工程里设置的 appKey 是否一致
                     */
                    @Override
                    public void onTokenIncorrect() {

                    }

                    /**
                     * 连接融云成功
                     * @param userid 当前 token 对应的用户 id
                     */
                    @Override
                    public void onSuccess(String userid) {
                        // The flag must be set before the setSendMessageListener call below,
                        // because that method returns at once while g_ifconnect is 0.
                        g_ifconnect = 1;
                        try {
                            JSONObject jo = new JSONObject();
                            jo.putOpt("code", 0);
                            jo.putOpt("tip","IM连接成功");
                            jo.putOpt("data",userid);
                            JSUtil.execCallback(pWebview, CallBackID, jo, JSUtil.OK, false);
                            // Installs the send listener with a null webview and null args, right
                            // after connecting, so outgoing messages are reported even if the page
                            // never installs one itself.
                            setSendMessageListener(null, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    /**
                     * 连接融云失败
                     * @param errorCode 错误码
                     */
                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        try {
                            JSONObject jo = new JSONObject();
                            jo.putOpt("code", -1);
                            jo.putOpt("tip","IM连接失败");
                            // The error code's name string is passed as data, alongside code -1.
                            jo.putOpt("data",errorCode.toString());
                            JSUtil.execCallback(pWebview, CallBackID, jo, JSUtil.ERROR, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

    }

    //会话界面点击事件监听
    public void setConversationClickListener(IWebview pWebview, JSONArray args) {
        // Does nothing until connected; the page gets no indication that the call was skipped.
        if (g_ifconnect == 0)
            return;
        // Every handler returns false, so RongIM's default handling runs for each portrait,
        // message and link event.
        RongIM.setConversationBehaviorListener(new RongIM.ConversationBehaviorListener() {


            @Override
            public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
                return false;
            }//点击用户头像时触发此事件

            @Override
            public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
                return false;
            }//长按用户头像时触发此事件

            @Override
            public boolean onMessageClick(Context context, View view, Message message) {
                return false;
            }//点击消息时触发此事件

            @Override
            public boolean onMessageLinkClick(Context context, String s) {
                return false;
            }//点击消息中 url、uri、电话号码 、 邮箱 时触发此事件

            @Override
            public boolean onMessageLongClick(Context context, View view, Message message) {
                return false;
            }//长按消息时触发此事件


        });

    }

    //接收消息监听
    public void setOnReceiveMessageListener(IWebview pWebview, JSONArray args) {
        // Skipped until connected. The listener below captures this call's pWebview, and later
        // calls install a new one.
        if (g_ifconnect == 0)
            return;
        RongIM.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            /**
             * 收到消息的处理。
             *
             * @param message 收到的消息实体。
             * @param i       剩余未拉取消息数目。
             * @return 收到消息是否处理完成，true 表示自己处理铃声和后台通知，false 走融云默认处理方式。
             */
            @Override
            public boolean onReceived(Message message, int i) {
                // Any exception while building or sending the page events is logged and swallowed,
                // so the foreground check and notification below still run.
                try {
                    JSONObject jo = new JSONObject();
                    MessageContent messageContent = message.getContent();
                    // Stays "" for anything but a TextMessage, so the admin text comparisons
                    // further down can only match text messages.
                    String content = "";
                    if (messageContent instanceof TextMessage) {//文本消息
                        TextMessage textMessage = (TextMessage) messageContent;
                        content = textMessage.getContent();
                        // Removes every occurrence of the literal "#NAME#的" before the content is
                        // compared with the fixed admin texts.
                        content = content.replace("#NAME#的","");
                    }

                    //群组系统通知
                    if (messageContent instanceof GroupNotificationMessage) {
                        GroupNotificationMessage groupNotificationMessage = (GroupNotificationMessage) messageContent;
                        // The notification's data is JSON text; if it fails to parse, the catch
                        // below skips pushMsg for this message.
                        JSONObject notificationObject = new JSONObject(groupNotificationMessage.getData());
                        String operation = groupNotificationMessage.getOperation();

                        // For Kicked and Quit, the page's delMemberList receives the removed ids
                        // as JSON-array text plus the group id, passed as an object literal.
                        if (operation.equals("Kicked") || operation.equals("Quit")) {

                            jo.putOpt("delIdList", notificationObject.getJSONArray("targetUserIds").toString());
                            jo.putOpt("targetId", message.getTargetId());
                            if (pWebview != null)
                                pWebview.evalJS("delMemberList(" + jo + ")");


                        } else if (operation.equals("Dismiss")) {
                            if (pWebview != null)
                                pWebview.evalJS("removeChat(" + JSONObject.quote(message.getTargetId()) + ")");
                        }

                    }


                    // jo is reused, so after a Kicked or Quit notice the pushMsg payload also
                    // carries delIdList; targetId is simply rewritten with the same value.
                    jo.putOpt("targetId", message.getTargetId());
                    jo.putOpt("contentType", message.getConversationType().getName());
                    if (pWebview != null)
                        pWebview.evalJS("pushMsg(" + JSONObject.quote(jo.toString()) + ")");


                    //伙伴圈邀请与医生签约邀请
                    if (message.getTargetId().equals("admin")) {
                        if (content.equals("您收到一条伙伴圈邀请，请到伙伴圈中查看。")) {
                            pWebview.evalJS("refreshFriendCircle()");
                        } else if (content.equals("您收到一条医生签约邀请，请到健康页面中查看。")) {
                            pWebview.evalJS("refreshHealth()");
                        }
                    }


                } catch (Exception e) {
                    Log.e("event", "error_" + e.toString());
                }

                // Runs for every received message, whatever type it is, and whether or not the
                // block above threw.
                boolean isForeground = isForeground(pWebview.getContext());
                if(!isForeground){
                    // Raises the same fixed notification whatever the message says; nothing from
                    // the message reaches it.
                    sendNotifiction(pWebview.getContext());
                }
                return true;
            }
        });

    }

    //发送通知栏消息
    public void sendNotifiction(Context context) {
        // On Android 8 and later a notification shows only if a channel with id "chat" exists.
        // MyApplication creates it when the app starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // FLAG_ACTIVITY_NEW_TASK is required because the context here may not be an activity.
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 5 with FLAG_UPDATE_CURRENT makes every notification reuse one
            // PendingIntent, updating it in place.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 5, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = new NotificationCompat.Builder(context,"chat")
                                                .setContentTitle("伙伙健康")//标题
                                                .setContentText("您收到一条新信息")//内容
                                                .setWhen(System.currentTimeMillis())
                                                .setSmallIcon(R.drawable.push)//小图标
                                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon))//大图标
                                                .setAutoCancel(true)
                                                .setContentIntent(resultPendingIntent)//点击事件
                                                .build();

            // The fixed id 1 makes each new message replace the previous notification instead of
            // adding another.
            manager.notify(1,notification);
        }else{
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Before Android 8 no channel is needed. This branch sets the default sound and a
            // priority itself, since there is no channel to carry them.
            Notification.Builder mBuilder = new Notification.Builder(context)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setSmallIcon(R.drawable.push)//小图标
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon))//大图标
                    .setContentTitle("伙伙健康")//标题
                    .setContentText("您收到一条新信息")//内容
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)// 通知优先级（优先级越高越重要）
                    .setAutoCancel(true);//自动关闭

            // 点击该通知时执行的intent
            Intent resultIntent = new Intent(context, MainActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(context, 5, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
            Notification notification = mBuilder.build();
            // Same id 1 as the newer branch, so notifications replace one another here too.
            notificationManager.notify(1, notification);
        }
    }

    //判断app是否在前台
    public boolean isForeground(Context context) {
        // A null context counts as not in the foreground.
        if (context == null) {
            return false;
        }
        // 获取Activity管理者
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Lists the running processes visible to this app; the loop below looks for this app's own
        // process among them.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager
                .getRunningAppProcesses();

        // 遍历进程，确定进程是否是可见的，判断进程的重要性，若进程的重要性为IMPORTANCE_FOREGROUND则可以确定app处于前台
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {

            // Both tests must hold: the process name must equal the package name, and its
            // importance must be exactly IMPORTANCE_FOREGROUND.
            if (processInfo.processName.equals(context.getPackageName()) &&
                    processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {


                return true;
            }
        }

        // Reached when no entry matches, including when the app's process is only visible or in
        // the background, which callers treat as needing a notification.
        return false;
    }


    // 获取会话
    public void getConversation(IWebview pWebview, JSONArray args) {
        // Here the callback id is args[0], then the chat id at args[1] and the type at args[2],
        // unlike connect's order.
        final String CallBackID = args.optString(0,"");
        if (g_ifconnect == 0) {
            // Reports a bare "err" string rather than the {code, tip, data} object the SDK error
            // path sends.
            JSUtil.execCallback(pWebview, CallBackID, "err", JSUtil.ERROR, false);
            return;
        }

        String chatId = args.optString(1,"");
        String conType = args.optString(2,"");
        Conversation.ConversationType chatType;

        // Only the exact string "group" selects a group; anything else, "" included, is treated as
        // a private chat.
        if (conType.equals("group")) {
            chatType = Conversation.ConversationType.GROUP;
        } else {
            chatType = Conversation.ConversationType.PRIVATE;
        }

        RongIM.getInstance().getConversation(chatType, chatId, new RongIMClient.ResultCallback<Conversation>() {
            @Override
            public void onSuccess(Conversation con) {
                // A null conversation ends the call with no callback, so the page's handler never
                // fires for it.
                if (con == null) {
                    return;
                } else {
                    try {
                        JSONObject joo = new JSONObject();
                        // Provisional; overwritten just below with "group" or "single", the two
                        // values the page receives.
                        joo.putOpt("type", con.getConversationType().getName());
                        joo.putOpt("sendUserId", con.getSenderUserId());
                        // The title is the raw target id; the page maps it to a display name
                        // itself.
                        joo.putOpt("title", con.getTargetId());
                        joo.putOpt("operation", "");

                        if (con.getConversationType().getName().equals("group"))
                            joo.putOpt("type", "group");
                        else
                            joo.putOpt("type", "single");

                        // Builds the preview text: text and rich messages give their content,
                        // images and voice give fixed placeholders, and any other kind leaves "".
                        MessageContent msg = con.getLatestMessage();
                        String content = "";
                        if (msg instanceof TextMessage) {//文本消息
                            TextMessage textMessage = (TextMessage) msg;
                            content = textMessage.getContent();
                            Log.d(TAG, "onSent-TextMessage:" + textMessage.getContent());
                        } else if (msg instanceof ImageMessage) {//图片消息
                            ImageMessage imageMessage = (ImageMessage) msg;
                            content = "[图片]";
                            Log.d(TAG, "onSent-ImageMessage:" + imageMessage.getRemoteUri());
                        } else if (msg instanceof VoiceMessage) {//语音消息
                            VoiceMessage voiceMessage = (VoiceMessage) msg;
                            content = "[语音]";
                            Log.d(TAG, "onSent-voiceMessage:" + voiceMessage.getUri().toString());
                        } else if (msg instanceof RichContentMessage) {//图文消息
                            RichContentMessage richContentMessage = (RichContentMessage) msg;
                            content = richContentMessage.getContent();
                            Log.d(TAG, "onSent-RichContentMessage:" + richContentMessage.getContent());
                        } else {
                            Log.d(TAG, "onSent-其他消息，自己来判断处理");
                        }


                        //群组系统通知
                        if (msg instanceof GroupNotificationMessage) {
                            GroupNotificationMessage groupNotificationMessage = (GroupNotificationMessage) msg;
                            String operation = groupNotificationMessage.getOperation();
                            JSONObject notificationObject = new JSONObject(groupNotificationMessage.getData());

                            String lastText = "";
                            String senderName = "";
                            try {
                                // Joins the affected members' display names with "、". For example,
                                // ["A","B","C"] gives "A、B、C": no separator is added after the
                                // last index, len - 1.
                                JSONArray names = notificationObject.getJSONArray("targetUserDisplayNames");
                                int len = names.length();
                                for (int i = 0; i < len; i++) {
                                    senderName = senderName + names.getString(i);
                                    if (i != len - 1)
                                        senderName = senderName + "、";
                                }


                                // Each known operation gets its own sentence; an unrecognised
                                // operation leaves lastText "", so latestText ends up "".
                                if (operation.equals("Create")) {
                                    lastText = notificationObject.getString("operatorNickname") + "创建了群组";
                                } else if (operation.equals("Add")) {
                                    lastText = notificationObject.getString("operatorNickname") + "邀请" + senderName + "加入群组";
                                } else if (operation.equals("Dismiss")) {
                                    lastText = notificationObject.getString("operatorNickname") + "解散了群组";


                                } else if (operation.equals("Kicked")) {

                                    lastText = senderName + "被管理员踢出群组";


                                } else if (operation.equals("Quit")) {
                                    lastText = notificationObject.getString("operatorNickname") + "退出了群组";


                                }
                                joo.putOpt("operation", operation);
                                // For group notices the sender is blanked, so the page won't
                                // attribute the notice to a member.
                                joo.putOpt("sendUserId","");
                                // Stored as JSON-array text, not as a nested array.
                                joo.putOpt("targetUserIds", notificationObject.getJSONArray("targetUserIds").toString());
                                // Copied only after every read above succeeded; an exception
                                // leaves content "" and keeps whichever joo fields were already
                                // set.
                                content = lastText;


                            } catch (JSONException e) {
                            }
                        }
                        // The conversation's sent time, in the millisecond value the SDK reports.
                        joo.putOpt("latestTime",con.getSentTime());
                        joo.putOpt("unReadMsgCnt", con.getUnreadMessageCount());
                        joo.putOpt("targetId", con.getTargetId());
                        joo.putOpt("latestText", content);


                        // A single object is returned; getConversationList returns an array of
                        // objects with the same fields.
                        JSUtil.execCallback(pWebview, CallBackID, joo, JSUtil.OK, false);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.putOpt("code", -1);
                    jo.putOpt("tip", "error");
                    // The enum itself is passed as data, while connect passes its string form.
                    jo.putOpt("data", errorCode);
                    JSUtil.execCallback(pWebview, CallBackID, jo, JSUtil.ERROR, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    //获取所有会话
    public void getConversationList(IWebview pWebview, JSONArray args) {
        // The callback id is args[0]; no other arguments are read.
        final String CallBackID = args.optString(0,"");
        if (g_ifconnect == 0) {
            JSUtil.execCallback(pWebview, CallBackID, "err", JSUtil.ERROR, false);
            return;
        }
        RongIM.getInstance().getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> con) {
                try {
                    // A null list is treated as empty, so the page receives [] rather than an
                    // error.
                    if (con == null) {
                        con = new ArrayList<Conversation>();
                    }

                    JSONArray ja = new JSONArray();

                    // One JSON object per conversation, in the order the SDK returned them.
                    for (int i = 0; i < con.size(); i++) {
                        JSONObject joo = new JSONObject();
                        Conversation conversation = con.get(i);
                        if (conversation.getConversationType().getName().equals("group"))
                            joo.putOpt("type", "group");
                        else
                            joo.putOpt("type", "single");

                        // The preview rules that follow mirror getConversation, with one
                        // difference in the Kicked text.
                        MessageContent msg = conversation.getLatestMessage();
                        joo.putOpt("title", conversation.getTargetId());
                        joo.putOpt("sendUserId", conversation.getSenderUserId());
                        joo.putOpt("operation", "");

                        String content = "";
                        if (msg instanceof TextMessage) {//文本消息
                            TextMessage textMessage = (TextMessage) msg;
                            content = textMessage.getContent();
                            Log.d(TAG, "onSent-TextMessage:" + textMessage.getContent());
                        } else if (msg instanceof ImageMessage) {//图片消息
                            ImageMessage imageMessage = (ImageMessage) msg;
                            content = "[图片]";
                            Log.d(TAG, "onSent-ImageMessage:" + imageMessage.getRemoteUri());
                        } else if (msg instanceof VoiceMessage) {//语音消息
                            VoiceMessage voiceMessage = (VoiceMessage) msg;
                            content = "[语音]";

                            Log.d(TAG, "onSent-voiceMessage:" + voiceMessage.getUri().toString());
                        } else if (msg instanceof RichContentMessage) {//图文消息
                            RichContentMessage richContentMessage = (RichContentMessage) msg;
                            content = richContentMessage.getContent();
                            Log.d(TAG, "onSent-RichContentMessage:" + richContentMessage.getContent());
                        } else {
                            Log.d(TAG, "onSent-其他消息，自己来判断处理");
                        }

                        //群组系统通知
                        if (msg instanceof GroupNotificationMessage) {
                            GroupNotificationMessage groupNotificationMessage = (GroupNotificationMessage) msg;
                            String operation = groupNotificationMessage.getOperation();
                            JSONObject notificationObject = new JSONObject(groupNotificationMessage.getData());

                            // Same "、" joining as in getConversation. Here the text is written
                            // straight into content, so a later missing key still keeps the
                            // computed sentence.
                            String senderName = "";
                            try {
                                JSONArray names = notificationObject.getJSONArray("targetUserDisplayNames");
                                int len = names.length();
                                for (int j = 0; j < len; j++) {
                                    senderName = senderName + names.getString(j);
                                    if (j != len - 1)
                                        senderName = senderName + "、";
                                }
                                if (operation.equals("Create")) {
                                    content = notificationObject.getString("operatorNickname") + "创建了群组";
                                } else if (operation.equals("Add")) {
                                    content = notificationObject.getString("operatorNickname") + "邀请" + senderName + "加入群组";
                                } else if (operation.equals("Dismiss")) {
                                    content = notificationObject.getString("operatorNickname") + "解散了群组";


                                } else if (operation.equals("Kicked")) {

                                    // Unlike getConversation, the Kicked sentence starts with an
                                    // extra member prefix.
                                    content = "成员" + senderName + "被管理员踢出群组";


                                } else if (operation.equals("Quit")) {
                                    content = notificationObject.getString("operatorNickname") + "退出了群组";


                                }

                                joo.putOpt("sendUserId","");
                                joo.putOpt("operation", operation);
                                // If targetUserIds is absent, the JSONException is swallowed and
                                // the entry keeps operation and the text already set.
                                joo.putOpt("targetUserIds", notificationObject.getJSONArray("targetUserIds").toString());


                            } catch (JSONException e) {
                            }

                        }
                        joo.putOpt("latestTime",conversation.getSentTime());
                        joo.putOpt("unReadMsgCnt", conversation.getUnreadMessageCount());
                        joo.putOpt("targetId", conversation.getTargetId());
                        joo.putOpt("latestText", content);

                        ja.put(joo);
                    }
                    // Sends the whole array in one callback. A JSONException escaping any entry
                    // skips the callback entirely.
                    JSUtil.execCallback(pWebview, CallBackID, ja, JSUtil.OK, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                try {
                    JSONObject jo = new JSONObject();
                    jo.putOpt("code", -1);
                    jo.putOpt("tip", "error");
                    jo.putOpt("data", errorCode);
                    JSUtil.execCallback(pWebview, CallBackID, jo, JSUtil.ERROR, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    //启动群聊
    public void startGroupChat(IWebview pWebview, JSONArray args) {

        // Ignored until connected, without a callback.
        if (g_ifconnect == 0)
            return;

        // args[0] group id, args[1] title, args[2] doctor-group flag, args[3] webId; all default
        // to "".
        final String groupId = args.optString(0,"");
        String title= args.optString(1,"");
        String isDoctorGroup = args.optString(2,"");
        String webId = args.optString(3,"");

        // chatInfo is overwritten before the empty-id check below, so even an ignored call
        // replaces the previous chat's state.
        chatInfo.put("chatId",groupId);
        chatInfo.put("title",title);
        chatInfo.put("tel","");
        chatInfo.put("webId",webId);
        // Groups are never doctor chats here, so the send listener skips the online lookup and
        // auto-reply for them.
        chatInfo.put("isDoctor","0");
        chatInfo.put("isDoctorGroup",isDoctorGroup);
        // Resets the auto-reply marker, so a later doctor chat starts with a reply pending.
        chatInfo.put("messageCount","0");
        chatInfo.put("userId", RongIM.getInstance().getCurrentUserId());

        // These extras use the same keys gotoPrivateChatView uses; groups always pass isOnline 0
        // and an empty careTel.
        Bundle mBundle = new Bundle();
        mBundle.putString("webId",webId);
        mBundle.putString("isDoctorGroup", isDoctorGroup);
        mBundle.putString("careTel", "");
        mBundle.putString("isDoctor", "0");
        mBundle.putInt("isOnline", 0);

        // An empty group id stops here, after chatInfo was already updated.
        if (groupId.equals(""))
            return;

        InteractionExtension.setMyExtensionModule(null, "0");
        // Opens the SDK's group chat screen for groupId with the given title and the extras above.
        RongIM.getInstance().startConversation(pWebview.getActivity(), Conversation.ConversationType.GROUP, groupId, title, mBundle);
        // Entry animation for the new screen; it must follow startConversation to apply to that
        // transition.
        pWebview.getActivity().overridePendingTransition(R.anim.in_to_static, R.anim.in_from_right);

    }

    //启动私聊
    public void startPrivateChat(IWebview pWebview, JSONArray args) {


        if (g_ifconnect == 0)
            return;

        // args[0] user id, [1] title, [2] tel, [3] webId, [4] isDoctor; all default to "".
        final String userId = args.optString(0,"");
        String title = args.optString(1,"");
        String tel = args.optString(2,"");
        String webId = args.optString(3,"");
        String isDoctor = args.optString(4,"");
        // Overwrites the shared chat state, which the send listener and gotoPrivateChatView read
        // later.
        chatInfo.put("chatId",userId);
        chatInfo.put("title",title);
        chatInfo.put("tel",tel);
        chatInfo.put("webId",webId);
        chatInfo.put("isDoctor",isDoctor);
        chatInfo.put("messageCount","0");
        chatInfo.put("isDoctorGroup","0");
        chatInfo.put("userId",RongIM.getInstance().getCurrentUserId());

        // Kept so gotoPrivateChatView can open the chat from the worker thread.
        this.privateChatWebview = pWebview;
        try {
            // Prepares the doctor lookup fields for every private chat, though they are posted
            // only when isDoctor is "1".
            JSONObject doctor = new JSONObject();
            doctor.put("memberId", userId);
            getDoctorMemberInfoById.put("method", "getDoctorMemberInfoById");
            getDoctorMemberInfoById.put("userId", RongIM.getInstance().getCurrentUserId());
            getDoctorMemberInfoById.put("parameters", doctor.toString());

        } catch (JSONException e) {

        }


        // Runs on its own thread and opens the chat from there. A non-zero code or an unparsable
        // response means the chat screen is never opened.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String response = HttpRequest.post(IP + "/web")
                            .form(getDoctorMemberInfoById).body();
                    JSONObject jo = new JSONObject(response);
                    JSONObject data = jo.getJSONObject("data");
                    int code = jo.getInt("code");
                    if (code == 0) {
                        final int isOnLine = data.getInt("isOnline");
                        Log.d("onLineTest", Integer.toString(isOnLine));
                        gotoPrivateChatView(isOnLine);
                    }
                } catch (JSONException e) {

                }
            }
        };

        // An empty user id returns here, after chatInfo and the lookup map have already been
        // updated.
        if (userId.equals(""))
            return;

        // An empty tel is passed as null.
        if (tel == null || tel.equals(""))
            InteractionExtension.setMyExtensionModule(null, isDoctor);
        else
            InteractionExtension.setMyExtensionModule(tel, isDoctor);



        //如果是与医生聊天，判断是否在线
        if (isDoctor.equals("1")) {
            Log.d("onLineTest", "isDoctor");
            new Thread(runnable).start(); //开启新的线程处理网络发送任务
        } else {
            gotoPrivateChatView(0);
        }

    }
    //前往私聊页面
    public void gotoPrivateChatView(int isOnLine) {
        // Reads chatInfo when it runs, not when the lookup began, so it always uses the most
        // recently started chat's values.
        Bundle mBundle = new Bundle();
        mBundle.putString("webId", chatInfo.get("webId"));
        mBundle.putString("careTel", chatInfo.get("tel"));
        mBundle.putString("isDoctor", chatInfo.get("isDoctor"));
        mBundle.putString("isDoctorGroup", chatInfo.get("isDoctorGroup"));
        // 0 when opened without a lookup; otherwise the server's isOnline value.
        mBundle.putInt("isOnline", isOnLine);
        // Opens the private chat screen for the stored chat id and title.
        RongIM.getInstance().startConversation(privateChatWebview.getActivity(), Conversation.ConversationType.PRIVATE, chatInfo.get("chatId"), chatInfo.get("title"), mBundle);
        privateChatWebview.getActivity().overridePendingTransition(R.anim.in_to_static, R.anim.in_from_right);
    }

    //发送消息前拦截
    public void setSendMessageListener(IWebview pWebview, JSONArray args) {
        // connect calls this only after setting the flag, so the guard passes on that path.
        if (g_ifconnect == 0)
            return;

        // The webview is null when installed from connect.

        RongIM.getInstance().setSendMessageListener(new RongIM.OnSendMessageListener() {
            /**
             * 消息发送前监听器处理接口（是否发送成功可以从SentStatus属性获取）。
             *
             * @param message 消息实体。
             * @return 处理后的消息实体。
             */
            @Override
            public Message onSend(Message message) {
                // Everything is inside one try, so a failure in reporting never blocks the send:
                // the same message is returned at the end either way.
                try {
                    JSONObject jo = new JSONObject();
                    String senderUserId = RongIM.getInstance().getCurrentUserId();
                    String targetId = message.getTargetId();
                    String content = "";
                    // Type codes sent to the server: 1 for text, rich content and any other kind,
                    // 2 for voice, 3 for images. Unknown kinds keep 1 with empty content.
                    int type = 1;

                    MessageContent messageContent = message.getContent();
                    if (messageContent instanceof TextMessage) {//文本消息
                        TextMessage textMessage = (TextMessage) messageContent;
                        content = textMessage.getContent();
                        type = 1;
                        Log.d(TAG, "onSent-TextMessage:" + textMessage.getContent());
                    } else if (messageContent instanceof ImageMessage) {//图片消息
                        ImageMessage imageMessage = (ImageMessage) messageContent;
                        content = "[图片]";
                        type = 3;
                        Log.d(TAG, "onSent-ImageMessage:" + imageMessage.getRemoteUri());
                    } else if (messageContent instanceof VoiceMessage) {//语音消息
                        VoiceMessage voiceMessage = (VoiceMessage) messageContent;

                        // Reads the whole voice file into a buffer sized from file.length() and
                        // sends it as Base64; DEFAULT flags insert line breaks into the encoded
                        // text.
                        File file = new File(voiceMessage.getUri().getPath());
                        FileInputStream inputFile = new FileInputStream(file);
                        byte[] buffer = new byte[(int) file.length()];
                        inputFile.read(buffer);
                        inputFile.close();
                        content = Base64.encodeToString(buffer, Base64.DEFAULT);

                        type = 2;
                        Log.d(TAG, "onSent-voiceMessage:" + voiceMessage.getUri().toString());
                    } else if (messageContent instanceof RichContentMessage) {//图文消息
                        RichContentMessage richContentMessage = (RichContentMessage) messageContent;
                        content = richContentMessage.getContent();

                        type = 1;
                        Log.d(TAG, "onSent-RichContentMessage:" + richContentMessage.getContent());
                    } else {
                        Log.d(TAG, "onSent-其他消息，自己来判断处理");
                    }

                    // Request parameters: the content, careId set to the message's target id, and
                    // the type code.
                    jo.put("content", content);
                    jo.put("careId", targetId);
                    jo.put("type", type);

                    map.put("method", "addInteraction");
                    map.put("userId", senderUserId);
                    map.put("parameters", jo.toString());
                    final Map<String,String> interaction = new HashMap<>(map);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            String response = HttpRequest.post(IP + "/web")
                                    .form(interaction).body();
                            Log.i("addInteraction", response);
                        }
                    };

                    // Decided by chatInfo for the most recently opened chat, not by the message's
                    // own target or conversation type.
                    if ("1".equals(chatInfo.get("isDoctor"))) {
                        JSONObject doctor = new JSONObject();
                        doctor.put("memberId", targetId);
                        getDoctorMemberInfoById.put("method", "getDoctorMemberInfoById");
                        getDoctorMemberInfoById.put("userId", senderUserId);
                        getDoctorMemberInfoById.put("parameters", doctor.toString());
                        // Copied so that later refills of the shared map cannot change this
                        // request while its thread is pending.
                        final Map<String,String> lookup = new HashMap<>(getDoctorMemberInfoById);

                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                // One lookup per sent message, each on its own thread, so quick
                                // sends can produce several concurrent lookups.
                                String response = HttpRequest.post(IP + "/web")
                                        .form(lookup).body();
                                try {
                                    JSONObject jo = new JSONObject(response);
                                    JSONObject data = jo.getJSONObject("data");
                                    int code = jo.getInt("code");
                                    if (code == 0) {
                                        int isOnLine = data.getInt("isOnline");
                                        if (isOnLine == 0) {
                                            // Auto-reply logic: while the doctor is offline, the
                                            // reply is sent once, and success marks messageCount
                                            // "1". When the doctor is seen online, the count
                                            // resets to "0", so the next offline period sends it
                                            // again.
                                            // One worker at a time, so two quick sends reply once.
                                            synchronized (sendTextMsgToUserByDoctor) {
                                                // Read inside the lock, so a second worker waiting
                                                // on the lock sees "1" once the first reply
                                                // succeeded.
                                                if (chatInfo.get("messageCount").equals("0")) {
                                                    JSONObject sendMsgParameter = new JSONObject();
                                                    sendMsgParameter.put("doctorId", targetId);
                                                    sendMsgParameter.put("userId", chatInfo.get("userId"));
                                                    sendMsgParameter.put("msgContent", "您好，我现在不在，上线后会尽快回复您。");
                                                    sendTextMsgToUserByDoctor.put("method", "sendTextMsgToUserByDoctor");
                                                    sendTextMsgToUserByDoctor.put("userId", chatInfo.get("userId"));
                                                    sendTextMsgToUserByDoctor.put("parameters", sendMsgParameter.toString());
                                                    // The blocking POST runs while holding the lock, so
                                                    // other lookup threads wait until it returns.
                                                    String sendText = HttpRequest.post(IP + "/web")
                                                            .form(sendTextMsgToUserByDoctor).body();
                                                    JSONObject sendToDoctorResponse = new JSONObject(sendText);

                                                    int sendResponse = sendToDoctorResponse.getInt("code");
                                                    // Only a server code of 0 marks the reply as sent;
                                                    // any other code leaves "0", so the next offline
                                                    // send tries again.
                                                    if (sendResponse == 0) {
                                                        chatInfo.put("messageCount", "1");
                                                    }


                                                }
                                            }
                                        }else{
                                            chatInfo.put("messageCount","0");
                                        }

                                        // Posted for both online and offline results, from this
                                        // worker thread, carrying the isOnline value.
                                        EventBus.getDefault().post(new EventMessage(isOnLine));

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        new Thread(run).start();
                    }


                    // addInteraction接口
                    if (type == 1 || type == 2) {

                        new Thread(runnable).start(); //开启新的线程处理网络发送任务
                    }

                    //更新任务
                    Conversation.ConversationType  conversationType = message.getConversationType();
                    // Runs only for private chats when chatInfo marks a non-doctor chat and a
                    // webview is present, so never from the listener that connect installs.
                    if (!conversationType.getName().equals("group") && pWebview != null && "0".equals(chatInfo.get("isDoctor"))) {
                        pWebview.evalJS("missionUpdate()");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return message;
            }

            /**
             * 消息在 UI 展示后执行/自己的消息发出后执行，无论成功或失败。
             *
             * @param message          消息实体。
             * @param sentMessageError 错误码。
             * @return 省略。
             */
            @Override
            public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageError) {
                // Returning false takes no action after the send completes.
                return false;
            }
        });
    }

    //发送群组通知消息
    public void sendGroupNotificationMessage(IWebview pWebview, JSONArray args) {
        // All six values are read with optString, so missing ones become "".
        String groupId = args.optString(0);
        String operatorUserId = args.optString(1);
        String operation = args.optString(2);
        String data = args.optString(3);
        String msg = args.optString(4);
        String targetId = args.optString(5);

        Conversation.ConversationType type = Conversation.ConversationType.GROUP;

        // Builds the notice from the operator id, operation name, data text and message text
        // passed by the page.
        GroupNotificationMessage groupNotificationMessage = GroupNotificationMessage.obtain(operatorUserId, operation, data, msg);
        // The message goes to the group whose id is args[5].
        Message groupMessage = Message.obtain(targetId, type, groupNotificationMessage);
        // Every callback is empty, so the page gets no result and send failures are not reported.
        RongIM.getInstance().sendMessage(groupMessage, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(Message message) {

            }

            @Override
            public void onSuccess(Message message) {

            }

            @Override
            public void onError(Message message, RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    //提供对话框中的头像和昵称
    public void setUserInfoProvider(IWebview pWebview, JSONArray args) {
        String userId = args.optString(0);
        String userName = args.optString(1);
        String headImg = args.optString(2);

        // Exact match on the bare base URL selects the default private-chat image under that base.
        if (headImg.equals(IP_FILE)) {
            UserInfo userInfo = new UserInfo(userId, userName, Uri.parse(IP_FILE + "/static/user_head_img/private-default.png"));
            RongIM.getInstance().refreshUserInfoCache(userInfo);
        } else {
            // Appends "&tb=1" as is, so a URL such as "x?id=7" becomes "x?id=7&tb=1".
            UserInfo userInfo = new UserInfo(userId, userName, Uri.parse(headImg + "&tb=1"));
            RongIM.getInstance().refreshUserInfoCache(userInfo);
        }
    }

    //更新融云缓存信息
    public void refreshUserInfoCache(IWebview pWebview, JSONArray args) {
        try {
            // args[0] is JSON-array text of objects, each with userId, userName and headImg.
            JSONArray usersInfo = new JSONArray(args.optString(0));
            for (int i = 0; i < usersInfo.length(); i++) {
                // A missing key throws and ends the loop; entries before it have already been
                // refreshed.
                JSONObject user = usersInfo.getJSONObject(i);

                String userId = user.getString("userId");
                String userName = user.getString("userName");
                String headImg = user.getString("headImg");

                // The head image URL is used unchanged here, unlike setUserInfoProvider, which
                // appends a query parameter.
                UserInfo userInfo = new UserInfo(userId, userName, Uri.parse(headImg));
                RongIM.getInstance().refreshUserInfoCache(userInfo);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //刷新群组缓存
    public void refreshGroupInfoCache(IWebview pWebview, JSONArray args) {
        String groupId = args.optString(0);
        String groupName = args.optString(1);
        String groupHead = args.optString(2);

        // Replaces the cached group name and image for groupId.
        Group groupInfo = new Group(groupId, groupName, Uri.parse(groupHead));
        RongIM.getInstance().refreshGroupInfoCache(groupInfo);
    }

    //断开融云服务
    public void logout(IWebview pWebview, JSONArray args) {
        // g_ifconnect is not changed here, so the connected guards elsewhere still pass after
        // logout.
        RongIM.getInstance().logout();
    }

    // 删除会话
    public void removeConversation(IWebview pWebview, JSONArray args) {

        // args[0] id, args[1] "private" or "group", args[2] callback id.
        String id = args.optString(0);
        String type = args.optString(1);
        final String CallBackID = args.optString(2,"");

        // Any other type value removes nothing and sends no callback.
        if (type.equals("private") ) {
            RongIM.getInstance().removeConversation(Conversation.ConversationType.PRIVATE, id, new RongIMClient.ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.putOpt("code", 0);
                        jo.putOpt("tip","ok");
                        // The SDK's Boolean result is ignored; success is reported as code 0.
                        JSUtil.execCallback(pWebview, CallBackID, jo, JSUtil.OK, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.putOpt("code", 1);
                        jo.putOpt("tip","error");
                        // Failure is reported as code 1, not the -1 that the other methods use.
                        JSUtil.execCallback(pWebview, CallBackID, jo, JSUtil.ERROR, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


        } else if (type.equals("group")) {
            // Same flow as the private branch, for a group conversation.
            RongIM.getInstance().removeConversation(Conversation.ConversationType.GROUP, id, new RongIMClient.ResultCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.putOpt("code", 0);
                        jo.putOpt("tip","ok");
                        JSUtil.execCallback(pWebview, CallBackID, jo, JSUtil.OK, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.putOpt("code", 1);
                        jo.putOpt("tip","error");
                        JSUtil.execCallback(pWebview, CallBackID, jo, JSUtil.ERROR, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }


    }

}
