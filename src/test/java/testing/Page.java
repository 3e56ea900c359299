/*
 * Fake page for tests: it registers itself with SDK when built and keeps every script passed to
 * evalJS. A test can then read back what a plugin sent to a callback id. callback scans the
 * recorded scripts for the callbackFromNative(id,status,payload,keep) form that JSUtil writes and
 * returns the payload text.
 */
package testing;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A page of the web front end, as the host opens it: it records each script it is given. */
public class Page implements IWebview {
    /**
     * Group 1 is the quoted id, group 2 the status, group 3 the payload and group 4 the keep flag.
     * The .* is greedy and DOTALL lets payloads span lines, so
     * callbackFromNative("cb",1,{"a":[1,2]},false) gives {"a":[1,2]} as group 3.
     */
    private static final Pattern CALLBACK = Pattern.compile("callbackFromNative\\((\".*?\"),(\\d+),(.*),(true|false)\\)", Pattern.DOTALL);
    public final List<String> scripts = new ArrayList<>();
    private final Activity activity;
    private final String frameId;

    public Page(Activity activity, String frameId) {
        this.activity = activity;
        this.frameId = frameId;
        SDK.openWebview(this);
    }

    public void close() {
        SDK.closeWebview(this);
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public synchronized void evalJS(String script) {
        scripts.add(script);
    }

    @Override
    public String obtainFrameId() {
        return frameId;
    }

    /** The payload of the last callback for that id, as JSON text. */
    public synchronized String callback(String id) {
        // Scanning newest first means an id answered several times with keepCallback gives its
        // latest payload.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            Matcher m = CALLBACK.matcher(scripts.get(i));
            // The id is compared in its quoted form, as JSUtil writes it, so ids containing quotes
            // or backslashes still match.
            if (m.matches() && m.group(1).equals(JSONObject.quote(id))) {
                return m.group(3);
            }
        }
        return null;
    }

    public JSONObject callbackObject(String id) throws Exception {
        // Throws when no callback was recorded for the id, or when its payload is not a JSON
        // object, such as a quoted string.
        return new JSONObject(callback(id));
    }

    public static JSONArray args(Object... values) {
        return new JSONArray(java.util.Arrays.asList(values));
    }
}
