/*
 * Robolectric tests that call the device plugins the way the web page does. Each plugin method
 * gets the shared page and an argument array, and answers through a callback id that
 * page.callbackObject reads back. The fields main, mainController and page and the helpers await
 * and awaitStarted come from AppTest. The tests cover the step service's start, read and stop
 * cycle, permission groups, toast, log and foreground queries, and the window background.
 */
package com.welvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.today.step.lib.TodayStepService;
import com.welvitor.h5Log.TestLog;
import com.welvitor.isForeground.isForeground;
import com.welvitor.jibu.pluginStepCounter;
import com.welvitor.nativeToast.nativeToast;
import com.welvitor.permissionUtil.PermissionUtil;
import com.welvitor.permissionUtil.activity.Permission;

import io.dcloud.StatusBarTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import testing.AppTest;
import testing.Page;

public class DevicePluginsTest extends AppTest {

    @Test
    public void stepCounterServiceRecordsTheSensorsSteps() throws Exception {
        Application app = main.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers a shadow TYPE_STEP_COUNTER sensor so the step service can find one; sensor
        // events are later pushed to its listeners by hand.
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        ServiceController<TodayStepService> service = Robolectric.buildService(TodayStepService.class).create();
        // Robolectric performs no real binding, so the service's component is mapped to the binder
        // from onBind, letting the plugin's bindService reach it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TodayStepService.class), service.get().onBind(null));

        pluginStepCounter steps = new pluginStepCounter();
        // Stopping before any start still answers code 0.
        steps.stopStepService(page, Page.args("idle"));
        assertEquals(0, page.callbackObject("idle").getInt("code"));
        // Before a start, a read answers code -1 with an empty data array.
        steps.getStepDatasByTime(page, Page.args("early", 0));
        assertEquals(-1, page.callbackObject("early").getInt("code"));
        assertEquals(0, page.callbackObject("early").getJSONArray("data").length());

        steps.startStepService(page, Page.args("start"));
        assertEquals(0, page.callbackObject("start").getInt("code"));
        // The plugin starts the service, not only binds it.
        assertEquals(TodayStepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The binding completes later, so the read is retried through await until one answers code
        // 0.
        await(() -> {
            steps.getStepDatasByTime(page, Page.args("bound", 0));
            return page.callbackObject("bound").getInt("code") == 0;
        });

        // Two readings of the cumulative counter, 120 then 135, with since taken between them and
        // short sleeps so the timestamps differ.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{120}).build());
        Thread.sleep(5);
        long since = System.currentTimeMillis();
        Thread.sleep(5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{135}).build());
        // Only the record after since comes back, and stepNum carries the raw sensor value 135,
        // not the difference of 15.
        steps.getStepDatasByTime(page, Page.args("since", since));
        JSONArray data = page.callbackObject("since").getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals(135, data.getJSONObject(0).getLong("stepNum"));

        steps.stopStepService(page, Page.args("stop"));
        assertEquals(0, page.callbackObject("stop").getInt("code"));
        // Stopping unbinds the single connection and stops the service; a second stop still
        // answers 0, and a read fails again with -1.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(TodayStepService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        steps.stopStepService(page, Page.args("again"));
        assertEquals(0, page.callbackObject("again").getInt("code"));
        steps.getStepDatasByTime(page, Page.args("stopped", 0));
        assertEquals(-1, page.callbackObject("stopped").getInt("code"));
    }

    private Permission askFor(String group, String callbackId) throws Exception {
        // setPermission starts the Permission activity from main.
        new PermissionUtil().setPermission(page, Page.args(callbackId, group));
        // The intent main started is used to build a real Permission, so its onCreate runs the
        // check.
        return Robolectric.buildActivity(Permission.class, awaitStarted(main)).setup().get();
    }

    @Test
    public void permissionGroupsAnswerWhetherGranted() throws Exception {
        Permission camera = askFor(PermissionUtil.CAMERA, "camera");
        // The camera group is requested as a whole, with CAMERA as its first entry.
        String[] asked = shadowOf(camera).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        camera.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(page.callbackObject("camera").getBoolean("ps"));
        assertTrue(camera.isFinishing());

        Permission sd = askFor(PermissionUtil.SD, "sd");
        asked = shadowOf(sd).getLastRequestedPermission().requestedPermissions;
        // One denial among the storage results gives ps false and the toast naming the storage
        // group.
        sd.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(page.callbackObject("sd").getBoolean("ps"));
        assertEquals("手机存储权限已被禁止,请在设置中打开", ShadowToast.getTextOfLatestToast());

        // With both storage permissions granted beforehand, onCreate answers true at once and
        // never issues a request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Permission granted = askFor(PermissionUtil.SD, "granted");
        assertTrue(page.callbackObject("granted").getBoolean("ps"));
        assertEquals(null, shadowOf(granted).getLastRequestedPermission());
        // A group name that isn't camera or sd answers false.
        askFor("contacts", "unknown");
        assertFalse(page.callbackObject("unknown").getBoolean("ps"));
    }

    @Test
    public void toastLogAndForeground() throws Exception {
        nativeToast toast = new nativeToast();
        // Two quick toasts: the shown text is the second one's.
        toast.showNativeToast(page, Page.args("第一条"));
        toast.showNativeToast(page, Page.args("第二条"));
        assertEquals("第二条", ShadowToast.getTextOfLatestToast());
        // The latest toast is also the first one the application showed, so both calls went
        // through one reused Toast.
        assertSame(ShadowToast.getLatestToast(), shadowOf(main.getApplication()).getShownToasts().get(0));
        // test answers synchronously with a JSON-quoted string.
        assertEquals("\"Html5 Plus Plugin Hello1!\"", toast.test(page, new JSONArray()));

        // The arguments are callback id, tag and message; the message is expected at debug level
        // under the given tag.
        new TestLog().androidLog(page, Page.args("x", "h5", "页面已加载"));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("h5").get(0);
        assertEquals(Log.DEBUG, item.type);
        assertEquals("页面已加载", item.msg);

        isForeground foreground = new isForeground();
        foreground.isForeground(page, Page.args("on"));
        assertTrue(page.callbackObject("on").getBoolean("isForeground"));
        // After main is paused and stopped no activity is started, so the second query answers
        // false.
        mainController.pause().stop();
        foreground.isForeground(page, Page.args("off"));
        assertFalse(page.callbackObject("off").getBoolean("isForeground"));
    }

    @Test
    public void headerBackgroundFillsTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Drawable before = activity.getWindow().getDecorView().getBackground();
        // An unknown drawable name leaves the existing background object in place.
        StatusBarTools.setWindowBackground(activity, "no_such_header");
        assertSame(before, activity.getWindow().getDecorView().getBackground());

        // headerbg0 becomes a bitmap background scaled to exactly the screen's pixel width and
        // height.
        StatusBarTools.setWindowBackground(activity, "headerbg0");
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        BitmapDrawable header = (BitmapDrawable) activity.getWindow().getDecorView().getBackground();
        assertNotNull(header);
        assertEquals(screen.widthPixels, header.getBitmap().getWidth());
        assertEquals(screen.heightPixels, header.getBitmap().getHeight());
    }
}
