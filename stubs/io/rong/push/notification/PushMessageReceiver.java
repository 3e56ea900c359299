package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the IM kit's push receiver. The kit's push service broadcasts ACTION_ARRIVED when a
 * notification arrives and ACTION_CLICKED when the user taps it, with the notification in
 * EXTRA_MESSAGE; the app registers its subclass on both actions.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String ACTION_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationMessage message = (PushNotificationMessage) intent.getSerializableExtra(EXTRA_MESSAGE);
        if (ACTION_ARRIVED.equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        } else if (ACTION_CLICKED.equals(intent.getAction())) {
            onNotificationMessageClicked(context, message);
        }
    }

    /** @return true when the app shows the notification itself */
    public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

    /** @return true when the app handles the tap itself */
    public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);
}
