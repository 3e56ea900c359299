/*
 * Exposes two methods to a web page through the plugin host: test returns a fixed JS string, and
 * pluginStartPicker starts the image picker with the compress step. It reads its options from the
 * JS argument array and reports the chosen image's path back to the page's callback.
 */
package com.welvitor.camera;

import android.app.Activity;

import com.welvitor.camera.activity.ImagePickFinishCallBack;
import com.welvitor.camera.activity.ImagePickerActivity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlugImagePicker extends StandardFeature {
	public String test(IWebview pWebview,JSONArray array) { 
		return JSUtil.wrapJsVar("Html5 Plus Plugin Hello1!");
	}

	public void pluginStartPicker(IWebview pWebview,JSONArray array) {
		// The arguments are read by position: callback id, capture flag, image flag, output path.
		// Missing entries fall back to "", false, 0 and "".
		final String CallBackID = array.optString(0, "");
		boolean isCapture = array.optBoolean(1,false);
		int imgFlag = array.optInt(2, 0);
		String intoPath = array.optString(3,"");
		// The chosen image is scaled and re-encoded into intoPath.
		new ImagePickerActivity().show((Activity) pWebview.getContext(),ImagePickerActivity.FURTHER_ACTION_COMPRESS, isCapture, imgFlag, intoPath, new ImagePickFinishCallBack() {
			public void onPickFinish(String imagePath) {
				// On failure onFinish passes the empty-string literal, and then no JS callback is
				// sent at all, so the page hears nothing.
				if (imagePath != ""){
					JSONObject jo = new JSONObject();
					try {
						jo.putOpt("imagePath", imagePath);
						JSUtil.execCallback(pWebview, CallBackID,jo, JSUtil.OK, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
