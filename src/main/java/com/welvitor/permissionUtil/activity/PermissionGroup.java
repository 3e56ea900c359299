/*
 * Maps a group code from 0 to 8 to a display name and an array of Android manifest permission
 * strings. A caller first calls setPermission with one of the code constants, then reads getName
 * and getPermission. On a new object both getters return null until setPermission matches a code.
 * The arrays are per-instance fields, so each object hands out its own arrays.
 */
package com.welvitor.permissionUtil.activity;

import android.Manifest;

public class PermissionGroup {
    /**
     * Package-private codes for setPermission; each picks one of the arrays below together with a
     * Chinese display name.
     */
    static final int CONTACTS=0;
    static final int PHONE=1;
    static final int CALENDAR=2; //行事历
    static final int CAMERA=3;
    static final int SENSORS=4; // 传感器
    static final int LOCATION=5; // 位置
    static final int STORAGE=6; //  存储
    static final int MICROPHONE=7; // 麦克风
    static final int SMS=8; // 获取手机信息

    private String name; // 接下啦 显示 中文名称
    private  String[] permissions; // 需要设置的权限

    private  String[] contactsPermission={
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_CONTACTS,
    };

    private String[] phonePermission={
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.USE_SIP,
        Manifest.permission.PROCESS_OUTGOING_CALLS,
        Manifest.permission.ADD_VOICEMAIL,
    };

    private String[] calendarPermission={
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
    };

    /**
     * The camera group also carries both external storage permissions, so it overlaps
     * storagePermission.
     */
    private String[] cameraPermission={
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private String[] sensorsPermission={
        Manifest.permission.BODY_SENSORS,
    };

    private String[] locationPermission={
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private String[] storagePermission={
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private String[] microphonePermission={
        Manifest.permission.RECORD_AUDIO,
    };

    private String[] smsPermission={
        Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_WAP_PUSH,
        Manifest.permission.RECEIVE_MMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.SEND_SMS,
    };


    /**
     * With no default case, an unknown code leaves name and permissions as they were. For example,
     * setPermission(9) after setPermission(3) still reports 相机 and the camera array, and on a new
     * object both stay null.
     */
    public  void setPermission(int permission){
        switch (permission){
            case CONTACTS:
                name="读取联系人";
                this.permissions=contactsPermission;
                break;
            case PHONE:
                name="电话";
                this.permissions=phonePermission;
                break;
            case CALENDAR:
                name="日历";
                this.permissions=calendarPermission;
                break;
            case CAMERA:
                name="相机";
                this.permissions=cameraPermission;
                break;
            case SENSORS:
                name="传感器";
                this.permissions=sensorsPermission;
                break;
            case LOCATION:
                name="位置";
                this.permissions=locationPermission;
                break;
            case STORAGE:
                name="手机存储";
                this.permissions=storagePermission;
                break;
            case MICROPHONE:
                name="麦克风";
                this.permissions=microphonePermission;
                break;
            case SMS:
                name="获取手机信息";
                this.permissions=smsPermission;
                break;
        }
    }
    /**
     * Returns the field's array itself, so a caller that changes its elements changes what later
     * calls on this object return.
     */
    public  String[] getPermission(){
        return this.permissions;
    }

    public  String getName(){
        return this.name;
    }
}
