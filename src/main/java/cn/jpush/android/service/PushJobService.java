package cn.jpush.android.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * 网络任务：有网络时唤起服务
 */
public class PushJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        startService(new Intent(this, PushService.class).setAction(PushService.ACTION_NETWORK)
                .putExtra(PushService.EXTRA_CONNECTED, true));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
