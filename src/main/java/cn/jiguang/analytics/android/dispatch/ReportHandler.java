/*
 * Runs upload work on the ReportManager's background looper. Message 1 (an immediate request) and
 * message 2 (the delayed schedule) do identical work. Each one re-opens the canReport gate, then
 * checks for a context, a permission via DeviceUtils, an available active network and a valid
 * JCoreInterface registration. It then gathers data from every registered DataSource into one
 * JSONArray and passes it to JCoreInterface.reportHttpData. All shared state (context, canReport,
 * actions) is read from the owning ReportManager.
 */
package cn.jiguang.analytics.android.dispatch;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.analytics.android.log.Logger;
import cn.jiguang.analytics.android.util.DeviceUtils;
import cn.jiguang.analytics.android.util.JsonUtils;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.SdkType;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportHandler extends Handler {
    /**
     * The manager whose context, actions map and canReport flag this handler reads and resets.
     */
    final ReportManager owner;


    /**
     * The looper is the one from ReportManager's HandlerThread, so handleMessage runs on that
     * thread rather than on the caller's.
     */
    public ReportHandler(ReportManager owner,Looper loop) {
        super(loop);
        this.owner=owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // The gate is reset first, so a later requestReport is accepted even when this
                // attempt bails out below. Without this reset, one failed attempt would block
                // every later immediate request.
                this.owner.canReport.set(true);
                boolean canSend = false;
                Context context = this.owner.context;
                // context stays null until ReportManager.init has run with a non-null context. In
                // that case nothing is sent and no data source is read.
                if (context == null) {
                    Logger.error(ReportManager.strings[8], ReportManager.strings[0]);
                    return;
                } else if (DeviceUtils.hasPermission(context, ReportManager.strings[4])) {
                    NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(ReportManager.strings[1])).getActiveNetworkInfo();
                    // A null active network and a network that is not available both leave canSend
                    // false.
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        canSend = true;
                    } else {
                        Logger.debug(ReportManager.strings[6], ReportManager.strings[7]);
                    }
                } else {
                    Logger.warn(ReportManager.strings[6], ReportManager.strings[3]);
                }
                // Both a usable network and a valid registration are required. Either failure logs
                // and drops this attempt; nothing here retries it.
                if (!canSend || !JCoreInterface.isValidRegistered()) {
                    Logger.warn(ReportManager.strings[8], ReportManager.strings[5]);
                    return;
                }
                JSONArray reportData = new JSONArray();
                // The HashMap is iterated, so the order of sources in the payload is not fixed. A
                // JSONArray result is flattened element by element, any other non-empty value is
                // appended as one element, and null or empty results are skipped.
                for (Map.Entry<String, DataSource> item : this.owner.actions.entrySet()) {
                    DataSource source = item.getValue();
                    if (source != null) {
                        try {
                            Object value = source.getData();
                            if (value != null && !JsonUtils.isJsonEmpty(value)) {
                                if (value instanceof JSONArray) {
                                    JSONArray jsonArray = (JSONArray) value;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        // Each element is cast to JSONObject. A non-object element
                                        // throws, and the catch below drops the rest of that
                                        // source while other sources still contribute. Example:
                                        // source A gives [{a},{}] and source B gives {b}, so the
                                        // payload is {a} and {b} in map order.
                                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                        if (!JsonUtils.isJsonEmpty(jsonObject)) {
                                            reportData.put(jsonObject);
                                        }
                                    }
                                } else {
                                    reportData.put(value);
                                }
                            }
                        } catch (Exception e) {
                            Logger.warn(ReportManager.strings[8], ReportManager.strings[9] + e.getMessage());
                        }
                    }
                }
                Logger.info(ReportManager.strings[8], ReportManager.strings[2] + reportData.toString());
                // When every source yields nothing, the empty array is still logged but no upload
                // is made.
                if (!JsonUtils.isJsonEmpty(reportData)) {
                    JCoreInterface.reportHttpData(this.owner.context, reportData, SdkType.JANALYTICS.name());
                }
                return;
            }
            // Same steps as case 1, reached from scheduleReport's delayed message. It also resets
            // canReport, even though scheduling never clears that flag.
            case 2: {
                this.owner.canReport.set(true);
                boolean canSend = false;
                Context context = this.owner.context;
                if (context == null) {
                    Logger.error(ReportManager.strings[8], ReportManager.strings[0]);
                    return;
                } else if (DeviceUtils.hasPermission(context, ReportManager.strings[4])) {
                    NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(ReportManager.strings[1])).getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        canSend = true;
                    } else {
                        Logger.debug(ReportManager.strings[6], ReportManager.strings[7]);
                    }
                } else {
                    Logger.warn(ReportManager.strings[6], ReportManager.strings[3]);
                }
                if (!canSend || !JCoreInterface.isValidRegistered()) {
                    Logger.warn(ReportManager.strings[8], ReportManager.strings[5]);
                    return;
                }
                JSONArray reportData = new JSONArray();
                for (Map.Entry<String, DataSource> item : this.owner.actions.entrySet()) {
                    DataSource source = item.getValue();
                    if (source != null) {
                        try {
                            Object value = source.getData();
                            if (value != null && !JsonUtils.isJsonEmpty(value)) {
                                if (value instanceof JSONArray) {
                                    JSONArray jsonArray = (JSONArray) value;
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                        if (!JsonUtils.isJsonEmpty(jsonObject)) {
                                            reportData.put(jsonObject);
                                        }
                                    }
                                } else {
                                    reportData.put(value);
                                }
                            }
                        } catch (Exception e) {
                            Logger.warn(ReportManager.strings[8], ReportManager.strings[9] + e.getMessage());
                        }
                    }
                }
                Logger.info(ReportManager.strings[8], ReportManager.strings[2] + reportData.toString());
                if (!JsonUtils.isJsonEmpty(reportData)) {
                    JCoreInterface.reportHttpData(this.owner.context, reportData, SdkType.JANALYTICS.name());
                }
            }
        }
    }
}
