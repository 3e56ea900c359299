package cn.jiguang.analytics.android.event;

import java.io.Serializable;

/**
 * A record the analytics package stores and reports: a session or an event.
 */
public interface EventSource extends Serializable {
}
