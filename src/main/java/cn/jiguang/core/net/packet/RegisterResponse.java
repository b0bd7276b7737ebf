package cn.jiguang.core.net.packet;

import cn.jiguang.core.protocol.packet.ResultResponse;

/**
 * 注册回包：结果码，成功时带 uid、tid、用户名与上报地址
 */
public final class RegisterResponse extends ResultResponse {
    /**
     * When code is non-zero, juid is 0 and the three strings are null, because the decoder reads
     * them only on success.
     */
    private final long juid;
    private final String tid;
    private final String username;
    private final String url;

    public RegisterResponse(Head head, int code, long juid, String tid, String username, String url) {
        super(head, code);
        this.juid = juid;
        this.tid = tid;
        this.username = username;
        this.url = url;
    }

    public long getJuid() {
        return juid;
    }

    public String getTid() {
        return tid;
    }

    public String getUsername() {
        return username;
    }

    public String getUrl() {
        return url;
    }
}
