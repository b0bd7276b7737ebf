package cn.jiguang.api;

/**
 * name() follows this spelling and ordinal() follows this order, so renaming or reordering changes
 * both.
 */
public enum SdkType {
    JCORE, JPUSH, JANALYTICS, JSHARE
}
