/*
 * Stand-in for the push server, which this project cannot run. It listens on loopback only:
 * UDP for the server-info request (it answers "host:port" of its TCP side) and TCP for the push
 * connection, where it answers register (0), login (1) and heartbeat (2) packets with the 24-byte
 * header that PacketDecoder reads. The UDP port is an argument, the TCP port is picked by the system,
 * and the uid counter, heartbeat interval and report URL are settings of the instance.
 * Bodies the client encrypted are not opened: replies go by the command in the plain header.
 */
package cn.jiguang.service;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class LoopbackPushServer {
    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final int heartbeatSeconds;
    private final String reportUrl;
    private final AtomicLong nextUid = new AtomicLong(100000);
    // what the server saw, in order: "server-info", "connect", "packet <command>"
    public final List<String> events = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    public LoopbackPushServer(int udpPort, int heartbeatSeconds, String reportUrl) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
        tcp = new ServerSocket(0, 10, loopback);
        this.heartbeatSeconds = heartbeatSeconds;
        this.reportUrl = reportUrl;
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public LoopbackPushServer start() {
        startDaemon(this::serveServerInfo);
        startDaemon(this::acceptConnections);
        return this;
    }

    public void stop() {
        running = false;
        udp.close();
        try {
            tcp.close();
        } catch (IOException e) {
        }
    }

    private static void startDaemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void record(String event) {
        events.add(event);
        System.out.println("[stand-in server] " + event);
    }

    private void serveServerInfo() {
        byte[] buffer = new byte[1024];
        while (running) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                udp.receive(request);
                record("server-info");
                byte[] reply = (tcp.getInetAddress().getHostAddress() + ":" + getTcpPort()).getBytes();
                udp.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void acceptConnections() {
        while (running) {
            try {
                Socket socket = tcp.accept();
                record("connect");
                startDaemon(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (running) {
                int first = in.read();
                if (first < 0) {
                    record("closed");
                    return;
                }
                int length = ((first & 0x7f) << 8) | in.readUnsignedByte();
                byte[] rest = new byte[Math.max(length - 2, 0)];
                in.readFully(rest);
                if (rest.length < 22) {
                    continue;
                }
                ByteBuffer header = ByteBuffer.wrap(rest);
                header.get();
                int command = header.get() & 0xff;
                long rid = header.getLong();
                record("packet " + command);
                out.write(reply(command, rid));
                out.flush();
            }
        } catch (IOException e) {
            record("closed");
        }
    }

    private byte[] reply(int command, long rid) {
        ByteBuffer body = ByteBuffer.allocate(512);
        if (command == 0) {
            body.putShort((short) 0).putLong(nextUid.incrementAndGet());
            putString(body, "tid-" + rid);
            putString(body, "user-" + rid);
            putString(body, reportUrl);
        } else if (command == 1) {
            body.putShort((short) 0).putInt((int) (rid & 0x7fffffff)).putShort((short) heartbeatSeconds);
        }
        int length = 24 + body.position();
        ByteBuffer packet = ByteBuffer.allocate(length);
        packet.putShort((short) length).put((byte) 1).put((byte) command).putLong(rid).putInt(0).putLong(0L);
        packet.put(body.array(), 0, body.position());
        return packet.array();
    }

    private static void putString(ByteBuffer body, String value) {
        byte[] bytes = value.getBytes();
        body.putShort((short) bytes.length).put(bytes);
    }
}
