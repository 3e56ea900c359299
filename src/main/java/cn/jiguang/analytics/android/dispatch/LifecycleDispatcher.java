/*
 * Translates app lifecycle callbacks into session tracking and report timing. A pause queues a
 * delayed report through the shared ReportManager singleton and then stops the session on the
 * SessionManager. A resume first drops that queued report and then starts the session, so a quick
 * pause followed by a resume sends nothing. A status callback marks statistics as started and
 * cancels the queued report unless the status equals one stored value. Log text and that compared
 * value come from the strings table, which is filled once when the class loads.
 */
package cn.jiguang.analytics.android.dispatch;

import android.content.Context;

import cn.jiguang.analytics.android.log.Logger;
import cn.jiguang.analytics.android.util.ValueUtils;
import cn.jiguang.api.JAnalyticsAction;

/**
 * 生命周期回调处理类
 */

final class LifecycleDispatcher implements JAnalyticsAction {

    /**
     * Receives every start and stop call. It is supplied once by the constructor and never
     * replaced.
     */
    final SessionManager controller; //事件和session记录管理类

    LifecycleDispatcher(SessionManager controller) {
        this.controller = controller;
    }

    /**
     * 生命周期回调接口 pause
     *
     * @param context Context
     */
    public void dispatchPause(Context context) {
        // Scheduling happens before the stop. scheduleReport only posts when no delayed report is
        // already queued, so repeated pauses keep the first two-second deadline instead of pushing
        // it back.
        ReportManager.getInstance().scheduleReport(); //2秒后检查上报数据
        controller.stop(context);
    }


    /**
     * 生命周期回调接口 resume
     *
     * @param context Context
     */
    public void dispatchResume(Context context) {
        // The cancel must come before start. Otherwise a report queued by the preceding pause
        // could still fire while the new session runs.
        ReportManager.getInstance().cancelPending();  //取消尚未执行的延迟上报
        controller.start(context);//开始统计
    }

    /**
     * 生命周期回调接口
     *
     * @param context Context
     * @param status  状态
     */
    public void dispatchStatus(Context context, String status) {
        // This is set before the empty check, so any status call, even one with an empty status,
        // marks statistics as started.
        controller.setStarted(true);  //标记统计已开始
        // An empty status, as judged by ValueUtils, is only logged. The pending report is left
        // untouched.
        if (ValueUtils.isEmpty(status)) {
            Logger.debug(strings[3], strings[1]);
            return;
        }
        Logger.debug(strings[3], strings[0] + status);
        // status is known to be non-empty here. Every status except the stored one cancels the
        // delayed report; the matching status leaves it queued.
        if (!status.equals(strings[2])) {
            //取消上报
            ReportManager.getInstance().cancelPending();
        }
    }


    /**
     * Holds four entries, filled by the static block below and read by index in dispatchStatus.
     */
    private static final String[] strings;

    static {
        // Fills one slot of the table per pass of the outer loop, advancing state and index
        // together. The pass with state 2 stores the last slot, publishes the array into strings
        // and leaves the loop.
        String[] decoded = new String[4];
        String encoded = "";
        int state = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int pending;
            if (length <= 1) {
                pos = 0;
                pending = 1;
            } else {
                pos = 0;
                pending = 0;
            }
            while (true) {
                if (pending != 0) {
                    int next = pos;
                    while (true) {
                        char ch = chars[pos];
                        int keyIndex = next % 5;
                        chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 64 : 5 : 8 : 53 : 109));
                        next++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = next;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    if (state != 0) {
                        if (state != 1) {
                            if (state != 2) {
                                decoded[index] = value;
                                encoded = "";
                                state = 0;
                                index = 1;
                                break;
                            }
                            decoded[index] = value;
                            strings = decoded;
                            break outer;
                        }
                        decoded[index] = value;
                        encoded = "";
                        state = 2;
                        index = 3;
                        break;
                    }
                    decoded[index] = value;
                    encoded = "";
                    state = 1;
                    index = 2;
                    break;
                }
                pending = 1;
            }
        }
    }
}
