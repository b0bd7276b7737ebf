package cn.jiguang.core.cache;

import android.content.Context;

import cn.jiguang.api.BasePreferenceManager;
import cn.jiguang.cache.SessionParams;
import cn.jiguang.core.storage.SequenceGenerator;

/**
 * 服务进程保存的数据：SDK 配置、请求序号与会话参数
 */
public final class ServiceStorage {
    private static final ServiceStorage instance = new ServiceStorage();
    private Context context;

    private ServiceStorage() {
    }

    public static ServiceStorage getInstance() {
        return instance;
    }

    /**
     * Keeps the application context rather than the caller's. Preferences and sequences are set up
     * before the session parameters load.
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        BasePreferenceManager.init(this.context);
        SequenceGenerator.init(this.context);
        SessionParams.getInstance().load(this.context);
    }

    // 保存会话参数并放开上下文
    public static void release() {
        // Locks the same monitor as the synchronized init, so a release cannot interleave with an
        // init.
        synchronized (instance) {
            // Calling release twice, or before init, does nothing because context is then null.
            if (instance.context != null) {
                SessionParams.getInstance().save(instance.context);
                instance.context = null;
            }
        }
    }
}
