package cn.jiguang.core.module;

/**
 * SDK 的模块设置
 */
public final class SdkManager {
    private static final SdkManager instance = new SdkManager();
    /**
     * Volatile, so a change is seen by every thread without locking. It defaults to true.
     */
    private volatile boolean componentCheckEnabled = true;

    private SdkManager() {
    }

    public static SdkManager getInstance() {
        return instance;
    }

    // 是否在启动时检查清单中的组件
    public boolean isComponentCheckEnabled() {
        return componentCheckEnabled;
    }
}
