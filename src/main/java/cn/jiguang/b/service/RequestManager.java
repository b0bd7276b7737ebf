package cn.jiguang.b.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模块请求的排队：连接建立后交给 ServiceDispatcher 发送，回包按键保存
 */
final class RequestManager {
    private static final RequestManager instance = new RequestManager();
    /**
     * Every request made through send() gets this 10 s timeout.
     */
    private static final long REQUEST_TIMEOUT_MS = 10000L;

    private Handler handler;
    private final ArrayList<ServiceRequest> queued = new ArrayList<>();
    /**
     * Replies by request key; a later reply for the same key replaces the earlier one.
     */
    private final Map<String, Object> results = new ConcurrentHashMap<>();

    static RequestManager getInstance() {
        return instance;
    }

    final synchronized void init(Context context, Handler handler) {
        this.handler = handler;
    }

    final void put(String key, Object value) {
        results.put(key, value);
    }

    final void send(byte[] data, String key, int seq) {
        post(new ServiceRequest(data, key, REQUEST_TIMEOUT_MS));
    }

    // 未连接时请求留在队列中
    final synchronized void queue(ServiceRequest request) {
        queued.add(request);
    }

    final synchronized void onConnected() {
        // The queue is emptied before posting; a request that cannot be sent again is re-queued by
        // the dispatcher, not lost.
        ArrayList<ServiceRequest> pending = new ArrayList<>(queued);
        queued.clear();
        for (ServiceRequest request : pending) {
            post(request);
        }
    }

    final void onDisconnected() {
        // Requests still waiting for replies go back into the queue.
        ServiceDispatcher.getInstance().failPending();
    }

    private void post(ServiceRequest request) {
        // If init has not set a handler yet, the request is dropped.
        Handler h = handler;
        if (h != null) {
            Message.obtain(h, 7403, request).sendToTarget();
        }
    }

    final Handler getHandler() {
        return handler;
    }
}
