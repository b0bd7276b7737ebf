package cn.jiguang.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用安装/卸载记录
 */
public final class AppChangeJson {

    private AppChangeJson() {
    }

    public static JSONObject installRecord(String packageName) {
        return record("app_add", packageName);
    }

    public static JSONObject uninstallRecord(String packageName) {
        return record("app_remove", packageName);
    }

    /**
     * Returns null for a null or empty package name, or when building fails, so callers must check
     * for null.
     */
    private static JSONObject record(String type, String packageName) {
        if (StringUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            return new JSONObject().put("type", type).put("package", packageName)
                    .put("time", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            return null;
        }
    }
}
