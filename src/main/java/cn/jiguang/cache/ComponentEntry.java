package cn.jiguang.cache;

import java.io.Serializable;

/**
 * 信任组件：包名与类名相同即相等
 */
final class ComponentEntry implements Serializable {
    /**
     * A fixed id keeps stored entries readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    String packageName;
    String className;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComponentEntry)) {
            return false;
        }
        ComponentEntry other = (ComponentEntry) o;
        return same(packageName, other.packageName) && same(className, other.className);
    }

    private static boolean same(String a, String b) {
        // Two null names count as equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: null fields hash to 0, so equal entries hash alike.
        return (packageName == null ? 0 : packageName.hashCode()) * 31 + (className == null ? 0 : className.hashCode());
    }

    @Override
    public String toString() {
        return packageName + "/" + className;
    }
}
