/*
 * Exercises the chat screen that the push plugin opens. startGroupChat and startPrivateChat make
 * main start an intent that must resolve to ConversationActivity. The tests build that activity
 * and inspect it through its input bar, title row and buttons. Typing, tapping plugin buttons and
 * sending through RongIM cause requests to the test server, which are awaited by count and decoded
 * from their parameters. The doctor test switches the server's online state and checks the auto
 * reply and the offline marker. The last test broadcasts a push click and checks that MainActivity
 * starts.
 */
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qianqi.fs.R;
import io.dcloud.MainActivity;
import io.rong.imkit.ImServer;
import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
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
import java.util.ArrayList;
import java.util.List;

import testing.AppTest;
import testing.Page;

public class ChatScreenTest extends AppTest {
    private final Push push = new Push();

    /**
     * Connects as u1 with a token issued by ImServer. Before this runs, starting a private chat
     * opens nothing.
     */
    private void connect() {
        push.connect(page, Page.args(ImServer.issueToken("u1"), "connect"));
    }

    /**
     * The callbacks ignore every outcome, so the tests watch the server's records instead.
     */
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

    /** The chat's input bar: the text field's row, then the plugins' buttons. */
    private static ViewGroup inputBar(ConversationActivity chat) {
        return (ViewGroup) chat.getSupportFragmentManager().findFragmentById(R.id.conversation).getView();
    }

