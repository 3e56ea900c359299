/*
 * Reports to JavaScript whether MyApplication says the app is in the foreground, answering the
 * callback id in array index 0 once with an object like {isForeground: true}.
 */
package com.welvitor.isForeground;

import io.dcloud.MyApplication;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class isForeground extends StandardFeature {

    public void isForeground(IWebview pWebview, JSONArray array){
        final String CallBackID = array.optString(0, "");
        final JSONObject jo=new JSONObject();
        boolean foreground = MyApplication.getApplication().isForeground();
        try {
            jo.put("isForeground",foreground);
        } catch (JSONException e){
            e.printStackTrace();
        }
        // The callback is sent even if the put failed, in which case the object is empty.
        JSUtil.execCallback(pWebview,CallBackID,jo,JSUtil.OK,false);
    }
}
