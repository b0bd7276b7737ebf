package cn.jiguang.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 自身的 SharedPreferences 读写
 */
public class BasePreferenceManager {
    private static final String PREFS_NAME = "cn.jiguang.sdk.prefs";
    /**
     * Shared by all callers. It stays null until init gets a non-null context; until then getters
     * return defaults and setters do nothing.
     */
    private static SharedPreferences prefs;

    protected BasePreferenceManager() {
    }

    public static void init(Context context) {
        // Only the first successful init takes effect; later contexts are ignored.
        if (prefs == null && context != null) {
            prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    public static long getLong(String key) {
        // Before init this gives 0 even after putLong, since that write was dropped.
        return prefs == null ? 0L : prefs.getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        if (prefs != null) {
            prefs.edit().putLong(key, value).commit();
        }
    }

    protected static String getString(String key, String defaultValue) {
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }

    protected static void putString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).commit();
        }
    }

    protected static int getInt(String key, int defaultValue) {
        return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
    }

    protected static void putInt(String key, int value) {
        if (prefs != null) {
            prefs.edit().putInt(key, value).commit();
        }
    }
}
