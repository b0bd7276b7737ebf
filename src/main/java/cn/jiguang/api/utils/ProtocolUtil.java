package cn.jiguang.api.utils;

public final class ProtocolUtil {

    private ProtocolUtil() {
    }

    // 把字符串的字节写到 offset 处
    public static void fillStringData(byte[] dest, String value, int offset) {
        byte[] bytes = value.getBytes();
        // Copies at most what fits after offset, so a longer string is cut; bytes use the platform
        // default charset.
        System.arraycopy(bytes, 0, dest, offset, Math.min(bytes.length, dest.length - offset));
    }

    // 大端序写 4 字节整数
    public static void fillIntData(byte[] dest, int value, int offset) {
        for (int i = 0; i < 4; i++) {
            dest[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }
}
