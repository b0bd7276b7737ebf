/*
 * Saves the page durations collected by PageStatsManager, running on its executor after a pause or
 * stop. Under owner.lock it stores the end time. On the first run it puts stored records in front
 * of the in-memory ones, unless a session was just reported, then rebuilds the record array from
 * every in-memory record. It adds elapsed seconds, ids and device info, keeps the object as the
 * cached JSON and writes it to the cache file that PageResumeTask later submits.
 */
package cn.jiguang.pagestats;

import android.content.Context;

import cn.jiguang.analytics.storage.StatsPrefs;
import cn.jiguang.cache.ReportSender;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PagePauseTask implements Runnable {
    final PageStatsManager owner;
    final Context context;

    PagePauseTask(PageStatsManager owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        // A null context cannot reach prefs or files, so nothing is saved, not even the end time.
        if (context == null) {
            return;
        }
        synchronized (owner.lock) {
            // strings[16] is the key PageResumeTask reads on its first run to measure the gap
            // since the last pause.
            StatsPrefs.getInstance().putLong(context,
                    PageStatsManager.strings[16], owner.endTime);
            StatsPrefs.getInstance().putLong(context, PageStatsManager.strings[19], owner.endTime);

            // Runs once per manager, because the flag is cleared first; later pauses rebuild from
            // memory alone.
            if (owner.needCacheLoad) {
                owner.needCacheLoad = false;

                // When PageResumeTask reported, the stored records were already submitted, so they
                // are not merged back. The second getCachedJson call returns the object the first
                // call loaded.
                if (!owner.shouldReport && owner.getCachedJson(context) != null) {
                    JSONArray array = owner.getCachedJson(context)
                            .optJSONArray(PageStatsManager.strings[14]);

                    if (array != null) {
                        ArrayList<PageRecord> cachedRecords = new ArrayList<>();

                        for (int i = 0; i < array.length(); i++) {
                            try {
                                JSONObject obj = array.optJSONObject(i);
                                if (obj != null) {
                                    Iterator<String> keys = obj.keys();
                                    // Entries are one-key objects mapping page name to seconds, as
                                    // written below, so only the first key is read; a bad entry is
                                    // logged and skipped.
                                    if (keys.hasNext()) {
                                        String key = keys.next();
                                        long value = obj.getLong(key);
                                        cachedRecords.add(new PageRecord(key, value));
                                    }
                                }
                            } catch (Exception e) {
                                Logger.i(PageStatsManager.strings[1], e.getMessage());
                            }
                        }

                        // Stored records come first, then the newer in-memory ones, keeping oldest
                        // first.
                        cachedRecords.addAll(owner.pageRecords);
                        owner.pageRecords = new ArrayList<>();
                        owner.pageRecords.addAll(cachedRecords);
                    }
                }
            }

            // The cached object is changed in place. Its record array is replaced rather than
            // appended to, since pageRecords already holds every record to keep.
            JSONObject data = owner.getCachedJson(context);
            if (data == null) {
                data = new JSONObject();
            }

            JSONArray tsArray = new JSONArray();
            int n = 0;
            while (n < owner.pageRecords.size()) {
                PageRecord record = owner.pageRecords.get(n);
                JSONObject recordObj = new JSONObject();
                try {
                    recordObj.put(record.name, record.duration);
                    tsArray.put(recordObj);
                } catch (JSONException e) {
                    // ignore
                }
                n++;
            }

            // With no records, any existing array is left untouched.
            if (tsArray.length() > 0) {
                try {
                    data.put(PageStatsManager.strings[14], tsArray);
                } catch (JSONException e) {
                    // ignore
                }
            }

            if (data.length() > 0) {
                try {
                    // strings[15] holds the session start written by buildPageJson; 0 means none
                    // was saved.
                    long prevStart = StatsPrefs.getInstance().getLong(context,
                            PageStatsManager.strings[15], 0L);
                    if (prevStart == 0) {
                        // Falls back to the last page's span and saves its start. Example: endTime
                        // 125000 and lastSavedStart 100000 give 25 seconds; a span of zero or less
                        // gives 10.
                        long minDiff = owner.endTime - owner.lastSavedStart;
                        long val = 10;
                        if (minDiff > 0) {
                            val = minDiff / 1000;
                        }
                        StatsPrefs.getInstance().putLong(context,
                                PageStatsManager.strings[15], owner.lastSavedStart);
                        data.put(PageStatsManager.strings[13], val);
                    } else {
                        // Example: prevStart 60000 and endTime 185000 give 125 seconds since the
                        // session start.
                        data.put(PageStatsManager.strings[13],
                                (owner.endTime - prevStart) / 1000);
                    }
                    data.put(PageStatsManager.strings[17], SdkInfo.getReportId());
                    data.put(PageStatsManager.strings[18], owner.sessionToken);
                    PageStatsManager.putDeviceInfo(data);
                } catch (Exception e) {
                    // ignore
                }

                // Kept even if some puts failed above, so later getCachedJson calls return it
                // without reading the file.
                owner.cachedJson = data;

                if (owner.cachedJson != null) {
                    try {
                        // The size in the charset strings[12] goes to ReportSender.trimCache
                        // before the new file is written.
                        int byteLength = owner.cachedJson.toString()
                                .getBytes(PageStatsManager.strings[12]).length;
                        ReportSender.trimCache(context, byteLength);
                    } catch (UnsupportedEncodingException e) {
                        // ignore
                    } catch (Exception e) {
                        Logger.i(PageStatsManager.strings[1], e.getMessage());
                    }
                }

                ReportSender.writeJsonFile(context,
                        PageStatsManager.strings[6], data);
            }
        }
    }
}
