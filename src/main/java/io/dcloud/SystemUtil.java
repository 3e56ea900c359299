package io.dcloud;

import android.os.Build;

/**
 * The phone's brand, model and Android version, for the crash log.
 */
public class SystemUtil {
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }
}
