package cn.jiguang.analytics.android;

/**
 * Analytics settings.
 */
public final class AnalyticsConfig {
    /** How long, in milliseconds, a paused session may still resume; after that a new one starts. */
    public static long sessionTimeout = 30 * 1000L;
}
