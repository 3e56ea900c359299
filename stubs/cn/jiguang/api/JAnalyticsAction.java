package cn.jiguang.api;

import android.content.Context;

/**
 * Stand-in for the push core SDK's hook through which it hands activity pauses, resumes and status
 * changes to the analytics SDK.
 */
public interface JAnalyticsAction {
    void dispatchPause(Context context);

    void dispatchResume(Context context);

    void dispatchStatus(Context context, String status);
}
