package cn.jiguang.core.storage;

import android.content.Context;

import cn.jiguang.api.BasePreferenceManager;
import cn.jiguang.api.SdkType;
import cn.jiguang.cache.Reporter;
import cn.jiguang.core.data.DeviceIdentity;
import cn.jiguang.util.StringUtils;

/**
 * SDK 自身保存的信息：默认与上次的服务器地址、服务器信息缓存、心跳间隔、设备 id 等
 */
public final class SdkInfo extends BasePreferenceManager {
    /**
     * Used when nothing is stored or the stored value is zero or negative.
     */
    private static final int DEFAULT_HEARTBEAT_SECONDS = 290;
    /**
     * One hour.
     */
    private static final long SERVER_INFO_TTL_MS = 3600 * 1000L;

    private SdkInfo() {
    }

    // 默认服务器地址来自设置（系统属性），代码中没有固定地址
    public static String getDefaultIp() {
        return System.getProperty("push.server.host", "");
    }

    public static int getDefaultPort() {
        return Integer.getInteger("push.server.port", 0);
    }

    public static void setLastAddress(String ip, int port) {
        putString("last_ip", ip);
        putInt("last_port", port);
    }

    public static String getLastIp() {
        return getString("last_ip", null);
    }

    public static int getLastPort() {
        return getInt("last_port", 0);
    }

    /**
     * True only while a last address is stored. clearConnection makes it false.
     */
    public static boolean isConnected() {
        return !StringUtils.isEmpty(getLastIp());
    }

    public static void clearConnection() {
        // Also drops the cached server info, so isServerInfoExpired becomes true.
        setLastAddress(null, 0);
        putString("server_info", null);
        putLong("server_info_time", 0L);
    }

    public static void clearRegistration() {
        setRegisterCode(-1);
        ConfigStore.clear();
    }

    public static void setRegisterCode(int code) {
        putInt("register_code", code);
    }

    public static void onServerInfoFetched(String serverInfo) {
        putString("server_info", serverInfo);
        putLong("server_info_time", System.currentTimeMillis());
    }

    public static String getCachedServerInfo() {
        return getString("server_info", null);
    }

    /**
     * Math.abs also expires a stamp more than an hour in the future, for example after the clock
     * is set back.
     */
    public static boolean isServerInfoExpired() {
        return getCachedServerInfo() == null
                || Math.abs(System.currentTimeMillis() - getLong("server_info_time")) > SERVER_INFO_TTL_MS;
    }

    // 记下当前网络类型，返回是否与上次不同
    public static boolean isNetworkChanged(int networkType) {
        // -2 differs from the -1 that NetworkUtils returns for no network. So the first call
        // reports a change for any type NetworkUtils gives.
        int last = getInt("network_type", -2);
        putInt("network_type", networkType);
        return last != networkType;
    }

    // 心跳间隔统一以秒保存
    public static void setHeartbeatInterval(long intervalMs) {
        // Milliseconds in, whole seconds stored and truncated: 290500 ms saves 290.
        putInt("heartbeat_interval", (int) (intervalMs / 1000L));
    }

    public static int getHeartbeatInterval() {
        int seconds = getInt("heartbeat_interval", DEFAULT_HEARTBEAT_SECONDS);
        // A stored zero or negative value falls back to 290 seconds.
        return seconds > 0 ? seconds : DEFAULT_HEARTBEAT_SECONDS;
    }

    public static String getDeviceId(Context context) {
        // Each accessor that takes a context calls init first, so it works before shared setup has
        // run.
        init(context);
        return getString("device_id", null);
    }

    public static void setDeviceId(Context context, String deviceId) {
        init(context);
        putString("device_id", deviceId);
    }

    public static String getDeviceUuid(Context context) {
        init(context);
        return getString("device_uuid", null);
    }

    public static void setDeviceUuid(Context context, String uuid) {
        init(context);
        putString("device_uuid", uuid);
    }

    public static DeviceIdentity getDeviceIdentity() {
        return new DeviceIdentity(getString("imei", null), getString("android_id", null), getString("mac", null));
    }

    public static String getMacDigest() {
        return getString("mac_digest", null);
    }

    public static String getExtraInfo(String defaultValue) {
        return getString("extra_info", defaultValue);
    }

    public static String getSdkVersion(String defaultValue) {
        return Reporter.getString(SdkType.JCORE.name(), defaultValue);
    }

    public static void updateKey(String appKey) {
        putString("app_key", appKey);
    }

    // 本机与服务器的时间差（毫秒）
    public static long getTimeOffset() {
        return getLong("time_offset");
    }

    // 按服务器时间的秒数
    public static long getTimestamp() {
        // Example: local time 1,000,000 ms with an offset of 5,000 ms gives 1005 seconds.
        return (System.currentTimeMillis() + getTimeOffset()) / 1000L;
    }

    // 上报数据中标识本设备的 uid（注册时保存）
    public static long getReportId() {
        // The same uid that ConfigStore keeps from registration.
        return ConfigStore.getUid();
    }
}
