package cn.jiguang.core.net.packet.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JResponse;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.core.net.packet.LogResponse;
import cn.jiguang.core.net.packet.RegisterResponse;
import cn.jiguang.core.protocol.packet.ResultResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketDecoderTest {

    private static OutputDataUtil header(int command, long rid) {
        OutputDataUtil out = new OutputDataUtil(1024);
        out.writeU16(0);
        out.writeU8(1);
        out.writeU8(command);
        out.writeU64(rid);
        out.writeU32(7);
        out.writeU64(99L);
        return out;
    }

    private static byte[] finish(OutputDataUtil out) {
        out.writeU16At(out.current(), 0);
        return out.toByteArray();
    }

    @Test
    public void registerLoginAndResultPacketsDecode() {
        OutputDataUtil register = header(0, 5L);
        register.writeU16(0);
        register.writeU64(123456L);
        register.writeByteArrayincludeLength("tid".getBytes());
        register.writeByteArrayincludeLength("user".getBytes());
        register.writeByteArrayincludeLength("http://127.0.0.1:1/r".getBytes());
        RegisterResponse r = (RegisterResponse) PacketDecoder.decode(finish(register));
        assertEquals(0, r.getCommand());
        assertEquals(0, r.code);
        assertEquals(123456L, r.getJuid());
        assertEquals("tid", r.getTid());
        assertEquals("user", r.getUsername());
        assertEquals("http://127.0.0.1:1/r", r.getUrl());
        assertEquals(Long.valueOf(5L), r.getHead().rid);
        assertEquals(7, r.getHead().sid);
        assertEquals(99L, r.getHead().juid);

        OutputDataUtil refused = header(0, 6L);
        refused.writeU16(1006);
        assertEquals(1006, ((RegisterResponse) PacketDecoder.decode(finish(refused))).code);

        OutputDataUtil login = header(1, 8L);
        login.writeU16(0);
        login.writeU32(4242);
        login.writeU16(270);
        LogResponse l = (LogResponse) PacketDecoder.decode(finish(login));
        assertEquals(4242, l.getSid());
        assertEquals(270, l.getHeartbeatInterval());

        // a heartbeat reply has no body: its result is the command, which onResponse takes as 2
        ResultResponse heartbeat = (ResultResponse) PacketDecoder.decode(finish(header(2, 9L)));
        assertEquals(2, heartbeat.getCode());
        OutputDataUtil result = header(3, 10L);
        result.writeU16(10);
        assertEquals(10, ((ResultResponse) PacketDecoder.decode(finish(result))).getCode());
    }

    @Test
    public void brokenOrUnopenablePacketsAreRefused() {
        assertNull(PacketDecoder.decode(null));
        assertNull(PacketDecoder.decode(new byte[10]));
        byte[] tooLong = finish(header(2, 1L));
        tooLong[1] = (byte) 200;
        assertNull(PacketDecoder.decode(tooLong));
        OutputDataUtil truncated = header(1, 1L);
        truncated.writeU16(0);
        assertNull(PacketDecoder.decode(finish(truncated)));
        // the encrypted flag: the body is opened with CipherUtil, whose cipher name is hidden
        OutputDataUtil encrypted = header(2, 1L);
        encrypted.writeU32(0);
        byte[] packet = finish(encrypted);
        packet[0] |= (byte) 0x80;
        assertNull(PacketDecoder.decode(packet));
        JResponse plain = PacketDecoder.decode(finish(header(2, 1L)));
        assertTrue(plain instanceof ResultResponse);
    }
}
