/*
 * Exposes two calls to JavaScript: test returns a fixed greeting string synchronously, and
 * showNativeToast shows the message in array index 0 through BToast, using the webview's context.
 */
package com.welvitor.nativeToast;

import android.content.Context;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class nativeToast extends StandardFeature {
    public String test(IWebview pWebview, JSONArray array){
        return JSUtil.wrapJsVar("Html5 Plus Plugin Hello1!");
    }
    public  void showNativeToast(IWebview pWebview, JSONArray array){
        String mess = array.optString(0,"");
        Context context = pWebview.getContext();
        BToast.showText(context,mess);
    }
}
