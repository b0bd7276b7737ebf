package cn.jiguang.cache;

import java.net.InetAddress;

/**
 * 在单独线程中解析主机名
 */
final class HostGetter extends Thread {
    private final String host;
    /**
     * volatile so another thread sees the result; null means not resolved yet, or resolution
     * failed.
     */
    private volatile InetAddress address;

    HostGetter(String host) {
        this.host = host;
    }

    @Override
    public final void run() {
        try {
            address = InetAddress.getByName(host);
        } catch (Exception e) {
            address = null;
        }
    }

    final InetAddress getAddress() {
        return address;
    }
}
