/*
 * Static wrappers over android.util.Log. Each level passes LOGGER.getCommonTag() as the Log tag
 * and prefixes the message with the caller's tag in brackets, so tag "Session" and text "start"
 * log "[Session] start". The long names debug, info, warn, error and fatal only delegate to d, i,
 * w, e and wtf.
 */
package cn.jiguang.analytics.android.log;

import android.util.Log;

/**
 * The package's log calls. Each goes under AppLogger's common tag, with the caller's tag before the
 * text.
 */
public final class Logger {
    /**
     * One shared instance supplies the Log tag for every call.
     */
    private static final AppLogger LOGGER = new AppLogger();

    private static String text(String tag, String text) {
        return "[" + tag + "] " + text;
    }

    public static void v(String tag, String text) {
        Log.v(LOGGER.getCommonTag(), text(tag, text));
    }

    public static void d(String tag, String text) {
        Log.d(LOGGER.getCommonTag(), text(tag, text));
    }

    public static void i(String tag, String text) {
        Log.i(LOGGER.getCommonTag(), text(tag, text));
    }

    public static void w(String tag, String text) {
        Log.w(LOGGER.getCommonTag(), text(tag, text));
    }

    public static void e(String tag, String text) {
        Log.e(LOGGER.getCommonTag(), text(tag, text));
    }

    public static void wtf(String tag, String text) {
        Log.wtf(LOGGER.getCommonTag(), text(tag, text));
    }

    public static void debug(String tag, String text) {
        d(tag, text);
    }

    public static void info(String tag, String text) {
        i(tag, text);
    }

    public static void warn(String tag, String text) {
        w(tag, text);
    }

    public static void error(String tag, String text) {
        e(tag, text);
    }

    public static void error(String tag, String text, Throwable throwable) {
        // Only this overload forwards a Throwable, so the stack trace ends up in the log entry.
        Log.e(LOGGER.getCommonTag(), text(tag, text), throwable);
    }

    public static void fatal(String tag, String text) {
        wtf(tag, text);
    }
}
