package cn.jiguang.util;

import android.content.Context;

/**
 * 读取系统属性（android.os.SystemProperties）
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    public static String get(Context context, String name) {
        return get(context, name, "");
    }

    public static String get(Context context, String name, String defaultValue) {
        try {
            // Loaded by reflection because the class is not in the public API. Any failure returns
            // defaultValue.
            Class<?> cls = context.getClassLoader().loadClass("android.os.SystemProperties");
            return (String) cls.getMethod("get", String.class, String.class).invoke(null, name, defaultValue);
        } catch (Throwable e) {
            return defaultValue;
        }
    }
}
