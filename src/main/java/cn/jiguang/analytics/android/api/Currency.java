package cn.jiguang.analytics.android.api;

/**
 * The currency of a payment event; its name goes into the JSON.
 */
public enum Currency {
}
