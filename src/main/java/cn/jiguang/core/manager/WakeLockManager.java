package cn.jiguang.core.manager;

import android.os.PowerManager;

/**
 * 持有当前的 WakeLock
 */
public final class WakeLockManager {
    private static final WakeLockManager instance = new WakeLockManager();
    private PowerManager.WakeLock wakeLock;

    private WakeLockManager() {
    }

    public static WakeLockManager getInstance() {
        return instance;
    }

    /**
     * The getter and setter share the instance lock, so a reader sees the last lock set. The
     * result may be null.
     */
    public synchronized PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    public synchronized void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }
}
