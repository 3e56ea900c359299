/*
 * Carries one session action and its arguments from SessionManager onto the TaskExecutor, and
 * applies it to the manager's shared currentSession and currentPage when run. START resumes a
 * session, and starts a new one if the last stored activity time is older than
 * AnalyticsConfig.sessionTimeout or if no session exists. END stamps the pause time and caches the
 * session. PAGE_ENTER opens a page linked to the previous one; PAGE_EXIT checks and closes it,
 * adds it to the session and caches the session through saveCurrentSession. When the manager's
 * started flag is false, page actions first resume or end the session.
 */
package cn.jiguang.analytics.android.dispatch;

import android.content.Context;

import cn.jiguang.analytics.android.AnalyticsConfig;
import cn.jiguang.analytics.android.event.DeviceInfo;
import cn.jiguang.analytics.android.event.Page;
import cn.jiguang.analytics.android.log.Logger;
import cn.jiguang.analytics.android.storage.FileStore;

import java.util.List;

/**
 * <p>Define the core logic to control the start/stop/pageEnter/pageExit data using the event
 * object
 *
 */
final class SessionTask implements Runnable {
    /**
     * Shared manager whose session fields this task reads and writes.
     */
    final SessionManager manager;
    /**
     * One of the SessionAction constants; run does nothing for any other value.
     */
    private int mAction;
    private Context mContext;
    /**
     * Set only for PAGE_ENTER and PAGE_EXIT, where SessionManager has already rejected empty
     * names.
     */
    private String mPageName;
    /**
     * Log tags and messages, plus the key under which resumeSession reads the last activity time
     * (strings[10]).
     */
    private static final String[] strings;

