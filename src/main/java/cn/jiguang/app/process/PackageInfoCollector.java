package cn.jiguang.app.process;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;

/**
 * 读取已安装的应用
 */
final class PackageInfoCollector {

    private PackageInfoCollector() {
    }

    // userOnly 为 true 时不含系统应用
    static ArrayList<AppInfo> getInstalledApps(Context context, boolean userOnly) {
        ArrayList<AppInfo> apps = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            // An entry with no applicationInfo is kept even when userOnly is set, since its system
            // flag cannot be checked.
            if (userOnly && app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            apps.add(new AppInfo(info.packageName));
        }
        return apps;
    }
}
