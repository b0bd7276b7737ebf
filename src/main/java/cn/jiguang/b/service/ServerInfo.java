package cn.jiguang.b.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器信息回复："主机:端口"，其后可有以 ';' 分隔的备用 "主机:端口"
 */
public final class ServerInfo {
    private String ip;
    private int port;
    private final List<String> backupIps = new ArrayList<>();
    private final List<Integer> backupPorts = new ArrayList<>();

    public void parseAddress(String reply) {
        // Only the text before the first ';' is used, e.g. "h1:443;h2:80" gives host h1 and port
        // 443. lastIndexOf keeps earlier colons in the host.
        String first = reply.trim().split(";")[0];
        int colon = first.lastIndexOf(':');
        ip = first.substring(0, colon).trim();
        port = Integer.parseInt(first.substring(colon + 1).trim());
    }

    public void parseBackupAddresses(String reply) {
        String[] parts = reply.trim().split(";");
        // Starts at 1 because index 0 is the primary address.
        for (int i = 1; i < parts.length; i++) {
            int colon = parts[i].lastIndexOf(':');
            // Skips entries with no colon or with an empty host before it.
            if (colon <= 0) {
                continue;
            }
            try {
                // The port is parsed before either list grows, so the two lists stay the same
                // length and pair by index.
                int backupPort = Integer.parseInt(parts[i].substring(colon + 1).trim());
                backupIps.add(parts[i].substring(0, colon).trim());
                backupPorts.add(backupPort);
            } catch (NumberFormatException e) {
            }
        }
    }

    public boolean isInvalid() {
        // Port must be 1 to 65535; a new instance is invalid until parseAddress sets ip and port.
        return ip == null || ip.length() == 0 || port <= 0 || port > 65535;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public List<String> getBackupIps() {
        // Live list; each parseBackupAddresses call appends rather than replaces.
        return backupIps;
    }

    public List<Integer> getBackupPorts() {
        return backupPorts;
    }
}
