/*
 * Checks ServerApi.uploadCrashLog end to end against the loopback server that AppTest starts. It
 * covers the crash form that gets posted and the server's code and tip reaching the caller. It
 * also covers a connection that nobody accepts and arguments that are rejected up front. The
 * handler appends "start" and then "code msg" to heard, so a finished upload leaves exactly two
 * entries. Tests that repoint ServerApi write the serverApi.address property, and the @Before copy
 * with the @After restore keeps one test's change from reaching the next.
 */
package io.dcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testing.AppTest;

public class ServerApiTest extends AppTest {
    private String appServer;
    private final List<String> heard = new ArrayList<>();
    private final ServerApi.ResponseHandler handler = new ServerApi.ResponseHandler() {
        @Override
        public void onStart() {
            heard.add("start");
        }

        @Override
        public void onFinish(int code, String msg, JSONObject data) {
            // A null msg is concatenated as the text "null", which the refused-connection test's
            // expected entry relies on.
            heard.add(code + " " + msg);
        }
    };

    @Before
    public void rememberTheAppServer() {
        appServer = System.getProperty("serverApi.address");
    }

    @After
    public void backToTheAppServer() {
        System.setProperty("serverApi.address", appServer);
    }

    private void upload() throws Exception {
        ServerApi.uploadCrashLog(main, "java.lang.NullPointerException at Push.connect", handler);
        // Two entries means both onStart and onFinish have run. await idles the main looper so
        // callbacks posted to it are delivered, and it fails after five seconds.
        await(() -> heard.size() == 2);
    }

    @Test
    public void crashLogReachesTheServerAndTheCallerHearsBack() throws Exception {
        upload();
        assertEquals(List.of("start", "0 crash log saved"), heard);
        // AppTest clears the server's records before each test, so the first crash_log_insert form
        // is this upload's.
        Map<String, String> form = server.received("crash_log_insert").get(0);
        assertEquals("android", form.get("type"));
        assertEquals("", form.get("userId"));
        JSONObject data = new JSONObject(form.get("data"));
        assertEquals("crash", data.getString("mode"));
        assertEquals("java.lang.NullPointerException at Push.connect", data.getString("actionName"));
        assertEquals(Build.BRAND, data.getString("phoneBrand"));
        assertEquals(Build.MODEL, data.getString("phoneModel"));
        assertEquals(Build.VERSION.RELEASE, data.getString("phoneSysVersion"));
        assertTrue(data.getLong("time") > 0);
    }

    @Test
    public void serverRefusalReachesTheCaller() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/crash_log_insert", exchange -> {
            // Every request to this path gets HTTP 200 carrying code -1 and tip "refused", so the
            // expected "-1 refused" shows the handler receives the body's code and tip rather than
            // the HTTP status.
            byte[] body = "{\"code\":-1,\"tip\":\"refused\",\"data\":{}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            System.setProperty("serverApi.address", "http://127.0.0.1:" + refusing.getAddress().getPort());
            upload();
            assertEquals(List.of("start", "-1 refused"), heard);
        } finally {
            // Stopped in finally so the listener goes away even when an assertion fails.
            refusing.stop(0);
        }
    }

    @Test
    public void refusedConnectionIsAnHttpError() throws Exception {
        // Binding port 0 picks a free port, and closing the socket at once leaves that port with
        // no listener, so the upload's connection is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("serverApi.address", "http://127.0.0.1:" + closed);
        upload();
        assertEquals(List.of("start", ServerApi.ResponseHandler.CODE_HTTP_ERROR + " null"), heard);
    }

    @Test
    public void invalidRequestsThrowBeforeAnyRequest() {
        // There are two cases: "log" with a null context, and an empty log with a real context.
        // Each must throw IllegalArgumentException, or else fail() ends the test.
        for (String log : new String[]{"log", ""}) {
            try {
                ServerApi.uploadCrashLog(log.isEmpty() ? main : null, log, handler);
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        // The handler heard nothing, so both checks happen before onStart is called.
        assertTrue(heard.isEmpty());
    }
}
