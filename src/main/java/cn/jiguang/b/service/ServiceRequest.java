package cn.jiguang.b.service;

/**
 * 模块的请求包：内容、匹配回包用的键与超时
 */
final class ServiceRequest {
    /**
     * Holds the given array as is.
     */
    final byte[] data;
    final String key;
    final long timeoutMs;

    ServiceRequest(byte[] data, String key, long timeoutMs) {
        this.data = data;
        this.key = key;
        this.timeoutMs = timeoutMs;
    }
}
