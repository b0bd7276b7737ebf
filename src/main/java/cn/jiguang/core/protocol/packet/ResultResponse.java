package cn.jiguang.core.protocol.packet;

import cn.jiguang.api.JResponse;

/**
 * 带结果码的回包
 */
public class ResultResponse extends JResponse {
    /**
     * When set by PacketDecoder it comes from an unsigned 16-bit field, 0 to 65535.
     */
    public int code;

    public ResultResponse(Head head, int code) {
        super(head);
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return super.toString() + " code=" + code;
    }
}
