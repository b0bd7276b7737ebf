package cn.jiguang.app.process;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * 崩溃报告中的设备信息
 */
final class DeviceInfoReporter {

    private DeviceInfoReporter() {
    }

    /**
     * Every value is text, e.g. SDK_INT 33 is stored as "33". context must not be null.
     */
    static Map<String, String> collectDeviceInfo(Context context) {
        Map<String, String> info = new HashMap<>();
        info.put("os_version", Build.VERSION.RELEASE);
        info.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        info.put("model", Build.MODEL);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("package", context.getPackageName());
        return info;
    }
}
