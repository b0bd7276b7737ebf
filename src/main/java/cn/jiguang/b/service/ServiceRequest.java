package cn.jiguang.b.service;

/**
 * 模块的请求包：内容、匹配回包用的键、序号与超时
 */
final class ServiceRequest {
    final byte[] data;
    final String key;
    final int seq;
    final long timeoutMs;

    ServiceRequest(byte[] data, String key, int seq, long timeoutMs) {
        this.data = data;
        this.key = key;
        this.seq = seq;
        this.timeoutMs = timeoutMs;
    }
}
