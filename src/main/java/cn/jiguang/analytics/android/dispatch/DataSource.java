package cn.jiguang.analytics.android.dispatch;

/**
 * A source of report data, registered with ReportManager and asked for its data at each report.
 */
public abstract class DataSource {
    /** A JSONObject, a JSONArray of them, or null when there is nothing to report. */
    public abstract Object getData();
}
