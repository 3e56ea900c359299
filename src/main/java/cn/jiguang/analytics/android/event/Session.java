/*
 * Holds one session's page name, start and end times, visited pages and two device traffic
 * snapshots, and turns them into a JSON report. Callers fill the state through the setters, then
 * toJson reads the times, name and pages and calls buildStatsJson, which compares the start and
 * end snapshots. Every JSON key and toString label comes from the string table built in the static
 * block, looked up by index. setEndTime derives duration from whatever startTime holds at that
 * moment, so setStartTime should come first.
 */
package cn.jiguang.analytics.android.event;

import cn.jiguang.api.JCoreInterface;
import cn.jiguang.analytics.android.util.JsonUtils;
import cn.jiguang.analytics.android.util.ValueUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Session implements EventSource {

    /**
     * Filled once by the static block; toJson, buildStatsJson and toString look entries up by
     * index.
     */
    private static final String[] strings;
    private String pageName = null;
    private List<Page> pages;
    private long resumeTime;
    private long startTime;
    private long endTime;
    /**
     * Set only by setEndTime and read only by toString; toJson computes its own duration from
     * endTime minus startTime.
     */
    private long duration;
    private long pauseTime;
    /**
     * Traffic counters captured at the start; buildStatsJson needs both this and endStats to
     * report any nonzero delta.
     */
    private DeviceInfo startStats;
    private DeviceInfo endStats;

    public Session() {
        pages = new ArrayList<>();
    }

    public final List<Page> getPages() {
        return pages;
    }

    public final void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public final void setEndStats(DeviceInfo endStats) {
        this.endStats = endStats;
    }

    public final void addPage(Page page) {
        pages.add(page);
    }

    public final void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(strings[15], pageName);
            // Times are held in milliseconds; integer division truncates to whole seconds, so
            // 12999 ms becomes 12.
            jsonObject.put(strings[13], startTime / 1000);
            jsonObject.put(strings[11], endTime / 1000);
            // Float division keeps the fraction: start 10000 and end 12345 give 2.345, which goes
            // to ValueUtils.round with 2 places.
            jsonObject.put(strings[9], ValueUtils.round((float)(endTime - startTime)/1000,2));
            jsonObject.put(strings[16], strings[12]);
            jsonObject.put(strings[14], JCoreInterface.getReportTime());

            if (pages != null) {
                JSONArray jsonArray = new JSONArray();
                for (Page p : pages) {
                    jsonArray.put(p.toJson());
                }
                // When JsonUtils.isJsonEmpty says the page array is empty, the key gets an empty
                // string in place of the array.
                jsonObject.put(strings[10], JsonUtils.isJsonEmpty(jsonArray) ? "" : jsonArray);
            }
          JSONObject stats = buildStatsJson();
            if (!JsonUtils.isJsonEmpty(stats)) {
                jsonObject.put(strings[17], stats);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Reports the end snapshot's network type, or 0 without one, plus six traffic counters, each
     * end minus start. A counter is 0 when either snapshot is missing or the difference is
     * negative; start 500 and end 300 give -200, recorded as 0.
     */
    private JSONObject buildStatsJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(strings[22],endStats ==null? 0L:endStats.getNetworkType());
            // 差值为负或缺少起止快照时记为 0
            long mobileRx;
            // The assignment inside the condition runs only after both null checks pass, and every
            // path leaves mobileRx set before it is stored.
            if (endStats == null || startStats == null || (mobileRx = endStats.getMobileRxBytes() - startStats.getMobileRxBytes()) < 0L) {
                mobileRx = 0L;
            }
            jsonObject.put(strings[19], mobileRx);
            long mobileTx;
            if (endStats == null || startStats == null || (mobileTx = endStats.getMobileTxBytes() - startStats.getMobileTxBytes()) < 0L) {
                mobileTx = 0L;
            }
            jsonObject.put(strings[21], mobileTx);
            long totalRx;
            if (endStats == null || startStats == null || (totalRx = endStats.getTotalRxBytes() - startStats.getTotalRxBytes()) < 0L) {
                totalRx = 0L;
            }
            jsonObject.put(strings[18], totalRx);
            long totalTx;
            if (endStats == null || startStats == null || (totalTx = endStats.getTotalTxBytes() - startStats.getTotalTxBytes()) < 0L) {
                totalTx = 0L;
            }
            jsonObject.put(strings[20], totalTx);
            long uidRx;
            if (endStats == null || startStats == null || (uidRx = endStats.getUidRxBytes() - startStats.getUidRxBytes()) < 0L) {
                uidRx = 0L;
            }
            jsonObject.put(strings[24], uidRx);
            // Same clamp rule as the counters above, written with an explicit start value of 0.
            long uidTx = 0L;
            if (endStats != null && startStats != null) {
                long delta = endStats.getUidTxBytes() - startStats.getUidTxBytes();
                if (delta >= 0L) {
                    uidTx = delta;
                }
            }
            jsonObject.put(strings[23], uidTx);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public final void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public final void setStartStats(DeviceInfo startStats) {
        this.startStats = startStats;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    /**
     * Uses the current startTime: start 10000 and end 12345 store a duration of 2345, while a
     * startTime still at 0 makes duration equal endTime.
     */
    public final void setEndTime(long endTime) {
        this.endTime = endTime;
        this.duration = endTime - startTime;
    }

    /**
     * Sessions are equal when their page names match or both are null, whatever their times, pages
     * or snapshots.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        Session session = (Session)obj;
        if (pageName != null) {
            return pageName.equals(session.pageName);
        } else {
            return session.pageName == null;
        }
    }

    /**
     * Hashes only pageName, with 0 for null, matching equals so equal sessions share a hash.
     */
    @Override
    public final int hashCode() {
        int result;
        if (pageName != null) {
            result = pageName.hashCode();
        } else {
            result = 0;
        }

        return result;
    }

    /**
     * Interleaves table labels with the fields; pages and both snapshots print through their own
     * toString.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(strings[2]);
        builder.append(pageName);
        builder.append('\'');
        builder.append(strings[5]);
        builder.append(startTime);
        builder.append(strings[4]);
        builder.append(endTime);
        builder.append(strings[0]);
        builder.append(duration);
        builder.append(strings[3]);
        builder.append(pages);
        builder.append(strings[1]);
        builder.append(resumeTime);
        builder.append(strings[6]);
        builder.append(pauseTime);
        builder.append(strings[7]);
        builder.append(startStats);
        builder.append(strings[8]);
        builder.append(endStats);
        builder.append('}');
        return builder.toString();
    }

    static {
        // 按顺序逐个异或解码字符串表
        String[] encoded = {
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        // Each entry is transformed character by character with a key that repeats every five
        // positions, chosen by pos % 5, and stored at the same index.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            do {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 39;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 1;
                        break;
                    case 3:
                        key = 18;
                        break;
                    default:
                        key = 20;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
