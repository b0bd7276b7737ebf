/*
 * Runs on the given Looper and routes each Message for the session controller. When the bundle's
 * action is empty or equals Constants.serviceAction, msg.what picks a controller, heartbeat,
 * alarm, report or dispatcher call; any other action goes whole to Reporter.dispatch. Some codes
 * chain through this same handler, as 1006 and 1007 post 1011 and 1010 later. An Exception from
 * any branch is caught and logged with the message code, so it does not reach the Looper.
 */
package cn.jiguang.b.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.cache.ReportSender;
import cn.jiguang.core.Constants;
import cn.jiguang.cache.ConnectionHelper;
import cn.jiguang.cache.Reporter;
import cn.jiguang.cache.SessionParams;
import cn.jiguang.log.Logger;
import cn.jiguang.util.DeviceUtils;
import cn.jiguang.util.StringUtils;

/**
 * 控制器消息处理器，其他 action 的消息交给 Reporter 处理。
 */
final class ServiceMessageHandler extends Handler {

	/**
	 * Owner whose context, worker and static callbacks every branch uses; set once in the
	 * constructor.
	 */
	final SessionController service;

	public ServiceMessageHandler(SessionController service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		Logger.verbose(strings[11], strings[3] + msg.toString());
		try {
			// Starts empty so a message with no bundle is handled by the switch below.
			String action = "";
			Bundle data = msg.getData();
			if (data != null) {
				action = data.getString(strings[5]);
			}
			if (StringUtils.isEmpty(action) || action.equals(Constants.serviceAction)) {
				// The default branch only logs, so unlisted codes are dropped rather than
				// forwarded to Reporter.
				switch (msg.what) {
				case 1001:
					Logger.debug(strings[11], strings[12]);
					DeviceUtils.scheduleAlarm(this.service.context.getApplicationContext());
					ConnectionHelper.applyServiceAction(this.service.context, ServiceAction.INIT);
					return;
				case 1002:
					ReportSender.send(this.service.context);
					return;
				case 1003:
					this.service.destroy();
					return;
				case 1004:
					SessionController.sendHeartbeat(this.service, true);
					return;
				case 1005:
					SessionController.sendHeartbeat(this.service, false);
					return;
				case 1006:
					// Removing any pending 1011 and 1010 and then re-posting 1011 debounces: 1006
					// arriving at 0 s, 1 s and 2 s yields one requestStart at 5 s. It also cancels
					// a worker resume queued by 1007.
					removeMessages(1011);
					removeMessages(1010);
					sendEmptyMessageDelayed(1011, 3000L);
					return;
				case 1007:
					// The resume is deferred 200 ms; a 1006 arriving within that window cancels
					// it.
					sendEmptyMessageDelayed(1010, 200L);
					return;
				case 1010:
					if (this.service.worker != null) {
						this.service.worker.resume();
						return;
					}
					return;
				case 1011:
					this.service.requestStart();
					return;
				case 1022:
					SessionController.handleWake(this.service);
					return;
				case 1031:
					DeviceUtils.scheduleAlarm(this.service.context.getApplicationContext());
					return;
				case 1032:
					SessionParams.getInstance().save(this.service.context);
					return;
				case 7301:
					// Codes 7301 to 7306 read a long from the same bundle key and pass it to the
					// matching SessionController callback; 7306 also passes arg2.
					SessionController.handleDisconnected(this.service, msg.getData().getLong(strings[7]));
					return;
				case 7303:
					SessionController.handleHeartbeatResponse(this.service, msg.getData().getLong(strings[7]));
					return;
				case 7304:
					SessionController.handleConnected(this.service, msg.getData().getLong(strings[7]));
					return;
				case 7306:
					SessionController.handleLoginFailed(this.service, msg.getData().getLong(strings[7]), msg.arg2);
					return;
				case 7307:
					ConnectionControl.busy.set(false);
					return;
				case 7401:
					if (data == null) {
						Logger.error(strings[11], strings[9]);
						return;
					}
					// The bundle's byte array, string and int go unchanged to the dispatcher's
					// sendData.
					ServiceDispatcher.getInstance().sendData(data.getByteArray(strings[4]), data.getString(strings[8]),
							data.getInt(strings[2]));
					return;
				case 7402:
					if (data == null) {
						Logger.error(strings[11], strings[13]);
						return;
					}
					ServiceDispatcher.getInstance().onResponse(data.getLong(strings[7]), data.getString(strings[8]),
							msg.obj);
					return;
				case 7403:
					// 7403 and 7404 need msg.obj to be a ServiceRequest; null or any other type is
					// logged and dropped.
					if (msg.obj == null) {
						Logger.warn(strings[11], strings[10]);
						return;
					} else if (msg.obj instanceof ServiceRequest) {
						ServiceDispatcher.getInstance().sendRequest((ServiceRequest) msg.obj);
						return;
					} else {
						Logger.warn(strings[11], strings[1]);
						return;
					}
				case 7404:
					if (msg.obj == null) {
						Logger.warn(strings[11], strings[14]);
						return;
					} else if (msg.obj instanceof ServiceRequest) {
						ServiceDispatcher.getInstance().onRequestTimeout((ServiceRequest) msg.obj);
						return;
					} else {
						Logger.warn(strings[11], strings[0]);
						return;
					}
				default:
					Logger.warn(strings[11], strings[6] + msg.what);
					return;
				}
			}
			// Reached only when the action is non-empty and differs from Constants.serviceAction,
			// because every switch branch returns.
			Reporter.dispatch(this.service.context, action, data);
		} catch (Exception e) {
			Logger.error(strings[11], "message " + msg.what + " failed", e);
		}
	}

