package cn.jiguang.pagestats;

/**
 * 一次页面停留：页面名与时长（秒）
 */
final class PageRecord {
    final String name;
    /**
     * In seconds, as the type comment states, not in milliseconds.
     */
    final long duration;

    PageRecord(String name, long duration) {
        this.name = name;
        this.duration = duration;
    }
}
