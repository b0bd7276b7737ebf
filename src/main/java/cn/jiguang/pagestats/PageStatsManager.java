/*
 * Tracks how long each page stays in the foreground and hands the results to background tasks for
 * saving and reporting. The resume methods record a start time and page name, then queue a
 * PageResumeTask that decides whether a new session begins. The pause and stop methods append a
 * PageRecord with the whole seconds elapsed and queue a PagePauseTask that saves all records as
 * JSON. Both tasks run on one single-thread executor in queue order, share this singleton's fields
 * and guard the cached JSON with lock. A resume must come before a pause, since the tracking flag
 * turns unmatched calls into no-ops.
 */
package cn.jiguang.pagestats;

import android.app.Application;
import android.content.Context;

import cn.jiguang.analytics.storage.StatsPrefs;
import cn.jiguang.cache.ReportSender;
import cn.jiguang.executor.SystemInfoUtils;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.log.Logger;
import cn.jiguang.util.DeviceUtils;
import cn.jiguang.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面统计管理器
 * 单例模式，管理页面停留时长统计
 */
public class PageStatsManager {
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile PageStatsManager instance;

    /**
     * One worker thread, so resume and pause tasks run one at a time in the order queued.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String currentPage = null;
    /**
     * Set by buildPageJson, restored from prefs by PageResumeTask when a session continues, and
     * written into saved data by PagePauseTask.
     */
    String sessionToken = null;
    /**
     * Appended by the pause and stop methods; PagePauseTask turns the whole list into JSON, and
     * PageResumeTask replaces it with an empty list after reporting.
     */
    ArrayList<PageRecord> pageRecords = new ArrayList<>();
    /**
     * Compared as maxIntervalSeconds * 1000 against millisecond gaps.
     */
    long maxIntervalSeconds = 30;  // 默认30秒间隔判断
    /**
     * Both in milliseconds from System.currentTimeMillis; a record's duration is their difference
     * in whole seconds.
     */
    long startTime = 0;
    long endTime = 0;
    /**
     * Set by each PageResumeTask run that passes the login check, and read by PagePauseTask.
     */
    boolean shouldReport = false;  // 是否需要上报
    /**
     * Only the first resume task compares against the stored pause time.
     */
    boolean firstRun = true;
    /**
     * Cleared by the first PagePauseTask, which is the only run that merges stored records.
     */
    boolean needCacheLoad = true;
    /**
     * Set only by the methods that pass checkContext, not by the named variants.
     */
    public static boolean startCalled = false;
    public static boolean endCalled = false;
    /**
     * True between a resume and the next pause; it turns duplicate resumes and unmatched pauses
     * into no-ops.
     */
    private boolean tracking = false;
    /**
     * checkContext rejects every call while this is false.
     */
    private boolean enabled = true;
    /**
     * Start of the last page paused through onPagePause, used by PagePauseTask when no session
     * start was saved.
     */
    long lastSavedStart = 0;
    private WeakReference<JSONObject> cachedJsonRef = null;
    /**
     * In-memory copy of the cache file, read lazily by getCachedJson and replaced or cleared by
     * the tasks.
     */
    JSONObject cachedJson = null;
    /**
     * Guards cachedJson and the record list while the tasks read, rebuild or clear them.
     */
    final Object lock = new Object();

