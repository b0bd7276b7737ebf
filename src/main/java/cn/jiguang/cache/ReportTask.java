package cn.jiguang.cache;

import android.content.Context;

import org.json.JSONArray;

/**
 * 上报队列中的一项：在 ReportSender 的线程上处理记录
 */
final class ReportTask implements Runnable {
    private final Context context;
    private final JSONArray records;
    private final String sdkTypeName;

    ReportTask(Context context, JSONArray records, String sdkTypeName) {
        this.context = context;
        this.records = records;
        this.sdkTypeName = sdkTypeName;
    }

    @Override
    public final void run() {
        // Runs on whatever thread executes the task; records and sdkTypeName are passed through
        // unchanged.
        ReportSender.processReports(context, records, sdkTypeName);
    }
}
