package cn.jiguang.b.service;

import android.os.Handler;
import android.os.Message;

import cn.jiguang.log.Logger;
import cn.jiguang.service.Protocol;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 通过当前连接发送模块请求，按键匹配回包，超时的请求作废
 */
final class ServiceDispatcher {
    private static final String TAG = "ServiceDispatcher";
    private static final ServiceDispatcher instance = new ServiceDispatcher();
    /**
     * Sent requests awaiting a reply, by key; a second request with the same key replaces the
     * first.
     */
    private final Map<String, ServiceRequest> pending = new ConcurrentHashMap<>();

    static ServiceDispatcher getInstance() {
        return instance;
    }

    final void sendData(byte[] data, String key, int seq) {
        RequestManager.getInstance().send(data, key, seq);
    }

    final void sendRequest(ServiceRequest request) {
        long session = ConnectionControl.sessionId.get();
        // With no active session or no connection id, the request waits in RequestManager's queue
        // until onConnected.
        if (!SessionController.isActive() || session == 0) {
            RequestManager.getInstance().queue(request);
            return;
        }
        // A send error puts the request back in the queue instead of dropping it.
        if (Protocol.SendData(session, request.data, 10) < 0) {
            Logger.warn(TAG, "request " + request.key + " not sent");
            RequestManager.getInstance().queue(request);
            return;
        }
        // Registered before the timer starts; a reply that beats the timer leaves a timeout that
        // finds nothing to remove.
        pending.put(request.key, request);
        Handler handler = RequestManager.getInstance().getHandler();
        if (handler != null) {
            // 7404 carries the request object itself so removeMessages can match this exact
            // request.
            handler.sendMessageDelayed(Message.obtain(handler, 7404, request), request.timeoutMs);
        }
    }

    final void onResponse(long session, String key, Object response) {
        // remove lets each reply count once; a late or duplicate reply is only logged.
        ServiceRequest request = key == null ? null : pending.remove(key);
        if (request == null) {
            Logger.debug(TAG, "no request for reply " + key);
            return;
        }
        Handler handler = RequestManager.getInstance().getHandler();
        if (handler != null) {
            handler.removeMessages(7404, request);
        }
        RequestManager.getInstance().put(key, response);
    }

    final void onRequestTimeout(ServiceRequest request) {
        // Logs only if the request was still pending; nothing else is done with it.
        if (pending.remove(request.key) != null) {
            Logger.warn(TAG, "request " + request.key + " timed out");
        }
    }

    // 连接断开时未得到回包的请求重新排队
    final void failPending() {
        // Snapshot first, then clear, so every pending request is re-queued exactly once.
        ArrayList<ServiceRequest> requests = new ArrayList<>(pending.values());
        pending.clear();
        for (ServiceRequest request : requests) {
            RequestManager.getInstance().queue(request);
        }
    }
}
