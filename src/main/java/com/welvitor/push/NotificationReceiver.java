/*
 * Handles push notification events from the IM push service. An arriving notification is only
 * logged, and false is returned so the push library keeps its own handling. A tap always opens the
 * app's MainActivity and returns true to mark the click as handled.
 */
package com.welvitor.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.dcloud.MainActivity;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

public class NotificationReceiver extends PushMessageReceiver {
    @Override
    public boolean onNotificationMessageArrived(Context context, PushNotificationMessage pushNotificationMessage) {
        Log.d("sssssssssss", "ssssssssss");
        return false;
    }

    @Override
    public boolean onNotificationMessageClicked(Context context, PushNotificationMessage pushNotificationMessage) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because the context a receiver gets is not an Activity.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(resultIntent);
        return true;
    }
}