    /**
     * Collects each plugin button's label in order, so assertions check both which plugins appear
     * and their order.
     */
    private static List<String> plugins(ConversationActivity chat) {
        ViewGroup bar = (ViewGroup) inputBar(chat).getChildAt(1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            titles.add(((TextView) bar.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static void tap(ConversationActivity chat, String word) {
        ArrayList<View> found = new ArrayList<>();
        // Matches buttons by visible text inside the input bar and clicks the first match. An
        // absent word makes get(0) throw.
        inputBar(chat).findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void type(ConversationActivity chat, String text) {
        ((EditText) ((ViewGroup) inputBar(chat).getChildAt(0)).getChildAt(0)).setText(text);
        tap(chat, "发送");
    }

    private ConversationActivity open(Intent intent) {
        // Resolving through the package manager first means a wrong intent filter fails here,
        // before the activity is built.
        assertEquals(ConversationActivity.class.getName(), main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    @Test
    public void groupChatOpensAndReportsBackToThePages() throws Exception {
        // An empty group id starts nothing, which the null check below confirms.
        startGroup("");
        assertNull("an empty group id opens nothing", shadowOf(main).getNextStartedActivity());
        // Pages created with these ids receive the scripts meant for the message list and for the
        // page that opened the chat.
        Page messageList = new Page(main, "message:messageList.html");
        Page opener = new Page(main, "chat:group.html");
        startGroup("g1");
        Intent intent = awaitStarted(main);
        // The group id and the percent-encoded title travel in the data URI. The opener page's id
        // travels as the webId extra.
        assertEquals(Uri.parse("rong://com.qianqi.fs/conversation/group?targetId=g1&title=%E5%81%A5%E5%BA%B7%E7%BE%A4"), intent.getData());
        assertEquals("chat:group.html", intent.getStringExtra("webId"));

        ConversationActivity chat = open(intent);
        // A group chat shows only the image plugin, hides the online marker and shows the info
        // button.
        assertEquals(List.of("图片"), plugins(chat));
        assertEquals("健康群", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.isOnLine).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.conversation_info).getVisibility());
        assertTrue(chat.getWindow().getDecorView().getBackground() != null);

        chat.findViewById(R.id.conversation_info).performClick();
        // The last argument of openInfo echoes the third value passed to startGroupChat.
        assertTrue(opener.scripts.contains("openInfo('g1', 'group', '健康群','1')"));
        chat.findViewById(R.id.back).performClick();
        // Back moves the conversation to the top of the message list page and tells the opener
        // that the chat closed.
        assertEquals(List.of("newMsgTop('g1','group')"), messageList.scripts);
        assertTrue(opener.scripts.contains("chatClose()"));
        // Finishing waits on the main looper, and one second of idling is enough for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(chat.isFinishing());
    }

    private void startGroup(String groupId) {
        connect();
        push.startGroupChat(page, Page.args(groupId, "健康群", "1", "chat:group.html"));
    }

    @Test
    public void privateChatExtensionBarAndSendListener() throws Exception {
        // The last flag is "0" here and "1" in the doctor test. The third value becomes the
        // careTel extra.
        push.startPrivateChat(page, Page.args("u2", "李四", "13800000000", "chat:u2.html", "0"));
        assertNull("not connected: nothing opens", shadowOf(main).getNextStartedActivity());
        connect();
        push.startPrivateChat(page, Page.args("u2", "李四", "13800000000", "chat:u2.html", "0"));
        Intent intent = awaitStarted(main);
        assertEquals(0, intent.getIntExtra("isOnline", -1));
        assertEquals("13800000000", intent.getStringExtra("careTel"));
        ConversationActivity chat = open(intent);
        assertEquals(View.GONE, chat.findViewById(R.id.isOnLine).getVisibility());
        // A private chat makes the info button INVISIBLE, which keeps its space, instead of GONE.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.conversation_info).getVisibility());

        // With a phone number the bar adds the dial plugin. The chat with an empty number at the
        // end of this test lacks it.
        assertEquals(List.of("图片", "点赞", "拨打伙伙"), plugins(chat));
        type(chat, "早");
        // Sent text is recorded on the server as type 1, with the text as its content.
        await(() -> server.received("addInteraction").size() == 1);
        JSONObject recorded = new JSONObject(server.received("addInteraction").get(0).get("parameters"));
        assertEquals(1, recorded.getInt("type"));
        assertEquals("早", recorded.getString("content"));
        push.getConversation(page, Page.args("latest", "u2", "single"));
        assertEquals("早", page.callbackObject("latest").getString("latestText"));
        // Before setSendMessageListener is called, sending text posts no missionUpdate to the
        // page.
        assertFalse("connect installs the listener with no webview", page.scripts.contains("missionUpdate()"));

        push.setSendMessageListener(page, new JSONArray());
        tap(chat, "点赞");
        assertTrue(page.scripts.contains("missionUpdate()"));
        File voice = File.createTempFile("voice", ".amr");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        // The like from the tap is awaited as the second record before the voice message is sent.
        await(() -> server.received("addInteraction").size() == 2);
        send("u2", VoiceMessage.obtain(Uri.fromFile(voice), 1));
        await(() -> server.received("addInteraction").size() == 3);
        send("u2", ImageMessage.obtain(Uri.parse("http://img/1.jpg")));
        type(chat, "收到");
        await(() -> server.received("addInteraction").size() == 4);
        // The short wait gives a late record for the image time to appear before the count is
        // checked.
        Thread.sleep(200);
        assertEquals("an image is not recorded", 4, server.received("addInteraction").size());
        String liked = new JSONObject(server.received("addInteraction").get(1).get("parameters")).getString("content");
        // Any entry of likeTexts is accepted, so only membership is checked.
        assertTrue(liked, java.util.Arrays.asList(new InteractionPlugin().likeTexts).contains(liked));
        JSONObject voiceRecord = new JSONObject(server.received("addInteraction").get(2).get("parameters"));
        assertEquals(2, voiceRecord.getInt("type"));
        // A voice message is type 2, and its content is the file's bytes in Base64 with a trailing
        // newline. The bytes 1, 2, 3 encode to AQID.
        assertEquals("AQID\n", voiceRecord.getString("content"));

        tap(chat, "拨打伙伙");
        Intent dial = shadowOf(chat).getNextStartedActivity();
        // The dial plugin opens the dialer with the careTel number as a tel: URI.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:13800000000"), dial.getData());

        push.startPrivateChat(page, Page.args("u3", "王五", "", "chat:u3.html", "0"));
        assertEquals(List.of("图片", "点赞"), plugins(open(awaitStarted(main))));
    }

    @Test
    public void doctorChatFollowsTheDoctorsOnlineState() throws Exception {
        connect();
        push.setSendMessageListener(page, new JSONArray());
        // d1 starts offline, and the intent carries that as isOnline 0.
        server.setOnline("d1", 0);
        push.startPrivateChat(page, Page.args("d1", "王医生", "", "chat:d1.html", "1"));
        Intent intent = awaitStarted(main);
        assertEquals(0, intent.getIntExtra("isOnline", -1));
        ConversationActivity chat = open(intent);
        assertEquals(List.of("图片"), plugins(chat));
        View offline = chat.findViewById(R.id.isOnLine);
        assertEquals(View.VISIBLE, offline.getVisibility());

        type(chat, "医生您好");
        // Text to an offline doctor triggers an auto reply through sendTextMsgToUserByDoctor. That
        // reply also becomes the conversation's latest text.
        await(() -> server.received("sendTextMsgToUserByDoctor").size() == 1);
        JSONObject reply = new JSONObject(server.received("sendTextMsgToUserByDoctor").get(0).get("parameters"));
        assertEquals("d1", reply.getString("doctorId"));
        assertEquals("u1", reply.getString("userId"));
        push.getConversation(page, Page.args("latest", "d1", "single"));
        assertEquals(reply.getString("msgContent"), page.callbackObject("latest").getString("latestText"));
        Thread.sleep(200);
        type(chat, "在吗");
        // The third doctor-info lookup shows the second message was handled. The sleep then lets
        // any extra reply arrive before the count is checked.
        await(() -> server.received("getDoctorMemberInfoById").size() == 3);
        Thread.sleep(200);
        assertEquals("one auto-reply while offline", 1, server.received("sendTextMsgToUserByDoctor").size());

        // After the doctor goes online, the next send hides the marker. Going offline again brings
        // back both the marker and a second auto reply.
        server.setOnline("d1", 1);
        type(chat, "?");
        await(() -> offline.getVisibility() == View.GONE);
        server.setOnline("d1", 0);
        type(chat, "??");
        await(() -> server.received("sendTextMsgToUserByDoctor").size() == 2);
        await(() -> offline.getVisibility() == View.VISIBLE);
        // Even with the send listener installed, these doctor messages post no missionUpdate.
        assertFalse(page.scripts.contains("missionUpdate()"));
    }

    @Test
    public void clickedPushOpensTheApp() {
        // The click broadcast is addressed to this package. Idling the looper delivers it, and the
        // receiver starts MainActivity.
        Intent clicked = new Intent(PushMessageReceiver.ACTION_CLICKED).setPackage(main.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new PushNotificationMessage("u2", "hi"));
        main.getApplication().sendBroadcast(clicked);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
