package cn.jiguang.app.process;

import android.content.Context;

import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.cache.ReportSender;
import cn.jiguang.log.Logger;
import cn.jiguang.util.AppChangeJson;
import cn.jiguang.util.StringUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppListSyncTask extends Thread {
    private static final String[] STRINGS;
    private static final Object runLock = new Object();
    private static final Object fileLock = new Object();
    private Context context;
    private String appKey;

    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    public AppListSyncTask(Context context, String appKey) {
        super();
        this.context = context;
        this.appKey = appKey;
    }

    private static boolean writeCache(Context context, String apps) {
        if (context == null) {
            Logger.warn(STRINGS[4], STRINGS[6]);
            return false;
        } else {
            synchronized (fileLock) {
                FileOutputStream stream = null;
                if (apps != null) {
                    try {
                        Logger.debug(STRINGS[4], STRINGS[22] + apps);
                    } catch (Exception e) {
                        Logger.infoWithCause(STRINGS[4], STRINGS[18], e);
                    }

                    boolean result;
                    try {
                        stream = context.openFileOutput(STRINGS[11], Context.MODE_PRIVATE);
                        stream.write(apps.getBytes(STRINGS[10]));
                        return true;
                    } catch (FileNotFoundException e) {
                        Logger.info(STRINGS[4], STRINGS[16] + e.getMessage());
                        result = false;
                    } catch (UnsupportedEncodingException e) {
                        Logger.info(STRINGS[4], STRINGS[19] + e.getMessage());
                        result = false;
                        return result;
                    } catch (IOException e) {
                        Logger.info(STRINGS[4], STRINGS[21] + e.getMessage());
                        result = false;
                        return result;
                    } catch (NullPointerException e) {
                        Logger.info(STRINGS[4], STRINGS[17] + e.getMessage());
                        result = false;
                        return result;
                    } finally {
                        ReportSender.closeQuietly(stream);
                    }

                    return result;
                } else {
                    Logger.info(STRINGS[4], STRINGS[20]);
                    return false;
                }
            }
        }
    }

    private static String readCache(Context context) {
        if (context == null) {
            Logger.warn(STRINGS[4], STRINGS[6]);
            return null;
        } else {
            FileInputStream stream = null;
            byte[] bytes;
            try {
                stream = context.openFileInput(STRINGS[11]);
                bytes = new byte[stream.available() + 1];
                stream.read(bytes);
            } catch (FileNotFoundException e) {
                Logger.info(STRINGS[4], STRINGS[13] + e.getMessage());
                return null;
            } catch (IOException e) {
                Logger.info(STRINGS[4], STRINGS[15] + e.getMessage());
                return null;
            } finally {
                ReportSender.closeQuietly(stream);
            }

            String content;
            try {
                content = new String(bytes, STRINGS[10]);
            } catch (UnsupportedEncodingException e) {
                Logger.info(STRINGS[4], STRINGS[12] + e.getMessage());
                return null;
            }

            if (StringUtils.isEmpty(content)) {
                Logger.info(STRINGS[4], STRINGS[14]);
                return null;
            } else {
                return content;
            }
        }
    }

    private static HashSet<String> parseAppSet(String str) {
        if (str == null) {
            Logger.debug(STRINGS[4], STRINGS[26]);
            return null;
        } else {
            str = str.replace("", "");
            String[] parts = str.split(STRINGS[0]);
            HashSet<String> apps = new HashSet<>();

            for (String part : parts) {
                apps.add(part);
            }

            return apps;
        }
    }

    private void saveAppNames(ArrayList<AppInfo> apps) {
        if (apps != null && !apps.isEmpty()) {
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < apps.size(); ++i) {
                builder.append(apps.get(i).packageName);
                if (i != apps.size() - 1) {
                    builder.append(STRINGS[0]);
                }
            }

            Logger.info(STRINGS[4], STRINGS[3] + builder.toString());
            if (writeCache(this.context, builder.toString())) {
                Logger.info(STRINGS[4], STRINGS[1]);
            }
        } else {
            Logger.debug(STRINGS[4], STRINGS[2]);
        }

    }

    private void syncApps(HashSet<String> oldApps) {
        if (this.context == null) {
            Logger.warn(STRINGS[4], STRINGS[6]);
        } else if (oldApps != null && !oldApps.isEmpty()) {
            Logger.info(STRINGS[4], STRINGS[9] + oldApps.size());
            JSONArray changes = new JSONArray();
            ArrayList<AppInfo> installed = PackageInfoCollector.getInstalledApps(this.context, true);
            ArrayList<AppInfo> newApps = new ArrayList<>();
            newApps.addAll(installed);
            Iterator<AppInfo> appIterator = installed.iterator();

            while (appIterator.hasNext()) {
                AppInfo app = appIterator.next();
                if (oldApps.remove(app.packageName)) {
                    newApps.remove(app);
                }

                if (!StringUtils.isEmpty(this.appKey) && app.packageName.equals(this.appKey)) {
                    newApps.remove(app);
                }
            }

            if (!StringUtils.isEmpty(this.appKey)) {
                oldApps.remove(this.appKey);
            }

            Logger.info(STRINGS[4], STRINGS[7] + oldApps.toString() + STRINGS[8] + newApps.toString());
            Iterator<String> nameIterator = oldApps.iterator();

            JSONObject record;
            while (nameIterator.hasNext()) {
                String packageName = nameIterator.next();
                record = AppChangeJson.uninstallRecord(packageName);
                if (record != null) {
                    changes.put(record);
                }
            }

            appIterator = newApps.iterator();

            while (appIterator.hasNext()) {
                AppInfo app = appIterator.next();
                record = AppChangeJson.installRecord(app.packageName);
                if (record != null) {
                    changes.put(record);
                }
            }

            if (changes.length() > 0) {
                ReportSender.submitArray(this.context, changes);
            }

            if (changes.length() > 0 || !StringUtils.isEmpty(this.appKey)) {
                this.saveAppNames(installed);
            }
        } else {
            Logger.warn(STRINGS[4], STRINGS[5]);
        }

    }

    @Override
    public final void run() {
        try {
            synchronized (runLock) {
                if (this.context == null) {
                    Logger.warn(STRINGS[4], STRINGS[6]);
                } else {
                    String cached = readCache(this.context);
                    Logger.info(STRINGS[4], STRINGS[24] + cached);
                    if (cached == null) {
                        ArrayList<AppInfo> installed = PackageInfoCollector.getInstalledApps(this.context, true);
                        this.saveAppNames(installed);
                    } else if (ConfigStore.isLoggedIn()) {
                        ConfigStore.putSerializable(STRINGS[23], System.currentTimeMillis());
                        HashSet<String> oldApps = parseAppSet(cached);
                        this.syncApps(oldApps);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info(STRINGS[4], STRINGS[25] + e.getMessage());
        }

    }
}
