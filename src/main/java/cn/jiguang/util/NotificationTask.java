package cn.jiguang.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 没有接收器可显示时，在主线程以 Toast 显示消息
 */
final class NotificationTask implements Runnable {
    private final Context context;
    private final String message;

    NotificationTask(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public final void run() {
        // Must run on a thread with a Looper, so post it to the main thread.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