	/**
	 * Fifteen entries, used as log text and bundle keys by the branches above; index 11 is the tag
	 * passed to every log call in handleMessage.
	 */
	static final String[] strings;
	static {
		String[] strArr = new String[15];
		// Each pass XORs every char with a key picked by position modulo 5, then i selects the
		// slot: the first pass (i = -1) hits default and fills slot 0, case k fills slot k + 1,
		// and case 13 fills slot 14 and leaves, so all 15 entries are set.
		String obj = "";
		int i = -1;
		int i2 = 0;
		outer:
		while (true) {
			char[] toCharArray = obj.toCharArray();
			int length = toCharArray.length;
			int i3 = 0;
			while (i3 < length) {
				char c = toCharArray[i3];
				char c2;
				switch (i3 % 5) {
					case 0:
						c2 = 13;
						break;
					case 1:
						c2 = 'B';
						break;
					case 2:
						c2 = '}';
						break;
					case 3:
						c2 = 'Y';
						break;
					default:
						c2 = 'J';
						break;
				}
				toCharArray[i3] = (char) (c ^ c2);
				i3++;
			}
			obj = new String(toCharArray).intern();
			switch (i) {
				case 0:
					strArr[i2] = obj;
					obj = "";
					i = 1;
					i2 = 2;
					break;
				case 1:
					strArr[i2] = obj;
					obj = "";
					i = 2;
					i2 = 3;
					break;
				case 2:
					strArr[i2] = obj;
					obj = "";
					i = 3;
					i2 = 4;
					break;
				case 3:
					strArr[i2] = obj;
					obj = "";
					i = 4;
					i2 = 5;
					break;
				case 4:
					strArr[i2] = obj;
					obj = "";
					i = 5;
					i2 = 6;
					break;
				case 5:
					strArr[i2] = obj;
					obj = "";
					i = 6;
					i2 = 7;
					break;
				case 6:
					strArr[i2] = obj;
					obj = "";
					i = 7;
					i2 = 8;
					break;
				case 7:
					strArr[i2] = obj;
					obj = "";
					i = 8;
					i2 = 9;
					break;
				case 8:
					strArr[i2] = obj;
					obj = "";
					i = 9;
					i2 = 10;
					break;
				case 9:
					strArr[i2] = obj;
					obj = "";
					i = 10;
					i2 = 11;
					break;
				case 10:
					strArr[i2] = obj;
					obj = "";
					i = 11;
					i2 = 12;
					break;
				case 11:
					strArr[i2] = obj;
					obj = "";
					i = 12;
					i2 = 13;
					break;
				case 12:
					strArr[i2] = obj;
					obj = "";
					i = 13;
					i2 = 14;
					break;
				case 13:
					strArr[i2] = obj;
					break outer;
				default:
					strArr[i2] = obj;
					obj = "";
					i = 0;
					i2 = 1;
					break;
			}
		}
		strings = strArr;
	}
}
