package cn.jiguang.app.process;

/**
 * 已安装的应用
 */
final class AppInfo {
    final String packageName;

    AppInfo(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        // Prints only the package name, one name per app.
        return packageName;
    }
}
