/*
 * Static facade over one preference store that holds login values, a session id, a flag, settings
 * and caller-defined entries under keys from a string table. init must run first: it creates the
 * single instance and registers it, and every other method dereferences that instance. The login
 * methods write several values in one putAll and then pass the stored key to SdkInfo, while clear
 * resets the login values and passes null. Each call gives the store a last argument of 2 or 3:
 * uid, tid, token, key, extra, sid and the flag use 3, and the settings, custom and serializable
 * entries use 2.
 */
package cn.jiguang.core.storage;

import android.content.Context;

import cn.jiguang.android.ShareValues;
import cn.jiguang.util.StringUtils;
import cn.jiguang.common.prefs.PreferenceStore;
import cn.jiguang.common.prefs.StoreBridge;
import cn.jiguang.core.state.ConfigMode;
import cn.jiguang.core.state.ConnectionState;

import java.io.Serializable;

public final class ConfigStore extends PreferenceStore {

	/**
	 * Set by init; until then every accessor throws NullPointerException.
	 */
	private static ConfigStore instance;
	private static final String[] strings;

	private ConfigStore(Context context) {
		super(context, strings[11]);
	}

	public static void init(Context context) {
		// Calling init again replaces the instance and registers the new one too.
		instance = new ConfigStore(context);
		register(instance);
	}

	public static void loadContext(Context context) {
		// Hands a new context to the existing instance, so init must already have run.
		instance.reload(context);
	}

	public static void setKey(String key) {
		instance.put(strings[2], key, 3);
	}

	public static void setSid(int sid) {
		instance.put(strings[9], Integer.valueOf(sid), 3);
	}

	public static void setFlagged(boolean flagged) {
		instance.put(strings[8], Boolean.valueOf(flagged), 3);
	}

	public static void setEnabled(boolean enabled) {
		instance.put(strings[12], Boolean.valueOf(enabled), 2);
	}

	public static void setMode(ConfigMode mode) {
		instance.put(strings[7], mode.name(), 2);
	}

	public static void setName(String name) {
		instance.put(strings[6], name, 2);
	}

	public static void setLastTime(long time) {
		instance.put(strings[0], Long.valueOf(time), 2);
	}

	public static void saveUserInfo(String token, String extra, String key, String name, String mode) {
		// All five values go in one putAll; mode is stored as a raw string here, and getMode later
		// converts it with valueOf, so it must be the name of a ConfigMode constant.
		ShareValues values = new ShareValues().put(strings[3], token).put(strings[4], extra).put(strings[2], key).put(strings[6], name).put(strings[7], mode);
		instance.putAll(values, 3);
	}

	public static void saveLogin(long uid, String tid) {
		ShareValues shareValues = new ShareValues().put(strings[5], uid).set(strings[1], tid);
		instance.putAll(shareValues, 3);
		// Runs after the write so SdkInfo gets the currently stored key; saveLogin itself does not
		// change the key.
		SdkInfo.updateKey(getKey());
	}

	public static void saveLoginDetails(long uid, String tid, String token, String key) {
		ShareValues values = new ShareValues().put(strings[5], uid).set(strings[1], tid).set(strings[3], token);
		// An empty key leaves the previously stored extra value untouched instead of blanking it.
		if (!StringUtils.isEmpty(key)) {
			values.set(strings[4], key);
		}

		instance.putAll(values, 3);
		SdkInfo.updateKey(getKey());
	}

	public static void saveValues(ShareValues values) {
		instance.putAll(values, 2);
	}

	public static ShareValues getValues(ShareValues values) {
		return instance.getAll(values, 2);
	}

	public static String getCustom(String name) {
		// A fixed prefix keeps custom entries apart from the store's own keys; a missing entry
		// reads as an empty string.
		return instance.get(strings[10] + name, "", 2);
	}

	public static void putCustom(String name, String value) {
		instance.put(strings[10] + name, value, 2);
	}

	/**
	 * Uses the caller's name as the key with no prefix, so it must not clash with the store's
	 * other keys.
	 */
	public static <T extends Serializable> T getSerializable(String name, T defaultValue) {
		return instance.get(name, defaultValue, 2);
	}

	public static <T extends Serializable> void putSerializable(String name, T value) {
		instance.put(name, value, 2);
	}

	public static boolean setExtra(String key) {
		return instance.put(strings[4], key, 3);
	}

	public static String getToken() {
		return instance.get(strings[3], "", 3);
	}

	public static String getKey() {
		return instance.get(strings[2], "", 3);
	}

	public static String getTid() {
		return instance.get(strings[1], "", 3);
	}

