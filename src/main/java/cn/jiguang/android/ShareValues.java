package cn.jiguang.android;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一组键值，按链式调用填写，供 PreferenceStore 成批读写
 */
public final class ShareValues {
    /**
     * Insertion order is kept, so putAll and getAll visit keys in put order; a repeated key keeps
     * its first position but takes the last value.
     */
    private final LinkedHashMap<String, Serializable> values = new LinkedHashMap<>();

    public <T extends Serializable> ShareValues put(String key, T value) {
        values.put(key, value);
        return this;
    }

    public <T extends Serializable> ShareValues set(String key, T value) {
        return put(key, value);
    }

    public Map<String, Serializable> entries() {
        // Returns the live map, not a copy.
        return values;
    }
}
