package cn.jiguang.api;

/**
 * Stand-in for the push core SDK's names of the SDKs that report through it.
 */
public enum SdkType {
    JANALYTICS
}
