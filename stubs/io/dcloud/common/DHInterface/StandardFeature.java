package io.dcloud.common.DHInterface;

/**
 * Stand-in for the DCloud 5+ runtime's plugin base class. The runtime keeps one instance per
 * registered feature and calls its public (IWebview, JSONArray) methods by name.
 */
public class StandardFeature {
}
