package cn.jiguang.executor;

import android.os.Build;

public final class SystemInfoUtils {

    private SystemInfoUtils() {
    }

    // 系统版本与机型
    public static String getSystemInfo() {
        // Release and model joined by a comma, for example "13,ABC-1".
        return Build.VERSION.RELEASE + "," + Build.MODEL;
    }
}
