package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import cn.jiguang.app.process.AppListSyncTask;
import cn.jiguang.cache.ServiceReporter;

/**
 * 网络变化与开机唤起服务；应用安装、卸载交给 ServiceReporter 并同步应用列表
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            context.startService(new Intent(context, PushService.class).setAction(PushService.ACTION_NETWORK)
                    .putExtra(PushService.EXTRA_CONNECTED, connected));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            context.startService(new Intent(context, PushService.class));
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            Uri data = intent.getData();
            String packageName = data == null ? null : data.getSchemeSpecificPart();
            ServiceReporter reporter = ServiceReporter.getInstance();
            reporter.setContext(context.getApplicationContext());
            reporter.reportAction(packageName, "", Intent.ACTION_PACKAGE_ADDED.equals(action) ? 1 : 2);
            PushService.setupSdk(context);
            new AppListSyncTask(context.getApplicationContext(), context.getPackageName()).start();
        }
    }
}
