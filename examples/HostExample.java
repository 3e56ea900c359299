import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import io.dcloud.MainActivity;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;
import io.rong.imkit.ImServer;

import backend.AppServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Does the DCloud runtime's part, and no more: starts the app as Android does, opens a page,
 * registers it, starts the app's server stand-in, lets the app's services be bound, then runs the
 * calls file (-Dcalls, one call a line: Feature action [json args]) against the plugins that
 * dcloud_properties.xml registers, printing each call, its synchronous answer or its error, and
 * every script the page receives. A failed call does not stop the run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final Pattern TOKEN = Pattern.compile("\\$token\\(([^)]*)\\)");

    /** A page of the web front end: it prints each script it is given, with its frame id. */
    static class PrintingPage implements IWebview {
        private final Activity activity;
        private final String frameId;

        PrintingPage(Activity activity, String frameId) {
            this.activity = activity;
            this.frameId = frameId;
        }

        public Context getContext() {
            return activity;
        }

        public Activity getActivity() {
            return activity;
        }

        public void evalJS(String script) {
            System.out.println("  [" + frameId + "] " + script);
        }

        public String obtainFrameId() {
            return frameId;
        }
    }

    @Test
    public void run() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IWebview page = new PrintingPage(main, "index.html");
        SDK.openWebview(page);
        AppServer.start();
        for (ServiceInfo info : main.getPackageManager().getPackageInfo(main.getPackageName(), PackageManager.GET_SERVICES).services) {
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
            Shadows.shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, info.name), service.onBind(null));
        }

        Map<String, String> features = new HashMap<>();
        try (InputStream in = main.getAssets().open("data/dcloud_properties.xml")) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("feature");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element feature = (Element) nodes.item(i);
                features.put(feature.getAttribute("name"), feature.getAttribute("value"));
            }
        }

        Map<String, Object> instances = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            StringBuffer args = new StringBuffer();
            Matcher token = TOKEN.matcher(parts.length > 2 ? parts[2] : "[]");
            while (token.find()) {
                token.appendReplacement(args, Matcher.quoteReplacement(ImServer.issueToken(token.group(1))));
            }
            token.appendTail(args);
            System.out.println("> " + parts[0] + " " + parts[1] + " " + args);

            String className = features.get(parts[0]);
            if (className == null) {
                System.out.println("  no such feature");
                continue;
            }
            Object plugin = instances.get(parts[0]);
            if (plugin == null) {
                plugin = Class.forName(className).getDeclaredConstructor().newInstance();
                instances.put(parts[0], plugin);
            }
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            try {
                Method action = plugin.getClass().getMethod(parts[1], IWebview.class, JSONArray.class);
                Object answer = action.invoke(plugin, page, new JSONArray(args.toString()));
                if (answer != null) {
                    System.out.println("  = " + answer);
                }
            } catch (InvocationTargetException e) {
                System.out.println("  ! " + e.getCause());
            } catch (Exception e) {
                System.out.println("  ! " + e);
            }
            settle(before);
        }
    }

    /** Runs the main looper and waits for the threads the call started, until all is quiet. */
    private static void settle(Set<Thread> before) throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
