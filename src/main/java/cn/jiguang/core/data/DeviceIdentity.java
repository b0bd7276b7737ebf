package cn.jiguang.core.data;

import android.text.TextUtils;

/**
 * 上次保存的设备标识（IMEI、Android ID、MAC）
 */
public final class DeviceIdentity {
    private final String imei;
    private final String androidId;
    private final String macAddress;

    public DeviceIdentity(String imei, String androidId, String macAddress) {
        this.imei = imei;
        this.androidId = androidId;
        this.macAddress = macAddress;
    }

    /**
     * True only when all three identifiers are null or empty. A single non-empty value makes the
     * identity non-empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(imei) && TextUtils.isEmpty(androidId) && TextUtils.isEmpty(macAddress);
    }

    public String getImei() {
        return imei;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
