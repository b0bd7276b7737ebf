package cn.jiguang.core;

import android.content.Context;

/**
 * SDK 运行时的公共设置，由 PushService 启动时填写
 */
public final class Constants {
    /**
     * Null until PushService fills it at startup, so reading it earlier gives null.
     */
    public static Context appContext;
    public static String channel;
    public static String serviceAction;
    public static String SDK_LABEL = "push SDK";
    public static String tagPrefix = "push:";
    public static boolean jobSchedulerEnabled = false;
    /**
     * Both flags are read as set here until startup code changes them.
     */
    public static boolean serviceInPackageProcess = true;

    private Constants() {
    }
}
