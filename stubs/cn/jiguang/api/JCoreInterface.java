package cn.jiguang.api;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;

/**
 * Plain stand-in for the push core SDK and its report server, which are not rebuilt. This app
 * registers no app key with it, so it is never validly registered and reports go nowhere.
 */
public class JCoreInterface {
    private static JAnalyticsAction analysisAction;

    public static void setAnalysisAction(JAnalyticsAction action) {
        analysisAction = action;
    }

    public static boolean isValidRegistered() {
        return getAppKey() != null;
    }

    public static String getAppKey() {
        return null;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The report time in seconds. */
    public static long getReportTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static void reportHttpData(Context context, JSONArray data, String sdkType) {
        Log.i("JCoreInterface", "no report server: dropped " + data.length() + " " + sdkType + " records");
    }
}
