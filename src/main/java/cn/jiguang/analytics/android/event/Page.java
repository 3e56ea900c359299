/*
 * Holds one page visit, filled through setters, and turns it into a report object with toJson.
 * Times are kept in milliseconds but written in whole seconds. The previous page appears in the
 * JSON by name only. Traffic is written as the difference between the end and start snapshots, and
 * only when both exist.
 */
package cn.jiguang.analytics.android.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One visit of a page within a session: when it started and ended, its place in the session, the
 * page before it, and the device snapshots at either end.
 */
public final class Page implements Serializable {
    private String pageName;
    private long startTime;
    private long endTime;
    private int index;
    /**
     * Only this page's name reaches the JSON, so the chain of earlier pages is not nested in the
     * output.
     */
    private Page prePage;
    private DeviceInfo startStats;
    private DeviceInfo endStats;

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPrePage(Page prePage) {
        this.prePage = prePage;
    }

    public void setStartStats(DeviceInfo startStats) {
        this.startStats = startStats;
    }

    public void setEndStats(DeviceInfo endStats) {
        this.endStats = endStats;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("page_name", pageName);
            // Integer division truncates toward zero, e.g. 12345 ms is written as 12.
            json.put("start_time", startTime / 1000);
            json.put("end_time", endTime / 1000);
            json.put("index", index);
            // An empty string, not null, marks a page with no predecessor.
            json.put("pre_page", prePage == null ? "" : prePage.getPageName());
            if (startStats != null && endStats != null) {
                // The difference is clamped at zero: start 5000 and end 3000 gives 0 instead of
                // -2000.
                json.put("uid_rx_bytes", Math.max(0L, endStats.getUidRxBytes() - startStats.getUidRxBytes()));
                json.put("uid_tx_bytes", Math.max(0L, endStats.getUidTxBytes() - startStats.getUidTxBytes()));
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and the object is returned with the keys put before
            // the failure.
            e.printStackTrace();
        }
        return json;
    }
}
