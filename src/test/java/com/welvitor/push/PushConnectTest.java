package com.welvitor.push;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import io.dcloud.MainActivity;
import io.dcloud.MyApplication;
import io.rong.imkit.ImServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.Page;

@RunWith(RobolectricTestRunner.class)
public class PushConnectTest {
    @Test
    public void connectWithIssuedToken() throws Exception {
        assertEquals(MyApplication.class, RuntimeEnvironment.getApplication().getClass());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(main, "index.html");
        Push push = new Push();
        push.connect(page, Page.args(ImServer.issueToken("u1"), "cb1"));
        JSONObject answer = page.callbackObject("cb1");
        assertEquals(0, answer.getInt("code"));
        assertEquals("u1", answer.getString("data"));
        page.close();
    }
}
