package cn.jiguang.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * ServiceReporter 的消息：1 增删组件，2 刷新并启动组件
 */
final class ReporterHandler extends Handler {
    private final ServiceReporter reporter;

    ReporterHandler(ServiceReporter reporter, Looper looper) {
        super(looper);
        this.reporter = reporter;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Any other what is ignored; both calls run on the looper given to the constructor.
        if (msg.what == 1) {
            ServiceReporter.handleComponentAction(reporter, msg);
        } else if (msg.what == 2) {
            ServiceReporter.refreshComponents(reporter);
        }
    }
}