    // Decodes the obfuscated string table
    static {
        // Runs once at class load and fills all 16 slots; every strings index below must stay
        // inside them.
        String[] decoded = new String[16];
        String encoded = "";
        int state = -1;
        int slot = 0;
        outer: while (true) {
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
                    int counter = pos;
                    while (true) {
                        char ch = chars[pos];
                        int keyIndex = counter % 5;
                        chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 125 : 55 : 6 : 10 : 58));
                        counter++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = counter;
                    pending = 0;
                    continue;
                }
                if (length <= pos) {
                    String text = new String(chars).intern();
                    switch (state) {
                        case 0:
                            decoded[slot] = text;
                            encoded = "";
                            state = 1;
                            slot = 2;
                            continue outer;
                        case 1:
                            decoded[slot] = text;
                            encoded = "";
                            state = 2;
                            slot = 3;
                            continue outer;
                        case 2:
                            decoded[slot] = text;
                            encoded = "";
                            state = 3;
                            slot = 4;
                            continue outer;
                        case 3:
                            decoded[slot] = text;
                            encoded = "";
                            state = 4;
                            slot = 5;
                            continue outer;
                        case 4:
                            decoded[slot] = text;
                            encoded = "";
                            state = 5;
                            slot = 6;
                            continue outer;
                        case 5:
                            decoded[slot] = text;
                            encoded = "";
                            state = 6;
                            slot = 7;
                            continue outer;
                        case 6:
                            decoded[slot] = text;
                            encoded = "";
                            state = 7;
                            slot = 8;
                            continue outer;
                        case 7:
                            decoded[slot] = text;
                            encoded = "";
                            state = 8;
                            slot = 9;
                            continue outer;
                        case 8:
                            decoded[slot] = text;
                            encoded = "";
                            state = 9;
                            slot = 10;
                            continue outer;
                        case 9:
                            decoded[slot] = text;
                            encoded = "";
                            state = 10;
                            slot = 11;
                            continue outer;
                        case 10:
                            decoded[slot] = text;
                            encoded = "";
                            state = 11;
                            slot = 12;
                            continue outer;
                        case 11:
                            decoded[slot] = text;
                            encoded = "";
                            state = 12;
                            slot = 13;
                            continue outer;
                        case 12:
                            decoded[slot] = text;
                            encoded = "";
                            state = 13;
                            slot = 14;
                            continue outer;
                        case 13:
                            decoded[slot] = text;
                            encoded = "";
                            state = 14;
                            slot = 15;
                            continue outer;
                        case 14:
                            decoded[slot] = text;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[slot] = text;
                            encoded = "";
                            state = 0;
                            slot = 1;
                            continue outer;
                    }
                }
                pending = 1;
            }
        }
    }

    /**
     * Used for START and END, whose context SessionManager has already checked to be non-null and
     * not an Application.
     */
    public SessionTask(SessionManager manager, int action, Context context) {
        this.manager = manager;
        this.mAction = action;
        this.mContext = context;
    }

    public SessionTask(SessionManager manager, int action, Context context, String pageName) {
        this.manager = manager;
        this.mAction = action;
        this.mContext = context;
        this.mPageName = pageName;
        // Fall back to the manager's application context
        if (mContext == null && manager.context != null) {
            this.mContext = manager.context.getApplicationContext();
        }
    }

    @Override
    public final void run() {
        // Without a context no device stats can be collected, so the action is dropped.
        if (mContext == null) {
            Logger.fatal(strings[0], strings[7]);
            return;
        }

        if (mAction == SessionAction.START) {
            resumeSession(mContext);
        } else if (mAction == SessionAction.END) {
            endSession();
        } else if (mAction == SessionAction.PAGE_ENTER) {
            String pageName = mPageName;
            Logger.d(strings[0], strings[3] + pageName);
            // A page entered while the manager is not marked started resumes the session first,
            // which may start a new session after a timeout.
            if (!this.manager.started) {
                resumeSession(mContext);
            }
            // Re-entering the page that is already current is only logged; a new Page still
            // replaces it.
            if (this.manager.currentPage != null && pageName.equals(this.manager.currentPage.getPageName())) {
                Logger.w(strings[0], strings[5]);
            }
            Logger.v(SessionManager.strings[6], SessionManager.strings[12] + pageName);
            // Makes sure a session exists before its pages are read below.
            if (this.manager.currentSession == null) {
                Logger.e(SessionManager.strings[6], SessionManager.strings[11]);
                this.manager.startSession(this.manager.context);
            }
            Page page = new Page();
            page.setStartTime(System.currentTimeMillis());
            page.setEndTime(System.currentTimeMillis());
            page.setPageName(pageName);

            List<Page> pages = this.manager.currentSession.getPages();
            if (pages != null && pages.size() > 0) {
                // Links to the last page added to the session, not to currentPage, since a page
                // entered but never exited is not in the list.
                page.setPrePage(pages.get(pages.size() - 1));
            }

            // The index is one past the page count; e.g. with 2 pages already added the new page
            // gets index 3, and PAGE_EXIT checks this same relation.
            page.setIndex(this.manager.currentSession.getPages().size() + 1);

            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.collect(mContext);
            page.setStartStats(deviceInfo);
            // Replaces any page that was entered and not exited; that page is then lost.
            this.manager.currentPage = page;

            Logger.i(strings[0], strings[6] + this.manager.currentPage.toJson().toString());
        } else if (mAction == SessionAction.PAGE_EXIT) {
            String pageName = mPageName;
            Logger.d(strings[0], strings[4] + pageName);

            // Exiting while not started pauses and caches the session first, then still goes on to
            // close the page.
            if (!this.manager.started) {
                endSession();
            }

            // Verify the legality of page data
            if (this.manager.currentPage == null) {
                Logger.wtf(strings[0], strings[1]);
                return;
            }
            if (!this.manager.currentPage.getPageName().equals(pageName)) {
                Logger.wtf(strings[0], strings[1]);
                return;
            }
            // The index must still be one past the page count; e.g. index 3 passes while 2 pages
            // are stored, but once this page is added the count is 3, so a second exit of the same
            // page stops here instead of adding it twice.
            if (this.manager.currentPage.getIndex() != this.manager.currentSession.getPages().size() + 1) {
                Logger.wtf(strings[0], strings[2]);
                return;
            }

            this.manager.currentPage.setEndTime(System.currentTimeMillis());
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.collect(mContext);
            this.manager.currentPage.setEndStats(deviceInfo);

            Logger.i(strings[0], strings[8] + this.manager.currentPage.toJson().toString());
            // currentPage stays set after it is added; only the index check above stops it from
            // being added again.
            this.manager.currentSession.addPage(this.manager.currentPage);

            // Caches the session with its new page, so it survives until the next startSession
            // moves it into the stored list.
            this.manager.saveCurrentSession();
        }
    }

    /**
     * Records a pause without closing the session: it sets the pause time, stores the current time
     * under SessionManager.strings[7], and caches the session with a fresh end time. Without a
     * current session it only logs.
     */
    private void endSession() {
        if (this.manager.currentSession == null) {
            Logger.e(strings[0], strings[15]);
            return;
        }
        Logger.v(SessionManager.strings[6], SessionManager.strings[8]);
        this.manager.currentSession.setPauseTime(System.currentTimeMillis());

        FileStore.getInstance(this.manager.context).putLong(SessionManager.strings[7], System.currentTimeMillis());
        this.manager.saveCurrentSession();


        Logger.d(strings[0], strings[14] + this.manager.currentSession.toJson().toString());
    }


    /**
     * Reads the last activity time from strings[10], which defaults to 0 when nothing was stored;
     * 0 turns off the timeout check, so then only a missing session starts a new one.
     */
    private void resumeSession(Context context) {
        long nowDate = FileStore.getInstance(context).getLong(strings[10], 0L);
        Logger.w(strings[0], strings[12] + nowDate + strings[11] + System.currentTimeMillis() + strings[13] + (System.currentTimeMillis() - nowDate));

        // E.g. a stored 1,000,000 ms and a current 1,040,000 ms with a 30,000 ms timeout gives
        // 40,000 ≥ 30,000, so a new session starts and the old cached one moves to the stored
        // list; at 1,020,000 ms the current session continues.
        if ((nowDate != 0L && System.currentTimeMillis() - nowDate >= AnalyticsConfig.sessionTimeout) || this.manager.currentSession == null) {
            // Start a new session if the stored one has expired or none exists
            this.manager.startSession(context);
        }
        Logger.v(SessionManager.strings[6], SessionManager.strings[18]);
        // currentSession is non-null here because the condition above starts one when it is
        // missing.
        this.manager.currentSession.setResumeTime(System.currentTimeMillis());

        // Storing the current time under SessionManager.strings[13] makes it the seed of the next
        // session id in startSession.
        FileStore.getInstance(this.manager.context).putLong(SessionManager.strings[13], System.currentTimeMillis());
        Logger.d(strings[0], strings[9] + this.manager.currentSession.toJson().toString());
        // Every resume asks ReportManager for a report, including a resume triggered by a page
        // enter.
        ReportManager.getInstance().requestReport();
    }
}
