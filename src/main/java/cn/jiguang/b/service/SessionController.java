/*
 * Runs a single push-connection session on Android through one shared controller. The service
 * entry points (handleBundle, handleCommand, onSdkEvent, stopAction) first check a stored stop
 * flag and the current session id. They then either start a ConnectionControl worker or post
 * numbered messages to a handler running on its own HandlerThread. Static callbacks that take the
 * controller as an argument update the shared state (active, failCount, wakeCount,
 * lastActivityTime), send the heartbeat packet and schedule the backoff retry. init must run
 * first, because every other path uses the context and handler it sets.
 */
package cn.jiguang.b.service;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.cache.ReportSender;
import cn.jiguang.api.JResponse;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.cache.ConnectionHelper;
import cn.jiguang.cache.Reporter;
import cn.jiguang.core.cache.ServiceStorage;
import cn.jiguang.cache.SessionParams;
import cn.jiguang.executor.ThreadManager;
import cn.jiguang.core.protocol.packet.ResultResponse;
import cn.jiguang.core.executor.crypto.CipherUtil;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.log.Logger;
import cn.jiguang.service.Protocol;
import cn.jiguang.util.DeviceUtils;
import cn.jiguang.util.NetworkUtils;
import cn.jiguang.util.StringUtils;

import java.lang.ref.WeakReference;

/**
 * 实现核心逻辑类
 */
public final class SessionController {
    /**
     * Monitor for the double-checked creation in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * Log text table, filled once in the static initializer and indexed by every Logger call in
     * this class.
     */
    public final static String[] decodedStrings;
    Context context;
    ServiceMessageHandler handler;
    private HandlerThread handlerThread;
    /**
     * Volatile, so the double-checked read in getInstance never sees a partly built instance from
     * another thread.
     */
    private static volatile SessionController instance;
    private int retryType;
    // 连接失败次数，用于计算重连间隔
    int failCount = 0;
    // 连续唤起连接时，唤起次数
    int wakeCount = 0;
    /**
     * Set only at the end of a successful init, so a call with a null context can be retried
     * later.
     */
    private boolean initialized = false;
    /**
     * Held weakly, so this long-lived singleton does not keep the service object alive; stopAction
     * and destroy skip stopSelf once it has been collected.
     */
    private WeakReference<Service> serviceRef;
    private int mode;

    /**
     * Static and shared with every caller: it is true between handleConnected and
     * handleDisconnected, handleIdentityReset or stop. Combined with a non-zero
     * ConnectionControl.sessionId, it decides whether a session counts as pending.
     */
    static boolean active = false;
    ConnectionControl worker;
    /**
     * Wall-clock time of the last login success or matching heartbeat reply; sendHeartbeat uses it
     * to skip beats within 18 s of activity.
     */
    long lastActivityTime;

    private SessionController() {

     }

