package cn.jiguang.util;

import java.net.URLEncoder;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Unlike isEmpty, a whitespace-only string counts as blank.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    // null 变为空串，其余去掉首尾空白
    public static String normalize(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * On failure the input comes back unchanged, so a null input also returns null.
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
