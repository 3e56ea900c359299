package cn.jiguang.analytics.android.api;

import java.util.HashMap;
import java.util.Map;

/**
 * An analytics event. Its @EVENTFIELD fields go to the top level of the event's JSON, a subclass's
 * to its custom part, and the extra key-value pairs of getExtMap() to the custom part too.
 */
public abstract class Event {
    private final Map<String, String> extMap = new HashMap<>();

    public Map<String, String> getExtMap() {
        return extMap;
    }
}
