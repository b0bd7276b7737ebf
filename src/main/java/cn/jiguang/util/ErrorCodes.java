package cn.jiguang.util;

/**
 * 服务端错误码的说明
 */
public final class ErrorCodes {

    private ErrorCodes() {
    }

    /**
     * An unknown code gives an empty string, never null.
     */
    public static String getMessage(int code) {
        switch (code) {
            case 1005:
            case 1006:
            case 1009:
                return "registration refused (" + code + "), registration cleared";
            case 1007:
            case 1008:
                return "registration refused (" + code + ")";
            case 10000:
                return "login timed out";
            case 10001:
                return "app key refused";
            default:
                return "";
        }
    }
}