    private PageStatsManager() {
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists.
     */
    public static PageStatsManager getInstance() {
        if (instance == null) {
            synchronized (PageStatsManager.class) {
                if (instance == null) {
                    instance = new PageStatsManager();
                }
            }
        }
        return instance;
    }

    JSONObject buildPageJson(Context context, long currentTime) {
        // Saves this start time for PagePauseTask's elapsed-seconds value; it stores startTime,
        // not currentTime.
        StatsPrefs.getInstance().putLong(context, strings[15], startTime);

        // The token input is app key, device id and time, with each id skipped when empty;
        // digestHexChars turns it into the token, and the time keeps each session's input
        // distinct.
        StringBuilder tokenInput = new StringBuilder();
        String appKey = DeviceUtils.getAppKey(context);
        if (!StringUtils.isEmpty(appKey)) {
            tokenInput.append(appKey);
        }
        String deviceId = DeviceUtils.resolveUniqueId(context);
        if (!StringUtils.isEmpty(deviceId)) {
            tokenInput.append(deviceId);
        }
        tokenInput.append(currentTime);
        sessionToken = DeviceUtils.digestHexChars(tokenInput.toString());

        // Saved so that a later resume continuing the session can restore it.
        StatsPrefs.getInstance().putString(context, strings[18], sessionToken);

        JSONObject json = new JSONObject();
        try {
            // The token is already saved even when this returns null for a user who is not logged
            // in.
            if (!ConfigStore.isLoggedIn()) {
                Logger.w(strings[1], strings[28]);
                return null;
            }

            // Device info may throw JSONException, which ends in a null result like the login
            // failure.
            putDeviceInfo(json);
            json.put(strings[17], SdkInfo.getReportId());
            json.put(strings[18], sessionToken);
            json.put(strings[27], strings[29]);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Writes the first two pieces of the split system info string under strings[4] and strings[5];
     * JSON errors go to the caller.
     */
    static void putDeviceInfo(JSONObject json) throws JSONException {
        String deviceInfo = SystemInfoUtils.getSystemInfo();
        String osVersion = deviceInfo.split("")[0];
        String modelName = deviceInfo.split("")[1];
        json.put(strings[4], osVersion);
        json.put(strings[5], modelName);
    }

    /**
     * Returns false, after logging, when tracking is disabled, the context is null or it is the
     * Application. The page name comes from the context's class, so an activity is needed.
     */
    private boolean checkContext(Context context, String logTag) {
        if (!enabled) {
            Logger.e(strings[1], strings[20]);
            return false;
        }
        if (context == null) {
            Logger.e(strings[1], strings[21]);
            return false;
        }
        if (context instanceof Application) {
            Logger.v(strings[1], new StringBuilder(strings[22]).append(logTag).toString());
            return false;
        }
        return true;
    }

    /**
     * Not synchronized itself; every caller shown holds lock. A null read leaves the field null,
     * so the file is read again on the next call.
     */
    final JSONObject getCachedJson(Context context) {
        if (cachedJson == null) {
            cachedJson = ReportSender.readJsonFile(context, strings[6]);
        }
        return cachedJson;
    }

    /**
     * 页面 onResume 时调用 - 自动获取当前 Activity 类名
     */
    public final void onPageResume(Context context) {
        // startCalled is set only after the context passes the checks.
        if (!checkContext(context, strings[3]))
            return;

        startCalled = true;

        // A second resume before a pause is ignored, keeping the first start time.
        if (tracking) {
            Logger.d(strings[1], strings[2]);
            return;
        }

        tracking = true;
        // Start time and page name are set here on the calling thread, before the task runs.
        startTime = System.currentTimeMillis();
        currentPage = context.getClass().getName();

        try {
            // Errors from queuing, such as a shut-down executor, are ignored, and the page stays
            // tracked.
            executor.execute(new PageResumeTask(this, context));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 页面 onResume 时调用 - 使用自定义页面名
     * @param context 上下文
     * @param pageName 页面名称
     */
    public final void onPageResumeNamed(Context context, String pageName) {
        // Unlike onPageResume, there is no context check and startCalled is not set; the given
        // name becomes the page name.
        if (tracking) {
            Logger.d(strings[1], strings[0]);
            return;
        }

        tracking = true;
        currentPage = pageName;
        startTime = System.currentTimeMillis();

        try {
            executor.execute(new PageResumeTask(this, context));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 页面 onPause 时调用 - 自动获取当前 Activity 类名
     */
    public final void onPagePause(Context context) {
        if (!checkContext(context, strings[8]))
            return;

        endCalled = true;

        if (!tracking) {
            Logger.d(strings[1], strings[9]);
            return;
        }

        // Tracking ends even when the names differ below, so a mismatched pause drops the open
        // page without a record.
        tracking = false;

        // Example: startTime 1000 and endTime 62500 give 61 seconds, since integer division drops
        // the fraction.
        if (currentPage != null && currentPage.equals(context.getClass().getName())) {
            endTime = System.currentTimeMillis();
            long durationSeconds = (endTime - startTime) / 1000;
            PageRecord record = new PageRecord(currentPage, durationSeconds);
            pageRecords.add(record);

            // Kept for PagePauseTask's fallback span when no session start was saved.
            lastSavedStart = startTime;

            try {
                executor.execute(new PagePauseTask(this, context));
            } catch (Exception e) {
                // ignore
            }
        } else {
            Logger.e(strings[1], strings[7]);
        }
    }

    /**
     * 页面 onPause 时调用 - 使用自定义页面名
     * @param context 上下文
     * @param pageName 页面名称
     */
    public final void onPagePauseNamed(Context context, String pageName) {
        if (!tracking) {
            Logger.d(strings[1], strings[10]);
            return;
        }

        tracking = false;

        // The page is matched by the given name instead of the context's class.
        if (currentPage != null && currentPage.equals(pageName)) {
            endTime = System.currentTimeMillis();
            long durationSeconds = (endTime - startTime) / 1000;
            PageRecord record = new PageRecord(currentPage, durationSeconds);
            pageRecords.add(record);

            try {
                executor.execute(new PagePauseTask(this, context));
            } catch (Exception e) {
                // ignore
            }
        } else {
            Logger.v(strings[1], strings[11]);
        }
    }

    /**
     * 页面 onStop 时调用
     */
    public final void onPageStop(Context context) {
        // Records the open page if still tracking, with the same duration rule as the pause
        // methods. Tracking stays set, and any error, including from queuing, is ignored.
        try {
            if (currentPage != null && tracking) {
                endTime = System.currentTimeMillis();
                long durationSeconds = (endTime - startTime) / 1000;
                PageRecord record = new PageRecord(currentPage, durationSeconds);
                pageRecords.add(record);

                executor.execute(new PagePauseTask(this, context));
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Filled once by the static block; code reads entries only by index.
     */
    static final String[] strings;

    // 解码字符串常量表
    static {
        // Each literal is decoded character by character by XOR with one of five keys chosen by
        // position modulo 5, then interned and stored into s[i].
        String[] s = new String[30];
        int i = 0;
        char[] chArr = "".toCharArray();
        String str = null;
        char c = 65535;
        decode:
        while (true) {
            int length = chArr.length;
            if (length == 1) {
                length = 1;
            }
            int i2 = 0;
            while (true) {
                if (length <= i2) {
                    str = new String(chArr).intern();
                    // The state c picks which slot is filled and which comes next. It starts at
                    // 65535, so the default branch fills s[0]; states 0 to 27 fill s[1] to s[28],
                    // and state 28 fills s[29] and leaves both loops.
                    switch (c) {
                        case 0:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 1;
                            i = 2;
                            break;
                        case 1:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 2;
                            i = 3;
                            break;
                        case 2:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 3;
                            i = 4;
                            break;
                        case 3:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 4;
                            i = 5;
                            break;
                        case 4:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 5;
                            i = 6;
                            break;
                        case 5:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 6;
                            i = 7;
                            break;
                        case 6:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 7;
                            i = 8;
                            break;
                        case 7:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = '\b';
                            i = 9;
                            break;
                        case 8:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = '\t';
                            i = 10;
                            break;
                        case '\t':
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = '\n';
                            i = 11;
                            break;
                        case '\n':
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 11;
                            i = 12;
                            break;
                        case 11:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = '\f';
                            i = 13;
                            break;
                        case '\f':
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = '\r';
                            i = 14;
                            break;
                        case '\r':
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 14;
                            i = 15;
                            break;
                        case 14:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 15;
                            i = 16;
                            break;
                        case 15:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 16;
                            i = 17;
                            break;
                        case 16:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 17;
                            i = 18;
                            break;
                        case 17:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 18;
                            i = 19;
                            break;
                        case 18:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 19;
                            i = 20;
                            break;
                        case 19:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 20;
                            i = 21;
                            break;
                        case 20:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 21;
                            i = 22;
                            break;
                        case 21:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 22;
                            i = 23;
                            break;
                        case 22:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 23;
                            i = 24;
                            break;
                        case 23:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 24;
                            i = 25;
                            break;
                        case 24:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 25;
                            i = 26;
                            break;
                        case 25:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 26;
                            i = 27;
                            break;
                        case 26:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 27;
                            i = 28;
                            break;
                        case 27:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 28;
                            i = 29;
                            break;
                        case 28:
                            s[i] = str;
                            break decode;
                        default:
                            s[i] = str;
                            str = "";
                            chArr = str.toCharArray();
                            c = 0;
                            i = 1;
                            break;
                    }
                    // Leaves the inner loop so the outer loop decodes the next literal.
                    break;
                } else {
                    char c2 = chArr[i2];
                    switch (i2 % 5) {
                        case 0:
                            chArr[i2] = (char) (c2 ^ ';');
                            break;
                        case 1:
                            chArr[i2] = (char) (c2 ^ '/');
                            break;
                        case 2:
                            chArr[i2] = (char) (c2 ^ 23);
                            break;
                        case 3:
                            chArr[i2] = (char) (c2 ^ 'd');
                            break;
                        default:
                            chArr[i2] = (char) (c2 ^ '+');
                            break;
                    }
                    i2++;
                }
            }
        }
        // Static fields are set last, after the table is complete.
        strings = s;
        instance = null;
        startCalled = false;
        endCalled = false;
    }
}
