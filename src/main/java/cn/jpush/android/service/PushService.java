package cn.jpush.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import cn.jiguang.app.process.CrashHandler;
import cn.jiguang.b.service.ServiceAction;
import cn.jiguang.b.service.SessionController;
import cn.jiguang.cache.ServiceReporter;
import cn.jiguang.core.Constants;
import cn.jiguang.core.storage.ConfigStore;

/**
 * 推送服务：启动时设置一次 SDK，之后把每个启动命令交给 SessionController
 */
public class PushService extends Service {
    public static final String ACTION_HEARTBEAT = "cn.jpush.android.intent.HEARTBEAT";
    public static final String ACTION_NETWORK = "cn.jpush.android.intent.NETWORK";
    public static final String ACTION_STOP = "cn.jpush.android.intent.STOP";
    public static final String EXTRA_CONNECTED = "connected";
    public static final String EXTRA_FROM = "from";

    private static boolean sdkReady = false;

    // 设置 SDK：公共设置、配置存储与崩溃处理，每个进程一次
    static synchronized void setupSdk(Context context) {
        if (sdkReady) {
            return;
        }
        Context app = context.getApplicationContext();
        Constants.appContext = app;
        Constants.serviceAction = PushService.class.getName();
        ConfigStore.init(app);
        CrashHandler.getInstance().install(app);
        sdkReady = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupSdk(this);
        SessionController controller = SessionController.getInstance();
        controller.setService(this);
        controller.init(this);
        controller.getHandler().sendEmptyMessage(1001);
        ServiceReporter reporter = ServiceReporter.getInstance();
        reporter.setContext(getApplicationContext());
        reporter.requestStop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SessionController controller = SessionController.getInstance();
        String action = intent == null ? null : intent.getAction();
        Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (ACTION_NETWORK.equals(action)) {
            Bundle bundle = new Bundle();
            ServiceAction state = extras.getBoolean(EXTRA_CONNECTED, true) ? ServiceAction.a : ServiceAction.b;
            bundle.putString(SessionController.decodedStrings[42], state.name());
            controller.handleBundle(bundle);
        } else if (ACTION_STOP.equals(action)) {
            controller.stopAction(action, extras, extras.getString(EXTRA_FROM));
        } else if (action == null || ACTION_HEARTBEAT.equals(action)) {
            controller.handleCommand(extras);
        } else {
            controller.onSdkEvent(action, extras);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SessionController.getInstance().destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
