/*
 * Four distinct int codes that tell a task which session step to run.
 */
package cn.jiguang.analytics.android.dispatch;

/**
 * What a SessionTask does.
 */
final class SessionAction {
    static final int START = 1;
    static final int END = 2;
    static final int PAGE_ENTER = 3;
    static final int PAGE_EXIT = 4;
}
