/*
 * Catches uncaught exceptions for the whole process, keeps a de-duplicated list of crash records
 * in a private JSON file, and uploads that list. install registers the singleton as the default
 * handler. uncaughtException then loads the cached array, merges the new crash through
 * addCrashRecord, rewrites the file and starts an UploadThread, waiting for it for up to two
 * seconds. Both that thread and sendCachedCrash must win tryAcquireLock (an in-process
 * ReentrantLock plus a file lock) before buildReport reads the cache, and must call releaseLock
 * afterwards. The enabled flag, persisted through ConfigStore, decides whether crashes are
 * recorded at all.
 */
package cn.jiguang.app.process;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jiguang.cache.ReportSender;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.log.Logger;
import cn.jiguang.util.DeviceUtils;
import cn.jiguang.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义异常捕获处理类
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Table of text used as JSON keys, file names, log tags and messages, filled once by the
     * static initializer. Code refers to entries only by fixed index, so reordering the table
     * changes every key and file name.
     */
    private static final String[] strings;
    /**
     * Created at the end of the static initializer, after the string table is assigned, so
     * getInstance returns a non-null object once the class is initialised.
     */
    private static CrashHandler instance;
    /**
     * 文件锁
     */
    private FileLock fileLock;
    /**
     * 上下文信息
     */
    Context context;
    /**
     * 线程锁
     */
    private Lock runLock = new ReentrantLock();
    /**
     * 原先的默认UncaughtException处理类
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;
    /**
     * 是否已开启崩溃统计
     */
    public boolean enabled = true;

    private CrashHandler() {
        // Replaces the field's default of true with the persisted setting, so a disable survives
        // process restarts.
        enabled = ConfigStore.isEnabled();
    }


    /**
     * 获得CrashHandler实例，单例模式
     *
     * @return CrashHandler
     */
    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 从throwable提取Crash摘要信息
     *
     * @param throwable Throwable
     * @param tip       自定义信息
     * @return String
     */
    private static String extractCrashSummary(Throwable throwable, String tip) {
        String summary;
        // The caller's tip is prefixed to the throwable's toString, and that combined text is both
        // what gets searched and the fallback result.
        summary = tip + throwable.toString();
        try {
            // 从后向前查找匹配的片段，找不到则返回完整信息
            String[] parts = summary.split("");
            if (parts.length > 1) {
                int size = parts.length - 1;
                // Scans from the last piece backwards, so the piece nearest the end that ends with
                // either marker wins. If nothing matches, the loop finishes and the full combined
                // text is returned.
                for (int i = size; i >= 0; i--) {
                    if (parts[i].endsWith(strings[0])
                            || parts[i].endsWith(strings[1])) {
                        return parts[i];
                    }
                }
            }
        } catch (NullPointerException ignored) {
        } catch (PatternSyntaxException ignored) {
        }
        return summary;
    }

    /**
     * 创建JSONArray 记录异常信息，如果已有相同的异常记录，则计数自增并移到末尾
     *
     * @param context   Context
     * @param ary       JSONArray
     * @param throwable 异常
     * @param tip       异常提示信息
     * @return JSONArray
     */
    private JSONArray addCrashRecord(Context context, JSONArray ary, Throwable throwable,
                                     String tip) {
        // The full printed stack trace is the identity of a record: two crashes count as the same
        // only when their traces match character for character.
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        String trace = stringWriter.toString();
        if (ary == null) {
            ary = new JSONArray();
        }
        try {
            JSONObject jsonObject = null;
            // The offset is added to the wall clock on both the update path and the new-record
            // path, so stored times follow one clock.
            long currentTime = SdkInfo.getTimeOffset();
            int index = 0;
            for (int i = 0; i < ary.length(); i++) {
                jsonObject = ary.optJSONObject(i);
                // A stored record that lacks the trace key makes getString throw JSONException.
                // That jumps to the catch, which returns the array without the new crash being
                // counted or added.
                if (jsonObject != null && trace.equals(jsonObject.getString(strings[2]))) {
                    index = i;
                    int newTimes = jsonObject.getInt(strings[8]) + 1;
                    jsonObject.put(strings[8], newTimes);
                    jsonObject.put(strings[4], System.currentTimeMillis() + currentTime);
                    break;
                } else {
                    // Reset so that after the loop a non-null jsonObject means a match was found,
                    // not merely that the last element was an object.
                    jsonObject = null;
                }
            }
            // A repeat crash is moved to the end. For example, with [A count 2, B count 1] and A
            // recurring, A's count becomes 3 and the result is [B, A count 3], so the newest
            // activity is always last.
            if (jsonObject != null) {
                ary = removeRecord(ary, index);
                ary.put(jsonObject);
                return ary;
            }
            jsonObject = new JSONObject();
            jsonObject.put(strings[4], System.currentTimeMillis() + currentTime);
            jsonObject.put(strings[2], trace);
            jsonObject.put(strings[3], extractCrashSummary(throwable, tip));
            jsonObject.put(strings[8], 1);
            // The network type is read from the parameter, while version data below uses the
            // field. uncaughtException passes the field for both.
            if (this.context != null || context != null) {
                jsonObject.put(strings[7], DeviceUtils.getNetworkType(context));
            }
            if (this.context != null) {
                PackageInfo info = this.context.getPackageManager()
                        .getPackageInfo(this.context.getPackageName(),
                                PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    // A missing versionName falls back to a table entry, so the version key is
                    // always written when package info is found.
                    String verName = (info.versionName == null) ?
                            strings[9] : info.versionName;
                    String verCode = "" + info.versionCode;
                    jsonObject.put(strings[5], verName);
                    jsonObject.put(strings[6], verCode);
                }
            }
            // Only reached for a new trace. Any JSON or package lookup failure above skips the
            // append and leaves the array as it was.
            ary.put(jsonObject);
        } catch (JSONException e) {
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Never null: a null input is replaced by a fresh array, and removeRecord is only called
        // with a non-null one.
        return ary;
    }

    /**
     * 清除JSONArray中index位置的内容
     *
     * @param array JSONArray
     * @param index 位置
     * @return JSONArray
     */
    private static JSONArray removeRecord(JSONArray array, int index) {
        // Builds a copy without the one element, since JSONArray is rebuilt here rather than
        // edited in place. An index outside 0..length-1 yields a full copy.
        if (array == null) {
            return null;
        }
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                try {
                    newArray.put(array.get(i));
                } catch (JSONException ignored) {
                }
            }
        }
        return newArray;
    }

    /**
     * 上报缓存的Crash数据
     *
     * @param context   Context
     */
    public static void sendCachedCrash(Context context, String appId, String apiSecret) {
        // Upload entry point used outside the crash path. It proceeds only when appId equals a
        // fixed table entry, context is non-null and ConfigStore reports a logged-in state.
        // Otherwise it logs and returns.
        Logger.info(strings[12], strings[18] + appId);
        if(StringUtils.isEmpty(appId)){
            Logger.info(strings[12],strings[20]);
            return;
        }
        // The same table entry is written into every report by buildReport, so this check ties an
        // upload to that one id.
        if (appId.equals(strings[16])) {
            CrashHandler crashHandler = CrashHandler.getInstance();
            if (null != context) {
                if (ConfigStore.isLoggedIn()) {
                    // If another thread or process holds either lock, this call skips the upload
                    // rather than waiting.
                    if (crashHandler.tryAcquireLock(context)) {
                        JSONObject reportBody = buildReport(context);
                        if (reportBody != null) {
                            ReportSender.submitObject(context, reportBody);
                            // The cache file is deleted as soon as submitObject returns, with no
                            // result callback, unlike UploadThread, which deletes only on a zero
                            // result code.
                            deleteCrashCache(context);
                        }
                        // Released on every path after a successful acquire, including when there
                        // is no cache to send.
                        crashHandler.releaseLock();
                    } else {
                        Logger.info(strings[12], strings[19]);
                    }
                }
                return;
            } else {
                Logger.warn(strings[12], strings[21]);
                return;
            }
        }
        Logger.warn(strings[12], strings[15]);
    }

    /**
     * 保存缓存的Crash数据
     *
     * @param context Context
     * @param cached  JSONArray
     */
    private static void saveCrashCache(Context context, JSONArray cached) {
        // The caller passes the result of addCrashRecord, which is never null. A null context
        // skips the write, so the crash is then lost from disk.
        String content = cached.toString();
        if (content != null && content.length() > 0 && context != null) {
            try {
                FileOutputStream outputStream =
                        context.openFileOutput(strings[22], Context.MODE_PRIVATE);
                outputStream.write(content.getBytes());
                outputStream.flush();
                outputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 释放锁
     */
    final void releaseLock() {
        // Undoes both levels of tryAcquireLock. It must only run on the thread that got true from
        // tryAcquireLock, because ReentrantLock.unlock throws IllegalMonitorStateException for a
        // thread that does not hold it.
        if (fileLock != null) {
            try {
                fileLock.release();
                fileLock.channel().close();
            } catch (IOException ignored) {
            }
        }
        // The in-process lock is released last, so no other thread can start acquiring the file
        // lock while it is still held here.
        runLock.unlock();
    }

    /**
     * 删除缓存
     *
     * @param context Context
     */
    public static void deleteCrashCache(Context context) {
        if (context == null) {
            Logger.warn(strings[12], strings[23]);
            return;
        }
        File file = new File(context.getFilesDir(), strings[22]);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 构建上报数据
     *
     * @param context Context
     * @return JSONObject
     */
    public static JSONObject buildReport(Context context) {
        // Returns null when there is nothing to send: no file, an empty file, or content that
        // fails to parse. Both upload paths treat null as "skip".
        JSONArray cache = loadCrashCache(context);
        if (cache == null) {
            return null;
        }
        // The report has the record array, a report id, the fixed id checked by sendCachedCrash
        // and the network type. Device details are added only when collectDeviceInfo returns at
        // least one entry.
        JSONObject report = new JSONObject();
        try {
            report.put(strings[27], cache);
            report.put(strings[24], SdkInfo.getReportId());
            report.put(strings[26], strings[16]);
            report.put(strings[25], DeviceUtils.getNetworkType(context));
            Map<String, String> deviceInfo = DeviceInfoReporter.collectDeviceInfo(context);
            JSONObject deviceJSON = new JSONObject(deviceInfo);
            if (deviceJSON.length() > 0) {
                report.put(strings[28], deviceJSON);
            }
        } catch (Exception e) {
        }
        return report;
    }

    /**
     * 尝试从缓存中读取异常
     *
     * @param context Context
     * @return JSONArray
     */
    private static JSONArray loadCrashCache(Context context) {
        // Context must be non-null, because getFilesDir is called before any check.
        File exceptionFile = new File(context.getFilesDir(), strings[22]);
        if (!exceptionFile.exists()) {
            return null;
        }
        FileInputStream fis = null;
        byte[] buffer = new byte[1024];
        int length = -1;
        StringBuffer sb = null;
        JSONArray content = null;
        try {
            fis = context.openFileInput(strings[22]);
            sb = new StringBuffer();
            // Reads the file in 1024-byte chunks and turns each chunk into text before appending.
            while ((length = fis.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, length));
            }
            // An empty file yields null rather than an empty array, matching the missing-file
            // case.
            if (sb.toString().length() > 0) {
                content = new JSONArray(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * 尝试获得锁
     *
     * @param context Context
     * @return true 成功 false 失败
     */
    final boolean tryAcquireLock(Context context) {
        // Two-level lock: runLock keeps threads of this process apart, and a FileLock on a private
        // file keeps processes apart. Both use non-blocking tryLock, so the method returns false
        // at once instead of waiting.
        if (context == null) {
            Logger.warn(strings[12], strings[13]);
            return false;
        }
        boolean result = true;
        if (!runLock.tryLock()) {
            result = false;
        } else {
            try {
                FileOutputStream out = context.openFileOutput(strings[14], Context.MODE_PRIVATE);
                FileChannel channel = out.getChannel();
                fileLock = channel.tryLock();
                // Another process holds the file lock. The stream is closed and runLock is
                // released so that a failed attempt leaves nothing held.
                if (fileLock == null) {
                    result = false;
                    out.close();
                    runLock.unlock();
                }
            } catch (IOException ignored) {
                // On an I/O failure the in-process lock is released as well, keeping the rule that
                // false means nothing is held.
                result = false;
                runLock.unlock();
            }
        }
        return result;
    }

    /**
     * 初始化
     *
     * @param context Context
     */
    public final void install(Context context) {
        // The context stored here is the one the crash path and UploadThread use. It must be set
        // before a crash for the cache to be read and written.
        this.context = context;
        // The previous handler is captured only on the first call. A second install would
        // otherwise read back this object and chain to itself.
        if (this.defaultHandler == null) {
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        // Replaces the process-wide default, so every thread without its own handler reaches
        // uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 开启
     *
     * @param context Context
     */
    public final void enable(Context context) {
        this.context = context;
        // Writes to ConfigStore only when the value actually changes. The constructor reads the
        // same setting back on the next start.
        if (!this.enabled) {
            this.enabled = true;
            ConfigStore.setEnabled(this.enabled);
        }
    }

    /**
     * 关闭
     *
     * @param context Context
     */
    public final void disable(Context context) {
        this.context = context;
        if (this.enabled) {
            this.enabled = false;
            ConfigStore.setEnabled(this.enabled);
        }
    }

    /**
     * uncaughtException回调函数
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // Order matters: the merged array is written to disk before the upload thread starts,
        // because UploadThread reads the cache file rather than the in-memory array.
        if (this.enabled) {
            Logger.info(strings[12], strings[10]);
            JSONArray cached = loadCrashCache(context);
            cached = addCrashRecord(this.context, cached, ex, "");
            deleteCrashCache(this.context);
            saveCrashCache(this.context, cached);
            UploadThread uploadThread = new UploadThread(this);
            uploadThread.start();
            try {
                // Waits at most two seconds so crash handling cannot hang on the network. If the
                // upload is unfinished, the cache stays on disk for sendCachedCrash to send later.
                uploadThread.join(2000);
            } catch (InterruptedException ignored) {
            }
        } else {
            Logger.info(strings[12], strings[11]);
        }
        // Passes the crash on to the handler that was installed before this one, unless that
        // handler is this object.
        if (this.defaultHandler != this) {
            this.defaultHandler.uncaughtException(thread, ex);
        }
        throw new RuntimeException(ex);
    }

    static {
        // Builds the string table by running the same source text through a character transform
        // once per slot.
        final String __str = "";
        int __stringId = -1;
        String[] __strings = new String[29];
        int __tabIndex = 0;
        // The first pass takes the default branch and sets __stringId to 0. Each later case moves
        // it up by one, and case 27 breaks out, so slots 0 through 28 of the 29-entry table are
        // each filled exactly once.
        decode:
        while (true) {
            char[] cs = __str.toCharArray();
            int size = cs.length;
            int j = 0;
            // 按字符位置循环异或解码
            while (j < size) {
                char c = cs[j];
                int i;
                // Each character is XORed with one of five keys picked by its position modulo 5.
                // For example, position 7 uses the key from case 2.
                switch (j % 5) {
                    case 0:
                        i = 35;
                        break;
                    case 1:
                        i = 43;
                        break;
                    case 2:
                        i = 61;
                        break;
                    case 3:
                        i = 96;
                        break;
                    default:
                        i = 39;
                }
                cs[j] = (char) (c ^ i);
                j++;
            }
            String __CONTENT = new String(cs).intern();
            switch (__stringId) {
                case 0:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 1;
                    break;
                case 1:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 2;
                    break;
                case 2:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 3;
                    break;
                case 3:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 4;
                    break;
                case 4:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 5;
                    break;
                case 5:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 6;
                    break;
                case 6:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 7;
                    break;
                case 7:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 8;
                    break;
                case 8:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 9;
                    break;
                case 9:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 10;
                    break;
                case 10:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 11;
                    break;
                case 11:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 12;
                    break;
                case 12:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 13;
                    break;
                case 13:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 14;
                    break;
                case 14:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 15;
                    break;
                case 15:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 16;
                    break;
                case 16:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 17;
                    break;
                case 17:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 18;
                    break;
                case 18:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 19;
                    break;
                case 19:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 20;
                    break;
                case 20:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 21;
                    break;
                case 21:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 22;
                    break;
                case 22:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 23;
                    break;
                case 23:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 24;
                    break;
                case 24:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 25;
                    break;
                case 25:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 26;
                    break;
                case 26:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 27;
                    break;
                case 27:
                    __strings[__tabIndex] = __CONTENT;
                    break decode;
                default:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 0;
            }
            __tabIndex++;
        }
        strings = __strings;
        // Built last so the constructor, and anything it triggers, runs after the table is in
        // place.
        instance = new CrashHandler();
    }
}
