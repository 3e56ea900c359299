/*
 * show stores the callback in a static field and starts a new Permission activity carrying the
 * group name. That activity maps the name to a PermissionGroup, checks each permission, and either
 * answers at once or asks the system for the whole group. Every path ends in answer, which calls
 * the stored callback and finishes. Because the callback is static, a second show before the first
 * answer replaces it.
 */
package com.welvitor.permissionUtil.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.welvitor.permissionUtil.PermissionUtil;

/**
 * Asks for a permission group ("camera" or "sd") and answers whether all of it is granted, then
 * finishes.
 */
public class Permission extends Activity {
    private static final String GROUP = "group";
    private static final int REQUEST_CODE = 1;
    /**
     * Static because show() runs on an instance that is never started. The instance the system
     * creates from the intent reads the callback here.
     */
    private static PermissionFinishBack callBack;
    private PermissionGroup group;

    public void show(Activity activity, String group, PermissionFinishBack callBack) {
        Permission.callBack = callBack;
        Intent intent = new Intent(activity, Permission.class);
        intent.putExtra(GROUP, group);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = getIntent().getStringExtra(GROUP);
        group = new PermissionGroup();
        if (PermissionUtil.CAMERA.equals(name)) {
            group.setPermission(PermissionGroup.CAMERA);
        } else if (PermissionUtil.SD.equals(name)) {
            group.setPermission(PermissionGroup.STORAGE);
        } else {
            // An unknown or missing group name answers false without asking the system.
            answer(false);
            return;
        }
        // As soon as one permission is missing, the whole group is requested and onCreate returns
        // to wait for onRequestPermissionsResult.
        for (String permission : group.getPermission()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, group.getPermission(), REQUEST_CODE);
                return;
            }
        }
        answer(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // A single denied entry makes the whole group denied.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            // The toast names the group through group.getName() before the callback is told false.
            Toast.makeText(this, group.getName() + "权限已被禁止,请在设置中打开", Toast.LENGTH_SHORT).show();
        }
        answer(granted);
    }

    /**
     * Reports the result to the static callback, if one is set, and always finishes.
     */
    private void answer(boolean granted) {
        if (callBack != null) {
            callBack.onPermissionFinish(granted);
        }
        finish();
    }
}
