package cn.jiguang.core.state;

/**
 * 连接的工作模式：a 暂停，b 正常（默认）
 */
public enum ConfigMode {
    /**
     * Reordering these changes ordinal(), and renaming changes name(), for any code that stores
     * either.
     */
    a, b
}
