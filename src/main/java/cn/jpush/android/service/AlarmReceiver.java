package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jiguang.util.DeviceUtils;

/**
 * 心跳闹钟：唤起服务发心跳，并排下一次闹钟
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, PushService.class).setAction(PushService.ACTION_HEARTBEAT));
        DeviceUtils.scheduleAlarm(context.getApplicationContext());
    }
}
