package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the DCloud 5+ runtime's page handle. The host implements it for each webview it
 * opens.
 */
public interface IWebview {
    Context getContext();

    Activity getActivity();

    /** Runs a script in the page. */
    void evalJS(String script);

    /** The frame id of the page, such as "message:messageList.html". */
    String obtainFrameId();
}
