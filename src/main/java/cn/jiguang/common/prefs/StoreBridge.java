package cn.jiguang.common.prefs;

import cn.jiguang.core.state.ConnectionState;

/**
 * 跨进程读取连接状态的桥；服务与应用同进程时没有实例，调用者直接读 ConnectionState
 */
public final class StoreBridge {
    private static StoreBridge instance;

    /**
     * Can return null; callers must then read ConnectionState themselves instead of using this
     * bridge.
     */
    public static StoreBridge getInstance() {
        return instance;
    }

    /**
     * A connection id of 0 means no connection.
     */
    public boolean isConnected() {
        return ConnectionState.connectionId.get() != 0;
    }
}
