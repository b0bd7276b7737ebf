package cn.jiguang.cache;

/**
 * 组件增删请求：包名、类名与动作（1 增加，2 移除）
 */
final class ActionMessage {
    String packageName;
    String className;
    /**
     * Plain mutable holder with no checks; any field may be null and action may be any int.
     */
    int action;
}
