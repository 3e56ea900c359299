package cn.jiguang.api;

/**
 * Stand-in for the push core SDK's logger base: each SDK names the tag its logs go under.
 */
public abstract class BaseLogger {
    public abstract String getCommonTag();
}
