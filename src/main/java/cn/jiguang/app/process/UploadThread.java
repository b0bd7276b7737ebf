/*
 * Background thread started by CrashHandler.uncaughtException to upload the crash cache while the
 * crashing thread waits for it. run takes the owner's two-level lock, builds the report from the
 * cache file, sends it wrapped in a one-element JSONArray with this object as the result callback,
 * and releases the lock once the send call returns. onResult deletes the cache file only for
 * result code 0, so failed sends leave it for a later attempt.
 */
package cn.jiguang.app.process;

import cn.jiguang.cache.ReportSender;
import cn.jiguang.cache.ResultCallback;
import cn.jiguang.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义异常上报线程
 */
final class UploadThread extends Thread implements ResultCallback {
    private static final String[] strings;
    /**
     * Gives access to the shared context and to the locks in the CrashHandler that started this
     * thread.
     */
    final CrashHandler owner;

    UploadThread(CrashHandler crashHandler) {
        this.owner = crashHandler;
    }

    /**
     * 发送结果回调
     *
     * @param errorCode 错误码
     */
    @Override
    public final void onResult(int errorCode) {
        Logger.warn(strings[2], strings[3] + errorCode);
        // Zero is the only code that clears the cache. Any other code keeps the crash records for
        // sendCachedCrash.
        if (errorCode == 0) {
            CrashHandler.deleteCrashCache(owner.context);
        }
    }

    /**
     * 上报缓存的Crash数据
     */
    @Override
    public final void run() {
        if (owner.context == null) {
            Logger.warn(strings[2], strings[1]);
            return;
        }
        // If the lock is held elsewhere, for example by a running sendCachedCrash, this upload is
        // skipped and the records stay on disk.
        if (owner.tryAcquireLock(owner.context)) {
            JSONObject report = CrashHandler.buildReport(owner.context);
            if (report != null) {
                ReportSender.submitArrayWithCallback(owner.context, new JSONArray().put(report), this);
            }
            // Released right after submitArrayWithCallback returns, whether or not onResult has
            // run yet.
            owner.releaseLock();
        } else {
            Logger.info(strings[2], strings[0]);
        }
    }

    static {
        final String __str = "";
        int __stringId = -1;
        String[] __strings = new String[4];
        int __tabIndex = 0;
        // The default branch fills slot 0, and cases 0 to 2 fill slots 1 to 3, with case 2 ending
        // the loop, so all four entries are set.
        decode:
        while (true) {
            char[] cs = __str.toCharArray();
            int size = cs.length;
            int j = 0;
            // 按字符位置循环异或解码
            while (j < size) {
                char c = cs[j];
                int i;
                switch (j % 5) {
                    case 0:
                        i = 71;
                        break;
                    case 1:
                        i = 74;
                        break;
                    case 2:
                        i = 67;
                        break;
                    case 3:
                        i = 64;
                        break;
                    default:
                        i = 122;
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
                    break decode;
                default:
                    __strings[__tabIndex] = __CONTENT;
                    __stringId = 0;
            }
            __tabIndex++;
        }
        strings = __strings;
    }
}
