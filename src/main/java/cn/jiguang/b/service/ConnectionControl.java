package cn.jiguang.b.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.jiguang.api.JResponse;
import cn.jiguang.cache.ConnectionHelper;
import cn.jiguang.core.net.packet.codec.PacketDecoder;
import cn.jiguang.core.state.ConnectionState;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.log.Logger;
import cn.jiguang.service.Protocol;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 连接线程：取服务器信息并连接，没有 uid 时先注册，再登录，
 * 然后读回包，以 7xxx 消息交给 ServiceMessageHandler
 */
public final class ConnectionControl implements Runnable {
    private static final String TAG = "ConnectionControl";
    // 握手进行中，期间不发心跳
    static final AtomicBoolean busy = new AtomicBoolean(false);
    // 当前连接的句柄，0 表示没有连接
    static final AtomicLong sessionId = ConnectionState.connectionId;
    /**
     * Starts from the clock and goes up by one per instance, so each ConnectionControl in the
     * process gets its own handle.
     */
    private static final AtomicLong lastHandle = new AtomicLong(System.currentTimeMillis());

    private final Context context;
    private final Handler handler;
    private final long handle = lastHandle.incrementAndGet();
    private volatile boolean cancelled = false;
    private Thread thread;

    ConnectionControl(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // A new instance becomes the current connection at once, before start(); an older
        // instance's close() then leaves sessionId alone because its compareAndSet fails.
        sessionId.set(handle);
    }

    final synchronized void start() {
        thread = new Thread(this, TAG);
        thread.start();
    }

    @Override
    public final void run() {
        // busy covers only the handshake and is cleared even when handshake throws.
        busy.set(true);
        boolean connected = false;
        try {
            connected = handshake();
        } catch (Exception e) {
            Logger.warn(TAG, "handshake failed: " + e);
        }
        busy.set(false);
        // 7307 is always sent, whether or not the handshake succeeded.
        send(7307, 0);
        if (connected) {
            // 7304 goes out before reading starts, so the handler gets it before any 7402 reply
            // from this connection.
            send(7304, 0);
            readLoop();
        }
        // disconnect() leaves cancelled false, so its loss is still reported as 7301; close()
        // suppresses it.
        if (!cancelled) {
            send(7301, 0);
        }
    }

    /**
     * Steps run in order: connect, register only when no uid is stored, then login. A nonzero
     * login code is sent as arg2 of 7306.
     */
    private boolean handshake() {
        ServerInfo info = ConnectionHelper.fetchServerInfo(context);
        if (!ConnectionHelper.connectWithServerInfo(this, handle, info)) {
            Logger.info(TAG, "server not reached");
            return false;
        }
        if (ConfigStore.getUid() == 0L && !ConnectionHelper.register(context, handle)) {
            Logger.info(TAG, "register failed");
            return false;
        }
        int code = ConnectionHelper.login(context, handle);
        if (code != 0) {
            send(7306, code);
            return false;
        }
        return true;
    }

    private void readLoop() {
        byte[] buffer = new byte[8192];
        while (!cancelled) {
            // Zero means nothing arrived in this wait, so cancelled is checked again; a negative
            // value ends the loop as a lost connection.
            int received = Protocol.RecvPush(handle, buffer, 10);
            if (received == 0) {
                continue;
            }
            if (received < 0) {
                break;
            }
            // The copy is trimmed to the received length, so no stale bytes from an earlier packet
            // reach the decoder. A null result is dropped and reading goes on.
            JResponse response = PacketDecoder.decode(Arrays.copyOf(buffer, received));
            if (response == null) {
                continue;
            }
            int command = response.getCommand();
            // Commands up to 2 are handled right here on this thread; all others go to the handler
            // as 7402 with the handle and rid.
            if (command <= 2) {
                SessionController.getInstance().onResponse(response, handle);
            } else {
                Message msg = Message.obtain(handler, 7402, response);
                Bundle data = new Bundle();
                data.putLong(ServiceMessageHandler.strings[7], handle);
                // rid is passed as text; a null rid becomes "null".
                data.putString(ServiceMessageHandler.strings[8], String.valueOf(response.getHead().rid));
                msg.setData(data);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Every message carries this connection's handle so the handler can tell which connection sent
     * it.
     */
    private void send(int what, int code) {
        Message msg = Message.obtain(handler, what);
        msg.arg2 = code;
        Bundle data = new Bundle();
        data.putLong(ServiceMessageHandler.strings[7], handle);
        msg.setData(data);
        msg.sendToTarget();
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    final synchronized boolean isRunning() {
        // False once close() is called, even while the thread is still in the read loop.
        return thread != null && thread.isAlive() && !cancelled;
    }

    // 关闭连接且不再报告
    final void close() {
        cancelled = true;
        Protocol.close(handle);
        // Clears sessionId only if it still holds this handle, so a newer connection's id is kept.
        sessionId.compareAndSet(handle, 0L);
    }

    // 断开连接，读线程随后报告断开
    final void disconnect() {
        Protocol.close(handle);
    }

    // 线程已结束时请控制器重新连接
    final synchronized void resume() {
        // Does nothing if the thread was never started, is still alive, or was closed.
        if (thread != null && !thread.isAlive() && !cancelled) {
            handler.sendEmptyMessage(1011);
        }
    }
}
