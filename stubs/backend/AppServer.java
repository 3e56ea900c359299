package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.rong.imkit.ImServer;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Plain stand-in for the app's own server, on 127.0.0.1. POST /web, over HTTPS, runs the routine
 * that the form field "method" names (a doctor's text to a user goes out through the IM cloud
 * stand-in); POST /crash_log_insert stores a crash log. Every answer is JSON {code, tip, data}.
 * start() points the app's addresses at it: the JVM's HTTPS proxy for Push, a tunnel to the TLS
 * server whose certificate for server.example keytool makes and the JVM trusts; and the
 * serverApi.address setting for ServerApi.
 */
public class AppServer {
    private static final char[] PASSWORD = "appserver".toCharArray();
    private static AppServer instance;

    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket proxy;
    private final SSLContext tls;
    private final Map<String, Integer> online = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();

    private AppServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/crash_log_insert", this::crashLog);
        server.start();

        File store = File.createTempFile("appserver", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-dname", "CN=server.example", "-ext", "SAN=dns:server.example", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool made no certificate");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/web", this::web);
        secure.start();

        proxy = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        Thread accepting = new Thread(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    Thread joined = new Thread(() -> tunnel(client));
                    joined.setDaemon(true);
                    joined.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accepting.setDaemon(true);
        accepting.start();
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized AppServer start() throws Exception {
        if (instance == null) {
            instance = new AppServer();
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(instance.proxy.getLocalPort()));
            HttpsURLConnection.setDefaultSSLSocketFactory(instance.tls.getSocketFactory());
            System.setProperty("serverApi.address", "http://127.0.0.1:" + instance.server.getAddress().getPort());
        }
        return instance;
    }

    /** Answers the proxy's CONNECT, then joins the connection to the TLS server both ways. */
    private void tunnel(Socket client) {
        try (client; Socket upstream = new Socket("127.0.0.1", secure.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int matched = 0; matched < 4; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> {
                try {
                    upstream.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException e) {
                    // the connection has ended
                }
            });
            back.setDaemon(true);
            back.start();
            in.transferTo(upstream.getOutputStream());
            upstream.shutdownOutput();
            back.join();
        } catch (IOException | InterruptedException e) {
            // the connection has ended
        }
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
