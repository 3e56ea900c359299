/*
 * Adds a button to the chat extension bar of the IM kit that opens the phone dialer with the
 * number given to the constructor already filled in. The kit asks the plugin for its icon and
 * title, then calls onClick, which takes the context from the extension and passes it to
 * callCareTel; no activity result is expected back.
 */
package com.welvitor.push;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.qianqi.fs.R;

import io.rong.imkit.RongExtension;
import io.rong.imkit.plugin.IPluginModule;

/**
 * 拨打电话plugin
 *
 */
public class CallWelviTorPlugin implements IPluginModule {
    private String welvitorTel = null;
    private String[] telPermission = new String[]{
            Manifest.permission.CALL_PHONE,
    };
    public CallWelviTorPlugin(String tel){
        welvitorTel = tel;
    }

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.message_icon_callhuohuo_selector);
    }

    @Override
    public String obtainTitle(Context context) {
        return "拨打伙伙";
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        Context context = extension.getContext();
        callCareTel(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public  void callCareTel(Context context){
        Log.d("callCareTel", context.getClass().getName());
        // ACTION_DIAL only opens the dialer with the number filled in, so the user still confirms
        // the call and no CALL_PHONE check is made here.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + welvitorTel));
        // NEW_TASK lets the dialer start from a context that may not be an Activity, such as the
        // one taken from the extension.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
