package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.rong.imkit.ImServer;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for the app's own server, on 127.0.0.1. POST /web runs the routine that the form
 * field "method" names (a doctor's text to a user goes out through the IM cloud stand-in); POST
 * /crash_log_insert stores a crash log. Every answer is JSON
 * {code, tip, data}. start() points the app's addresses at it: the JVM's HTTP proxy for Push, and
 * the serverApi.address setting for ServerApi.
 */
public class AppServer {
    private static AppServer instance;

    private final HttpServer server;
    private final Map<String, Integer> online = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    private AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/web", this::web);
        server.createContext("/crash_log_insert", this::crashLog);
        server.start();
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized AppServer start() throws IOException {
        if (instance == null) {
            instance = new AppServer();
            String port = String.valueOf(instance.server.getAddress().getPort());
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port);
            System.setProperty("serverApi.address", "http://127.0.0.1:" + port);
        }
        return instance;
    }

    /** Adds a member to the member table, online (1) or not (0). */
    public synchronized void setOnline(String memberId, int isOnline) {
        online.put(memberId, isOnline);
    }

    /** The forms received for a /web method, or for "crash_log_insert", oldest first. */
    public synchronized List<Map<String, String>> received(String name) {
        return new ArrayList<>(received.getOrDefault(name, new ArrayList<>()));
    }

    /** Forgets the member table and what was received. */
    public synchronized void clear() {
        online.clear();
        received.clear();
    }

    private synchronized void record(String name, Map<String, String> form) {
        received.computeIfAbsent(name, k -> new ArrayList<>()).add(form);
    }

    private void web(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String method = String.valueOf(form.get("method"));
        JSONObject data = new JSONObject();
        int code = 0;
        String tip = "ok";
        try {
            JSONObject parameters = new JSONObject(String.valueOf(form.get("parameters")));
            if ("getDoctorMemberInfoById".equals(method)) {
                Integer isOnline;
                synchronized (this) {
                    isOnline = online.get(parameters.optString("memberId"));
                }
                if (isOnline == null) {
                    code = -1;
                    tip = "no such member";
                } else {
                    data.put("memberId", parameters.optString("memberId")).put("isOnline", isOnline);
                }
            } else if ("sendTextMsgToUserByDoctor".equals(method)) {
                String doctorId = parameters.optString("doctorId");
                ImServer.deliver(Message.obtain(doctorId, Conversation.ConversationType.PRIVATE,
                        TextMessage.obtain(parameters.optString("msgContent"))), doctorId);
            } else if (!"addInteraction".equals(method)) {
                code = -1;
                tip = "no such method";
            }
        } catch (JSONException e) {
            code = -1;
            tip = "parameters are not JSON";
        }
        if (code == 0) {
            record(method, form);
        }
        answer(exchange, code, tip, data);
    }

    private void crashLog(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        try {
            new JSONObject(String.valueOf(form.get("data")));
            record("crash_log_insert", form);
            answer(exchange, 0, "crash log saved", new JSONObject());
        } catch (JSONException e) {
            answer(exchange, -1, "data is not JSON", new JSONObject());
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int code, String tip, JSONObject data) throws IOException {
        byte[] bytes;
        try {
            bytes = new JSONObject().put("code", code).put("tip", tip).put("data", data).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
