/*
 * Stand-in for the SDK's native socket library (cn.jiguang.service.Protocol), which cannot be had.
 * It keeps real TCP sockets by handle: InitPush connects, SendData writes one packet, RecvPush reads
 * one packet (its first two bytes give the length, the top bit marks an encrypted body), LogPush sends
 * and then reads the reply, close drops the socket.
 */
package cn.jiguang.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Protocol {
    private static final Map<Long, Socket> sockets = new ConcurrentHashMap<>();

    private Protocol() {
    }

    // 0 when connected, -1 when the address can't be reached
    public static int InitPush(long handle, String ip, int port) {
        close(handle);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), 10000);
            sockets.put(handle, socket);
            return 0;
        } catch (Exception e) {
            closeQuietly(socket);
            return -1;
        }
    }

    // bytes written, or -991 when there is no connection or the write fails
    public static int SendData(long handle, byte[] data, int timeoutSeconds) {
        Socket socket = sockets.get(handle);
        if (socket == null) {
            return -991;
        }
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            return data.length;
        } catch (IOException e) {
            close(handle);
            return -991;
        }
    }

    // length of the packet read into buffer, 0 on timeout, -1 when the connection is gone
    public static int RecvPush(long handle, byte[] buffer, int timeoutSeconds) {
        Socket socket = sockets.get(handle);
        if (socket == null) {
            return -1;
        }
        try {
            socket.setSoTimeout(Math.max(timeoutSeconds, 1) * 1000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int first = in.read();
            if (first < 0) {
                close(handle);
                return -1;
            }
            int length = ((first & 0x7f) << 8) | in.readUnsignedByte();
            byte[] packet = new byte[Math.max(length, 2)];
            packet[0] = (byte) first;
            packet[1] = (byte) length;
            in.readFully(packet, 2, packet.length - 2);
            int copied = Math.min(packet.length, buffer.length);
            System.arraycopy(packet, 0, buffer, 0, copied);
            return copied;
        } catch (SocketTimeoutException e) {
            return 0;
        } catch (IOException e) {
            close(handle);
            return -1;
        }
    }

    // sends, then reads the reply into recv: 0 when a reply came, negative otherwise
    public static int LogPush(long handle, byte[] recv, byte[] send, int flag) {
        if (SendData(handle, send, 10) < 0) {
            return -991;
        }
        int received = RecvPush(handle, recv, 30);
        return received > 0 ? 0 : (received == 0 ? -998 : -997);
    }

    public static void close(long handle) {
        Socket socket = sockets.remove(handle);
        if (socket != null) {
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
