package cn.jiguang.b.service;

/**
 * 服务动作：a 已连接，b 已断开，INIT 初始化
 */
public enum ServiceAction {
    /**
     * Constant order sets ordinal(); names must stay exactly as spelled.
     */
    a, b, INIT
}
