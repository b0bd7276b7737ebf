/*
 * Decides on each page resume whether a new session begins and, if so, submits the saved page
 * data. A new session starts when the gap since the last pause exceeds owner.maxIntervalSeconds.
 * The first run measures against the end time stored by PagePauseTask, later runs against the
 * in-memory end time. Reporting submits a start-page object with a fresh session token plus the
 * cached JSON, then clears the cache; otherwise the previous session token is restored.
 */
package cn.jiguang.pagestats;

import android.content.Context;

import cn.jiguang.analytics.storage.StatsPrefs;
import cn.jiguang.cache.ReportSender;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.log.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class PageResumeTask implements Runnable {
    final PageStatsManager owner;
    final Context context;

    PageResumeTask(PageStatsManager owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        // Without login nothing runs, and shouldReport keeps its previous value.
        if (!ConfigStore.isLoggedIn()) {
            Logger.w(PageStatsManager.strings[1], PageStatsManager.strings[26]);
            return;
        }

        boolean interval;
        if (owner.firstRun) {
            owner.firstRun = false;
            Logger.d(PageStatsManager.strings[1], PageStatsManager.strings[23]);
            long lastTime = StatsPrefs.getInstance().getLong(context,
                    PageStatsManager.strings[16], -1L);
            long gap = owner.startTime - lastTime;
            // Seconds become milliseconds: with the default 30, a gap of 45000 ms starts a
            // session, and a missing saved time of -1 always does.
            interval = (lastTime == -1 || gap > owner.maxIntervalSeconds * 1000);
        } else {
            long gap = owner.startTime - owner.endTime;
            interval = (gap > owner.maxIntervalSeconds * 1000);
        }
        // PagePauseTask reads this to skip merging stored records that this task has just
        // submitted.
        owner.shouldReport = interval;

        if (owner.shouldReport) {
            Logger.d(PageStatsManager.strings[1], PageStatsManager.strings[25]);

            JSONArray dataArray = new JSONArray();
            JSONObject startPage = owner.buildPageJson(context, owner.startTime);
            if (startPage != null) {
                dataArray.put(startPage);
            }

            JSONObject cachedData;
            // The cache is taken and cleared under the same lock PagePauseTask holds. Clearing the
            // file, cachedJson and pageRecords keeps submitted data from being saved and sent
            // again.
            synchronized (owner.lock) {
                cachedData = owner.getCachedJson(context);
                if (cachedData != null && cachedData.length() > 0) {
                    try {
                        cachedData.put(PageStatsManager.strings[27], PageStatsManager.strings[24]);
                        cachedData.put(PageStatsManager.strings[17], SdkInfo.getReportId());
                    } catch (Exception e) {
                        // ignore
                    }
                    ReportSender.writeJsonFile(context,
                            PageStatsManager.strings[6], null);
                    owner.cachedJson = null;
                    owner.pageRecords = new ArrayList<>();
                }
            }
            if (cachedData != null && cachedData.length() > 0) {
                dataArray.put(cachedData);
            }

            ReportSender.submitArray(context, dataArray);
        } else {
            // A continuing session reuses the token saved by buildPageJson, so later pause data
            // carries it.
            owner.sessionToken = StatsPrefs.getInstance().getString(context,
                    PageStatsManager.strings[18], null);
        }
    }
}
