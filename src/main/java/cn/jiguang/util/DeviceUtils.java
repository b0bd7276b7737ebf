/*
 * Gathers device facts for a push client and manages its local plumbing: hardware and network
 * identifiers, screen and battery readings, permission and manifest checks, broadcasts, the
 * heartbeat alarm, job scheduling, the wake lock and a dynamically registered PushReceiver. setup
 * runs checkPushPrerequisites and, only if that passes, checkDeviceIdentity; teardown cancels the
 * alarm, unregisters the receiver and releases the wake lock. Two identifier chains exist:
 * resolveUniqueId looks in ConfigStore, then a system setting, then a file on external storage,
 * and otherwise mints a digest, copying the winner into the other stores; getOrResolveDeviceId
 * falls from IMEI to Android ID to a MAC-and-model digest to a persisted UUID. Shared static state
 * includes the receiver instance, the wake-lock start time, idSource and the permission lists, and
 * every text constant is read from the decode table built at class load.
 */
package cn.jiguang.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;

import cn.jiguang.b.service.ServiceStateManager;
import cn.jiguang.b.service.SessionController;
import cn.jiguang.core.Constants;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.core.data.DeviceIdentity;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.core.manager.WakeLockManager;
import cn.jiguang.core.module.SdkManager;
import cn.jiguang.e.FileUtils;
import cn.jiguang.log.Logger;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.PushJobService;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceUtils {
    /**
     * Permissions checkPushPrerequisites treats as mandatory. It appends the package-specific
     * permission here on each call that passes the component checks, so repeated calls can leave
     * duplicate entries, which only repeat the same check.
     */
    private static final ArrayList<String> requiredPermissions;

    //  建议具备的权限列表
    private static final ArrayList<String> recommendedPermissions;

    //  可选权限列表
    private static final ArrayList<String> optionalPermissions2;

    /**
     * Table of every text constant the class reads, each run through decodeString once at class
     * load. It is declared above the static block so it is already filled when that block reads
     * decode[120]; Java runs static initializers in textual order, and placing this below the
     * block would leave it null there.
     */
    private static final String[] decode = new String[]{
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
            decodeString(""), decodeString(""), decodeString(""), decodeString("")};
    /**
     * Wall-clock time of the last successful acquire in acquireWakeLock; releaseWakeLock subtracts
     * it to log how long the lock was held and then resets it to 0.
     */
    private static long wakeLockAcquireTime = 0L;

    /**
     * Records which source resolveUniqueId took its identifier from; it is public, mutable and
     * overwritten on each return path of that method.
     */
    public static int idSource = 1;
    /**
     * Identifier prefixes that isUsableId rejects; filled in the static block below.
     */
    private static List<String> mBlackPrefix = new ArrayList();
    /**
     * The single runtime-registered receiver; non-null means registerPushReceiver created it and
     * unregisterPushReceiver has not yet removed it.
     */
    private static PushReceiver pushReceiver;

    static {
        // Permission lists are split by severity: a missing required one fails
        // checkPushPrerequisites, while missing recommended or optional ones only log warnings.
        mBlackPrefix.add(decodeString(""));
        mBlackPrefix.add(decodeString(""));
        mBlackPrefix.add(decodeString(""));
        mBlackPrefix.add(decodeString(""));
        requiredPermissions = new ArrayList();
        recommendedPermissions = new ArrayList();
        requiredPermissions.add(decodeString(""));
        requiredPermissions.add(decodeString(""));
        requiredPermissions.add(decodeString(""));
        recommendedPermissions.add(decodeString(""));
        recommendedPermissions.add(decodeString(""));
        optionalPermissions2 = new ArrayList();
        optionalPermissions2.add(decodeString(""));
        optionalPermissions2.add(decodeString(""));
        optionalPermissions2.add(decodeString(""));
        // Reuses an entry from the decode table; the same constant is the permission getWifiMac
        // and getInterfaceMac check before touching the Wi-Fi manager.
        optionalPermissions2.add(decode[120]);
    }

    // SDK 启动时检查组件与权限，再核对设备标识
    public static void setup(Context context) {
        // Identity checks run only after components and permissions are confirmed, since they read
        // the IMEI, Android ID and MAC.
        if (checkPushPrerequisites(context)) {
            checkDeviceIdentity(context);
        }
    }

    // 服务结束时取消心跳闹钟、注销接收器、释放 WakeLock
    public static void teardown(Context context) {
        // Cancels with the same PendingIntent shape scheduleAlarm uses, so the pending heartbeat
        // is matched and removed.
        cancelAlarm(context);
        unregisterPushReceiver(context);
        releaseWakeLock();
    }

    /**
     * Writes one string into a private preference file; apply() returns before the write reaches
     * disk, unlike the commit() used in getOrCreateLocalUuid.
     */
    public static void writePreference(Context context, String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Masks off sign extension: (byte)0xF0 is -16 as an int, and -16 & 0xFF gives 240.
     */
    public static int toUnsignedInt(byte value) {
        return value & 0xFF;
    }

    //  读取全局id文件，如果id文件不存在，则创建公共文件
    private static String readOrCreateIdFile(Context context) {
        // Finds or creates a UUID kept in a file under the external directory. The first line of
        // an existing file wins and is mirrored into SdkInfo; otherwise a name-based UUID is
        // derived from the current millisecond timestamp alone, passed through StringUtils.encode,
        // stored in SdkInfo and written out. Failures to create or write the file still return the
        // new value, so the caller gets an id even when nothing reached disk.
        String idFilePath;
        String ext = getExternalDirPath();
        File externalFile = null;
        if (ext == null) {
            idFilePath = null;
        } else {
            // A null external directory leaves the path null, which skips both the read and the
            // write below.
            idFilePath = ext + decode[67];
        }

        if (!StringUtils.isEmpty(idFilePath)) {
            externalFile = new File(idFilePath);
        }

        try {
            if ((externalFile != null) && (externalFile.exists())) {
                FileInputStream inputStream = new FileInputStream(externalFile);
                ArrayList<String> lines = FileUtils.readLines(inputStream);
                // An empty file falls through to generating a new value, as does any read error
                // caught below.
                if (lines.size() > 0) {
                    String firstLine = lines.get(0);
                    SdkInfo.setDeviceUuid(context, firstLine);
                    Logger.info(decode[2], decode[66] + firstLine);
                    return firstLine;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Two calls in the same millisecond hash the same input and so yield the same UUID.
        String uuid = "" + System.currentTimeMillis();
        uuid = UUID.nameUUIDFromBytes(uuid.getBytes()).toString();
        uuid = StringUtils.encode(uuid);
        SdkInfo.setDeviceUuid(context, uuid);
        try {
            if (externalFile == null) {
                Logger.error(decode[2], decode[70]);
                return uuid;
            }
            // createNewFile does nothing for an existing file, so an existing empty file is simply
            // overwritten below.
            externalFile.createNewFile();
        } catch (IOException e) {
            Logger.info(decode[2], decode[68], e);
            return uuid;
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(externalFile);
            outputStream.write(uuid.getBytes());
            outputStream.flush();
            Logger.info(decode[2], decode[65]);
        } catch (IOException e) {
            Logger.info(decode[2], decode[69], e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return uuid;
    }

    private static String getOrCreateLocalUuid(Context context) {
        // Shares the preference file and key with persistFallbackDeviceId, which reads this entry
        // first; once written here, that value wins on all later fallback lookups. commit() writes
        // synchronously so the id is on disk before it is returned.
        SharedPreferences sharedPreferences = context.getSharedPreferences(decode[9], Context.MODE_PRIVATE);
        String string = sharedPreferences.getString(decode[10], null);
        if (string == null) {
            String randomUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(decode[10], randomUuid);
            edit.commit();
            return randomUuid;
        }
        return string;
    }

    private static boolean registerPushReceiver(Context context) {
        // Registers one PushReceiver instance for several filters: a plain action, a second action
        // only when the job scheduler is not in use, two actions restricted to a data scheme, and
        // a high-priority action limited to this package's category. A call while the instance
        // exists registers nothing and still reports success; an exception during registration
        // returns false with pushReceiver already assigned.
        Logger.info(decode[2], decode[114]);
        try {
            if (pushReceiver == null) {
                pushReceiver = new PushReceiver();
                context.registerReceiver(pushReceiver, new IntentFilter(decode[110]));
                // Reads the flag checkPushPrerequisites sets just before it calls here.
                if (!Constants.jobSchedulerEnabled) {
                    context.registerReceiver(pushReceiver, new IntentFilter(decode[112]));
                }
                IntentFilter intentFilter = new IntentFilter(decode[111]);
                intentFilter.addDataScheme(decode[113]);
                IntentFilter intentFilter2 = new IntentFilter(decode[108]);
                intentFilter2.addDataScheme(decode[113]);
                context.registerReceiver(pushReceiver, intentFilter);
                context.registerReceiver(pushReceiver, intentFilter2);
                IntentFilter intentFilter3 = new IntentFilter(decode[109]);
                // Priority 1000 places this filter high in ordered-broadcast delivery, and the
                // category ties it to intents tagged with this package, as sendBroadcastWithBundle
                // produces.
                intentFilter3.setPriority(1000);
                intentFilter3.addCategory(context.getPackageName());
                context.registerReceiver(pushReceiver, intentFilter3);
                return true;
            }
            Logger.debugInternal(decode[2], decode[116]);
            return true;
        } catch (Exception e) {
            Logger.warnInternal(decode[2], decode[115] + e.getMessage());
        }
        return false;
    }

    /**
     * Packs the first three separated numeric parts into one int with 8 bits per minor field:
     * parts 3, 1, 2 give (3<<16)+(1<<8)+2 = 196866. Fewer than three parts or non-numeric text
     * throws, and a minor part above 255 spills into the field above it.
     */
    public static int parseVersionCode(String version) {
        String[] split = version.split(decode[34]);
        return (Integer.parseInt(split[0]) << 16) + (Integer.parseInt(split[1]) << 8) + Integer.parseInt(split[2]);
    }

    /**
     * Returns decode[0] when metrics are unavailable, otherwise the pixel width followed by the
     * pixel height.
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics == null) {
            return decode[0];
        }
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        return width + "" + height;
    }

    /**
     * Joins OS release and SDK level, model, a system property, device name, SdkInfo extra info,
     * the caller's value, the install-location flag from checkApkInfo and the screen size,
     * separated by decode[27]. Empty model, device or property become a single space so each field
     * keeps its slot.
     */
    public static String getDeviceInfo(Context context, String str) {
        String release = Build.VERSION.RELEASE + "" + Integer.toString(Build.VERSION.SDK_INT);
        String model = Build.MODEL;
        String property = PropertyUtils.get(context, decode[30], decode[29]);
        String device = Build.DEVICE;
        if (TextUtils.isEmpty(model)) {
            model = " ";
        }
        if (TextUtils.isEmpty(device)) {
            device = " ";
        }
        if (TextUtils.isEmpty(property)) {
            property = " ";
        }
        return release + decode[27] + model + decode[27] + property + decode[27] + device + decode[27] + SdkInfo.getExtraInfo(" ") + decode[27] + str + decode[27] + (checkApkInfo(context)) + decode[27] + getScreenResolution(context);
    }

    /**
     * Returns 1 only when the APK source path starts with decode[28]; any other path, including an
     * empty one, gives 0, with a log line when it matches neither known prefix.
     */
    private static int checkApkInfo(Context context) {
        int i = 0;
        String sourceDir = context.getApplicationInfo().sourceDir;
        if (StringUtils.isEmpty(sourceDir)) {
            Logger.error(decode[2], decode[33]);
        } else {
            Logger.debug(decode[2], decode[32] + sourceDir);
            if (sourceDir.startsWith(decode[28])) {
                i = 1;
            } else if (!sourceDir.startsWith(decode[26])) {
                Logger.info(decode[2], decode[31]);
            }
        }
        return i;
    }

    /**
     * Narrows each char to its low 8 bits before hashing, so characters wider than one byte lose
     * information: U+4E2D becomes 0x2D. digestHexUtf8 hashes full characters by encoding with a
     * charset instead. Any failure, including null text, returns an empty string.
     */
    public static String digestHexChars(String text) {

        try {
            char[] chars = text.toCharArray();
            byte[] bytesofString = new byte[chars.length];
            for (int i = 0; i < bytesofString.length; i++) {
                bytesofString[i] = (byte) chars[i];
            }
            return (digestHex(bytesofString));
        } catch (Exception e) {
            Logger.debug(decode[2], decode[25]);
            return "";
        }
    }

    /**
     * Hashes with the algorithm named by decode[23] and renders each digest byte as
     * Integer.toHexString of its unsigned value, so byte -1 becomes 255 and then "ff". An
     * unavailable algorithm returns an empty string.
     */
    public static String digestHex(byte[] data) {
        try {
            MessageDigest instance = MessageDigest.getInstance(decode[23]);
            byte[] digest = instance.digest(data);
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                int value = digest[i] & 255;
                if (value < 16) {
                    stringBuffer.append("");
                }
                stringBuffer.append(Integer.toHexString(value));
            }
            return stringBuffer.toString();
        } catch (Exception e) {
            Logger.debug(decode[2], decode[25]);
            return "";
        }
    }

    /**
     * Lists class names of receivers that resolve the intent. With a non-empty permission only
     * receivers whose package holds it are kept; entries without activityInfo or a name are
     * skipped, and an exception returns whatever was gathered so far.
     */
    private static List<String> getReceiverNames(Context context, Intent intent, String permission) {
        List<String> arrayList = new ArrayList();
        try {
            List<ResolveInfo> queryBroadcastReceivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
            PackageManager packageManager = context.getPackageManager();
            for (ResolveInfo resolveInfo : queryBroadcastReceivers) {
                if (resolveInfo.activityInfo != null) {
                    String name = resolveInfo.activityInfo.name;
                    if (!TextUtils.isEmpty(name)) {
                        boolean permitted;
                        if (TextUtils.isEmpty(permission)) {
                            permitted = true;
                        } else {
                            permitted = packageManager.checkPermission(permission, resolveInfo.activityInfo.packageName) == PackageManager.PERMISSION_GRANTED;
                        }
                        if (permitted) {
                            arrayList.add(name);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return arrayList;
    }

    /**
     * Checks exactly the first four entries, so the array must hold at least four or an
     * ArrayIndexOutOfBoundsException escapes; later entries are ignored. The result keeps input
     * order and can be empty.
     */
    public static List<String> getMissingPermissions(Context context, String[] permissions) {
        List<String> arrayList = new ArrayList();
        int i = 0;
        while (i < 4) {
            String permission = permissions[i];
            if (!hasPermission(context, permission)) {
                arrayList.add(permission);
            }
            i++;
        }
        return arrayList;
    }

    /**
     * Wraps non-empty data with the caller's value and SdkInfo's timestamp under three
     * decode-table keys; null or empty data, or a failed put, returns null.
     */
    public static JSONObject buildDeviceJson(String str, String data) {
        if (data == null || data.length() == 0) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put(decode[122], data);
            json.put(decode[94], str);
            json.put(decode[121], SdkInfo.getTimestamp());
            return json;
        } catch (Exception e) {
            Logger.error(decode[2], e.getMessage());
            return null;
        }
    }

    /**
     * Same shape as buildDeviceJson but carries a JSON array; an array with no elements also
     * yields null.
     */
    public static JSONObject buildDeviceJsonArray(String str, JSONArray data) {
        if (data == null || data.length() == 0) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put(decode[122], data);

            json.put(decode[94], str);

            json.put(decode[121], SdkInfo.getTimestamp());

            return json;
        } catch (Exception e) {
            Logger.error(decode[2], e.getMessage());
            return null;
        }
    }

    /**
     * Releases the lock stored in WakeLockManager if it is held and logs the held time measured
     * from wakeLockAcquireTime. Because acquireWakeLock turns reference counting off, one release
     * frees the lock however many acquires came before. Release errors are logged and swallowed,
     * so callers such as teardown never see them.
     */
    public static void releaseWakeLock() {
        try {
            PowerManager.WakeLock lock = WakeLockManager.getInstance().getWakeLock();
            if (lock != null) {
                if (lock.isHeld()) {
                    try {
                        lock.release();
                        long heldTime = System.currentTimeMillis() - wakeLockAcquireTime;
                        wakeLockAcquireTime = 0L;
                        Logger.verbose(decode[2], decode[15] + heldTime);
                        return;
                    } catch (RuntimeException e) {
                        Logger.debug(decode[2], decode[14], e);
                        return;
                    }
                }
                Logger.verbose(decode[2], decode[13]);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Logger.debug(decode[2], decode[16]);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(decode[2], decode[17]);
        }
    }

    /**
     * Posts a persistent notification whose tap sends a PushReceiver broadcast. Nothing happens
     * unless hasValidSignature passes, and when PushReceiver is not declared the message goes to a
     * NotificationTask posted on the main thread instead. The notification id is
     * message.hashCode(), so posting the same message again replaces the earlier one.
     */
    public static void showNotification(Context context, String message, int i) {
        if (!hasValidSignature(context)) {
            Logger.verbose(decode[2], decode[101]);
            return;
        }
        if (!hasBroadcastReceiver(context, PushReceiver.class)) {
            new Handler(Looper.getMainLooper()).post(new NotificationTask(context, message));
            return;
        }
        Logger.debug(decode[2], decode[100]);
        Intent intent = new Intent(context, PushReceiver.class);
        intent.setAction(decode[93]);
        intent.putExtra(decode[104], true);
        intent.putExtra(decode[98], message);
        // The -1 is stored as an int, so a reader must fetch it with getIntExtra.
        intent.putExtra(decode[94], -1);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // overwrite its extras with the latest message.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(decode[97]);
        int icon;
        try {
            icon = context.getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 0).icon;
        } catch (Exception e) {
            Logger.infoInternal(decode[2], decode[99], e);
            // Falls back to a platform icon so the notification still gets a valid small icon.
            icon = android.R.drawable.ic_menu_share;
        }
        String title = decode[95];
        String content = decode[103];
        long currentTimeMillis = System.currentTimeMillis();
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= 11) {
            notification = new Notification.Builder(context.getApplicationContext()).setContentTitle(title).setContentText(content).setContentIntent(broadcast).setSmallIcon(icon).setTicker(message).setWhen(currentTimeMillis).getNotification();
            // FLAG_NO_CLEAR together with FLAG_ONGOING_EVENT keeps the user from clearing or
            // swiping the notification away.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        } else {
            notification = new Notification(icon, message, currentTimeMillis);
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            try {
                // Below API 11 the title, text and intent are set through a method looked up by
                // reflection taking a Context, two CharSequences and a PendingIntent; if that
                // fails the notification is still posted with only icon, ticker and time.
                Class.forName(decode[102]).getDeclaredMethod(decode[96], new Class[]{Context.class, CharSequence.class, CharSequence.class, PendingIntent.class}).invoke(notification, new Object[]{context, title, content, broadcast});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (notification != null) {
            notificationManager.notify(message.hashCode(), notification);
        }
    }

    /**
     * True when the manifest declares a receiver with this class name in this package; any lookup
     * failure logs and returns false. unregisterPushReceiver relies on it to leave a
     * manifest-declared receiver alone.
     */
    private static boolean isReceiverRegistered(Context context, String className) {
        try {
            context.getPackageManager().getReceiverInfo(new ComponentName(context.getPackageName(), className), PackageManager.GET_META_DATA);
            return true;
        } catch (Throwable e) {
            Logger.warnInternal(decode[2], decode[92] + e.getMessage());
        }
        return false;
    }

    /**
     * Adds the ConfigStore key to the caller's bundle, which is therefore changed, and broadcasts
     * to receivers filtering on this package's category. A null bundle only logs. If sending
     * throws, broadcastToReceivers retries with explicit per-receiver intents, though that path
     * acts for one specific action only.
     */
    public static void sendBroadcastWithBundle(Context context, String action, Bundle bundle) {
        if (bundle == null) {
            Logger.errorInternal(decode[2], decode[1]);
            return;
        }
        Intent intent = new Intent(action);
        try {

            bundle.putString(decode[4], ConfigStore.getKey());
            intent.putExtras(bundle);
            intent.addCategory(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Throwable e) {
            Logger.warnInternal(decode[2], decode[5] + e.getMessage() + decode[3] + action);
            broadcastToReceivers(context, intent, null);
        }
    }

    /**
     * A null key sends an empty bundle, which still gets the ConfigStore key added downstream.
     */
    public static void sendBroadcastWithExtra(Context context, String action, String key, String value) {
        Bundle bundle = new Bundle();
        if (key != null) {
            bundle.putString(key, value);
        }
        sendBroadcastWithBundle(context, action, bundle);
    }

    /**
     * Schedules the job and counts only a positive result as success. When the job scheduler flag
     * is off it first demands that PushJobService is declared with exactly the permission
     * decode[152]; a missing service, a different permission or a lookup error all return false.
     * Below API 21, or with a null context or job, nothing is scheduled.
     */
    private static boolean scheduleJob(Context context, JobInfo jobInfo) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        if (context == null) {
            return false;
        }
        if (jobInfo == null) {
            return false;
        }
        if (!Constants.jobSchedulerEnabled) {
            try {
                ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(new ComponentName(context.getPackageName(), PushJobService.class.getName()), PackageManager.GET_META_DATA);
                if (serviceInfo == null) {
                    Logger.verbose(decode[2], decode[44] + PushJobService.class.getName());
                    return false;
                } else if (!decode[152].equals(serviceInfo.permission)) {
                    Logger.verbose(decode[2], PushJobService.class.getName() + decode[153]);
                    return false;
                }
            } catch (Throwable throwable) {
                Logger.verbose(decode[2], decode[44] + PushJobService.class.getName());
                return false;
            }
        }
        try {
            // JobScheduler returns RESULT_SUCCESS (1) on acceptance and RESULT_FAILURE (0)
            // otherwise.
            int schedule = ((JobScheduler) context.getSystemService(decode[156])).schedule(jobInfo);
            if (schedule > 0) {
                return true;
            }
            Logger.verbose(decode[2], decode[155] + jobInfo.getId() + decode[151] + schedule);
            return false;
        } catch (Exception e) {
            Logger.verbose(decode[2], decode[155] + jobInfo.getId() + decode[154] + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Resolves an explicit intent for the class, so it is true only when the manifest declares
     * that receiver and the package manager returns it.
     */
    private static boolean hasBroadcastReceiver(Context context, Class<?> cls) {
        boolean found = false;
        try {
            found = !context.getPackageManager().queryBroadcastReceivers(new Intent(context, cls), 0).isEmpty();
        } catch (Throwable throwable) {
            Logger.warnInternal(decode[2], decode[174] + throwable.getMessage());
        }
        return found;
    }

    /**
     * Walks receivers in this package matching the action and returns true at the first whose
     * class name equals name; no match, an empty result or an error gives false.
     */
    private static boolean hasReceiverForAction(Context context, String name, String action) {
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            Iterator it = packageManager.queryBroadcastReceivers(intent, 0).iterator();
            ActivityInfo activityInfo;
            do {
                if (!it.hasNext()) {
                    return false;
                }
                activityInfo = ((ResolveInfo) it.next()).activityInfo;
            } while (activityInfo == null || !activityInfo.name.equals(name));
            return true;
        } catch (Throwable throwable) {
            Logger.warnInternal(decode[2], decode[167] + throwable.getMessage());
            return false;
        }
    }

    /**
     * True when any installed service, in any package, answers the action.
     */
    private static boolean hasIntentService(Context context, String action, boolean flag) {
        boolean found = false;
        try {
            found = !context.getPackageManager().queryIntentServices(new Intent(action), 0).isEmpty();
        } catch (Throwable throwable) {
            Logger.warnInternal(decode[2], decode[38] + throwable.getMessage());
        }
        return found;
    }

    /**
     * With both MACs present the device matches only when the Android IDs are equal and the MACs
     * are equal ignoring case; otherwise only the Android IDs are compared. current must be
     * non-null, which checkDeviceIdentity ensures by turning an empty Android ID into a space.
     */
    private static boolean matchesDeviceIdentity(String current, String stored, String macAddress, String storedMac) {
        if (!StringUtils.isEmpty(macAddress) && !StringUtils.isEmpty(storedMac)) {
            if (!current.equals(stored)) {
                Logger.info(decode[2], decode[106]);
                return false;
            } else if (macAddress.equalsIgnoreCase(storedMac)) {
                Logger.info(decode[2], decode[105]);
                return true;
            } else {
                Logger.info(decode[2], decode[106]);
                return false;
            }
        }
        return current.equals(stored);
    }

    /**
     * Reads the file at decode[8] line by line and, for each line containing decode[7], appends
     * the trimmed remainder after the found index; pieces are concatenated with no delimiter. A
     * missing file gives an empty string and a read error returns what was gathered.
     */
    public static String readFileValues() {
        StringBuffer buffer = new StringBuffer();
        if (new File(decode[8]).exists()) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(decode[8])));
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    } else if (readLine.contains(decode[7])) {
                        int indexOf = readLine.indexOf("");
                        if (indexOf >= 0 && indexOf < readLine.length() - 1) {
                            buffer.append(readLine.substring(indexOf + 1).trim());
                        }
                    }
                }
                bufferedReader.close();
            } catch (IOException e) {
            }
        }
        return buffer.toString();
    }

    /**
     * Like digestHex, but encodes the text with the charset named by decode[24] first, so
     * multi-byte characters hash in full. Any failure returns an empty string.
     */
    public static String digestHexUtf8(String text) {
        try {
            MessageDigest instance = MessageDigest.getInstance(decode[23]);//  加密算法
            byte[] digest = instance.digest(text.getBytes(decode[24]));   //  charset编码
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                int x = toUnsignedInt(digest[i]);
                if (x < 16) {
                    buf.append("");
                }
                buf.append(Integer.toHexString(x));
            }
            return buf.toString();
        } catch (Exception e) {
            Logger.debug(decode[2], decode[25]);
        }
        return "";
    }

    /**
     * Sends a copy of the intent to each receiver found for it, addressed explicitly by component
     * and optionally guarded by a permission. Only the action decode[132] is handled; other
     * actions return silently. Each copy is cloned so setting its component leaves the caller's
     * intent untouched, and a failure for one receiver does not stop the rest.
     */
    private static void broadcastToReceivers(Context context, Intent intent, String permission) {
        String action = intent.getAction();
        if (decode[132].equals(action)) {
            List<String> receiverNames = getReceiverNames(context, intent, null);
            if (receiverNames.isEmpty()) {
                Logger.warnInternal(decode[2], decode[134] + action);
                return;
            }
            for (String receiverName : receiverNames) {
                try {
                    Intent receiverIntent = (Intent) intent.clone();
                    receiverIntent.setComponent(new ComponentName(context.getPackageName(), receiverName));
                    if (TextUtils.isEmpty(permission)) {
                        context.sendBroadcast(receiverIntent);
                    } else {
                        context.sendBroadcast(receiverIntent, permission);
                    }
                } catch (Exception e) {
                    Logger.warnInternal(decode[2], decode[131] + e.getMessage() + decode[133] + action);
                }
            }
        }
    }

    /**
     * True only for an active network that reports connected; a missing manager, no active network
     * or an exception give false.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(decode[37])).getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                connected = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return connected;
    }

    /**
     * Explicit-intent lookup: true when the service class is declared and resolvable, whether or
     * not it is running.
     */
    private static boolean hasServiceComponent(Context context, Class<?> cls) {
        boolean found = false;
        try {
            found = !context.getPackageManager().queryIntentServices(new Intent(context, cls), 0).isEmpty();
        } catch (Throwable throwable) {
            Logger.warnInternal(decode[2], decode[178] + throwable.getMessage());
        }
        return found;
    }

    /**
     * A null context or empty permission is routed through the catch and yields false, as does any
     * package-manager error; only PERMISSION_GRANTED for this package returns true.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean granted = false;
        try {
            if (context == null || TextUtils.isEmpty(permission)) {
                throw new IllegalArgumentException(decode[18]);
            } else if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return granted;
    }

    //  获取本机ip
    public static String getLocalIpAddress() {
        // Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
        // string when none exists or enumeration fails, including when the platform returns no
        // interface list.
        String ipAddress = "";
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                Enumeration<InetAddress> ips = enumeration.nextElement().getInetAddresses();
                while (ips.hasMoreElements()) {
                    InetAddress ip = ips.nextElement();
                    if ((!ip.isLoopbackAddress()) && (ip instanceof Inet4Address)) {
                        ipAddress = ip.getHostAddress().toString();
                        return ipAddress;
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn(decode[2], decode[11]);
            e.printStackTrace();
        }
        return ipAddress;
    }

    /**
     * Reports the active network's type name followed by its subtype when one exists, falling back
     * to decode[36] for no network, a null type or any error.
     */
    public static String getNetworkType(Context context) {
        String typeName = decode[36];
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(decode[37])).getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return typeName;
            }
            typeName = activeNetworkInfo.getTypeName();
            String subtypeName = activeNetworkInfo.getSubtypeName();
            if (typeName == null) {
                typeName = decode[36];
            } else if (!StringUtils.isEmpty(subtypeName)) {
                typeName = typeName + "" + subtypeName;
            }

            return typeName;
        } catch (Exception e) {
            e.printStackTrace();
            typeName = decode[36];
        }
        return typeName;
    }

    /**
     * Tries the Wi-Fi manager first, then the named network interface, then the caller's default;
     * each step runs only while the previous one gave an empty value.
     */
    public static String getMacAddress(Context context, String defaultValue) {
        String macAddress = getWifiMac(context);
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = getInterfaceMac(context);
        }
        if (TextUtils.isEmpty(macAddress)) {
            macAddress = defaultValue;
        }
        return macAddress;
    }

    /**
     * Hashes the lowercased MAC followed by Build.MODEL with digestHexChars; getInterfaceMac
     * checks stored digests with the same formula, so both must change together. No MAC or any
     * error returns null.
     */
    public static String getDeviceIdHash(Context context) {
        try {
            String macAddress = getMacAddress(context, "");
            if (macAddress != null && !macAddress.equals("")) {

                Logger.info(decode[2], decode[176] + macAddress);
                return digestHexChars(macAddress.toLowerCase() + Build.MODEL);
            }

            return null;
        } catch (Exception e) {
            Logger.info(decode[2], "", e);
            return null;
        }
    }

    /**
     * Returns the subscriber id only with permission decode[61], otherwise or on error the
     * default; the telephony call itself may return null.
     */
    public static String getSubscriberId(Context context, String defaultValue) {
        try {
            if (hasPermission(context, decode[61])) {
                return ((TelephonyManager) context.getSystemService(decode[60])).getSubscriberId();
            }
            return defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Same guard and fallback as getSubscriberId, applied to the SIM serial.
     */
    public static String getSimSerial(Context context, String defaultValue) {
        try {
            if (hasPermission(context, decode[61])) {
                return ((TelephonyManager) context.getSystemService(decode[60])).getSimSerialNumber();
            }
            return defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * 校验外部设备是否可用(sdcard)
     */
    private static boolean isExternalStorageMounted() {
        // Only the exact state decode[62] counts as usable; every other state logs and returns
        // false.
        if (Environment.getExternalStorageState().equals(decode[62])) {
            return true;
        }
        Logger.debug(decode[2], decode[63]);
        return false;
    }

    /**
     * Accepts an id only if it is non-empty, at least 10 characters long and neither equal to nor
     * starting with any mBlackPrefix entry; a 9-character value is rejected before the prefix list
     * is consulted.
     */
    private static boolean isUsableId(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        if (str.length() >= 10) {
            for (int i = 0; i < mBlackPrefix.size(); i++) {
                if (str.equals(mBlackPrefix.get(i)) || str.startsWith(mBlackPrefix.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Appends decode[83] to the external storage path; an unavailable path yields null, which
     * callers treat as no external directory.
     */
    private static String getExternalDirPath() {
        String str = null;
        try {
            str = Environment.getExternalStorageDirectory().getPath();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        if (!StringUtils.isEmpty(str)) {
            str = str + decode[83];
        }
        return str;
    }

    /**
     * Reads the sticky intent returned by registering a null receiver, so nothing stays
     * registered. The second extra is returned only when the first extra is 2 or 5; a null
     * context, no intent, a registration error or any other status gives -1.
     */
    public static int getBatteryState(Context context) {
        if (context == null) {
            return -1;
        }
        Intent intent = null;
        try {
            intent = context.registerReceiver(null, new IntentFilter(decode[145]));
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (intent == null) {
            return -1;
        }
        int status = intent.getIntExtra(decode[144], -1);
        boolean isCharging = status == 2 || status == 5;
        if (!isCharging) {
            return -1;
        }
        return intent.getIntExtra(decode[143], -1);
    }

    /**
     * Returns the device id only with permission decode[61], otherwise or on error the default;
     * resolveUniqueId calls it below API 23 only.
     */
    public static String getImei(Context context, String defaultValue) {
        try {
            if (hasPermission(context, decode[61])) {
                return ((TelephonyManager) context.getSystemService(decode[60])).getDeviceId();
            }
            return defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Reads the secure setting decode[124]; errors give an empty string, and the setting itself
     * may be null.
     */
    public static String getAndroidId(Context context) {
        String androidId = "";
        try {
            return Settings.Secure.getString(context.getContentResolver(), decode[124]);
        } catch (Exception e) {
            return androidId;
        }
    }

    //  文件写入
    private static String writeIdFile(String str) {
        // Replaces the id file under the external directory with str, creating the directory if
        // needed, and returns str on success or null on any failure. The old file is deleted first
        // so none of its content survives. An empty str, as resetIdentity passes, leaves an empty
        // file behind.
        String externalDirPath = getExternalDirPath();
        if (StringUtils.isEmpty(externalDirPath)) {
            Logger.error(decode[2], decode[129]);
            return null;
        }
        File file = new File(externalDirPath);
        if (!file.exists()) {
            try {
                file.mkdir();
            } catch (Exception e) {
                Logger.info(decode[2], decode[125], e);
            }
        }
        // getIdFilePath and the line below build the same path from decode[126], so this guards
        // the file about to be written.
        if (StringUtils.isEmpty(getIdFilePath())) {
            Logger.errorInternal(decode[2], decode[128]);
            return null;
        }
        file = new File(externalDirPath + decode[126]);
        if (file.exists()) {
            try {
                file.delete();
            } catch (SecurityException e) {
                return null;
            }
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Logger.info(decode[2], decode[68], e);
            return null;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(str.getBytes());
            fileOutputStream.flush();
            Logger.info(decode[2], decode[130]);
            return str;
        } catch (IOException e) {
            Logger.info(decode[2], decode[127], e);
            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    //  读文件
    private static String readIdFile() {
        // Returns the first line of the id file, or null for no path, no file, an empty file or a
        // read error.
        String path = getIdFilePath();
        if (StringUtils.isEmpty(path)) {
            Logger.errorInternal(decode[2], decode[128]);
            return null;
        }
        File file = new File(path);

        if (file.exists()) {
            try {
                ArrayList<String> fileContents = FileUtils.readLines(new FileInputStream(file));

                if (fileContents.size() > 0) {
                    String firstLine = fileContents.get(0);
                    Logger.info(decode[2], decode[142] + firstLine);
                    return firstLine;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Classifies an identifier by three regular expressions: 1 for a match of decode[138], 2 for
     * decode[137], and 0 for an empty value, a match of decode[136] or no match. decode[136] is
     * tried first, so a value it matches is 0 even if a later pattern would also match.
     */
    private static int getIdType(String str) {
        if (StringUtils.isEmpty(str)) {
            Logger.warn(decode[2], decode[141]);
        } else if (Pattern.matches(decode[136], str)) {
            Logger.info(decode[2], decode[139]);
        } else if (Pattern.matches(decode[138], str)) {
            Logger.info(decode[2], decode[140]);
            return 1;
        } else if (Pattern.matches(decode[137], str)) {
            Logger.info(decode[2], decode[135]);
            return 2;
        }
        return 0;
    }

    /**
     * A null external directory gives null; otherwise this is the id file path shared by
     * readIdFile and writeIdFile.
     */
    private static String getIdFilePath() {
        String externalDirPath = getExternalDirPath();
        if (externalDirPath == null) {
            return null;
        }
        return externalDirPath + decode[126];
    }


    /**
     * Returns the cached id from SdkInfo when it passes isUsableId; otherwise resolves a fresh one
     * and caches it, even when that fresh value would itself fail isUsableId.
     */
    public static String getOrResolveDeviceId(Context context) {
        String uniqueId = SdkInfo.getDeviceId(context);
        if (!StringUtils.isEmpty(uniqueId) && isUsableId(uniqueId)) {
            return uniqueId;
        }
        String resolveDeviceIdentifier = resolveDeviceIdentifier(context);
        SdkInfo.setDeviceId(context, resolveDeviceIdentifier);
        return resolveDeviceIdentifier;
    }

    /**
     * Writes a non-empty id to all three stores resolveUniqueId reads: the system setting, the
     * external file when permitted, and ConfigStore. Empty input is ignored.
     */
    public static void saveUniqueId(Context context, String str) {
        if (!StringUtils.isEmpty(str)) {
            writeSettingsId(context, str);
            writeIdFileIfAllowed(context, str);
            ConfigStore.setExtra(str);
        }
    }

    /**
     * Looks in ConfigStore, then the system setting, then the external id file, and otherwise
     * builds a new id; whichever source wins is copied into the stores that lacked it, so a later
     * call can return straight from ConfigStore. For example, an id found only in the setting is
     * written to the file and ConfigStore and then returned. idSource records the winning source.
     */
    public static String  resolveUniqueId(Context context) {
        String storedId = ConfigStore.getExtra();
        if (!StringUtils.isEmpty(storedId)) {
            idSource = IdSource.CONFIG - 1;
            return storedId;
        }
        // storedId is empty at this point, so it is what comes back when the setting cannot be
        // read.
        String settingsId = readSettingsId(context, storedId);
        if (!StringUtils.isEmpty(settingsId)) {
            idSource = IdSource.SETTINGS - 1;
            writeIdFileIfAllowed(context, settingsId);
            ConfigStore.setExtra(settingsId);
            return settingsId;
        }
        String fileId = null;
        if (!isExternalStorageMounted()) {
            Logger.error(decode[2], decode[39]);
        } else if (hasPermission(context, decode[41]) && (Build.VERSION.SDK_INT < 23 || (hasPermission(context, decode[41]) && hasPermission(context, decode[40])))) {
            fileId = readIdFile();
        }
        if (!StringUtils.isEmpty(fileId)) {
            idSource = IdSource.SD_CARD - 1;
            writeSettingsId(context, fileId);
            ConfigStore.setExtra(fileId);
            return fileId;
        }
        // The IMEI joins the input only below API 23; the random UUID makes every generated id
        // differ even on the same device.
        String imei = Build.VERSION.SDK_INT < 23 ? getImei(context, fileId) : "";
        String androidId = getAndroidId(context);
        String macAddress = getMacAddress(context, "");
        String randomUuid = UUID.randomUUID().toString();
        String newId = digestHexChars(imei + androidId + macAddress + randomUuid);
        // An empty digest, which digestHexChars returns on failure, falls back to the raw UUID.
        if (StringUtils.isEmpty(newId)) {
            newId = randomUuid;
        }
        ConfigStore.setExtra(newId);
        idSource = IdSource.GENERATED - 1;
        writeSettingsId(context, newId);
        writeIdFileIfAllowed(context, newId);
        return newId;
    }

    /**
     * Unlike hasPermission, a null context or empty name throws IllegalArgumentException to the
     * caller; it checks only that the permission is defined on the device, not that it is granted.
     */
    private static boolean hasPermissionInfo(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            throw new IllegalArgumentException(decode[18]);
        }
        try {
            context.getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
            return true;
        } catch (Throwable throwable) {
            Logger.warnInternal(decode[2], decode[19] + throwable.getMessage());
            return false;
        }
    }

    /**
     * Sets the heartbeat alarm for now plus SdkInfo's interval times 1000 ms, so 280 gives 280000
     * ms. Below API 19 the alarm repeats on its own at that interval; from API 19 setWindow with a
     * zero window fires once, so the next heartbeat needs another call. Type 0 is RTC_WAKEUP,
     * which wakes the device. Request code 0 and flags 0 must stay in step with cancelAlarm.
     */
    public static void scheduleAlarm(Context context) {
        Logger.debug(decode[2], decode[148]);
        long interval = SdkInfo.getHeartbeatInterval() * 1000;
        long triggerTime = System.currentTimeMillis() + interval;
        Logger.info(decode[2], decode[146] + interval + decode[149]);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(decode[147]);
        try {
            if (Build.VERSION.SDK_INT < 19) {
                alarmManager.setInexactRepeating(0, triggerTime, interval, broadcast);
            } else {
                alarmManager.setWindow(0, triggerTime, 0L, broadcast);
            }
        } catch (Exception e) {
            Logger.warnInternal(decode[2], decode[150] + e.getMessage());
        }
    }

    private static boolean isServiceInProcess(Context context, String className) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context.getPackageName(), className);
        boolean inProcess = false;
        try {
            ServiceInfo serviceInfo = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
            Logger.verbose(decode[2], decode[84] + serviceInfo.processName);
            if (serviceInfo.processName.contains(context.getPackageName() + "")) {
                inProcess = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
            Logger.verbose(decode[2], decode[85] + className);
        }
        return inProcess;
    }

    /**
     * Releases any prior lock first, then creates a new lock, stores it in WakeLockManager and
     * acquires it. Reference counting is off so releaseWakeLock frees it with a single call, and
     * the start time is recorded only after a real acquire.
     */
    public static void acquireWakeLock(Context context) {
        releaseWakeLock();
        try {
            // Level 1 is PARTIAL_WAKE_LOCK, which keeps the CPU running while the screen may turn
            // off; the tag begins with Constants.tagPrefix.
            PowerManager.WakeLock newWakeLock = ((PowerManager) context.getSystemService(decode[89])).newWakeLock(1, Constants.tagPrefix + decode[91]);
            newWakeLock.setReferenceCounted(false);
            WakeLockManager.getInstance().setWakeLock(newWakeLock);
            if (WakeLockManager.getInstance().getWakeLock().isHeld()) {
                Logger.verbose(decode[2], decode[87]);
                return;
            }
            WakeLockManager.getInstance().getWakeLock().acquire();
            wakeLockAcquireTime = System.currentTimeMillis();
            Logger.verbose(decode[2], decode[88]);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Logger.debug(decode[2], decode[86]);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(decode[2], decode[90]);
        }
    }

    /**
     * Prefers the key held in ConfigStore and falls back to manifest meta-data decode[107]; the
     * result is null when neither has it.
     */
    public static String getAppKey(Context context) {
        String appKey = ConfigStore.getKey();

        if (StringUtils.isEmpty(appKey)) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (ai != null && ai.metaData != null) {
                    appKey = ai.metaData.getString(decode[107]);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return appKey;
    }

    /**
     * Compares the current IMEI, Android ID and MAC with the snapshot in SdkInfo and wipes the
     * stored identity when they disagree; an empty snapshot skips the check. IMEIs are classed by
     * getIdType: if either class is 0, Android ID and MAC decide; classes 1 and 2 in either order
     * count as the same device; equal classes with equal IMEIs then need equal Android IDs, while
     * unequal IMEIs fall back to Android ID and MAC.
     */
    public static void checkDeviceIdentity(Context context) {
        DeviceIdentity identity = SdkInfo.getDeviceIdentity();
        if (identity.isEmpty()) {
            Logger.info(decode[2], decode[166]);
            return;
        }
        String storedImei = identity.getImei();
        String storedAndroidId = identity.getAndroidId();
        String storedMac = identity.getMacAddress();
        String imei = getImei(context, "");
        String androidId = getAndroidId(context);
        // Empty Android ID and MAC become a single space so matchesDeviceIdentity can call equals
        // without a null.
        if (StringUtils.isEmpty(androidId)) {
            androidId = " ";
        }
        String macAddress = getMacAddress(context, "");
        if (StringUtils.isEmpty(macAddress)) {
            macAddress = " ";
        }
        int storedType = getIdType(storedImei);
        int currentType = getIdType(imei);
        boolean matchDevice = false;
        if (storedType == 0 || currentType == 0) {
            matchDevice = matchesDeviceIdentity(androidId, storedAndroidId, macAddress, storedMac);
        } else if (1 == storedType && 2 == currentType) {
            matchDevice = true;
        } else if (2 == storedType && 1 == currentType) {
            matchDevice = true;
        } else if (storedType == currentType) {
            if (imei.equals(storedImei)) {
                // Inside this branch the IMEIs are already equal, so the outcome rests on the
                // Android IDs.
                if (!imei.equals(storedImei) || !androidId.equals(storedAndroidId)) {
                    Logger.info(decode[2], decode[164]);
                } else {
                    Logger.info(decode[2], decode[165]);
                    matchDevice = true;
                }
            } else {
                matchDevice = matchesDeviceIdentity(androidId, storedAndroidId, macAddress, storedMac);
            }
        }
        // Any mismatch clears the identity from ConfigStore, the system setting and the id file.
        if (!matchDevice) {
            resetIdentity(context);
        }
    }

    /**
     * Clears ConfigStore and blanks the system setting and id file before calling
     * SessionController.handleIdentityReset, so the stores are already empty when that handler
     * runs.
     */
    public static void resetIdentity(Context context) {
        Logger.debug(decode[2], decode[12]);
        ConfigStore.clear();
        writeSettingsId(context, "");
        writeIdFileIfAllowed(context, "");
        SessionController.getInstance().handleIdentityReset(context);
    }

    /**
     * Returns false only when property decode[80] equals decode[78], property decode[77] is
     * non-empty and property decode[79] starts with decode[82]; any other combination, including
     * unreadable properties, returns true.
     */
    public static boolean isSafeEnvironment(Context context) {
        String firstValue = PropertyUtils.get(context, decode[80]);
        Logger.debug(decode[2], decode[76] + firstValue);
        String secondValue = PropertyUtils.get(context, decode[77]);
        if (!TextUtils.isEmpty(firstValue) && decode[78].equals(firstValue) && !TextUtils.isEmpty(secondValue)) {
            String thirdValue = PropertyUtils.get(context, decode[79]);
            if (!TextUtils.isEmpty(thirdValue) && thirdValue.startsWith(decode[82])) {
                Logger.warn(decode[2], decode[81]);
                return false;
            }
        }
        return true;
    }

    /**
     * Computes the diagonal in inches as sqrt((width/xdpi)^2 + (height/ydpi)^2). From an Activity
     * it uses the display size (the real size from API 17); otherwise DisplayMetrics pixels.
     * Example: 1080 by 1920 at 480 dpi both ways gives sqrt(2.25^2 + 4^2) = sqrt(21.0625), about
     * 4.59.
     */
    public static double getScreenDiagonal(Context context) {
        Point point = new Point();
        boolean isActivity = context instanceof Activity;
        if (isActivity) {
            Display defaultDisplay = ((Activity) context).getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= 17) {
                defaultDisplay.getRealSize(point);
            } else if (Build.VERSION.SDK_INT >= 13) {
                defaultDisplay.getSize(point);
            } else {
                point.x = defaultDisplay.getWidth();
                point.y = defaultDisplay.getHeight();
            }
            Logger.debug(decode[2], decode[162] + point.x + decode[161] + point.y);
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Logger.debug(decode[2], decode[160] + displayMetrics.xdpi + decode[159] + displayMetrics.ydpi);
        double widthSquare;
        int height;
        if (isActivity) {
            // An int divided by a float is promoted to float, so pixel counts are not truncated
            // before squaring.
            widthSquare = Math.pow(point.x / displayMetrics.xdpi, 2.0d);
            height = point.y;
        } else {
            Logger.debug(decode[2], decode[158] + displayMetrics.widthPixels + decode[157] + displayMetrics.heightPixels);
            widthSquare = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0d);
            height = displayMetrics.heightPixels;
        }
        double sqrt = Math.sqrt(widthSquare + Math.pow(height / displayMetrics.ydpi, 2.0d));
        Logger.debug(decode[2], decode[163] + sqrt);
        return sqrt;
    }

    /**
     * Checks only that PushService is declared and resolvable, not that it is running.
     */
    public static boolean isPushServiceRunning(Context context) {
        return hasServiceComponent(context, PushService.class);
    }

    /**
     * Validates the setup in a fixed order and returns false at the first hard failure. With
     * component checks enabled it needs PushService, records whether it runs in the package
     * process, tries a network job and stores the result in Constants.jobSchedulerEnabled, needs a
     * service for decode[52], checks receivers unless ConfigStore is flagged, and needs the
     * package permission to be defined. Required permissions must then be granted, plus two more
     * below API 23; recommended and optional ones only warn.
     */
    public static boolean checkPushPrerequisites(Context context) {
        Logger.debugInternal(decode[2], decode[53]);
        if (SdkManager.getInstance().isComponentCheckEnabled()) {
            boolean hasPushService;
            if (hasServiceComponent(context, PushService.class)) {
                hasPushService = true;
            } else {
                Logger.errorInternal(decode[2], decode[44] + PushService.class.getCanonicalName());
                hasPushService = false;
            }
            if (!hasPushService) {
                return false;
            }
            if (isServiceInProcess(context, PushService.class.getCanonicalName())) {
                Logger.verbose(decode[2], decode[50]);
                Constants.serviceInPackageProcess = true;
            } else {
                Logger.verbose(decode[2], decode[47]);
                Constants.serviceInPackageProcess = false;
            }
            // This sets the flag registerPushReceiver reads further down, so it must run before
            // the receiver checks.
            if (scheduleNetworkJob(context)) {
                Logger.verbose(decode[2], decode[59]);
                Constants.jobSchedulerEnabled = true;
            } else {
                Logger.verbose(decode[2], decode[51]);
                Constants.jobSchedulerEnabled = false;
            }
            if (!hasIntentService(context, decode[52], false)) {
                Logger.errorInternal(decode[2], decode[48]);
                return false;
            }
            if (!ConfigStore.isFlagged()) {
                // ServiceStateManager is asked to enable receivers before the declaration queries
                // below look them up.
                ServiceStateManager.setReceiversEnabled(context, true);
                if (!hasBroadcastReceiver(context, AlarmReceiver.class)) {
                    Logger.errorInternal(decode[2], decode[56] + AlarmReceiver.class.getCanonicalName());
                    return false;
                }
                if (!hasBroadcastReceiver(context, PushReceiver.class)) {
                    Logger.errorInternal(decode[2], decode[56] + PushReceiver.class.getCanonicalName());
                    // A missing static PushReceiver is not fatal as long as one can be registered
                    // at runtime.
                    if (!registerPushReceiver(context)) {
                        return false;
                    }
                }
                // A PushReceiver that answers decode[43] only draws a warning.
                if (hasReceiverForAction(context, PushReceiver.class.getCanonicalName(), decode[43])) {
                    Logger.warnInternal(decode[2], decode[46]);
                }
            }
            String packagePermission = context.getPackageName() + decode[55];
            if (!hasPermissionInfo(context, packagePermission)) {
                Logger.errorInternal(decode[2], decode[42] + packagePermission);
                return false;
            }
            // The package-specific permission joins the required list so the loop below checks
            // that it is granted, not only defined.
            requiredPermissions.add(packagePermission);
        }
        for (String permission : requiredPermissions) {
            if (!hasPermission(context.getApplicationContext(), permission)) {
                Logger.errorInternal(decode[2], decode[58] + permission);
                return false;
            }
        }
        // Below API 23 two further permissions are mandatory.
        if (Build.VERSION.SDK_INT < 23) {
            if (!hasPermission(context.getApplicationContext(), decode[41])) {
                Logger.errorInternal(decode[2], decode[57]);
                return false;
            }
            if (!hasPermission(context.getApplicationContext(), decode[22])) {
                Logger.errorInternal(decode[2], decode[45]);
                return false;
            }
        }
        for (String permission : recommendedPermissions) {
            if (!hasPermission(context.getApplicationContext(), permission)) {
                Logger.warn(decode[2], decode[54] + permission);
            }
        }
        for (String permission : optionalPermissions2) {
            if (!hasPermission(context.getApplicationContext(), permission)) {
                Logger.warn(decode[2], decode[54] + permission + decode[49]);
            }
        }
        return true;
    }

    /**
     * Unregisters the runtime receiver only when one exists and the manifest has no PushReceiver
     * entry; pushReceiver is cleared only after a successful unregister, so a failure leaves it
     * for a later attempt.
     */
    public static void unregisterPushReceiver(Context context) {
        if (pushReceiver != null && !isReceiverRegistered(context, PushReceiver.class.getCanonicalName())) {
            try {
                context.unregisterReceiver(pushReceiver);
                pushReceiver = null;
            } catch (Exception e) {
                Logger.error(decode[2], e.getMessage());
            }
        }
    }

    /**
     * Writes the id to system setting decode[21] when permission decode[22] is granted; returns
     * str on success, null otherwise.
     */
    private static String writeSettingsId(Context context, String str) {
        if (hasPermission(context, decode[22])) {
            try {
                if (Settings.System.putString(context.getContentResolver(), decode[21], str)) {
                    return str;
                }
            } catch (Exception e) {
                Logger.error(decode[2], decode[64]);
            }
        }
        return null;
    }

    /**
     * Returns the setting's value, which may be null, or the caller's default when the permission
     * is missing or reading fails.
     */
    private static String readSettingsId(Context context, String str) {
        if (hasPermission(context, decode[22])) {
            try {
                return Settings.System.getString(context.getContentResolver(), decode[21]);
            } catch (Exception e) {
                Logger.error(decode[2], decode[20]);
            }
        }
        return str;
    }

    /**
     * From API 24, schedules job 123 on PushJobService requiring any network (type 1); below that
     * returns false without scheduling.
     */
    public static boolean scheduleNetworkJob(Context context) {
        if (Build.VERSION.SDK_INT < 24) {
            return false;
        }
        return scheduleJob(context, new JobInfo.Builder(123, new ComponentName(context, PushJobService.class)).setRequiredNetworkType(1).build());
    }

    /**
     * From API 21 and with permission decode[35], schedules job 124 requiring an unmetered network
     * (type 2), persisted across reboots; otherwise returns false.
     */
    public static boolean scheduleWifiJob(Context context) {
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        if (!hasPermission(context, decode[35])) {
            return false;
        }
        return scheduleJob(context, new JobInfo.Builder(124, new ComponentName(context, PushJobService.class)).setRequiredNetworkType(2).setPersisted(true).build());
    }

    /**
     * 写入全局id文件
     */
    private static String writeIdFileIfAllowed(Context context, String str) {
        // Writes the id file only with mounted storage and permission decode[41], plus decode[40]
        // from API 23; otherwise returns null without writing.
        if (isExternalStorageMounted() && hasPermission(context, decode[41])) {
            if (Build.VERSION.SDK_INT < 23) {
                return writeIdFile(str);
            }
            if (hasPermission(context, decode[41]) && hasPermission(context, decode[40])) {
                return writeIdFile(str);
            }
        }
        return null;
    }

    /**
     * Null when no ConnectivityManager is available, otherwise the active network, which may
     * itself be null.
     */
    public static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(decode[37]);
        if (connectivityManager == null) {
            Logger.warn(decode[2], decode[175]);
            return null;
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    public static void cancelAlarm(Context context) {
        // Must match scheduleAlarm's PendingIntent (same receiver, request code 0, flags 0) for
        // the cancel to find the pending alarm.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0);
        try {
            ((AlarmManager) context.getSystemService(decode[147])).cancel(broadcast);
        } catch (Exception e) {
            Logger.warn(decode[2], decode[177]);
        }
    }

    /**
     * Reads the hardware address of the interface named decode[173], formatting each byte with
     * decode[169]. When Wi-Fi is off, or the Wi-Fi permission is missing, the address is returned
     * only if digestHexChars of its lowercase form plus Build.MODEL equals the digest SdkInfo
     * holds; otherwise an empty string.
     */
    private static String getInterfaceMac(Context context) {
        String macAddress = "";
        boolean hasPermission = hasPermission(context, decode[120]);
        boolean wifiEnabled = hasPermission ? ((WifiManager) context.getSystemService(decode[117])).isWifiEnabled() : false;
        String interfaceMac = "";
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (true) {
                if (!networkInterfaces.hasMoreElements()) {
                    interfaceMac = "";
                    break;
                }
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (decode[173].equalsIgnoreCase(networkInterface.getName())) {
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress != null && hardwareAddress.length != 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (byte addressByte : hardwareAddress) {
                            stringBuilder.append(String.format(decode[169], Byte.valueOf(addressByte)));
                        }
                        if (stringBuilder.length() > 0) {
                            // Removes the last character that the final byte's format appended.
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        }
                        interfaceMac = stringBuilder.toString();
                        Logger.debug(decode[2], decode[171] + interfaceMac);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(decode[2], decode[170], e);
        }
        if (!wifiEnabled) {
            String storedDigest = SdkInfo.getMacDigest();
            //  地址摘要校验
            boolean matched = !TextUtils.isEmpty(storedDigest) && !TextUtils.isEmpty(interfaceMac)
                    ? storedDigest.equals(digestHexChars(interfaceMac.toLowerCase() + Build.MODEL)) : false;
            if (!matched) {
                Logger.debug(decode[2], decode[172] + interfaceMac);
                return macAddress;
            }
            Logger.debug(decode[2], decode[168] + interfaceMac);
        }
        macAddress = interfaceMac;
        return macAddress;
    }

    /**
     * Below API 23 and with permission decode[120] it asks the Wi-Fi manager for the address; on
     * newer releases, without the permission or on error, it returns an empty string so
     * getMacAddress moves on.
     */
    private static String getWifiMac(Context context) {
        String mac;
        if (Build.VERSION.SDK_INT < 23) {
            mac = "";
            if (hasPermission(context, decode[120])) {
                try {
                    mac = ((WifiManager) context.getSystemService(decode[117])).getConnectionInfo().getMacAddress();
                    Logger.debug(decode[2], decode[118] + mac);
                    return mac;
                } catch (Exception e) {
                    Logger.debug(decode[2], decode[119], e);
                    return mac;
                }
            }
        }
        mac = "";
        return mac;
    }

    /**
     * True when any signing certificate's subject equals the principal decode[74], or its subject
     * name contains all three decode fragments. Any failure while preparing the check returns
     * false; an error inside the loop returns whatever match was found before it.
     */
    private static boolean hasValidSignature(Context context) {
        X500Principal x500Principal;
        String[] strArr;
        Signature[] signatureArr;
        CertificateFactory instance;
        boolean matched = false;
        try {
            x500Principal = new X500Principal(decode[74]);
            strArr = new String[]{decode[73], decode[71], decode[72]};
            signatureArr = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            instance = CertificateFactory.getInstance(decode[75]);
        } catch (Throwable throwable) {
            return false;
        }
        try {
            for (int i = 0; i < signatureArr.length; i++) {
                X509Certificate certificate = (X509Certificate) instance.generateCertificate(new ByteArrayInputStream(signatureArr[i].toByteArray()));
                matched = certificate.getSubjectX500Principal().equals(x500Principal);
                if (matched) {
                    break;
                }
                String subjectName = null;
                try {
                    subjectName = certificate.getSubjectX500Principal().getName();
                } catch (Exception e) {
                }
                if (subjectName != null && subjectName.contains(strArr[0]) && subjectName.contains(strArr[1]) && subjectName.contains(strArr[2])) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
        }
        return matched;
    }


    /**
     * Fallback id chain: a value already in the local preferences wins; without external storage,
     * or from API 23 without both storage permissions, a local random UUID is created; otherwise
     * SdkInfo's UUID is used, or readOrCreateIdFile supplies one.
     */
    private static String persistFallbackDeviceId(Context context) {
        Logger.debug(decode[2], decode[123]);
        SharedPreferences prefs = context.getSharedPreferences(decode[9], Context.MODE_PRIVATE);
        String deviceId = prefs.getString(decode[10], null);
        if (!StringUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        //  未挂载 SD 卡的情况下，保存到本地 sp
        if (!isExternalStorageMounted()) {
            return getOrCreateLocalUuid(context);
        }

        deviceId = SdkInfo.getDeviceUuid(context);
        //  外存存在，但是 id 为空
        if (TextUtils.isEmpty(deviceId)) {
            if ((Build.VERSION.SDK_INT >= 23) && (!hasPermission(context, decode[41]) || !hasPermission(context, decode[40]))) {
                return getOrCreateLocalUuid(context);
            }
            //  可读写全局id文件
            deviceId = readOrCreateIdFile(context);
        }
        return deviceId;

    }

    /**
     * Tries the IMEI, then the Android ID unless it lowercases to decode[6], then the
     * MAC-and-model digest, accepting each only if isUsableId passes, and finally
     * persistFallbackDeviceId. A null fallback becomes a single space; an exception goes straight
     * to the fallback.
     */
    private static String resolveDeviceIdentifier(Context context) {
        try {
            String imei = getImei(context, "");
            if (isUsableId(imei)) {
                return imei;
            }

            String androidId = getAndroidId(context);
            if (!StringUtils.isEmpty(androidId) && isUsableId(androidId) && !(decode[6].equals(androidId.toLowerCase(Locale.getDefault())))) {
                return androidId;
            }
            String macDigest = getDeviceIdHash(context);
            if (!StringUtils.isEmpty(macDigest) && isUsableId(macDigest)) {
                return macDigest;
            }
            String deviceId = persistFallbackDeviceId(context);
            return deviceId == null ? " " : deviceId;
        } catch (Exception e) {
            Logger.info(decode[2], "", e);
            return persistFallbackDeviceId(context);
        }
    }

    //  逐字符按位置循环异或还原字符串
    private static String decodeString(String str) {
        // XORs each char with a key cycling 2, 53, 37, 62, 28 by position mod 5, so index 7 uses
        // 37; applying it twice restores the input. The result is interned so equal constants
        // share one instance.
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
