package cn.jiguang.executor;

import android.content.Context;

import cn.jiguang.cache.ReportSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录耗时与结果的统计，作为一条记录交给 ReportSender
 */
public final class ConnectionStats {

    private ConnectionStats() {
    }

    /**
     * If building the record throws, the record is dropped and nothing is submitted.
     */
    public static void report(Context context, int code, long durationMs, int isStat) {
        try {
            JSONObject record = new JSONObject().put("type", "login_stat").put("code", code)
                    .put("duration", durationMs).put("stat", isStat);
            ReportSender.submitObject(context, record);
        } catch (JSONException e) {
        }
    }
}