	public static String getExtra() {
		return instance.get(strings[4], "", 3);
	}

	public static long getLastTime() {
		// Returns -1 when no time has been saved yet.
		return instance.get(strings[0], Long.valueOf(-1L), 2).longValue();
	}

	public static String getName() {
		return instance.get(strings[6], "", 2);
	}

	public static int getSid() {
		// Returns 0 when no sid has been saved.
		return instance.get(strings[9], Integer.valueOf(0), 3).intValue();
	}

	public static boolean isFlagged() {
		return instance.get(strings[8], Boolean.valueOf(false), 3).booleanValue();
	}

	public static boolean isEnabled() {
		// Defaults to true, so the feature counts as enabled until setEnabled(false) is stored.
		return instance.get(strings[12], Boolean.valueOf(true), 2).booleanValue();
	}

	public static ConfigMode getMode() {
		// An unset mode falls back to ConfigMode.b; a stored string that names no constant makes
		// valueOf throw IllegalArgumentException.
		return ConfigMode.valueOf(instance.get(strings[7], ConfigMode.b.name(), 2));
	}

    public static long getUid() {
        return instance.get(strings[5], Long.valueOf(0), 3).longValue();
    }

	public static boolean isLoggedIn() {
		long uid = getUid();
		String token = getToken();
		// Both parts are needed: a uid of 7 without a token, or a token with uid 0, counts as
		// logged out.
		return uid > 0L && !StringUtils.isEmpty(token);
	}

	public static void clear() {
		// Zeroes uid and blanks tid, token and extra in one write, which makes isLoggedIn false;
		// key, name and the settings are kept.
		ShareValues values = new ShareValues().put(strings[5], 0L).set(strings[1], "").set(strings[3], "").set(strings[4], "");
		instance.putAll(values, 3);
		SdkInfo.updateKey(null);
	}

	public static boolean isServiceAvailable() {
		// Prefers the bridge's own connection state; if there is no bridge or the call throws,
		// falls back to whether the shared connection id is nonzero.
		if (StoreBridge.getInstance() != null) {
			try {
				return StoreBridge.getInstance().isConnected();
			} catch (Exception e) {
			}
		}
		return ConnectionState.connectionId.get() != 0;
	}

	// Decodes the string table.
    static {
		// Fills the 13 slots in order as the state steps from -1 up to 11, and assigns the field
		// only when state 11 stores the last slot.
		String[] decoded = new String[13];
		String current = "";
		int state = -1;
		int index = 0;

		outer:
		while (true) {
			char[] chars = current.toCharArray();
			int length = chars.length;
			int start = 0;
			int needsDecode;

			if (length == 1) {
				needsDecode = 1;
			} else {
				needsDecode = 0;
			}

			while (true) {
				if (needsDecode != 0) {
					int k = start;

					while (true) {
						char ch = chars[start];
						int mod = k % 5;
						chars[start] = (char)(ch ^ (mod != 0 ? (mod != 1 ? (mod != 2 ? (mod != 3 ? 110 : 46) : 72) : 86) : 19));
						k++;

						if (length != 0) {
							break;
						}

						start = length;
					}

					start = k;
					needsDecode = 0;
					continue;
				}

				if (length <= start) {
					String result = new String(chars).intern();
					switch (state) {
						case 0:
							decoded[index] = result;
							current = "";
							state = 1;
							index = 2;
							break;
						case 1:
							decoded[index] = result;
							current = "";
							state = 2;
							index = 3;
							break;
						case 2:
							decoded[index] = result;
							current = "";
							state = 3;
							index = 4;
							break;
						case 3:
							decoded[index] = result;
							current = "";
							state = 4;
							index = 5;
							break;
						case 4:
							decoded[index] = result;
							current = "";
							state = 5;
							index = 6;
							break;
						case 5:
							decoded[index] = result;
							current = "";
							state = 6;
							index = 7;
							break;
						case 6:
							decoded[index] = result;
							current = "";
							state = 7;
							index = 8;
							break;
						case 7:
							decoded[index] = result;
							current = "";
							state = 8;
							index = 9;
							break;
						case 8:
							decoded[index] = result;
							current = "";
							state = 9;
							index = 10;
							break;
						case 9:
							decoded[index] = result;
							current = "";
							state = 10;
							index = 11;
							break;
						case 10:
							decoded[index] = result;
							index = 12;
							current = "";
							state = 11;
							break;
						case 11:
							decoded[index] = result;
							strings = decoded;
							break outer;
						default:
							decoded[index] = result;
							current = "";
							state = 0;
							index = 1;
							break;
					}

					break;
				}

				needsDecode = 1;
			}
		}
	}

}
