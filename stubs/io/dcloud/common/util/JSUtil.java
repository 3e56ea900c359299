package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the DCloud 5+ runtime's helper that answers the page. A callback is one script that
 * hands the page's callback function its id, the status, the payload and the keep flag.
 */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    /** The value as a JavaScript string literal, for a synchronous answer. */
    public static String wrapJsVar(String value) {
        return JSONObject.quote(value);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONObject data, int status, boolean keepCallback) {
        callback(webview, callbackId, String.valueOf(data), status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, JSONArray data, int status, boolean keepCallback) {
        callback(webview, callbackId, String.valueOf(data), status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, String data, int status, boolean keepCallback) {
        callback(webview, callbackId, JSONObject.quote(data), status, keepCallback);
    }

    private static void callback(IWebview webview, String callbackId, String payload, int status, boolean keepCallback) {
        webview.evalJS("callbackFromNative(" + JSONObject.quote(callbackId) + "," + status + "," + payload + "," + keepCallback + ")");
    }
}
