/*
 * Holds the shared init state and static helpers for the push components. scheduleInit runs
 * InitCheckTask on the ThreadManager pool; that task writes initState, which isPending and isReady
 * read. The other helpers switch both receivers together with the alarm, start FilesDirCreator,
 * and find the current process name. Log text and the system service name come from a table
 * decoded when the class loads.
 */
package cn.jiguang.b.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.jiguang.executor.ThreadManager;
import cn.jiguang.log.Logger;
import cn.jiguang.util.DeviceUtils;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.PushReceiver;

public final class ServiceStateManager {
	
	/**
	 * -1 until InitCheckTask finishes, then 0 or 1; written on a pool thread and read by isPending
	 * and isReady.
	 */
	public static int initState = -1;
	
	/**
	 * 启动 FilesDirCreator 线程，在子线程中创建 files 目录下的目录。
	 */
	public static void ensureFilesDir(Context context) {
		// The thread is started and not joined, so the directory may not exist yet when this
		// returns.
		new FilesDirCreator(context).start();
	}
	
	public static void setReceiversEnabled(Context context, boolean enabled) {
		try {
			PackageManager pm = context.getPackageManager();
			ComponentName pushReceiver = new ComponentName(context.getApplicationContext(), PushReceiver.class);
			ComponentName alarmReceiver = new ComponentName(context.getApplicationContext(), AlarmReceiver.class);
					
			// DONT_KILL_APP keeps the process alive while component states change. Enabling also
			// schedules the alarm; disabling cancels it and unregisters the push receiver.
			if (enabled) {
				Logger.info(strings[4], strings[6]);
				pm.setComponentEnabledSetting(pushReceiver,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				pm.setComponentEnabledSetting(alarmReceiver,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				DeviceUtils.scheduleAlarm(context.getApplicationContext());
			} else {
				Logger.info(strings[4], strings[7]);
				pm.setComponentEnabledSetting(pushReceiver,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				pm.setComponentEnabledSetting(alarmReceiver,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				DeviceUtils.cancelAlarm(context.getApplicationContext());
				DeviceUtils.unregisterPushReceiver(context);
			}
		} catch (Throwable throwable) {
			// Any Throwable from the package manager or alarm calls is logged and swallowed, so
			// callers continue.
			Logger.warn(strings[4], strings[5] + throwable.getMessage());
		}
	}
	
	public static boolean isPending() {
		return initState == 0;
	}
	
	public static boolean isReady() {
		return initState == 1;
	}

	public static String getCurrentProcessName(Context context) {
		try {
			int pid = android.os.Process.myPid();
			// The system service name is taken from the decoded table and the result is cast to
			// ActivityManager.
			ActivityManager activityManager = (ActivityManager) context.getSystemService(strings[8]);
			for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
				if (appProcess.pid == pid) {
					return appProcess.processName;
				}
			}
		} catch (Throwable throwable) {
			Logger.debug(strings[4], strings[9] + throwable.getMessage());
		}
		// Empty string when no running process has this pid, or when the lookup throws, as when
		// getRunningAppProcesses returns null.
		return "";
	}
	
	public static void scheduleInit() {
		ThreadManager.getInstance().execute(new InitCheckTask());
	}
	
	
	static final String[] strings;
	static {
		String[] strArr = new String[10];
		// Same scheme as the handler's table: each pass XORs chars with a position-modulo-5 key.
		// The first pass (i = -1) fills slot 0, case k fills slot k + 1, and case 8 fills slot 9
		// and stops, so all 10 entries are set.
		String str = "";
		int i = -1;
		int i2 = 0;
		outer:
		while (true) {
			char[] toCharArray = str.toCharArray();
			int length = toCharArray.length;
			int i3 = 0;
			while (i3 < length) {
				char c = toCharArray[i3];
				char c2;
				switch (i3 % 5) {
					case 0:
						c2 = 14;
						break;
					case 1:
						c2 = 'I';
						break;
					case 2:
						c2 = '-';
						break;
					case 3:
						c2 = '"';
						break;
					default:
						c2 = 'Z';
						break;
				}
				toCharArray[i3] = (char) (c ^ c2);
				i3++;
			}
			str = new String(toCharArray).intern();
			switch (i) {
				case 0:
					strArr[i2] = str;
					str = "";
					i = 1;
					i2 = 2;
					break;
				case 1:
					strArr[i2] = str;
					str = "";
					i = 2;
					i2 = 3;
					break;
				case 2:
					strArr[i2] = str;
					str = "";
					i = 3;
					i2 = 4;
					break;
				case 3:
					strArr[i2] = str;
					str = "";
					i = 4;
					i2 = 5;
					break;
				case 4:
					strArr[i2] = str;
					str = "";
					i = 5;
					i2 = 6;
					break;
				case 5:
					strArr[i2] = str;
					str = "";
					i = 6;
					i2 = 7;
					break;
				case 6:
					strArr[i2] = str;
					str = "";
					i = 7;
					i2 = 8;
					break;
				case 7:
					strArr[i2] = str;
					str = "";
					i = 8;
					i2 = 9;
					break;
				case 8:
					strArr[i2] = str;
					break outer;
				default:
					strArr[i2] = str;
					str = "";
					i = 0;
					i2 = 1;
					break;
			}
		}
		strings = strArr;
	}

}
