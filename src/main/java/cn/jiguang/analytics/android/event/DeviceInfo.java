/*
 * Records network type and byte counters at the moment collect is called. collect fills every
 * field at once from the connectivity service and TrafficStats, and the getters return those
 * stored values unchanged. Two instances taken at different times can therefore be subtracted to
 * get the traffic of an interval, as Page.toJson does with the uid counters.
 */
package cn.jiguang.analytics.android.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Process;

import java.io.Serializable;

/**
 * A snapshot of the network type and the byte counters at one moment.
 */
public final class DeviceInfo implements Serializable {
    /**
     * Stays -1 until collect runs, and collect sets it back to -1 when there is no active network
     * or no connectivity service.
     */
    private int networkType = -1;
    private long mobileRxBytes;
    private long mobileTxBytes;
    private long totalRxBytes;
    private long totalTxBytes;
    private long uidRxBytes;
    private long uidTxBytes;

    public void collect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled like having no network, rather than throwing.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        networkType = network == null ? -1 : network.getType();
        // These counters are cumulative, so one reading alone means little; TrafficStats returns
        // TrafficStats.UNSUPPORTED where a counter isn't supported.
        mobileRxBytes = TrafficStats.getMobileRxBytes();
        mobileTxBytes = TrafficStats.getMobileTxBytes();
        totalRxBytes = TrafficStats.getTotalRxBytes();
        totalTxBytes = TrafficStats.getTotalTxBytes();
        // The uid pair counts only this app's uid, and only this pair goes into Page's JSON.
        uidRxBytes = TrafficStats.getUidRxBytes(Process.myUid());
        uidTxBytes = TrafficStats.getUidTxBytes(Process.myUid());
    }

    /** A ConnectivityManager network type, or -1 with no network. */
    public int getNetworkType() {
        return networkType;
    }

    public long getMobileRxBytes() {
        return mobileRxBytes;
    }

    public long getMobileTxBytes() {
        return mobileTxBytes;
    }

    public long getTotalRxBytes() {
        return totalRxBytes;
    }

    public long getTotalTxBytes() {
        return totalTxBytes;
    }

    public long getUidRxBytes() {
        return uidRxBytes;
    }

    public long getUidTxBytes() {
        return uidTxBytes;
    }
}
