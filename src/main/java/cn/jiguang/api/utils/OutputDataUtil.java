package cn.jiguang.api.utils;

import java.util.Arrays;

/**
 * 大端序写缓冲
 */
public final class OutputDataUtil {
    /**
     * Fixed size: capacity must cover every write, or ArrayIndexOutOfBoundsException is thrown.
     */
    private final byte[] buffer;
    private int position;

    public OutputDataUtil(int capacity) {
        buffer = new byte[capacity];
    }

    public void writeU8(int value) {
        // Keeps only the low 8 bits, e.g. 0x1FF is written as 0xFF.
        buffer[position++] = (byte) value;
    }

    public void writeU16(int value) {
        writeU16At(value, position);
        position += 2;
    }

    public void writeU32(long value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[position++] = (byte) (value >>> shift);
        }
    }

    public void writeU64(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            buffer[position++] = (byte) (value >>> shift);
        }
    }

    /**
     * Rewrites two bytes already written without moving position, e.g. 0x1234 gives 0x12 then
     * 0x34.
     */
    public void writeU16At(int value, int offset) {
        buffer[offset] = (byte) (value >>> 8);
        buffer[offset + 1] = (byte) value;
    }

    // 两字节长度后跟内容
    public void writeByteArrayincludeLength(byte[] data) {
        writeU16(data.length);
        System.arraycopy(data, 0, buffer, position, data.length);
        position += data.length;
    }

    public int current() {
        return position;
    }

    public byte[] toByteArray() {
        // Copies only the bytes written so far, not the whole capacity.
        return Arrays.copyOf(buffer, position);
    }
}
