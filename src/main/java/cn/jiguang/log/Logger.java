package cn.jiguang.log;

import android.util.Log;

/**
 * 日志输出，各级别写到 android.util.Log
 */
public final class Logger {

	private Logger() {
	}

	/**
	 * Several names map to one level. These five all write at verbose.
	 */
	public static void verbose(String tag, String msg) { Log.v(tag, msg); }
	public static void verboseDetail(String tag, String msg) { Log.v(tag, msg); }
	public static void v(String tag, String msg) { Log.v(tag, msg); }
	public static void trace(String tag, String msg) { Log.v(tag, msg); }
	public static void detail(String tag, String msg) { Log.v(tag, msg); }

	/**
	 * These six all write at debug.
	 */
	public static void debug(String tag, String msg) { Log.d(tag, msg); }
	public static void debug(String tag, String msg, Throwable t) { Log.d(tag, msg, t); }
	public static void debugDetail(String tag, String msg) { Log.d(tag, msg); }
	public static void debugInternal(String tag, String msg) { Log.d(tag, msg); }
	public static void debugAlways(String tag, String msg) { Log.d(tag, msg); }
	public static void d(String tag, String msg) { Log.d(tag, msg); }

	/**
	 * These seven all write at info.
	 */
	public static void info(String tag, String msg) { Log.i(tag, msg); }
	public static void info(String tag, String msg, Throwable t) { Log.i(tag, msg, t); }
	public static void infoDetail(String tag, String msg) { Log.i(tag, msg); }
	public static void infoInternal(String tag, String msg, Throwable t) { Log.i(tag, msg, t); }
	public static void infoWithCause(String tag, String msg, Throwable t) { Log.i(tag, msg, t); }
	public static void notice(String tag, String msg) { Log.i(tag, msg); }
	public static void i(String tag, String msg) { Log.i(tag, msg); }

	/**
	 * These five all write at warn.
	 */
	public static void warn(String tag, String msg) { Log.w(tag, msg); }
	public static void warnDetail(String tag, String msg) { Log.w(tag, msg); }
	public static void warnInternal(String tag, String msg) { Log.w(tag, msg); }
	public static void warnAlways(String tag, String msg) { Log.w(tag, msg); }
	public static void w(String tag, String msg) { Log.w(tag, msg); }

	/**
	 * These five all write at error.
	 */
	public static void error(String tag, String msg) { Log.e(tag, msg); }
	public static void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
	public static void errorInternal(String tag, String msg) { Log.e(tag, msg); }
	public static void critical(String tag, String msg) { Log.e(tag, msg); }
	public static void e(String tag, String msg) { Log.e(tag, msg); }
}
