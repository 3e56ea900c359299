/*
 * Writes an Android debug log line using array index 1 as the tag and index 2 as the message;
 * missing entries become empty strings.
 */
package com.welvitor.h5Log;

import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;

public class TestLog extends StandardFeature {
    public  void androidLog(IWebview pWebview, JSONArray array){
        String mess = array.optString(2,"");
        String logTag = array.optString(1,"");
        Log.d(logTag,mess);
    }
}
