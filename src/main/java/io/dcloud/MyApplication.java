package io.dcloud;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import io.rong.imkit.RongIM;

/**
 * The app's Application: it starts the IM kit, creates the "chat" notification channel that Push
 * posts to, and counts the app's started activities, so that plugins can ask whether the app is in
 * the foreground.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static MyApplication application;
    private int startedActivities = 0;

    public static MyApplication getApplication() {
        return application;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        registerActivityLifecycleCallbacks(this);
        RongIM.init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("chat", "聊天消息", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /** True while at least one of the app's activities is started. */
    public boolean isForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
