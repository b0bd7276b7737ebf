package cn.jiguang.cache;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.core.storage.ConfigStore;

import java.util.UUID;

/**
 * 会话参数：区域 id、uuid、心跳序号；由服务进程载入与保存
 */
public final class SessionParams {
    private static final String PREFS_NAME = "cn.jiguang.session";
    private static final SessionParams instance = new SessionParams();

    /**
     * volatile so isReady reads it without the lock; load sets it last, after every field.
     */
    private volatile boolean loaded;
    private SharedPreferences prefs;
    private String uuid = "";
    private short areaId;
    private int seq;

    private SessionParams() {
    }

    public static SessionParams getInstance() {
        return instance;
    }

    // 参数是否已载入
    public static boolean isReady() {
        return instance.loaded;
    }

    public synchronized void load(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            // A missing uuid gets a new random one, kept only in memory until save().
            uuid = UUID.randomUUID().toString();
        }
        // Stored as int but cut to short, e.g. 70000 reads back as 4464.
        areaId = (short) prefs.getInt("area_id", 0);
        seq = prefs.getInt("seq", 0);
        loaded = true;
    }

    public synchronized void save(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        // All three values are written in one commit.
        prefs.edit().putString("uuid", uuid).putInt("area_id", areaId).putInt("seq", seq).commit();
    }

    // 会话是否可用：参数已载入且已登录
    public boolean isValid() {
        // isLoggedIn comes from ConfigStore, so this can turn false with no change here.
        return loaded && ConfigStore.isLoggedIn();
    }

    public synchronized short getAreaId() {
        return areaId;
    }

    // 重新读取保存的区域 id
    public synchronized short refreshAreaId() {
        if (prefs != null) {
            // Keeps the current value when the key is absent; before load or save, prefs is null
            // and nothing is read.
            areaId = (short) prefs.getInt("area_id", areaId);
        }
        return areaId;
    }

    public synchronized String getUuid() {
        return uuid;
    }

    // 心跳序号，按一字节回绕
    public synchronized short nextSeq() {
        // E.g. after 255 the next value is 0, then 1.
        seq = (seq + 1) & 0xff;
        return (short) seq;
    }
}
