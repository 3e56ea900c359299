package com.welvitor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qianqi.fs.R;
import io.dcloud.MainActivity;
import io.rong.imkit.IExtensionModule;
import io.rong.imkit.ImServer;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.plugin.ImagePlugin;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import testing.AppTest;
import testing.Page;

public class ChatScreenTest extends AppTest {
    private final Push push = new Push();

    private void connect() {
        push.connect(page, Page.args(ImServer.issueToken("u1"), "connect"));
    }

    private static void send(String targetId, MessageContent content) {
        RongIM.getInstance().sendMessage(Message.obtain(targetId, Conversation.ConversationType.PRIVATE, content), null, null,
                new IRongCallback.ISendMessageCallback() {
                    public void onAttached(Message message) {
                    }

                    public void onSuccess(Message message) {
                    }

                    public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    }
                });
    }

    private static List<IPluginModule> plugins(Conversation.ConversationType type) {
        List<IExtensionModule> modules = RongExtensionManager.getInstance().getExtensionModules();
        assertEquals(1, modules.size());
        return modules.get(0).getPluginModules(type);
    }

    private ConversationActivity open(Intent intent) {
        assertEquals(ConversationActivity.class.getName(), main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    @Test
    public void groupChatOpensAndReportsBackToThePages() throws Exception {
        startGroup("");
        assertNull("an empty group id opens nothing", shadowOf(main).getNextStartedActivity());
        Page messageList = new Page(main, "message:messageList.html");
        Page opener = new Page(main, "chat:group.html");
        startGroup("g1");
        Intent intent = awaitStarted(main);
        assertEquals(Uri.parse("rong://com.qianqi.fs/conversation/group?targetId=g1&title=%E5%81%A5%E5%BA%B7%E7%BE%A4"), intent.getData());
        assertEquals("chat:group.html", intent.getStringExtra("webId"));
        assertEquals(1, plugins(Conversation.ConversationType.GROUP).size());
        assertTrue(plugins(Conversation.ConversationType.GROUP).get(0) instanceof ImagePlugin);

        ConversationActivity chat = open(intent);
        assertEquals("健康群", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.isOnLine).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.conversation_info).getVisibility());
        assertTrue(chat.getWindow().getDecorView().getBackground() != null);

        chat.findViewById(R.id.conversation_info).performClick();
        assertTrue(opener.scripts.contains("openInfo('g1', 'group', '健康群','1')"));
        chat.findViewById(R.id.back).performClick();
        assertEquals(List.of("newMsgTop('g1','group')"), messageList.scripts);
        assertTrue(opener.scripts.contains("chatClose()"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(chat.isFinishing());
    }

    private void startGroup(String groupId) {
        connect();
        push.startGroupChat(page, Page.args(groupId, "健康群", "1", "chat:group.html"));
    }

    @Test
    public void privateChatExtensionBarAndSendListener() throws Exception {
        push.startPrivateChat(page, Page.args("u2", "李四", "13800000000", "chat:u2.html", "0"));
        assertNull("not connected: nothing opens", shadowOf(main).getNextStartedActivity());
        connect();
        push.startPrivateChat(page, Page.args("u2", "李四", "13800000000", "chat:u2.html", "0"));
        Intent intent = awaitStarted(main);
        assertEquals(0, intent.getIntExtra("isOnline", -1));
        assertEquals("13800000000", intent.getStringExtra("careTel"));
        ConversationActivity chat = open(intent);
        assertEquals(View.GONE, chat.findViewById(R.id.isOnLine).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.conversation_info).getVisibility());

        List<IPluginModule> bar = plugins(Conversation.ConversationType.PRIVATE);
        assertEquals(3, bar.size());
        assertTrue(bar.get(0) instanceof ImagePlugin);
        assertTrue(bar.get(1) instanceof InteractionPlugin);
        assertTrue(bar.get(2) instanceof CallWelviTorPlugin);
        send("u2", TextMessage.obtain("早"));
        await(() -> server.received("addInteraction").size() == 1);
        JSONObject recorded = new JSONObject(server.received("addInteraction").get(0).get("parameters"));
        assertEquals(1, recorded.getInt("type"));
        assertEquals("早", recorded.getString("content"));
        assertFalse("connect installs the listener with no webview", page.scripts.contains("missionUpdate()"));

        push.setSendMessageListener(page, new JSONArray());
        bar.get(1).onClick(null, new RongExtension(main, Conversation.ConversationType.PRIVATE, "u2"));
        assertTrue(page.scripts.contains("missionUpdate()"));
        File voice = File.createTempFile("voice", ".amr");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        await(() -> server.received("addInteraction").size() == 2);
        send("u2", VoiceMessage.obtain(Uri.fromFile(voice), 1));
        await(() -> server.received("addInteraction").size() == 3);
        send("u2", ImageMessage.obtain(Uri.parse("http://img/1.jpg")));
        send("u2", TextMessage.obtain("收到"));
        await(() -> server.received("addInteraction").size() == 4);
        Thread.sleep(200);
        assertEquals("an image is not recorded", 4, server.received("addInteraction").size());
        String liked = new JSONObject(server.received("addInteraction").get(1).get("parameters")).getString("content");
        assertTrue(liked, java.util.Arrays.asList(new InteractionPlugin().linkStrs).contains(liked));
        JSONObject voiceRecord = new JSONObject(server.received("addInteraction").get(2).get("parameters"));
        assertEquals(2, voiceRecord.getInt("type"));
        assertEquals("AQID\n", voiceRecord.getString("content"));

        bar.get(2).onClick(null, new RongExtension(main, Conversation.ConversationType.PRIVATE, "u2"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13800000000"), dial.getData());

        push.startPrivateChat(page, Page.args("u3", "王五", "", "chat:u3.html", "0"));
        assertEquals(2, plugins(Conversation.ConversationType.PRIVATE).size());
    }

    @Test
    public void doctorChatFollowsTheDoctorsOnlineState() throws Exception {
        connect();
        push.setSendMessageListener(page, new JSONArray());
        server.setOnline("d1", 0);
        push.startPrivateChat(page, Page.args("d1", "王医生", "", "chat:d1.html", "1"));
        Intent intent = awaitStarted(main);
        assertEquals(0, intent.getIntExtra("isOnline", -1));
        assertEquals(1, plugins(Conversation.ConversationType.PRIVATE).size());
        ConversationActivity chat = open(intent);
        View offline = chat.findViewById(R.id.isOnLine);
        assertEquals(View.VISIBLE, offline.getVisibility());

        send("d1", TextMessage.obtain("医生您好"));
        await(() -> server.received("sendTextMsgToUserByDoctor").size() == 1);
        JSONObject reply = new JSONObject(server.received("sendTextMsgToUserByDoctor").get(0).get("parameters"));
        assertEquals("d1", reply.getString("doctorId"));
        assertEquals("u1", reply.getString("userId"));
        Thread.sleep(200);
        send("d1", TextMessage.obtain("在吗"));
        await(() -> server.received("getDoctorMemberInfoById").size() == 3);
        Thread.sleep(200);
        assertEquals("one auto-reply while offline", 1, server.received("sendTextMsgToUserByDoctor").size());

        server.setOnline("d1", 1);
        send("d1", TextMessage.obtain("?"));
        await(() -> offline.getVisibility() == View.GONE);
        server.setOnline("d1", 0);
        send("d1", TextMessage.obtain("??"));
        await(() -> server.received("sendTextMsgToUserByDoctor").size() == 2);
        await(() -> offline.getVisibility() == View.VISIBLE);
        assertFalse(page.scripts.contains("missionUpdate()"));
    }

    @Test
    public void clickedPushOpensTheApp() {
        Intent clicked = new Intent(PushMessageReceiver.ACTION_CLICKED).setPackage(main.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new PushNotificationMessage("u2", "hi"));
        main.getApplication().sendBroadcast(clicked);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
