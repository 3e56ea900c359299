/*
 * Hosts a chat screen that is opened from a page of the web app container. It reads the
 * conversation type and target from the intent's data URI and the doctor flags from the extras,
 * then sets up the title bar. It reports back to the web pages by evaluating JavaScript in them.
 * The back button and the back key run backH5, and the info button runs showInfo; each one
 * evaluates a script and then posts FINISH to mHandler, which closes the activity after a delay.
 * Online-status updates arrive as EventMessage posts through EventBus, which is registered in init
 * and unregistered in onDestroy.
 */
package com.welvitor.push;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.qianqi.fs.R;

import de.greenrobot.event.EventBus;

import io.dcloud.StatusBarTools;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationActivity extends FragmentActivity implements View.OnClickListener {


    private TextView mTextView;
    private ImageButton mTextViewBack;
    private ImageButton mInfo;
    private ImageButton mTel;
    private ImageButton mEmpty;
    private TextView isOnLine;
    private String theId;
    private String theType;
    private String title;
    private String webId = "";
    private String careTel = null;
    /**
     * Both flags are compared with equals("1"), so the extras must supply them; a missing one
     * would be null and the comparison would throw.
     */
    private String isDoctor;
    private String isDoctorGroup;
    /**
     * getInt returns 0 when the extra is absent, so a missing value acts like 0 and, when isDoctor
     * is "1", makes the isOnLine label visible.
     */
    int doctorOnLine;
    private Toast conversationToast = null;
    private String[] telPermission = new String[]{
            Manifest.permission.CALL_PHONE,
    };

    /**
     * FINISH is the only message value that mHandler acts on.
     */
    private static final int FINISH = 1;

    Map<String, String> map = new HashMap<>();
    /**
     * On FINISH it waits another 500 ms before finishing. A close that first hides the keyboard
     * therefore takes about 600 ms in total (a 100 ms delayed send plus 500 ms), and one without
     * the keyboard takes about 500 ms.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FINISH) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConversationActivity.this.finish();
                    }
                }, 500);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    private void init() {

        // Registering lets onEventMainThread receive EventMessage posts; onDestroy must undo this,
        // or EventBus keeps a reference to the activity.
        EventBus.getDefault().register(this);
        // requestWindowFeature has to run before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_conversation);
        StatusBarTools.setWindowBackground(this, "headerbg0");
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // getExtras returns null when the intent carries no extras, so every caller must send
        // them.
        Bundle bundle = intent.getExtras();
        webId = bundle.getString("webId");
        careTel = bundle.getString("careTel");
        isDoctor = bundle.getString("isDoctor");
        isDoctorGroup = bundle.getString("isDoctorGroup");
        doctorOnLine = bundle.getInt("isOnline");
        // For a path such as "/conversation/private", split gives ["", "conversation", "private"],
        // so index 2 is the type; a path with fewer parts would throw.
        theType = uri.getPath().split("/")[2];
        theId = uri.getQueryParameter("targetId");
        title = uri.getQueryParameter("title");
        mTextView = (TextView) findViewById(R.id.title);
        mTextView.setText(getIntent().getData().getQueryParameter("title"));
        mTextViewBack = (ImageButton) findViewById(R.id.back);
        mInfo = (ImageButton) findViewById(R.id.conversation_info);
        mTel = (ImageButton) findViewById(R.id.conversation_tel);
        mEmpty = (ImageButton) findViewById(R.id.empty);
        isOnLine = (TextView) findViewById(R.id.isOnLine);
        // Example: isOnline 0 with isDoctor "1" shows the label; isOnline 1, or isDoctor "0",
        // hides it with GONE.
        if (doctorOnLine == 0 && isDoctor.equals("1")) {
            isOnLine.setVisibility(View.VISIBLE);
        } else {
            isOnLine.setVisibility(View.GONE);
        }
        // INVISIBLE, unlike GONE, keeps the button's space in the title bar, so the layout does
        // not shift when the button is hidden.
        if (isDoctorGroup.equals("1")) {
            mInfo.setImageDrawable(getResources().getDrawable(R.drawable.group_setting));
            mInfo.setOnClickListener(this);
            mInfo.setVisibility(View.VISIBLE);
        } else {
            mInfo.setVisibility(View.INVISIBLE);
        }
        // The phone button stays invisible, but its click listener is still set below.
        mTel.setVisibility(View.INVISIBLE);
        mEmpty.setVisibility(View.INVISIBLE);
        mTextViewBack.setOnClickListener(this);
        mTel.setOnClickListener(this);
    }

    /**
     * EventBus calls this on the main thread for each EventMessage posted. The local doctorOnLine
     * shadows the field, so the field keeps the value read in init.
     */
    public void onEventMainThread(EventMessage eventMessage) {
        int doctorOnLine = eventMessage.getMessage();
        if (doctorOnLine == 0 && isDoctor.equals("1")) {
            isOnLine.setVisibility(View.VISIBLE);
        } else {
            isOnLine.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id fall through and do nothing.
        switch (v.getId()) {
            case R.id.back:
                backH5();
                break;
            case R.id.conversation_info:
                showInfo();
                break;
            case R.id.conversation_tel:
                callWelviTor();
                break;
        }
    }

    // 转义JS单引号字符串中的特殊字符
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The lookup starts with the web view whose id is webId. It then scans all web views, and any
     * frame id that contains webId replaces the result, so the last match wins. When nothing is
     * found, no script runs and the activity stays open.
     */
    private void showInfo() {
        Log.d("gourpChat", "clickButton");
        IWebview messageWeb = SDK.obtainWebview(SDK.obtainCurrentRunnbingAppId(), webId);
        List<IWebview> iws = SDK.obtainAllIWebview();
        for (int i = 0; i < iws.size(); i++) {
            IWebview iww = iws.get(i);
            String path = iww.obtainFrameId();
            if (path.contains(webId)) {
                messageWeb = iww;
            }
        }
        if (messageWeb != null) {
            // Each argument is escaped because it sits inside single quotes; for example, a title
            // of Tom's becomes 'Tom\'s'.
            String strJs = String.format("openInfo('%s', '%s', '%s','%s')", escapeJs(theId), escapeJs(theType), escapeJs(title), escapeJs(isDoctorGroup));
            messageWeb.evalJS(strJs);
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // When the input method is active, the keyboard is hidden first and FINISH is sent 100
            // ms later so the keyboard can close before the activity does.
            boolean isOpen = imm.isActive();
            if (isOpen) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                mHandler.sendEmptyMessageDelayed(FINISH, 100);
            } else {
                mHandler.sendEmptyMessage(FINISH);
            }
        }
    }

    private void callWelviTor() {
        // Without careTel the button does nothing. Runtime permissions exist only from API 23 (M);
        // on earlier versions the permission is granted at install, so the call goes ahead
        // directly.
        if (careTel != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if(ActivityCompat.checkSelfPermission(ConversationActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                    askPermission();
                }else{
                    callCareTel();
                }
            }else{
                callCareTel();
            }

        }
    }

    /**
     * ACTION_CALL dials straight away without a confirmation screen, which is why it needs
     * CALL_PHONE.
     */
    public void callCareTel() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + careTel));
        startActivity(intent);
    }

    public void askPermission(){
        // Request code 1 is the one that onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, telPermission, 1);
    }

    /**
     * Finishing is only scheduled through mHandler, so both scripts below run before the activity
     * closes. In the scan, the else-if means a frame whose id matches both names counts only as
     * the message list. newMsgTop gets the id and type, and the opener gets chatClose.
     */
    private void backH5() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            mHandler.sendEmptyMessageDelayed(FINISH, 100);
        } else {
            mHandler.sendEmptyMessage(FINISH);
        }
        IWebview messageWeb = SDK.obtainWebview(SDK.obtainCurrentRunnbingAppId(), "message:messageList.html");
        IWebview opener = SDK.obtainWebview(SDK.obtainCurrentRunnbingAppId(), webId);
        List<IWebview> iws = SDK.obtainAllIWebview();
        for (int i = 0; i < iws.size(); i++) {
            IWebview iww = iws.get(i);
            String path = iww.obtainFrameId();
            if (path.contains("message:messageList.html")) {
                messageWeb = iww;
            } else if (path.contains(webId)) {
                opener = iww;
            }
        }
        if (messageWeb != null) {
            String strJs = String.format("newMsgTop('%s','%s')", escapeJs(theId), escapeJs(theType));
            messageWeb.evalJS(strJs);
        }
        if (opener != null) {
            String openerJS = "chatClose()";
            opener.evalJS(openerJS);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // telPermission holds a single permission, so grantResults has at most one entry and a
        // grant leads to exactly one call. An empty result, as when the request is cancelled, does
        // nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the rationale can still be shown, asks again and stops. If it was permanently denied,
        // a toast points to settings. An existing toast gets its text replaced and is shown again.
        if(requestCode == 1){
            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[i]);
                    if(showRequestPermission){
                        askPermission();
                        return;
                    }else{
                        if(conversationToast == null){
                            conversationToast = Toast.makeText(ConversationActivity.this,"电话权限已被禁止,请在设置中打开",Toast.LENGTH_SHORT);
                        }else{
                            conversationToast.setText("电话权限已被禁止,请在设置中打开");
                        }
                        conversationToast.show();
                    }
                }else {
                    callCareTel();
                }
            }
        }
    }

    /**
     * Every close, including the one from mHandler, goes through this, so it always uses no enter
     * animation and out_to_left as the exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.out_to_left);
    }

    @Override
    public void onBackPressed() {
        // The superclass handles the back press first. backH5 then tells the web views and
        // schedules FINISH.
        super.onBackPressed();
        backH5();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
