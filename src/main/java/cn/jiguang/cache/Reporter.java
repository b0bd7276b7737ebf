package cn.jiguang.cache;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import cn.jiguang.log.Logger;
import cn.jiguang.util.DeviceUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各 SDK 模块与服务之间的转发：记下模块报来的值（如 SdkType 名下的版本），
 * 把模块的 action 转给应用，并记录连接状态
 */
public final class Reporter {
    private static final String TAG = "Reporter";
    private static final Reporter instance = new Reporter();
    /**
     * Process-wide; ConcurrentHashMap rejects null keys and values.
     */
    private static final Map<String, String> values = new ConcurrentHashMap<>();

    private Reporter() {
    }

    public static Reporter getInstance() {
        return instance;
    }

    public static String getString(String name, String defaultValue) {
        String value = values.get(name);
        return value == null ? defaultValue : value;
    }

    // 连接状态：1 已连接，-1 已断开，19 收到心跳回包
    public static void reportState(Context context, long session, int state) {
        // Only logs; context and state are used for nothing else.
        Logger.debug(TAG, "session " + session + " state " + state);
    }

    // 模块的 action 以广播交给应用
    public static void dispatch(Context context, String action, Bundle bundle) {
        if (context == null || action == null) {
            return;
        }
        // A null bundle is replaced by an empty one, so the broadcast always gets a Bundle.
        DeviceUtils.sendBroadcastWithBundle(context, action, bundle == null ? new Bundle() : bundle);
    }

    // 记下 bundle 中的字符串值，再转发 action
    public static void handleAction(Context context, String action, long session, Bundle bundle, Handler handler) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Non-string values are still broadcast but are not recorded.
                if (value instanceof String) {
                    // A later value for the same key replaces the earlier one.
                    values.put(key, (String) value);
                }
            }
        }
        Logger.debug(TAG, "action " + action + " on session " + session);
        dispatch(context, action, bundle);
    }

    // 把各模块的版本写进上报数据
    public final void fillReport(JSONObject json) throws JSONException {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Keys are lowercased, e.g. JPUSH becomes jpush; keys that differ only in case write
            // the same field, and the last one wins.
            json.put(entry.getKey().toLowerCase(), entry.getValue());
        }
    }
}
