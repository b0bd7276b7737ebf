package cn.jiguang.api;

/**
 * 服务端回包：24 字节包头加各命令的包体
 */
public abstract class JResponse {

    /**
     * All fields are public and mutable. rid is boxed and may be null, and toString then prints
     * rid=null.
     */
    public static final class Head {
        public int length;
        public int version;
        public int command;
        public Long rid;
        public int sid;
        public long juid;

        public void setRid(Long rid) {
            this.rid = rid;
        }

        @Override
        public String toString() {
            return "[len=" + length + ", ver=" + version + ", cmd=" + command + ", rid=" + rid + ", sid=" + sid + ", juid=" + juid + "]";
        }
    }

    private final Head head;

    protected JResponse(Head head) {
        this.head = head;
    }

    public final Head getHead() {
        return head;
    }

    /**
     * Throws NullPointerException if the subclass passed a null head.
     */
    public final int getCommand() {
        return head.command;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + head;
    }
}
