package cn.jiguang.util;

/**
 * 设备 id 的来源
 */
public final class IdSource {
    /**
     * No constant uses 0.
     */
    public static final int CONFIG = 1;
    public static final int SETTINGS = 2;
    public static final int SD_CARD = 3;
    public static final int GENERATED = 4;

    private IdSource() {
    }
}
