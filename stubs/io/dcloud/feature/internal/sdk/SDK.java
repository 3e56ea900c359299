package io.dcloud.feature.internal.sdk;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DCloud 5+ runtime's registry of the pages it has opened, in the one running
 * app. The host calls openWebview for each page it opens and closeWebview when it closes one.
 */
public class SDK {
    private static final String APP_ID = "app";
    private static final List<IWebview> webviews = new ArrayList<>();

    public static synchronized void openWebview(IWebview webview) {
        webviews.add(webview);
    }

    public static synchronized void closeWebview(IWebview webview) {
        webviews.remove(webview);
    }

    public static String obtainCurrentRunnbingAppId() {
        return APP_ID;
    }

    /** The open page of that app whose frame id is frameId, or null. */
    public static synchronized IWebview obtainWebview(String appId, String frameId) {
        if (APP_ID.equals(appId)) {
            for (IWebview webview : webviews) {
                if (webview.obtainFrameId().equals(frameId)) {
                    return webview;
                }
            }
        }
        return null;
    }

    public static synchronized List<IWebview> obtainAllIWebview() {
        return new ArrayList<>(webviews);
    }
}
