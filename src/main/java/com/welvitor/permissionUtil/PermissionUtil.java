/*
 * Lets JavaScript request a permission. setPermission takes the callback id at array index 0 and a
 * permission string at index 1, and passes that string to Permission.show with the webview's
 * activity. It answers later with an object like {ps: true}, once the anonymous
 * PermissionFinishBack is called.
 */
package com.welvitor.permissionUtil;

import android.app.Activity;

import com.welvitor.permissionUtil.activity.Permission;
import com.welvitor.permissionUtil.activity.PermissionFinishBack;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PermissionUtil extends StandardFeature {
    public static final String CAMERA="camera";
    public static final String SD="sd";

    public String test(IWebview pWebview, JSONArray array){
        return JSUtil.wrapJsVar("Html5 Plus Plugin Hello1!");
    }
    public  void setPermission(final  IWebview pWebview, JSONArray array){

        // The webview's context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity)pWebview.getContext();


        final String CallBackID = array.optString(0,"");
        String str =array.optString(1,"");


        // No reply is sent here, so JavaScript hears back only when Permission calls
        // onPermissionFinish.
        new Permission().show(activity, str, new PermissionFinishBack(){
            @Override
            public void onPermissionFinish(boolean ps) {
                JSONObject jo=new JSONObject();

                try{
                    jo.putOpt("ps",ps);
                    JSUtil.execCallback(pWebview,CallBackID,jo,JSUtil.OK,false);
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

}