    /**
     * The outer null check avoids locking after the first call; the inner check stops two racing
     * threads from each building an instance.
     */
    public static SessionController getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SessionController();
                }
            }
        }
        return instance;
    }

    /**
     * 连接建立成功
     */
    static void handleConnected(SessionController controller, long session) {
        Logger.debugDetail(decodedStrings[1], decodedStrings[13] + session);
        // The counters are reset here, so the next disconnect restarts the backoff at failCount 0
        // (a 3 s delay).
        active = true;
        controller.failCount = 0;
        controller.wakeCount = 0;
        ConnectionHelper.notifyState(controller.context.getApplicationContext(), ServiceAction.a);
        // Schedules message 1005 for 15 s later and message 1032 for 2 s later on the controller's
        // handler; both must be cleared by stop or requestStart if the session is torn down.
        controller.handler.sendEmptyMessageDelayed(1005, 15000L);
        RequestManager.getInstance().onConnected();
        controller.handler.sendEmptyMessageDelayed(1032, 2000L);
        ReportSender.send(controller.context);
        Reporter.reportState(controller.context, session, 1);
    }

    static void handleLoginFailed(SessionController controller, long session, int code) {
        Logger.debugDetail(decodedStrings[1], decodedStrings[19] + session + decodedStrings[20] + code);
    }

    /**
     * 发送心跳包；非强制时距上次活动不足 18 秒则跳过
     */
    static void sendHeartbeat(SessionController controller, boolean force) {
        // Example: if the last activity was 10 s ago and force is false, 10000 < 18000, so nothing
        // is sent.
        if (!force && System.currentTimeMillis() - controller.lastActivityTime < 18000L) {
            Logger.verbose(decodedStrings[1], decodedStrings[33]);
            return;
        }
        Logger.debugDetail(decodedStrings[1], decodedStrings[34]);
        // Any queued message 1005 is dropped before sending, so a beat sent now does not also fire
        // an earlier scheduled one.
        controller.handler.removeMessages(1005);
        // A packet goes out only when no connection attempt is busy and the session is active;
        // otherwise the method just logs.
        if (!ConnectionControl.busy.get() && active) {
            long uid = ConfigStore.getUid();
            int sid = ConfigStore.getSid();
            short seq = SessionParams.getInstance().nextSeq();
            Logger.debug(decodedStrings[1], decodedStrings[37] + uid + decodedStrings[36] + seq);
            OutputDataUtil util = new OutputDataUtil(20480);
            // This first U16 is a placeholder for the packet length, which is written back at
            // offset 0 once all fields are in place.
            util.writeU16(0);
            util.writeU8(4);
            util.writeU8(2);
            util.writeU64(uid);
            util.writeU32(sid);
            util.writeU64(uid);
            util.writeU8(seq);
            // 回填包长度
            util.writeU16At(util.current(), 0);
            // The packet is encrypted before sending; a null result is only logged, but the reply
            // check below is still armed.
            byte[] data = CipherUtil.encryptPacket(util.toByteArray(), 1);
            if (data != null) {
                Protocol.SendData(ConnectionControl.sessionId.get(), data, 3);
            } else {
                Logger.warnDetail(decodedStrings[1], decodedStrings[32]);
            }
            // Message 1022 is armed for 10 s unless one is already queued; a matching reply in
            // handleHeartbeatResponse removes it, so it fires only when no reply for this session
            // arrives in time.
            if (!controller.handler.hasMessages(1022)) {
                controller.handler.sendEmptyMessageDelayed(1022, 10000L);
            }
            return;
        }
        Logger.verbose(decodedStrings[1], decodedStrings[35]);
    }

    public static void putData(String key, Object val) {
        RequestManager.getInstance().put(key, val);
    }

    public static void sendBytes(byte[] bytes, String key, int seq) {
        RequestManager.getInstance().send(bytes, key, seq);
    }

    /**
     * 连接断开
     */
    static void handleDisconnected(SessionController controller, long session) {
        Logger.debugDetail(decodedStrings[1], decodedStrings[11] + session);
        active = false;
        RequestManager.getInstance().onDisconnected();
        // A zero session id together with the stored stop flag means the disconnect follows a
        // deliberate stop, so no state report, notification or retry is made.
        if (ConnectionControl.sessionId.get() == 0L && ConfigStore.isFlagged()) {
            Logger.debug(decodedStrings[1], decodedStrings[12]);
            return;
        }
        Reporter.reportState(controller.context, session, -1);
        controller.wakeCount = 0;
        ConnectionHelper.notifyState(controller.context.getApplicationContext(), ServiceAction.b);
        ConnectionControl worker = controller.worker;
        if (worker != null) {
            worker.close();
        }
        // A retry is scheduled only while the network is up; scheduleRetry checks this again along
        // with the suspended state.
        if (DeviceUtils.isNetworkConnected(controller.context.getApplicationContext())) {
            controller.scheduleRetry();
        }
        // The counter is raised after scheduleRetry, so the delay is based on the count before
        // this failure. For example, the first drop after a connect waits 3 s and the next waits 6
        // s.
        controller.failCount++;
    }

    /**
     * Each call raises wakeCount; handleHeartbeatResponse and handleConnected reset it. On an
     * active session the first call only reschedules message 1005 after 5 s. The second call
     * without a reply in between (wakeCount 2 > 1) disconnects the worker and schedules a retry.
     */
    static void handleWake(SessionController controller) {
        if (!SessionParams.getInstance().isValid()) {
            Logger.verbose(decodedStrings[1], decodedStrings[14]);
            return;
        }
        controller.wakeCount++;
        Logger.debugDetail(decodedStrings[1], decodedStrings[17] + controller.wakeCount);
        Logger.verboseDetail(decodedStrings[1], decodedStrings[15]);
        // While a connection attempt is still in progress, the check is only postponed by 10 s
        // rather than forcing a new connection.
        if (isSessionPending()) {
            Logger.debugDetail(decodedStrings[1], decodedStrings[16]);
            controller.handler.sendEmptyMessageDelayed(1005, 10000L);
            return;
        }
        if (active && !controller.isWakeLimitReached()) {
            Logger.debugDetail(decodedStrings[1], decodedStrings[18]);
            controller.handler.sendEmptyMessageDelayed(1005, 5000L);
            return;
        }
        ConnectionControl worker = controller.worker;
        if (worker != null) {
            worker.disconnect();
        }
        controller.scheduleRetry();
    }

    /**
     * 收到心跳回包
     */
    static void handleHeartbeatResponse(SessionController controller, long session) {
        Logger.debugDetail(decodedStrings[1], decodedStrings[30] + session);
        // Replies from an older session id are ignored, so they cannot cancel the pending message
        // 1022 of the current session.
        if (session != ConnectionControl.sessionId.get()) {
            Logger.debug(decodedStrings[1], decodedStrings[29]);
            return;
        }
        if (controller.handler.hasMessages(1022)) {
            controller.handler.removeMessages(1022);
        }
        controller.lastActivityTime = System.currentTimeMillis();
        // Resetting wakeCount means the next handleWake counts from 1 again and will not force a
        // reconnect.
        controller.wakeCount = 0;
        Reporter.reportState(controller.context, session, 19);
    }

    /**
     * if connect is active
     */
    public static boolean isActive() {
        return active;
    }


    public static long getSessionId() {
        return ConnectionControl.sessionId.get();
    }

    final boolean isWakeLimitReached() {
        // True from the second wake without a heartbeat reply; requestStart and handleWake use it
        // to reconnect even though the session is active.
        return wakeCount > 1;
    }

    /**
     *  通道正在请求中
     * @return true-请求中 / false-非请求中
     */
    static boolean isSessionPending() {
        // An id has been assigned but handleConnected has not yet marked the session active.
        return ConnectionControl.sessionId.get() != 0 && !active;
    }
    /**
     * 心跳连接重试。
     */
    final void scheduleRetry() {
        Logger.debugDetail(decodedStrings[1], decodedStrings[25] + failCount);
        // With no network, or while the helper reports a suspended state, nothing is queued; a
        // later disconnect or wake has to call this again.
        if (!DeviceUtils.isNetworkConnected(context.getApplicationContext()) || ConnectionHelper.isSuspended()) {
            Logger.debugDetail(decodedStrings[1], decodedStrings[26]);
            return;
        }
        int netType = NetworkUtils.getNetworkType(context.getApplicationContext());
        int interval;

        // The delay doubles with each failure: 3000 ms at failCount 0, 6000 at 1, 12000 at 2,
        // 24000 at 3 and 48000 at 4.
        interval = (int) (3 * Math.pow(2, failCount) * 1000);
        // The cap is half the heartbeat interval. For a 60 s interval it is 30000 ms, so failCount
        // 4 waits 30000 instead of 48000.
        int max = SdkInfo.getHeartbeatInterval() * 1000 / 2;
        if (interval > max) {
            interval = max;
        }


        // From the fifth failure on, a retry is queued only when the network type is 1; otherwise
        // backoff stops until failCount is reset by handleConnected or stop.
        if (failCount >= 5 && netType != 1) {
            Logger.debug(decodedStrings[1], decodedStrings[24]);
            return;
        }

        // Only one retry message 1011 is queued at a time; a later call while one is pending keeps
        // the earlier delay.
        if (!handler.hasMessages(1011)) {
            Logger.debugDetail(decodedStrings[1], decodedStrings[27] + interval);
            handler.sendEmptyMessageDelayed(1011, interval);
        } else {
            Logger.debug(decodedStrings[1], decodedStrings[28]);
        }
    }

    public final void setMode(int mode){
        this.mode = mode;
    }

    public  final void setService(Service service) {
        // A null argument keeps any previously stored service.
        if (service != null) {
            this.serviceRef = new WeakReference<Service>(service);
        }
    }


    /**
     * 初始化处理线程及相关组件
     *
     * @param context
     */

    public final void init(Context context) {
        if (initialized) {
            return;
        }

        // Returns before setting initialized, so a later call with a real context still runs the
        // setup.
        if (context == null) {
            Logger.debug(decodedStrings[1], decodedStrings[49]);
            return;
        }
        Logger.debug(decodedStrings[1], decodedStrings[48]);
        this.context = context.getApplicationContext();

        if (!ConfigStore.isFlagged()) {
            DeviceUtils.setup(this.context);
        }

        try {
            // An existing live thread is reused, so a repeated init does not start a second looper
            // thread.
            if (this.handlerThread == null || !this.handlerThread.isAlive()) {
                this.handlerThread = new HandlerThread(decodedStrings[50]);
                handlerThread.start();
            }
            // Falls back to the main looper when the thread has no looper or thread setup throws,
            // so handler is never left null after this block.
            handler = new ServiceMessageHandler(this, handlerThread.getLooper() == null ? Looper.getMainLooper() : handlerThread.getLooper());
        } catch (Exception e) {
            handler = new ServiceMessageHandler(this, Looper.getMainLooper());
        }

        ServiceStorage.getInstance().init(this.context);
        // The handler must exist before this call, because RequestManager receives it here.
        RequestManager.getInstance().init(this.context, handler);
        initialized = true;
    }

    public final void handleBundle(Bundle bundle) {

        // After stopAction sets the stop flag, bundles are ignored until onSdkEvent clears it;
        // returning here also skips acquiring the wake lock.
        if (ConfigStore.isFlagged()) {
            Logger.warn(decodedStrings[1], decodedStrings[3]);
            return;
        }
        DeviceUtils.acquireWakeLock(context);

        String action = bundle.getString(decodedStrings[42]);
        // action 的取值与 ServiceAction 常量名对应
        if (StringUtils.isEmpty(action)) {
            Logger.debug(decodedStrings[1], decodedStrings[41]);
        } else if (action.equals(ServiceAction.a.name())) {
            Logger.debug(decodedStrings[1], decodedStrings[40]);
            // With no session id a new connection is requested; otherwise message 1006 goes to the
            // handler instead of starting a second worker.
            if (ConnectionControl.sessionId.get() == 0) {
                requestStart();
            } else {
                handler.sendEmptyMessage(1006);
            }
        } else {
            if (action.equals(ServiceAction.b.name())) {
                Logger.debug(decodedStrings[1], decodedStrings[38]);
            } else {
                Logger.debug(decodedStrings[1], decodedStrings[39]);
            }
        }
        DeviceUtils.releaseWakeLock();
    }

    public final void onRegisterResult(int code) {
        Logger.debug(decodedStrings[1], "register result " + code);
    }

    // 登录成功算作一次活动，18 秒内不再发心跳
    public final void onLoginResult(int code) {
        // Only code 0 counts as activity, so sendHeartbeat skips non-forced beats for 18 s after a
        // successful login.
        if (code == 0) {
            lastActivityTime = System.currentTimeMillis();
        }
    }

    // 设备标识已重置：丢弃当前会话，下次连接重新注册
    public final void handleIdentityReset(Context context) {
        active = false;
        // The worker is closed and dropped, so the next startConnection builds a new
        // ConnectionControl.
        if (worker != null) {
            worker.close();
            worker = null;
        }
    }

    public final void onResponse(JResponse response, long session) {
        // The cast assumes every response passed here is a ResultResponse; any other type throws
        // ClassCastException.
        int resultCode = ((ResultResponse) response).getCode();

        if (resultCode == 2) {
            Logger.debug(decodedStrings[1], decodedStrings[10]);
            // Result code 2 hands message 7303, targeted at this handler, to the helper together
            // with the session id.
            ConnectionHelper.sendSleepMessage(Message.obtain(handler, 7303), session);
        } else if (resultCode == 10) {

            Logger.debug(decodedStrings[1], decodedStrings[8]);
            // For result code 10 the response head's rid is set to -1.
            response.getHead().setRid(-1L);
        } else {
            Logger.warn(decodedStrings[1], decodedStrings[9] + resultCode);
        }
    }

    public final void onSdkEvent(String action, Bundle bundle) {

        // Clears the stop flag set by stopAction before anything else, so the startConnection
        // below is not refused by its flag check.
        ConfigStore.setFlagged(false);

        Reporter.handleAction(context, action, ConnectionControl.sessionId.get(), bundle, handler);

        if (ConnectionControl.sessionId.get() == 0) {
            startConnection();
        } else {
            Logger.debug(decodedStrings[1], decodedStrings[47]);
        }
    }

    public final void stopAction(String action, Bundle bundle, String from) {
        // The action is passed to the reporter before the readiness check, so it is handled even
        // when the stop itself is skipped.
        Reporter.handleAction(context, action, ConnectionControl.sessionId.get(), bundle, handler);

        if (!SessionParams.isReady()) {
            Logger.debug(decodedStrings[1], decodedStrings[4]);
            return;
        }

        ServiceStateManager.setReceiversEnabled(context, false);

        try {
            // Once the flag is set, handleBundle, handleCommand and startConnection all return
            // early until onSdkEvent clears it.
            ConfigStore.setFlagged(true);

            Logger.debug(decodedStrings[1], decodedStrings[6] + from);
            if (StringUtils.isEmpty(from)) {
                Logger.error(decodedStrings[1], String.format(decodedStrings[5], from));
            }
        } catch (Exception e) {
        } finally {
            // The finally block runs even if the logging above throws, so the service is always
            // asked to stop and stop() always runs once readiness passed.
            if (serviceRef != null && serviceRef.get() != null) {
                Logger.debug(decodedStrings[1], decodedStrings[7]);
                serviceRef.get().stopSelf();
            }
            stop();
        }
    }

    public final Handler getHandler() {
        return handler;
    }

    public final void setRetryType(int retryType) {
        this.retryType = retryType;
    }

    public final void handleCommand(Bundle bundle) {

        if (ConfigStore.isFlagged()) {
            Logger.debugDetail(decodedStrings[1], decodedStrings[3]);
            return;
        }

        DeviceUtils.acquireWakeLock(context);

        // With no session a connection is requested. Otherwise the bundle's delay and source
        // decide how messages 1004 and 1005 are rescheduled.
        if (ConnectionControl.sessionId.get() == 0) {
            requestStart();
        } else {
            int delay = bundle.getInt(decodedStrings[0], 0);
            String from = bundle.getString(decodedStrings[2]);
            if (!StringUtils.isEmpty(from)) {
                // With a source and a non-zero delay, any pending 1004 and 1005 are replaced by a
                // single 1004 after that delay. With a zero delay, 1005 is sent at once unless a
                // delayed 1004 is already waiting.
                if (delay != 0) {
                    handler.removeMessages(1005);
                    handler.removeMessages(1004);
                    handler.sendEmptyMessageDelayed(1004, delay);
                } else {
                    handler.removeMessages(1005);
                    if (!handler.hasMessages(1004)) {
                        handler.sendEmptyMessage(1005);
                    }
                }

            } else {
                // Without a source, 1005 is sent immediately, and earlier queued 1005 messages are
                // left in place.
                handler.sendEmptyMessage(1005);
            }
        }

        DeviceUtils.releaseWakeLock();
    }

    public final void stop() {
        Logger.debug(decodedStrings[1], decodedStrings[31]);
        if (this.handler != null) {
            // Clears every queued message and callback, including pending retries (1011) and
            // message 1022.
            this.handler.removeCallbacksAndMessages(null);
        }
        active = false;
        failCount = 0;
        wakeCount = 0;
        ConnectionHelper.notifyState(context, ServiceAction.b);
        // The worker is closed but still referenced; startConnection sees it is not running,
        // closes it again and replaces it.
        if (worker != null) worker.close();
        // The thread manager is shut down last, after the session state has been reset.
        ThreadManager.getInstance().shutdown();
    }

    public final void requestStart() {
        Logger.verboseDetail(decodedStrings[1], decodedStrings[21]);
        // Does nothing while an attempt is pending or a healthy active session exists. Otherwise
        // it cancels the queued retry (1011) and 1005 before connecting, so no stale timer fires
        // against the new attempt.
        if (isSessionPending()) {
            Logger.debugDetail(decodedStrings[1], decodedStrings[23]);
        } else if (active && !isWakeLimitReached()) {
            Logger.debugDetail(decodedStrings[1], decodedStrings[22]);
        } else {
            handler.removeMessages(1011);
            handler.removeMessages(1005);
            startConnection();
        }
    }

    /**
     * Synchronized, so concurrent callers cannot both pass the running check and create two
     * workers.
     */
    public final synchronized void startConnection() {
        Logger.debugDetail(decodedStrings[1], decodedStrings[46] + android.os.Process.myPid());
        if (!DeviceUtils.isNetworkConnected(context.getApplicationContext())) {
            Logger.infoDetail(decodedStrings[1], decodedStrings[43]);
            return;
        }

        if (ConfigStore.isFlagged()) {
            Logger.debugDetail(decodedStrings[1], decodedStrings[3]);
            return;
        }

        // Mode 102, set through setMode, refuses to connect.
        if (mode == 102) {
            Logger.warnDetail(decodedStrings[1], decodedStrings[44]);
            return;
        }

        if (worker != null) {
            Logger.debugDetail(decodedStrings[1], decodedStrings[45] + worker.isRunning());
            // A running worker is kept as it is, so repeated calls do not restart an attempt in
            // progress.
            if (worker.isRunning()) {

                return;
            }
        }

        if (worker != null) {
            worker.close();
            worker = null;
        }
        // The new worker receives the handler, so its results come back on the handler thread.
        worker = new ConnectionControl(context.getApplicationContext(), handler);
        worker.start();
    }

    public final void destroy() {

        // The service is stopped before teardown; stop() runs last and resets the session state.
        if (serviceRef != null && serviceRef.get() != null) {
            Logger.debug(decodedStrings[1], decodedStrings[7]);
            serviceRef.get().stopSelf();
        }
        DeviceUtils.teardown(context);
        ServiceStorage.release();

        stop();
    }

    /**
     * XORs each character with a key that cycles through 58, 15, 38, 57, 6 by index mod 5; for
     * example, index 7 uses key 38. Applying it twice gives back the input. The result is
     * interned, so equal outputs share one String instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 15;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Each of the 51 slots is filled through decode, and the array is stored in decodedStrings
        // only after the loop has finished.
        String[] strings = new String[51];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
        decodedStrings = strings;
    }
}
