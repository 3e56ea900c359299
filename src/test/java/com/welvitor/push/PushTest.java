/*
 * Covers the Push plugin calls a page makes to the messaging client: connect, incoming message
 * listener, conversation list and summaries, group notifications, user and group caches, removal
 * and logout. Messages arrive through ImServer.deliver, with a 3 ms pause after each, and the
 * asserted list order follows delivery, newest first. Results reach the page either as callbacks
 * by id or as scripts, and the tests read both back. Foreground state is set on the shadow
 * ActivityManager and decides whether a system notification is posted.
 */
package com.welvitor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import io.rong.imkit.ImServer;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.GroupNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;

import testing.AppTest;
import testing.Page;

public class PushTest extends AppTest {
    private final Push push = new Push();

    private void connect(String userId) {
        push.connect(page, Page.args(ImServer.issueToken(userId), "connect"));
    }

    /**
     * Reports this process as the only running one, at foreground or cached importance. Only the
     * cached case posts a notification below.
     */
    private void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), android.os.Process.myPid(), null);
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private static void deliver(String targetId, Conversation.ConversationType type, MessageContent content, String sender) throws InterruptedException {
        ImServer.deliver(Message.obtain(targetId, type, content), sender);
        Thread.sleep(3);
    }

    /**
     * The same names fill both the display names and the user ids, which is why targetUserIds
     * later reads back as names.
     */
    private static String notification(String operator, String... names) throws Exception {
        return new JSONObject().put("operatorNickname", operator).put("targetUserDisplayNames", new JSONArray(names))
                .put("targetUserIds", new JSONArray(names)).toString();
    }

    @Test
    public void connectAnswersTheUserOrTheError() throws Exception {
        connect("u1");
        JSONObject ok = page.callbackObject("connect");
        // Success answers code 0, a tip and the user id, and sets the static g_ifconnect to 1.
        assertEquals(0, ok.getInt("code"));
        assertEquals("IM连接成功", ok.getString("tip"));
        assertEquals("u1", ok.getString("data"));
        assertEquals(1, Push.g_ifconnect);

        push.connect(page, Page.args("no-such-token", "bad"));
        JSONObject error = page.callbackObject("bad");
        // An unknown token answers code -1 with the error name as data.
        assertEquals(-1, error.getInt("code"));
        assertEquals("TOKEN_UNKNOWN", error.getString("data"));

        push.connect(page, Page.args("", "empty"));
        // An empty token returns without any callback.
        assertNull(page.callback("empty"));
        assertEquals("\"Html5 Plus Plugin Hello1!\"", push.test(page, new JSONArray()));
    }

    @Test
    public void receivedMessagesReachThePage() throws Exception {
        push.setOnReceiveMessageListener(page, new JSONArray());
        connect("u1");
        inForeground(true);
        deliver("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("你好"), "u2");
        // Only one script exists after the first delivery, so the listener set before connecting
        // sent no pushMsg. Setting it again after connecting makes the next delivery reach the
        // page.
        assertEquals("installed before connecting: no listener", 1, page.scripts.size());
        push.setOnReceiveMessageListener(page, new JSONArray());
        deliver("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("你好"), "u2");
        // pushMsg receives the JSON as a quoted string, not as an object, hence JSONObject.quote.
        assertTrue(page.scripts.contains("pushMsg(" + JSONObject.quote("{\"targetId\":\"u2\",\"contentType\":\"private\"}") + ")"));

        deliver("g1", Conversation.ConversationType.GROUP, GroupNotificationMessage.obtain("u2", "Kicked", notification("李四", "u3"), ""), "u2");
        // A Kicked notification calls delMemberList with the removed ids as a JSON array string
        // inside the object. A Dismiss notification calls removeChat with the group id.
        assertTrue(page.scripts.contains("delMemberList({\"delIdList\":\"[\\\"u3\\\"]\",\"targetId\":\"g1\"})"));
        deliver("g1", Conversation.ConversationType.GROUP, GroupNotificationMessage.obtain("u2", "Dismiss", notification("李四"), ""), "u2");
        assertTrue(page.scripts.contains("removeChat(\"g1\")"));

        // Texts from admin are matched by their content: one invitation text triggers
        // refreshFriendCircle and the other triggers refreshHealth.
        deliver("admin", Conversation.ConversationType.PRIVATE, TextMessage.obtain("您收到一条#NAME#的伙伴圈邀请，请到伙伴圈中查看。"), "admin");
        assertTrue(page.scripts.contains("refreshFriendCircle()"));
        deliver("admin", Conversation.ConversationType.PRIVATE, TextMessage.obtain("您收到一条医生签约邀请，请到健康页面中查看。"), "admin");
        assertTrue(page.scripts.contains("refreshHealth()"));

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("no notification in the foreground", 0, shadowOf(notifications).size());
        inForeground(false);
        deliver("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("在吗"), "u2");
        // Once the process is cached, a private message posts notification id 1 on an existing
        // channel with a fixed text.
        assertEquals(1, shadowOf(notifications).size());
        assertNotNull("a channel that exists", notifications.getNotificationChannel(shadowOf(notifications).getNotification(1).getChannelId()));
        assertEquals("您收到一条新信息", shadowOf(notifications).getNotification(1).extras.getString("android.text"));
    }

    @Test
    public void conversationsAreSummarised() throws Exception {
        push.getConversationList(page, Page.args("early"));
        // Before connecting, the list call answers the quoted string err.
        assertEquals("\"err\"", page.callback("early"));
        connect("u1");
        deliver("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("早上好"), "u2");
        deliver("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("吃了吗"), "u2");
        deliver("u3", Conversation.ConversationType.PRIVATE, ImageMessage.obtain(Uri.parse("http://img/1.jpg")), "u3");
        deliver("u4", Conversation.ConversationType.PRIVATE, VoiceMessage.obtain(Uri.parse("file:///voice.amr"), 3), "u4");
        deliver("u5", Conversation.ConversationType.PRIVATE, RichContentMessage.obtain("标题", "图文内容", ""), "u5");
        deliver("g1", Conversation.ConversationType.GROUP, GroupNotificationMessage.obtain("u2", "Kicked", notification("张三", "李四", "王五"), ""), "u2");
        deliver("g2", Conversation.ConversationType.GROUP, GroupNotificationMessage.obtain("u2", "Add", notification("张三", "李四", "王五"), ""), "u2");

        push.getConversationList(page, Page.args("list"));
        JSONArray list = new JSONArray(page.callback("list"));
        // Seven deliveries to six targets give six conversations, newest first. u2's two texts
        // leave the later one as its latest text and an unread count of 2.
        assertEquals(6, list.length());
        String[] ids = {"g2", "g1", "u5", "u4", "u3", "u2"};
        // Group notifications become sentences built from the operator and the names. Rich content
        // shows its body, and voice and image show bracketed labels.
        String[] texts = {"张三邀请李四、王五加入群组", "成员李四、王五被管理员踢出群组", "图文内容", "[语音]", "[图片]", "吃了吗"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], list.getJSONObject(i).getString("targetId"));
            assertEquals(texts[i], list.getJSONObject(i).getString("latestText"));
        }
        JSONObject u2 = list.getJSONObject(5);
        assertEquals("single", u2.getString("type"));
        assertEquals(2, u2.getInt("unReadMsgCnt"));
        assertEquals("u2", u2.getString("sendUserId"));
        JSONObject g1 = list.getJSONObject(1);
        assertEquals("group", g1.getString("type"));
        assertEquals("Kicked", g1.getString("operation"));
        // Group rows carry the operation name and an empty sendUserId.
        assertEquals("", g1.getString("sendUserId"));

        push.getConversation(page, Page.args("one", "g1", "group"));
        JSONObject one = page.callbackObject("one");
        // For a single Kicked conversation the text lacks the opening word used in the list
        // summary, and targetUserIds comes back as a JSON string.
        assertEquals("李四、王五被管理员踢出群组", one.getString("latestText"));
        assertEquals("[\"李四\",\"王五\"]", one.getString("targetUserIds"));
        push.getConversation(page, Page.args("none", "u9", "single"));
        // An unknown target gives no callback.
        assertNull("no conversation: no callback", page.callback("none"));
    }

    @Test
    public void groupNotificationsUserCachesAndClickListener() throws Exception {
        push.setConversationClickListener(page, new JSONArray());
        // Set before connecting, the click listener is not installed. After connecting, it answers
        // false to a message click.
        assertNull(RongIM.getInstance().getConversationBehaviorListener());
        connect("u1");
        push.setConversationClickListener(page, new JSONArray());
        assertFalse(RongIM.getInstance().getConversationBehaviorListener().onMessageClick(main, null, null));

        // Sending a Create notification stores it locally, so the group's latest text becomes the
        // creation sentence.
        push.sendGroupNotificationMessage(page, Page.args("g1", "u1", "Create", notification("张三"), "", "g1"));
        push.getConversation(page, Page.args("g", "g1", "group"));
        assertEquals("张三创建了群组", page.callbackObject("g").getString("latestText"));

        push.setUserInfoProvider(page, Page.args("u2", "李四", "http://files/head?id=2"));
        assertEquals("李四", RongIM.getInstance().getUserInfo("u2").getName());
        assertEquals("http://files/head?id=2&tb=1", RongIM.getInstance().getUserInfo("u2").getPortraitUri().toString());
        push.setUserInfoProvider(page, Page.args("u3", "王五", push.IP_FILE));
        // Passing IP_FILE itself as the head image gives the default private head image under
        // IP_FILE.
        assertEquals(push.IP_FILE + "/static/user_head_img/private-default.png", RongIM.getInstance().getUserInfo("u3").getPortraitUri().toString());

        push.refreshUserInfoCache(page, Page.args("[{\"userId\":\"u4\",\"userName\":\"赵六\",\"headImg\":\"http://h/4\"},{\"userId\":\"u5\"},{\"userId\":\"u6\",\"userName\":\"x\",\"headImg\":\"y\"}]"));
        assertEquals("赵六", RongIM.getInstance().getUserInfo("u4").getName());
        // u4 is stored, but u5 lacks name and head, so the loop stops there and u6 after it is
        // never cached.
        assertNull("a user without every key ends the loop", RongIM.getInstance().getUserInfo("u6"));
        push.refreshGroupInfoCache(page, Page.args("g1", "健康群", "http://h/g1"));
        assertEquals("健康群", RongIM.getInstance().getGroupInfo("g1").getName());
    }

    @Test
    public void removeConversationAndLogout() throws Exception {
        connect("u1");
        deliver("u2", Conversation.ConversationType.PRIVATE, TextMessage.obtain("hi"), "u2");
        deliver("g1", Conversation.ConversationType.GROUP, TextMessage.obtain("hi"), "u2");
        push.removeConversation(page, Page.args("u2", "private", "p"));
        push.removeConversation(page, Page.args("g1", "group", "g"));
        push.removeConversation(page, Page.args("g1", "other", "o"));
        // Private and group types answer code 0. Any other type sends no callback at all.
        assertEquals(0, page.callbackObject("p").getInt("code"));
        assertEquals(0, page.callbackObject("g").getInt("code"));
        assertNull(page.callback("o"));
        push.getConversationList(page, Page.args("list"));
        // With both conversations removed, the list is empty.
        assertEquals("[]", page.callback("list"));

        push.logout(page, new JSONArray());
        assertNull(RongIM.getInstance().getCurrentUserId());
        push.removeConversation(page, Page.args("u2", "private", "after"));
        // After logout the current user id is null, and a removal answers code 1.
        assertEquals(1, page.callbackObject("after").getInt("code"));
    }
}
