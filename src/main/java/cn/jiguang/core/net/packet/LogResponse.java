package cn.jiguang.core.net.packet;

import cn.jiguang.core.protocol.packet.ResultResponse;

/**
 * 登录回包：结果码，成功时带 sid 与心跳间隔（秒）
 */
public final class LogResponse extends ResultResponse {
    /**
     * sid and heartbeatInterval are 0 when code is non-zero, because the decoder reads them only
     * on success.
     */
    private final int sid;
    private final int heartbeatInterval;

    public LogResponse(Head head, int code, int sid, int heartbeatInterval) {
        super(head, code);
        this.sid = sid;
        this.heartbeatInterval = heartbeatInterval;
    }

    public int getSid() {
        return sid;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }
}
