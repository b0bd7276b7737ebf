/*
 * Sets ServiceStateManager.initState on a worker thread. It sets 0 when the push service is not
 * running. Otherwise it polls the files directory for a named file and sets 1 once the file
 * appears or a check throws, and sets 0 if the file never appears.
 */
package cn.jiguang.b.service;

import android.content.Context;

import cn.jiguang.core.Constants;
import cn.jiguang.log.Logger;
import cn.jiguang.util.DeviceUtils;

import java.io.File;

final class InitCheckTask implements Runnable {
	
	@Override
	public final void run(){
		Context appContext = Constants.appContext;
		if (!DeviceUtils.isPushServiceRunning(appContext)) {
			ServiceStateManager.initState = 0;
			return;
		}
		
		// At most 10 checks 100 ms apart, so about one second before giving up; the countdown
		// value goes into each verbose log line.
		int i = 10;
		while (i > 0) {
			try {
				File file = new File(appContext.getFilesDir(), ServiceStateManager.strings[3]);
				Logger.verbose(ServiceStateManager.strings[4], ServiceStateManager.strings[0] + i);
				if (file.exists()) {
					ServiceStateManager.initState = 1;
					break;
				}
				i--;
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				ServiceStateManager.initState = 1;
			} catch (Exception e) {
				Logger.debug(ServiceStateManager.strings[4], ServiceStateManager.strings[2]);
				ServiceStateManager.initState = 1;
				break;
			}
		}
		
		// Only a value still at -1 becomes 0; a 1 set inside the loop is kept.
		if (ServiceStateManager.initState == -1) {
			ServiceStateManager.initState = 0;
		}
		Logger.verbose(ServiceStateManager.strings[4],
				new StringBuilder(ServiceStateManager.strings[1]).append(ServiceStateManager.initState).toString());
	}
	

}
