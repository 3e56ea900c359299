/*
 * Single-method callback through which Permission.show delivers its boolean result.
 */
package com.welvitor.permissionUtil.activity;

public interface PermissionFinishBack {
    void onPermissionFinish(boolean ps);
}
