package cn.jiguang.core.state;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 当前连接的 id，0 表示没有连接；与 ConnectionControl.sessionId 是同一个对象
 */
public final class ConnectionState {
    /**
     * Atomic, so threads can swap or clear the id without a lock.
     */
    public static final AtomicLong connectionId = new AtomicLong(0);

    private ConnectionState() {
    }
}
