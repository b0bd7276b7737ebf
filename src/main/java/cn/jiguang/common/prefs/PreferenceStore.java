package cn.jiguang.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.android.ShareValues;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 按名字保存的配置。mode 指定值所在处：bit 1 内存，bit 2 文件（SharedPreferences）
 */
public class PreferenceStore {
    /**
     * All registered stores in the process, guarded by the list's own lock rather than the
     * instance lock.
     */
    private static final ArrayList<PreferenceStore> stores = new ArrayList<>();

    private final String name;
    private final HashMap<String, Serializable> memory = new HashMap<>();
    private SharedPreferences prefs;

    protected PreferenceStore(Context context, String name) {
        this.name = name;
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected static void register(PreferenceStore store) {
        synchronized (stores) {
            // Remove then add keeps one entry per store and moves it to the end.
            stores.remove(store);
            stores.add(store);
        }
    }

    public final synchronized void reload(Context context) {
        // Drops every in-memory value, including ones never written to file, then reopens the
        // file.
        memory.clear();
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Mode 3 writes both places. Mode 0 stores nothing and still returns true; otherwise the
     * result is the file commit's.
     */
    public final synchronized <T extends Serializable> boolean put(String key, T value, int mode) {
        if ((mode & 1) != 0) {
            memory.put(key, value);
        }
        if ((mode & 2) != 0) {
            SharedPreferences.Editor editor = prefs.edit();
            write(editor, key, value);
            return editor.commit();
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    public final synchronized <T extends Serializable> T get(String key, T defaultValue, int mode) {
        if ((mode & 1) != 0 && memory.containsKey(key)) {
            Serializable value = memory.get(key);
            // Memory wins over file. A stored null is returned as is; a value of another class
            // than the default falls through to the file.
            if (value == null || defaultValue == null || defaultValue.getClass().isInstance(value)) {
                return (T) value;
            }
        }
        if ((mode & 2) != 0 && prefs.contains(key)) {
            Object value = prefs.getAll().get(key);
            // With a null default only a String from file is returned; otherwise the file value
            // must be of the default's class, e.g. an Integer default skips a stored Long.
            if (defaultValue == null ? value instanceof String : defaultValue.getClass().isInstance(value)) {
                return (T) value;
            }
        }
        return defaultValue;
    }

    public final synchronized void putAll(ShareValues values, int mode) {
        // One editor and one commit cover all entries, so the file writes land together; the
        // commit result is not reported.
        SharedPreferences.Editor editor = (mode & 2) != 0 ? prefs.edit() : null;
        for (Map.Entry<String, Serializable> entry : values.entries().entrySet()) {
            if ((mode & 1) != 0) {
                memory.put(entry.getKey(), entry.getValue());
            }
            if (editor != null) {
                write(editor, entry.getKey(), entry.getValue());
            }
        }
        if (editor != null) {
            editor.commit();
        }
    }

    // 按给定的默认值读出每个键，返回读到的值
    public final synchronized ShareValues getAll(ShareValues values, int mode) {
        ShareValues result = new ShareValues();
        for (Map.Entry<String, Serializable> entry : values.entries().entrySet()) {
            // Each key's stored value replaces its default; keys keep the input order.
            result.put(entry.getKey(), get(entry.getKey(), entry.getValue(), mode));
        }
        return result;
    }

    private static void write(SharedPreferences.Editor editor, String key, Serializable value) {
        // null removes the key from file, while memory keeps the null.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Other types, Double and Short among them, are stored as text, so a later get with
            // such a default finds a String and returns the default.
            editor.putString(key, value.toString());
        }
    }
}
