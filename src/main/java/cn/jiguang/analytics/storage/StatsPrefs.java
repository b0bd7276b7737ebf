package cn.jiguang.analytics.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 页面统计的时间与会话记录
 */
public final class StatsPrefs {
    private static final String PREFS_NAME = "cn.jiguang.analytics.prefs";
    private static final StatsPrefs instance = new StatsPrefs();

    private StatsPrefs() {
    }

    public static StatsPrefs getInstance() {
        return instance;
    }

    /**
     * getSharedPreferences returns a cached instance per name, so reopening it on each call is
     * cheap; the application context keeps no Activity alive.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putLong(Context context, String key, long value) {
        // commit() writes synchronously and blocks the caller until the file is written; its
        // boolean result is dropped.
        prefs(context).edit().putLong(key, value).commit();
    }

    // 键下存的是别的类型时返回默认值
    public long getLong(Context context, String key, long defaultValue) {
        try {
            return prefs(context).getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public String getString(Context context, String key, String defaultValue) {
        try {
            return prefs(context).getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }
}
