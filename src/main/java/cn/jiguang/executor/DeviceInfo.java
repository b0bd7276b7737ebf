package cn.jiguang.executor;

import android.content.Context;
import android.os.Build;

import cn.jiguang.core.Constants;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.util.DeviceUtils;

/**
 * 注册与登录包中发送的设备信息
 */
public final class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSdkVersion() {
        // An empty string when no version is stored.
        return SdkInfo.getSdkVersion("");
    }

    public String getDeviceId() {
        // Reads Constants.appContext, so it relies on that context having been set at startup.
        return DeviceUtils.getOrResolveDeviceId(Constants.appContext);
    }

    public String getPlatformVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    // 充电时的电量，未充电或读不到时为 -1
    public byte getBatteryLevel(Context context) {
        // Narrowed to a byte. -1 stays -1, and levels from 0 to 100 fit.
        return (byte) DeviceUtils.getBatteryState(context);
    }
}
