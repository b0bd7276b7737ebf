package cn.jiguang.core.net.packet.codec;

import cn.jiguang.api.JResponse;
import cn.jiguang.core.executor.crypto.CipherUtil;
import cn.jiguang.core.net.packet.LogResponse;
import cn.jiguang.core.net.packet.RegisterResponse;
import cn.jiguang.core.protocol.packet.ResultResponse;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 回包解码：24 字节包头（长度 2、版本 1、命令 1、rid 8、sid 4、juid 8），再按命令解包体。
 * 长度首位为 1 时包体是加密的（见 CipherUtil.encryptPacket），用当前密钥解开。
 * 包体：注册 = 结果码 U16、uid U64、tid、用户名、地址（各为 U16 长度加内容）；
 * 登录 = 结果码 U16、sid U32、心跳间隔 U16；其他命令 = 结果码 U16，没有包体时结果码即命令。
 */
public final class PacketDecoder {
    public static final int HEADER_LENGTH = 24;

    private PacketDecoder() {
    }

    public static JResponse decode(byte[] data) {
        if (data == null || data.length < HEADER_LENGTH) {
            return null;
        }
        // The top bit of the first length byte flags an encrypted body and is masked off below, so
        // a length is at most 32767.
        boolean encrypted = (data[0] & 0x80) != 0;
        // Example: bytes 0x80 0x30 mean the body is encrypted and the length is 48.
        int length = ((data[0] & 0x7f) << 8) | (data[1] & 0xff);
        // Rejects a length shorter than the header or longer than the bytes that arrived. Bytes
        // past length are ignored.
        if (length < HEADER_LENGTH || length > data.length) {
            return null;
        }
        // Skips the two length bytes, leaving 22 bytes for version, command, rid, sid and juid.
        ByteBuffer header = ByteBuffer.wrap(data, 2, HEADER_LENGTH - 2);
        JResponse.Head head = new JResponse.Head();
        head.length = length;
        head.version = header.get() & 0xff;
        head.command = header.get() & 0xff;
        head.rid = header.getLong();
        head.sid = header.getInt();
        head.juid = header.getLong();

        // The body spans bytes 24 up to length and is empty when length is 24.
        byte[] body = Arrays.copyOfRange(data, HEADER_LENGTH, length);
        if (encrypted) {
            body = CipherUtil.decryptData(CipherUtil.getCurrentKey(), body);
            if (body == null) {
                return null;
            }
        }
        ByteBuffer in = ByteBuffer.wrap(body);
        try {
            switch (head.command) {
                case 0: {
                    // Codes are read unsigned, from 0 to 65535. Only code 0 carries a payload.
                    int code = in.getShort() & 0xffff;
                    if (code != 0) {
                        return new RegisterResponse(head, code, 0L, null, null, null);
                    }
                    return new RegisterResponse(head, code, in.getLong(), readString(in), readString(in), readString(in));
                }
                case 1: {
                    int code = in.getShort() & 0xffff;
                    if (code != 0) {
                        return new LogResponse(head, code, 0, 0);
                    }
                    return new LogResponse(head, code, in.getInt(), in.getShort() & 0xffff);
                }
                default:
                    // A body shorter than two bytes takes the command number as its code.
                    return new ResultResponse(head, in.remaining() >= 2 ? in.getShort() & 0xffff : head.command);
            }
        } catch (BufferUnderflowException e) {
            return null;
        }
    }

    private static String readString(ByteBuffer in) {
        // The length prefix is unsigned, so a string holds up to 65535 bytes.
        byte[] bytes = new byte[in.getShort() & 0xffff];
        in.get(bytes);
        return new String(bytes);
    }
}
