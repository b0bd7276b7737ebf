package cn.jiguang.cache;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.api.BasePreferenceManager;
import cn.jiguang.api.SdkType;
import cn.jiguang.log.Logger;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.core.executor.crypto.CipherUtil;
import cn.jiguang.util.StreamUtils;
import cn.jiguang.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceReporter {

	/** 解码后的字符串表 */
	static final String[] STRINGS;
	static {
		String[] strings = new String[69];
		String encoded = "";
		int state = -1;
		int index = 0;
		boolean decoding = true;
		decode: for (;;) {
			char[] chars = encoded.toCharArray();
			int counter = 0;
			int pos = counter;
			int length = chars.length;
			if (length == 1)
				decoding = true;
			else
				decoding = false;
			for (;;) {
				if (decoding) {
					counter = pos;
					char key;
					char ch;
					for (;;) {
						ch = chars[pos];
						switch (counter % 5) {
						case 0:
							key = '\037';
							break;
						case 1:
							key = '|';
							break;
						case 2:
							key = '9';
							break;
						case 3:
							key = ')';
							break;
						default:
							key = 'z';
							break;
						}
						chars[pos] = (char) (ch ^ key);
						counter++;
						if (length != 0)
							break;
						pos = length;
					}
					pos = counter;
					decoding = false;
				} else if (length <= pos) {
					String decoded = new String(chars).intern();
					switch (state) {
					case 0:
						strings[index] = decoded;
						encoded = "";
						state = 1;
						index = 2;
						break;
					case 1:
						strings[index] = decoded;
						encoded = "";
						state = 2;
						index = 3;
						break;
					case 2:
						strings[index] = decoded;
						encoded = "";
						state = 3;
						index = 4;
						break;
					case 3:
						strings[index] = decoded;
						encoded = "";
						state = 4;
						index = 5;
						break;
					case 4:
						strings[index] = decoded;
						encoded = "";
						state = 5;
						index = 6;
						break;
					case 5:
						strings[index] = decoded;
						encoded = "";
						state = 6;
						index = 7;
						break;
					case 6:
						strings[index] = decoded;
						encoded = "";
						state = 7;
						index = 8;
						break;
					case 7:
						strings[index] = decoded;
						encoded = "";
						state = 8;
						index = 9;
						break;
					case 8:
						strings[index] = decoded;
						encoded = "";
						state = 9;
						index = 10;
						break;
					case 9:
						strings[index] = decoded;
						encoded = "";
						state = 10;
						index = 11;
						break;
					case 10:
						strings[index] = decoded;
						encoded = "";
						state = 11;
						index = 12;
						break;
					case 11:
						strings[index] = decoded;
						encoded = "";
						state = 12;
						index = 13;
						break;
					case 12:
						strings[index] = decoded;
						encoded = "";
						state = 13;
						index = 14;
						break;
					case 13:
						strings[index] = decoded;
						encoded = "";
						state = 14;
						index = 15;
						break;
					case 14:
						strings[index] = decoded;
						encoded = "";
						state = 15;
						index = 16;
						break;
					case 15:
						strings[index] = decoded;
						encoded = "";
						state = 16;
						index = 17;
						break;
					case 16:
						strings[index] = decoded;
						encoded = "";
						state = 17;
						index = 18;
						break;
					case 17:
						strings[index] = decoded;
						encoded = "";
						state = 18;
						index = 19;
						break;
					case 18:
						strings[index] = decoded;
						encoded = "";
						state = 19;
						index = 20;
						break;
					case 19:
						strings[index] = decoded;
						encoded = "";
						state = 20;
						index = 21;
						break;
					case 20:
						strings[index] = decoded;
						encoded = "";
						state = 21;
						index = 22;
						break;
					case 21:
						strings[index] = decoded;
						encoded = "";
						state = 22;
						index = 23;
						break;
					case 22:
						strings[index] = decoded;
						encoded = "";
						state = 23;
						index = 24;
						break;
					case 23:
						strings[index] = decoded;
						encoded = "";
						state = 24;
						index = 25;
						break;
					case 24:
						strings[index] = decoded;
						encoded = "";
						state = 25;
						index = 26;
						break;
					case 25:
						strings[index] = decoded;
						encoded = "";
						state = 26;
						index = 27;
						break;
					case 26:
						strings[index] = decoded;
						encoded = "";
						state = 27;
						index = 28;
						break;
					case 27:
						strings[index] = decoded;
						encoded = "";
						state = 28;
						index = 29;
						break;
					case 28:
						strings[index] = decoded;
						encoded = "";
						state = 29;
						index = 30;
						break;
					case 29:
						strings[index] = decoded;
						encoded = "";
						state = 30;
						index = 31;
						break;
					case 30:
						strings[index] = decoded;
						encoded = "";
						state = 31;
						index = 32;
						break;
					case 31:
						strings[index] = decoded;
						encoded = "";
						state = 32;
						index = 33;
						break;
					case 32:
						strings[index] = decoded;
						encoded = "";
						state = 33;
						index = 34;
						break;
					case 33:
						strings[index] = decoded;
						encoded = "";
						state = 34;
						index = 35;
						break;
					case 34:
						strings[index] = decoded;
						encoded = "";
						state = 35;
						index = 36;
						break;
					case 35:
						strings[index] = decoded;
						encoded = "";
						state = 36;
						index = 37;
						break;
					case 36:
						strings[index] = decoded;
						encoded = "";
						state = 37;
						index = 38;
						break;
					case 37:
						strings[index] = decoded;
						encoded = "";
						state = 38;
						index = 39;
						break;
					case 38:
						strings[index] = decoded;
						encoded = "";
						state = 39;
						index = 40;
						break;
					case 39:
						strings[index] = decoded;
						encoded = "";
						state = 40;
						index = 41;
						break;
					case 40:
						strings[index] = decoded;
						encoded = "";
						state = 41;
						index = 42;
						break;
					case 41:
						strings[index] = decoded;
						encoded = "";
						state = 42;
						index = 43;
						break;
					case 42:
						strings[index] = decoded;
						encoded = "";
						state = 43;
						index = 44;
						break;
					case 43:
						strings[index] = decoded;
						encoded = "";
						state = 44;
						index = 45;
						break;
					case 44:
						strings[index] = decoded;
						encoded = "";
						state = 45;
						index = 46;
						break;
					case 45:
						strings[index] = decoded;
						encoded = "";
						state = 46;
						index = 47;
						break;
					case 46:
						strings[index] = decoded;
						encoded = "";
						state = 47;
						index = 48;
						break;
					case 47:
						strings[index] = decoded;
						encoded = "";
						state = 48;
						index = 49;
						break;
					case 48:
						strings[index] = decoded;
						encoded = "";
						state = 49;
						index = 50;
						break;
					case 49:
						strings[index] = decoded;
						encoded = "";
						state = 50;
						index = 51;
						break;
					case 50:
						strings[index] = decoded;
						encoded = "";
						state = 51;
						index = 52;
						break;
					case 51:
						strings[index] = decoded;
						encoded = "";
						state = 52;
						index = 53;
						break;
					case 52:
						strings[index] = decoded;
						encoded = "";
						state = 53;
						index = 54;
						break;
					case 53:
						strings[index] = decoded;
						encoded = "";
						state = 54;
						index = 55;
						break;
					case 54:
						strings[index] = decoded;
						encoded = "";
						state = 55;
						index = 56;
						break;
					case 55:
						strings[index] = decoded;
						encoded = "";
						state = 56;
						index = 57;
						break;
					case 56:
						strings[index] = decoded;
						encoded = "";
						state = 57;
						index = 58;
						break;
					case 57:
						strings[index] = decoded;
						encoded = "";
						state = 58;
						index = 59;
						break;
					case 58:
						strings[index] = decoded;
						encoded = "";
						state = 59;
						index = 60;
						break;
					case 59:
						strings[index] = decoded;
						encoded = "";
						state = 60;
						index = 61;
						break;
					case 60:
						strings[index] = decoded;
						encoded = "";
						state = 61;
						index = 62;
						break;
					case 61:
						strings[index] = decoded;
						encoded = "";
						state = 62;
						index = 63;
						break;
					case 62:
						strings[index] = decoded;
						encoded = "";
						state = 63;
						index = 64;
						break;
					case 63:
						strings[index] = decoded;
						encoded = "";
						state = 64;
						index = 65;
						break;
					case 64:
						strings[index] = decoded;
						encoded = "";
						state = 65;
						index = 66;
						break;
					case 65:
						strings[index] = decoded;
						encoded = "";
						state = 66;
						index = 67;
						break;
					case 66:
						strings[index] = decoded;
						encoded = "";
						state = 67;
						index = 68;
						break;
					case 67:
						strings[index] = decoded;
						break decode;
					default:
						strings[index] = decoded;
						encoded = "";
						state = 0;
						index = 1;
						break;
					}
					break;
				} else
					decoding = true;
			}
		}
		STRINGS = strings;
	}

	private static ServiceReporter instance;
	Context context = null;
	private Handler handler = null;

	public ServiceReporter() {
		HandlerThread thread = new HandlerThread(STRINGS[60]);
		thread.start();
		handler = new ReporterHandler(this, thread.getLooper());
	}

	public static ServiceReporter getInstance() {
		if (instance == null) {
			instance = new ServiceReporter();
		}
		return instance;
	}

	/**
	 * 获取缓存的组件列表
	 * 
	 * @return ArrayList<ComponentEntry> the cached component list
	 */
	private synchronized <T> ArrayList<T> loadList(Context context, String fileName) {
		if (context == null) {
			return null;
		}
		File file = new File(context.getFilesDir(), STRINGS[22]);
		if (!file.exists()) {
			Logger.debug(STRINGS[14], STRINGS[58]);
			return null;
		}
		Logger.debug(STRINGS[14], new StringBuilder(STRINGS[57]).append(file.getAbsolutePath()).toString());
		ArrayList<T> entryList = new ArrayList<T>();
		ObjectInputStream inputStream = null;

		try {
			inputStream = new ObjectInputStream(context.openFileInput(fileName));
			entryList = (ArrayList<T>) inputStream.readObject();
		} catch (Exception e) {
			Logger.debug(STRINGS[14], new StringBuilder(STRINGS[59]).append(e).toString());
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return entryList;
	}

	/**
	 * 解析请求结果，获取信任组件列表
	 */
	private ArrayList<ComponentEntry> parseResponse(String response) {
		try {
			JSONObject json = new JSONObject(response);
			int rs = json.optInt(STRINGS[29]);
			if (rs != 0) {
				return null;
			}
			return parseSignedList(json.optString(STRINGS[30]), json.optString(STRINGS[28]));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 验签数据正确的话，解密信任组件列表，并解析组装
	 * 
	 * @param sign 数字签名
	 * @param content 经过加密的列表
	 * @return ArrayList<ComponentEntry>
	 */
	private static ArrayList<ComponentEntry> parseSignedList(String sign, String content) {
		try {
			RSAPublicKey pubKey = parsePublicKey(STRINGS[51]);
			Cipher cipher = Cipher.getInstance(STRINGS[56]);
			cipher.init(Cipher.DECRYPT_MODE, pubKey);
			String hash = new String(cipher.doFinal(Base64.decode(sign.getBytes(), Base64.NO_WRAP)));
			String decryptContent = CipherUtil.decrypt(content, STRINGS[52]);
			String digest = digestHex(decryptContent);
			if (decryptContent != null && digest != null && hash.compareToIgnoreCase(digest) == 0) {
				ArrayList<ComponentEntry> list = new ArrayList<ComponentEntry>();

				JSONArray array = new JSONArray(decryptContent);
				for (int i = 0, len = array.length(); i < len; i++) {
					JSONObject obj = array.getJSONObject(i);
					ComponentEntry entry = new ComponentEntry();
					entry.packageName = obj.optString(STRINGS[54]);
					entry.className = obj.optString(STRINGS[53]);
					list.add(entry);
				}
				Logger.debug(STRINGS[14], new StringBuilder(STRINGS[50]).append(list).toString());
				return list;
			}
		} catch (Exception e) {
			Logger.debug(STRINGS[14], new StringBuilder(STRINGS[55]).append(e).toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 保存有效的数据到缓存文件
	 */
	private synchronized <T> void saveList(Context context, String fileName, ArrayList<T> list) {
		if (context == null)
			return;

		if (list == null)
			return;
		ObjectOutputStream outputStream = null;
		try {
			outputStream = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			outputStream.writeObject(list);
		} catch (FileNotFoundException e) {
			Logger.debug(STRINGS[14], new StringBuilder(STRINGS[68]).append(e).toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.flush();
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 距上次拉取超过一天时重新拉取信任列表并更新缓存，否则使用缓存的列表，然后启动组件
	 */
	static void refreshComponents(ServiceReporter reporter) {
		try {
			BasePreferenceManager.init(reporter.context);
			long lastTime = SdkInfo.getLong(STRINGS[16]);
			ArrayList<ComponentEntry> list;
			if (Math.abs(System.currentTimeMillis() / 1000L - lastTime) > 86400L) {
				list = reporter.fetchRemoteList();
				if (list == null || list.size() <= 0) {
					ArrayList<ComponentEntry> cachedList = reporter.loadList(reporter.context, STRINGS[22]);
					if (cachedList != null && cachedList.size() > 0) {
						Logger.debug(STRINGS[14], new StringBuilder(STRINGS[27]).append(cachedList).toString());
						reporter.startServices(cachedList);
					}
					return;
				}
				if (list.size() == 1 && StringUtils.isEmpty(list.get(0).packageName)) {
					File file = new File(reporter.context.getFilesDir(), STRINGS[22]);
					Logger.debug(STRINGS[14], new StringBuilder(STRINGS[24]).append(list).toString());
					if (file.exists()) {
						file.delete();
						Logger.debug(STRINGS[14], new StringBuilder(STRINGS[25]).append(file.getAbsolutePath()).toString());
					}
					return;
				}
				reporter.saveList(reporter.context, STRINGS[22], list);
				Logger.debug(STRINGS[14], new StringBuilder(STRINGS[23]).append(list).toString());
			} else {
				list = reporter.loadList(reporter.context, STRINGS[22]);
				if (list == null || list.size() <= 0) {
					return;
				}
				Logger.debug(STRINGS[14], new StringBuilder(STRINGS[26]).append(list).toString());
			}
			reporter.startServices(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据消息向缓存列表添加（1）或从中移除（2）组件
	 */
	static void handleComponentAction(ServiceReporter reporter, Message message) {
		if (message.obj instanceof ActionMessage) {
			ActionMessage actionMessage = (ActionMessage) message.obj;
			String packageName = actionMessage.packageName;
			String className = actionMessage.className;
			int action = actionMessage.action;
			ArrayList<ComponentEntry> newList = new ArrayList<ComponentEntry>();
			ComponentEntry entry = new ComponentEntry();
			if (!StringUtils.isEmpty(packageName)) {
				entry.packageName = packageName;
				entry.className = className == null ? "" : className;
				newList.add(entry);
				try {
					ArrayList<ComponentEntry> cachedList = reporter.loadList(reporter.context, STRINGS[22]);
					if (action == 1) {
						if (cachedList == null || cachedList.size() == 0) {
							Logger.debug(STRINGS[14], new StringBuilder(STRINGS[31]).append(cachedList).toString());
							reporter.saveList(reporter.context, STRINGS[22], newList);
						} else if (!cachedList.contains(entry)) {
							Logger.debug(STRINGS[14], new StringBuilder(STRINGS[35]).append(entry).toString());
							cachedList.add(entry);
							reporter.saveList(reporter.context, STRINGS[22], cachedList);
						} else {
							Logger.debug(STRINGS[14], new StringBuilder(STRINGS[32]).append(entry).toString());
						}
					} else if (action == 2 && cachedList != null && cachedList.contains(entry)) {
						cachedList.remove(entry);
						Logger.debug(STRINGS[14], new StringBuilder(STRINGS[34]).append(cachedList.size()).toString());
						if (cachedList.size() != 0) {
							Logger.debug(STRINGS[14], new StringBuilder(STRINGS[36]).append(cachedList).toString());
							reporter.saveList(reporter.context, STRINGS[22], cachedList);
						} else {
							File file = new File(reporter.context.getFilesDir(), STRINGS[22]);
							if (file.exists()) {
								file.delete();
								Logger.debug(STRINGS[14], new StringBuilder(STRINGS[33]).append(file.getAbsolutePath()).toString());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 启动信任组件
	 */
	private void startServices(ArrayList<ComponentEntry> entries) {
		if (context == null) {
			Logger.debug(STRINGS[14], STRINGS[38]);
			return;
		}

		ArrayList<ComponentName> components = new ArrayList<ComponentName>();
		ArrayList<ComponentName> leftComponents = new ArrayList<ComponentName>();

		for (int i = 0, size = entries.size(); i < size; i++) {
			ComponentEntry componentEntry = entries.get(i);
			if (!StringUtils.isEmpty(componentEntry.packageName) && !StringUtils.isEmpty(componentEntry.className)) {
				Intent intent = new Intent();
				intent.setClassName(componentEntry.packageName, componentEntry.className);
				ComponentName result = context.startService(intent);
				if (result != null) {
					components.add(result);
				} else {
					leftComponents.add(new ComponentName(componentEntry.packageName, componentEntry.className));
				}
			} else if (!StringUtils.isEmpty(componentEntry.packageName) && StringUtils.isEmpty(componentEntry.className)) {
				String className = STRINGS[37];
				Intent intent = new Intent();
				intent.setClassName(componentEntry.packageName, className);
				ComponentName result = context.startService(intent);
				if (result != null) {
					components.add(result);
				} else {
					leftComponents.add(new ComponentName(componentEntry.packageName, className));
				}
			}
		}

		reportComponents(components, leftComponents);
	}

	/**
	 * 解析公钥字符串
	 * 
	 * @param publicKey RSA算法的Base64公钥字符串
	 * @return RSAPublicKey publicKey
	 */
	private static RSAPublicKey parsePublicKey(String publicKey) throws Exception {
		RSAPublicKey result = null;
		try {
			byte[] keyBytes = Base64.decode(publicKey, Base64.NO_WRAP);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(STRINGS[3]);
			result = (RSAPublicKey) keyFactory.generatePublic(keySpec);
		} catch (NoSuchAlgorithmException e) {
			throw new Exception(STRINGS[1]);
		} catch (InvalidKeySpecException e) {
			throw new Exception(STRINGS[2]);
		} catch (Exception e) {
			throw new Exception(STRINGS[0]);
		}
		return result;
	}

	/**
	 * 计算字符串的摘要并转为十六进制字符串
	 * 
	 * @return hex String of the digest, empty on failure
	 */
	private static String digestHex(String data) {
		String result = "";
		byte[] digest;
		try {
			digest = MessageDigest.getInstance(STRINGS[62]).digest(data.getBytes(STRINGS[61]));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				int value = digest[i] & 0xFF;
				if (value < 16) {
					hex.append("");
				}
				hex.append(Integer.toHexString(value));
			}
			result = hex.toString();
		} catch (Exception e) {
			Logger.debug(STRINGS[14], STRINGS[63]);
		}
		return result;
	}

	/**
	 * 发送请求拉取设备的信任列表
	 * 
	 * @return null: 未刷新可信任列表 not null: 验签及解密成功后返回信任组件列表
	 */
	final ArrayList<ComponentEntry> fetchRemoteList() {
		String url = STRINGS[15];
		String body = buildRequestBody();

		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.addRequestProperty(STRINGS[5], STRINGS[18]);
			urlConnection.setRequestProperty(STRINGS[20], STRINGS[4]);
			urlConnection.setRequestProperty(STRINGS[17], STRINGS[7]);

			int sdkInt = Integer.parseInt(Build.VERSION.SDK);
			if (sdkInt < 8) {
				// 仅在 API 8 以下的系统上设置
				System.setProperty(STRINGS[12], STRINGS[6]);
			}

			urlConnection.setRequestMethod(STRINGS[11]);
			if (!TextUtils.isEmpty(body)) {
				urlConnection.setDoOutput(true);
				urlConnection.getOutputStream().write(body.getBytes());
			}
			int responseCode = urlConnection.getResponseCode();
			Logger.info(STRINGS[14], new StringBuilder(STRINGS[10]).append(responseCode).toString());
			if (responseCode == HttpURLConnection.HTTP_OK) {
				long ts = System.currentTimeMillis() / 1000;
				BasePreferenceManager.init(context);
				SdkInfo.putLong(STRINGS[16], ts);

				inputStream = urlConnection.getInputStream();
				byte[] buff = StreamUtils.readFully(inputStream);
				return parseResponse(new String(buff, STRINGS[19]));
			} else {
				Logger.debug(STRINGS[14],
						new StringBuilder(STRINGS[9]).append(responseCode).append(STRINGS[13]).append(url).toString());
			}
		} catch (Exception e) {
			Logger.error(STRINGS[14], STRINGS[8], e);
		} catch (AssertionError e) {
			Logger.warn(STRINGS[14], new StringBuilder(STRINGS[21]).append(e.toString()).toString());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return null;
	}

	private static String buildRequestBody() {
		JSONObject jsonObject = new JSONObject();
		String appKey = ConfigStore.getKey();
		if (appKey == null) {
			appKey = "";
		}
		try {
			jsonObject.put(STRINGS[65], appKey);
			jsonObject.put(STRINGS[67], Reporter.getString(SdkType.JPUSH.name(), ""));
			jsonObject.put(STRINGS[66], Build.VERSION.RELEASE + "" + Integer.toString(Build.VERSION.SDK_INT));
			jsonObject.put(STRINGS[64], 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	public final void setContext(Context context) {
		this.context = context;
	}

	public final void reportAction(String packageName, String className, int actionType) {
		if (handler != null) {
			ActionMessage actionMessage = new ActionMessage();
			actionMessage.packageName = packageName;
			actionMessage.className = className;
			actionMessage.action = actionType;

			Message msg = new Message();
			msg.obj = actionMessage;
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 上报组件启动信息
	 * 
	 * @param success 成功启动的组件列表
	 * @param failed 启动失败的组件列表
	 */
	public final void reportComponents(ArrayList<ComponentName> success, ArrayList<ComponentName> failed) {
		try {
			if (context == null) {
				Logger.debug(STRINGS[14], STRINGS[47]);
				return;
			}
			JSONObject reportObj = new JSONObject();
			reportObj.put(STRINGS[45], SdkInfo.getReportId());
			reportObj.put(STRINGS[46], STRINGS[42]);

			JSONArray serviceStartInfoList = new JSONArray();
			if (success.size() > 0) {
				for (int i = 0, size = success.size(); i < size; i++) {
					JSONObject startInfo = new JSONObject();
					ComponentName componentName = success.get(i);
					startInfo.put(STRINGS[41], context.getApplicationContext().getPackageName());
					startInfo.put(STRINGS[48], componentName.getPackageName());
					startInfo.put(STRINGS[44], componentName.getClassName());
					startInfo.put(STRINGS[49], 1);
					startInfo.put(STRINGS[43], true);
					serviceStartInfoList.put(startInfo);
				}
			}

			if (failed.size() > 0) {
				for (int i = 0, size = failed.size(); i < size; i++) {
					JSONObject startInfo = new JSONObject();
					ComponentName componentName = failed.get(i);
					startInfo.put(STRINGS[41], context.getApplicationContext().getPackageName());
					startInfo.put(STRINGS[48], componentName.getPackageName());
					startInfo.put(STRINGS[44], componentName.getClassName());
					startInfo.put(STRINGS[49], 1);
					startInfo.put(STRINGS[43], false);
					serviceStartInfoList.put(startInfo);
				}
			}
			Logger.debug(STRINGS[14], new StringBuilder(STRINGS[39]).append(serviceStartInfoList).toString());
			reportObj.put(STRINGS[40], serviceStartInfoList);
			ReportSender.submitObject(context, reportObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void requestStop() {
		if (handler != null)
			handler.sendEmptyMessage(2);
	}

}
