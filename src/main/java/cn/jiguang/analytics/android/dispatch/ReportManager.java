/*
 * Process-wide singleton that owns a background HandlerThread and a registry of DataSource objects
 * whose output gets uploaded. init stores the application context once, and register adds sources
 * keyed by class name. requestReport posts an immediate message 1, while scheduleReport and
 * cancelPending manage a single delayed message 2; ReportHandler consumes both on the thread. The
 * canReport flag allows only one immediate message to wait until the handler picks it up. The
 * class extends DataSource itself but supplies no data.
 */
package cn.jiguang.analytics.android.dispatch;

import android.content.Context;
import android.os.HandlerThread;

import cn.jiguang.analytics.android.log.Logger;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 服务器数据通信管理类
 */

public final class ReportManager extends DataSource {

    /**
     * Created in the constructor and bound to the background thread's looper; all upload work runs
     * there.
     */
    private ReportHandler handler; //数据处理消息循环类
    /**
     * Stores the application context, so the singleton does not keep an Activity alive. It is null
     * until init succeeds, and while it is null the handler skips every report.
     */
    Context context; //全局上下文对象
    /**
     * Makes init take effect only once. Later calls, even with a different context, are logged and
     * ignored.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * 是否可以发起上报
     */
    AtomicBoolean canReport = new AtomicBoolean(true);
    /**
     * Created lazily inside getInstance, which holds the class lock.
     */
    private static ReportManager instance;
    /**
     * Keyed by the source's class name, so at most one source per class is kept. ReportHandler
     * reads this map on the handler thread.
     */
    HashMap<String, DataSource> actions = new HashMap<>();


    private ReportManager() {
        // The thread is started before getLooper is called, because getLooper waits until the
        // looper exists. Nothing here ever quits the thread, so it runs as long as the singleton
        // exists.
        HandlerThread thread = new HandlerThread(strings[10]);
        thread.start();
        handler = new ReportHandler(this, thread.getLooper());
    }

    /**
     * 单例模式 创建和获取自身实例
     *
     * @return ReportManager
     */
    public static synchronized ReportManager getInstance() {
        // Because the method is synchronized, concurrent first calls still create only one
        // instance.
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    /**
     * 初始化方法供外部使用
     *
     * @param context Context
     */
    public void init(Context context) {
        // A null context is logged and the manager stays uninitialized, so a later call with a
        // real context still works.
        if (context == null) {
            Logger.info(strings[8], strings[12]);
            return;
        }
        if (initialized.get()) {
            Logger.info(strings[8], strings[11]);
            return;
        }
        this.context = context.getApplicationContext();
        initialized.set(true);
    }

    /**
     * 注册数据类 map的key = class name
     *
     * @param action DataSource
     */
    public void register(DataSource action) {
        if (action == null) {
            return;
        }
        // A second source of the same class is ignored and the first stays. Example: registering
        // two objects of one class leaves only the first in actions.
        if (actions.get(action.getClass().getName()) == null) {
            actions.put(action.getClass().getName(), action);
        }

    }

    /**
     * 本类自身不提供上报数据
     */
    @Override
    public Object getData() {
        // Returning null makes the handler skip this object if it is ever registered as a source.
        return null;
    }

    /**
     * 外部请求上报接口
     */
    public void requestReport() {
        // Between this set and the handler's reset, further calls do nothing, so a burst of
        // requests collapses into one message. Example: three quick calls post a single message 1.
        if (canReport.get()) { //判断是否可以上报
            canReport.set(false);//因为开始上报了 所以这里设置为false
            handler.obtainMessage(1).sendToTarget(); //handler发送自定消息为1 供handler调用上报接口
        }
    }


    /**
     * 取消尚未执行的延迟上报
     */
    public void cancelPending() {
        // Only the delayed message 2 is removed. An immediate message 1 that is already posted
        // still runs.
        if (handler.hasMessages(2)) {
            handler.removeMessages(2);
        }

    }

    /**
     * 若尚未安排 则2秒后执行上报
     */
    public void scheduleReport() {
        // An existing pending report keeps its original time. Example: a second call 1.5 s after
        // the first does not delay the send; it still fires 2 s after the first call.
        if (!handler.hasMessages(2)) {//当do not have messages 2时执行
            handler.sendEmptyMessageDelayed(2, 2000L);
        }
    }


    /**
     * Holds thirteen entries, filled by the static block and read by index both here and in
     * ReportHandler.
     */
    static final String[] strings;

    static {
        // Fills one slot per outer pass, with state choosing the next index. state starts at -1,
        // so the default branch fills slot 0; state 11 fills slot 12 and publishes the array.
        String[] decoded = new String[13];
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
                        chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 45 : 46 : 16 : 28 : 79));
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
                    switch (state) {
                        case 0:
                            decoded[index] = value;
                            encoded = "";
                            state = 1;
                            index = 2;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            encoded = "";
                            state = 2;
                            index = 3;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            encoded = "";
                            state = 3;
                            index = 4;
                            continue outer;
                        case 3:
                            decoded[index] = value;
                            encoded = "";
                            state = 4;
                            index = 5;
                            continue outer;
                        case 4:
                            decoded[index] = value;
                            encoded = "";
                            state = 5;
                            index = 6;
                            continue outer;
                        case 5:
                            decoded[index] = value;
                            encoded = "";
                            state = 6;
                            index = 7;
                            continue outer;
                        case 6:
                            decoded[index] = value;
                            encoded = "";
                            state = 7;
                            index = 8;
                            continue outer;
                        case 7:
                            decoded[index] = value;
                            encoded = "";
                            state = 8;
                            index = 9;
                            continue outer;
                        case 8:
                            decoded[index] = value;
                            encoded = "";
                            state = 9;
                            index = 10;
                            continue outer;
                        case 9:
                            decoded[index] = value;
                            encoded = "";
                            state = 10;
                            index = 11;
                            continue outer;
                        case 10:
                            decoded[index] = value;
                            index = 12;
                            encoded = "";
                            state = 11;
                            continue outer;
                        case 11:
                            decoded[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            encoded = "";
                            state = 0;
                            index = 1;
                            continue outer;
                    }
                }
                pending = 1;
            }
        }
    }
}
