/*
 * Registers and logs a device in with a push server through a native socket handle, and chooses
 * which server address that handle connects to. register and login each build a binary packet with
 * OutputDataUtil, patch its length, encrypt it with CipherUtil and exchange it through Protocol.
 * They then decode the reply with PacketDecoder and store the results in ConfigStore and SdkInfo.
 * connectWithServerInfo tries a ServerInfo's main and backup addresses, then the last address,
 * then connectToServer's SRV or fixed-port attempts, and finally the SdkInfo default.
 * fetchServerInfo gets that ServerInfo by UDP from the hosts map, or from the SdkInfo cache while
 * it is fresh. The remaining methods turn error codes, power mode and service actions into
 * notifications and broadcasts.
 */
package cn.jiguang.cache;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.api.JResponse;
import cn.jiguang.api.SdkType;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.api.utils.ProtocolUtil;
import cn.jiguang.core.Constants;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.core.net.packet.LogResponse;
import cn.jiguang.core.net.packet.RegisterResponse;
import cn.jiguang.core.net.packet.codec.PacketDecoder;
import cn.jiguang.core.state.ConfigMode;
import cn.jiguang.core.storage.SequenceGenerator;
import cn.jiguang.core.executor.crypto.CipherUtil;
import cn.jiguang.b.service.ConnectionControl;
import cn.jiguang.b.service.ServiceAction;
import cn.jiguang.b.service.ServiceStateManager;
import cn.jiguang.b.service.ServerInfo;
import cn.jiguang.b.service.SessionController;
import cn.jiguang.executor.ConnectionStats;
import cn.jiguang.executor.DeviceInfo;
import cn.jiguang.log.Logger;
import cn.jiguang.service.Protocol;
import cn.jiguang.util.DeviceUtils;
import cn.jiguang.util.ErrorCodes;
import cn.jiguang.util.NetworkUtils;
import cn.jiguang.util.StringUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public final class ConnectionHelper {

    /**
     * Log text and keys are read from this table at fixed indexes. It holds 88 entries, and the
     * highest index used is 87, so any new index must stay below the table length.
     */
    private static final String[] STRINGS;
    private static final String TAG;
    /**
     * LinkedHashMap keeps insertion order, so fetchServerInfo queries the hosts in the order they
     * were put. The Boolean picks InetAddress.getByName when true; null or false goes through the
     * time-limited resolveHost.
     */
    private static final LinkedHashMap<String, Boolean> hosts;

    static {
        // Encoded literals, decoded once when the class is loaded
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        // Decoding keeps each entry at its original index, which is what the fixed STRINGS indexes
        // below depend on.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        STRINGS = decoded;
        TAG = STRINGS[2];
        hosts = new LinkedHashMap<String, Boolean>();
        // false: resolve through resolveHost instead of InetAddress.getByName
        hosts.put(decode(""), false);
        hosts.put(decode(""), false);
        hosts.put(decode(""), false);
    }

    /**
     * Each character is XORed with a key that cycles with period 5 by position; for example,
     * position 7 gives slot 2 and key 22. XOR is its own inverse, so applying decode twice returns
     * the input. The result is interned, so equal results share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int slot = i % 5;
            chars[i] = (char) (chars[i] ^ (slot != 0 ? slot != 1 ? slot != 2 ? slot != 3 ? 116 : 31 : 22 : 34 : 111));
        }
        return new String(chars).intern();
    }

    /**
     * Returns true only when a reply arrives, decodes as command 0 and carries code 0. On that
     * path uid, tid, username and url are saved through ConfigStore and the username is written as
     * a preference. A non-zero code goes to handleErrorCode with initiative true, which adds a
     * critical log.
     */
    public static boolean register(Context context, long socketHandle) {
        byte[] recvData = new byte[128];
        byte[] sendData = null;
        String osvers = DeviceInfo.getInstance().getOsVersion();
        String sdkVer = DeviceInfo.getInstance().getSdkVersion();
        String deviceID = DeviceInfo.getInstance().getDeviceId();
        String platformVersion = DeviceInfo.getInstance().getPlatformVersion();
        short areaid = SessionParams.getInstance().getAreaId();
        Logger.verbose(TAG, STRINGS[61] + osvers + STRINGS[52] + sdkVer + STRINGS[53] + deviceID + STRINGS[56] + platformVersion + STRINGS[48] + areaid);
        long rid = SequenceGenerator.nextSequence();
        // The same random value goes both into the header and into CipherUtil as the time offset,
        // so the two stay paired for this packet.
        int time = Math.abs(new Random().nextInt());
        CipherUtil.setTimeOffset(time);
        OutputDataUtil buf = new OutputDataUtil(20480);
        // Placeholder for the total length, overwritten by writeU16At once every field has been
        // written.
        buf.writeU16(0);
        // Fixed header bytes, written as they stand; the login packet uses different values here.
        buf.writeU8(13);
        buf.writeU8(0);
        buf.writeU64(rid);
        buf.writeU32(time);
        buf.writeU64(0L);
        buf.writeByteArrayincludeLength(osvers.getBytes());
        buf.writeByteArrayincludeLength(sdkVer.getBytes());
        buf.writeByteArrayincludeLength(deviceID.getBytes());
        buf.writeU8(0);
        buf.writeByteArrayincludeLength(platformVersion.getBytes());
        // The areaid read before this call is the one written into the packet; the refresh only
        // affects later reads.
        SessionParams.getInstance().refreshAreaId();
        buf.writeU8(areaid);
        // Writes the byte count written so far into the first two bytes, replacing the zero
        // placeholder.
        buf.writeU16At(buf.current(), 0);
        sendData = CipherUtil.encryptPacket(buf.toByteArray(), 0);
        if (sendData == null) {
            return false;
        }
        // Only -991 counts as a send failure; any other return value goes on to wait for the
        // reply.
        if (Protocol.SendData(socketHandle, sendData, 0) == -991) {
            return false;
        }
        // Zero or negative counts fall through to the critical log with the returned value and
        // yield false.
        int received = Protocol.RecvPush(socketHandle, recvData, 30);
        if (received > 0) {
            JResponse response = PacketDecoder.decode(recvData);
            if (response == null) {
                Logger.error(TAG, STRINGS[62]);
                return false;
            } else {
                Logger.verbose(TAG, response.toString());
                if (response.getCommand() == 0) {
                    RegisterResponse registerResponse = (RegisterResponse) response;
                    int code = registerResponse.code;
                    SdkInfo.setRegisterCode(code);
                    SessionController.getInstance().onRegisterResult(code);
                    if (0 == code) {
                        long uid = registerResponse.getJuid();
                        String tid = registerResponse.getTid();
                        String username = registerResponse.getUsername();
                        String url = registerResponse.getUrl();
                        Logger.info(TAG, STRINGS[57] + uid + STRINGS[54] + username + STRINGS[58] + url);
                        Logger.trace(TAG, STRINGS[51] + tid);
                        // A blank username or zero uid is only logged; the values are still saved
                        // and the method still returns true.
                        if (StringUtils.isBlank(username) || 0 == uid) {
                            Logger.critical(TAG, STRINGS[50]);
                        }
                        ConfigStore.setName(url);
                        ConfigStore.saveLoginDetails(uid, tid, username, url);
                        DeviceUtils.writePreference(context, STRINGS[60], STRINGS[55], username);
                        return true;
                    } else {
                        handleErrorCode(context, code, true);
                        return false;
                    }
                } else {
                    Logger.error(TAG, STRINGS[49]);
                    return false;
                }
            }
        } else {
            Logger.critical(TAG, STRINGS[59] + received);
            return false;
        }
    }

    // Builds the fixed 128-byte request sent to the server-info hosts
    private static byte[] buildServerInfoRequest(Context context, String key, long uid) {
        // The layout is fixed at 128 bytes: zeros at 0-1, uuid plus appKey from 2, operator code
        // at 34, the uid-derived int at 38, the key from 42, a table string at 92 and a zero int
        // at 102.
        String appKey = DeviceUtils.getAppKey(context);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(STRINGS[1]);
        String networkOperator;

        try {
            // If getNetworkOperator throws, the string falls back to empty, which then fails to
            // parse below, so operatorCode stays 0.
            networkOperator = tm.getNetworkOperator();
        } catch (Exception e) {
            e.printStackTrace();
            networkOperator = "";
        }

        String uuid = SessionParams.getInstance().getUuid();
        String uuidAppKey = uuid + appKey;

        int operatorCode = 0;
        try {
            // A non-numeric or empty operator string leaves operatorCode at 0 instead of failing
            // the request.
            operatorCode = Integer.parseInt(networkOperator);
        } catch (Exception e) {
        }

        byte[] request = new byte[128];
        // Keeps the low 31 bits of uid so the int is never negative; for example, uid 0x180000005
        // gives 5.
        int time = (int) (uid & 0x7FFFFFFF);
        System.arraycopy(new byte[2], 0, request, 0, 2);
        ProtocolUtil.fillStringData(request, uuidAppKey, 2);
        ProtocolUtil.fillIntData(request, operatorCode, 34);
        ProtocolUtil.fillIntData(request, time, 38);
        // A key longer than 50 characters is cut to its first 49; a key of exactly 50 is kept
        // whole.
        ProtocolUtil.fillStringData(request, key.length() > 50 ? key.substring(0, 49) : key, 42);
        ProtocolUtil.fillStringData(request, STRINGS[0], 92);
        ProtocolUtil.fillIntData(request, 0, 102);
        return request;
    }

    /**
     * Returns 0 on login success, -1 when encryption yields nothing, the reply can't be decoded or
     * the server answers 10000, and otherwise the transport or server code unchanged. Each path
     * after the send reports to ConnectionStats.
     */
    public static int login(Context context, long socketHandle) {
        byte[] recvData = new byte[128];
        byte[] sendData = null;
        long uid = ConfigStore.getUid();
        String tid = StringUtils.normalize(ConfigStore.getTid());
        String appKey = ConfigStore.getKey();
        String jcoreSdkVersionName = Reporter.getString(SdkType.JCORE.name(), "");
        // An empty stored version name yields 0 instead of being parsed; the same rule holds for
        // each SDK below.
        int jcoreSdkVersion = TextUtils.isEmpty(jcoreSdkVersionName) ? 0 : DeviceUtils.parseVersionCode(jcoreSdkVersionName);
        String jpushSdkVersionName = Reporter.getString(SdkType.JPUSH.name(), "");
        int jpushSdkVersion = TextUtils.isEmpty(jpushSdkVersionName) ? 0 : DeviceUtils.parseVersionCode(jpushSdkVersionName);
        String jAnalyticsSdkVersionName = Reporter.getString(SdkType.JANALYTICS.name(), "");
        int jAnalyticsSdkVersion = TextUtils.isEmpty(jAnalyticsSdkVersionName) ? 0 : DeviceUtils.parseVersionCode(jAnalyticsSdkVersionName);
        String jshareSdkVersionName = Reporter.getString(SdkType.JSHARE.name(), "");
        int jshareSdkVersion = TextUtils.isEmpty(jshareSdkVersionName) ? 0 : DeviceUtils.parseVersionCode(jshareSdkVersionName);
        byte battery = DeviceInfo.getInstance().getBatteryLevel(context);
        Logger.info(TAG, STRINGS[24] + uid + STRINGS[23] + appKey + STRINGS[34] + jcoreSdkVersion + STRINGS[17]
                + jpushSdkVersion + STRINGS[30] + jAnalyticsSdkVersion + STRINGS[25] + jshareSdkVersion + STRINGS[21] + battery);
        // The measured time covers packet building, encryption and the LogPush round trip.
        long beforeReporterTime = System.currentTimeMillis();
        short areaid = SessionParams.getInstance().refreshAreaId();
        Logger.verbose(TAG, STRINGS[29] + uid + STRINGS[22] + areaid);
        long rid = SequenceGenerator.nextSequence();
        OutputDataUtil buf = new OutputDataUtil(20480);
        buf.writeU16(0);
        buf.writeU8(17);
        buf.writeU8(1);
        buf.writeU64(rid);
        // The time slot is written as zero here, unlike register, which fills it with a random
        // value.
        buf.writeU32(0L);
        buf.writeU64(uid);
        buf.writeU8(97);
        buf.writeU8(0);
        buf.writeU16(0);
        buf.writeByteArrayincludeLength(tid.getBytes());
        // The versions are written in this order, which differs from the order they are logged in.
        buf.writeU32(jpushSdkVersion);
        buf.writeU32(jAnalyticsSdkVersion);
        buf.writeU32(jshareSdkVersion);
        buf.writeU32(jcoreSdkVersion);
        buf.writeByteArrayincludeLength(appKey.getBytes());
        buf.writeU8(0);
        buf.writeU8(areaid);
        buf.writeU8(battery);
        buf.writeU16At(buf.current(), 0);
        sendData = CipherUtil.encryptPacket(buf.toByteArray(), 1);
        // A null or empty encryption result returns before anything is sent or reported.
        if (sendData == null || sendData.length <= 0) {
            return -1;
        }
        // LogPush sends and receives in one call; only 0 and 9999 lead to decoding the reply.
        int retCode = Protocol.LogPush(socketHandle, recvData, sendData, 0);
        long afterReporterTime = System.currentTimeMillis();
        long reporterTime = afterReporterTime - beforeReporterTime;
        int isStat = 1;
        // Any other transport code is reported with isStat 1 and returned as it is.
        if (retCode != 0 && retCode != 9999) {
            Logger.warn(TAG, STRINGS[33] + retCode);
        } else {
            JResponse response = PacketDecoder.decode(recvData);
            LogResponse logResponse = null;
            if (response instanceof LogResponse) {
                logResponse = (LogResponse) response;
            }
            // A reply that doesn't decode as a LogResponse is reported and returns -1 at once.
            if (logResponse == null) {
                Logger.warn(TAG, STRINGS[33] + retCode + STRINGS[19]);
                ConnectionStats.report(context, retCode, reporterTime, 1);
                return -1;
            }
            Logger.verbose(TAG, logResponse.toString());
            retCode = logResponse.code;
            SessionController.getInstance().onLoginResult(retCode);
            if (0 == retCode) {
                int sid = logResponse.getSid();
                // The interval arrives in seconds and is stored in milliseconds; for example, 290
                // becomes 290000.
                long heartbeatInterval = logResponse.getHeartbeatInterval() * 1000L;
                ConfigStore.setSid(sid);
                SdkInfo.setHeartbeatInterval(heartbeatInterval);
                Logger.info(TAG, STRINGS[18] + sid + STRINGS[20] + heartbeatInterval);
                Logger.debug(TAG, STRINGS[32]);
                try {
                    Bundle bundle = new Bundle();
                    JSONObject jo = new JSONObject();
                    jo.put(STRINGS[36], heartbeatInterval);
                    jo.put(STRINGS[35], System.currentTimeMillis());
                    bundle.putString(STRINGS[26], jo.toString());
                    DeviceUtils.sendBroadcastWithBundle(context, STRINGS[37], bundle);
                } catch (JSONException e) {
                    Logger.notice(TAG, STRINGS[27] + e.getMessage());
                }
                isStat = 0;
            } else if (retCode == 10000) {
                Logger.warn(TAG, STRINGS[31] + retCode);
                retCode = -1;
            } else {
                Logger.warn(TAG, STRINGS[28] + ErrorCodes.getMessage(retCode));
                isStat = 0;
            }
        }
        ConnectionStats.report(context, retCode, reporterTime, isStat);
        return retCode;
    }

    // Tries the looked-up records (or the resolved host on fixed ports), then the default address
    private static int connectToServer(ConnectionControl reconnThread, long socketHandle) {
        int retCode = -1;
        String ip = null;
        int port = 0;
        try {
            Record[] list = new Lookup(STRINGS[76], Type.SRV).run();
            if (list != null && list.length > 0) {
                for (Record record : list) {
                    SRVRecord item = (SRVRecord) record;
                    if (!TextUtils.isEmpty(item.getTarget().toString())) {
                        InetAddress address = null;
                        try {
                            address = resolveHost(
                                    item.getTarget().toString());
                        } catch (Exception e) {}
                        // Targets that fail to resolve within the time limit are skipped; retCode
                        // keeps the result of the last attempt.
                        if (address != null) {
                            ip = address.getHostAddress();
                            port = item.getPort();
                            Logger.debug(TAG, STRINGS[71] + ip + STRINGS[75] + port);
                            if (!StringUtils.isBlank(ip) && 0 != port) {
                                retCode = initPush(reconnThread, socketHandle, ip, port);
                                if (retCode == 0) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // With no SRV records, a fixed host is resolved once; failing that returns -1
                // without trying the default address.
                InetAddress address = resolveHost(STRINGS[79]);
                if (address == null) {
                    return -1;
                }
                ip = address.getHostAddress();
                if (TextUtils.isEmpty(ip)) {
                    return -1;
                }
                // The ports are tried in this order, and the loop stops at the first one that
                // connects.
                int[] ports = new int[]{3000, 7000, 7002, 7003};
                for (int i : ports) {
                    port = i;
                    Logger.debug(TAG, STRINGS[74] + ip + STRINGS[75] + port);
                    retCode = initPush(reconnThread, socketHandle, ip, port);
                    if (retCode == 0) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Logger.verbose(TAG, STRINGS[73]);
        }

        // The default address is reached whenever the first stage did not produce 0, including
        // after an exception.
        if (retCode != 0) {
            ip = SdkInfo.getDefaultIp();
            port = SdkInfo.getDefaultPort();
            Logger.debug(TAG, STRINGS[78] + ip + STRINGS[75] + port);
            if (StringUtils.isBlank(ip) || 0 == port) {
                Logger.debug(TAG, STRINGS[77]);
                return -1;
            } else {
                retCode = initPush(reconnThread, socketHandle, ip, port);
            }
        }
        if (0 == retCode) {
            SdkInfo.setLastAddress(ip, port);
            Logger.info(TAG, STRINGS[72] + ip + STRINGS[75] + port);
        }
        return retCode;
    }

    // Resolves the host on a separate thread, waiting at most three seconds
    private static InetAddress resolveHost(String host) {
        // getAddress is returned whether or not the thread finished within 3000 ms; join does not
        // stop a lookup that is still running.
        HostGetter getter = new HostGetter(host);
        try {
            getter.start();
            getter.join(3000L);
            return getter.getAddress();
        } catch (InterruptedException e) {
            Logger.error(TAG, STRINGS[63]);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The class lock is the same monitor that static synchronized fetchServerInfo uses, so the two
     * never run at once. With info, the main address is tried first, then the backups, then
     * connectToServer. Without info, the last saved address is tried first, then connectToServer.
     */
    public static boolean connectWithServerInfo(ConnectionControl reconnThread, long socketHandle, ServerInfo info) {
        int retCode;
        synchronized (ConnectionHelper.class) {
            if (info != null) {
                String ip = info.getIp();
                int port = info.getPort();
                Logger.debug(TAG, STRINGS[85] + ip + STRINGS[75] + port);
                // A null ip or zero port skips the main address and goes straight to the backups.
                if (ip != null && 0 != port) {
                    retCode = initPush(reconnThread, socketHandle, ip, port);
                } else {
                    retCode = -1;
                    Logger.warn(TAG, STRINGS[82]);
                }
                if (retCode != 0) {
                    List<String> listIp = info.getBackupIps();
                    int index = 0;
                    for (String item : listIp) {
                        ip = item;
                        // Backup ports are read by the same index as the IPs, so the port list
                        // must hold at least as many entries as the IP list.
                        port = info.getBackupPorts().get(index);
                        Logger.debug(TAG, STRINGS[83] + ip + STRINGS[75] + port + STRINGS[87] + index);
                        retCode = initPush(reconnThread, socketHandle, ip, port);
                        if (retCode == 0) {
                            break;
                        }
                        index++;
                    }
                }
                // ip and port hold the pair from the last attempt, which on success is the pair
                // that connected.
                if (retCode == 0) {
                    SdkInfo.setLastAddress(ip, port);
                    Logger.info(TAG, STRINGS[72] + ip + STRINGS[75] + port);
                    return true;
                } else {
                    // connectToServer saves its own successful address, so no save is needed on
                    // this path.
                    retCode = connectToServer(reconnThread, socketHandle);
                    if (retCode == 0) {
                        return true;
                    } else {
                        Logger.warn(TAG, STRINGS[86]);
                        return false;
                    }
                }
            }
            String ip = SdkInfo.getLastIp();
            int port = SdkInfo.getLastPort();
            // Only a null IP is skipped; the saved port is passed on without a zero check.
            if (ip != null) {
                Logger.debug(TAG, STRINGS[84] + ip + STRINGS[75] + port);
                if (initPush(reconnThread, socketHandle, ip, port) == 0) {
                    return true;
                }
            }
            retCode = connectToServer(reconnThread, socketHandle);
        }
        return retCode == 0;
    }

    /**
     * Returns -991 without connecting when the controlling thread is cancelled; otherwise it
     * returns Protocol.InitPush's result. Failures seen after a cancellation are logged at trace
     * level instead of debug.
     */
    private static int initPush(ConnectionControl reconnThread, long socketHandle, String ip, int port) {
        if (reconnThread.isCancelled()) {
            Logger.notice(TAG, STRINGS[80]);
            return -991;
        }
        int isConnect = Protocol.InitPush(socketHandle, ip, port);
        if (isConnect != 0) {
            if (reconnThread.isCancelled()) {
                Logger.trace(TAG, STRINGS[81] + isConnect);
            } else {
                Logger.debug(TAG, STRINGS[81] + isConnect);
            }
        }
        return isConnect;
    }

    public static void resetConnection() {
        Logger.verbose(TAG, STRINGS[70]);
        SdkInfo.clearConnection();
    }

    public static boolean isConnected() {
        return SdkInfo.isConnected();
    }

    /**
     * Both the main and the backup addresses are parsed from the same reply. null comes back when
     * parsing throws or the result is invalid.
     */
    private static ServerInfo parseServerInfo(String reply) {
        try {
            ServerInfo serverInfo = new ServerInfo();
            serverInfo.parseAddress(reply);
            serverInfo.parseBackupAddresses(reply);
            if (!serverInfo.isInvalid()) {
                return serverInfo;
            }
        } catch (Exception e) {
            Logger.debug(TAG, STRINGS[3], e);
        }
        return null;
    }

    /**
     * Codes 1006, 1005 and 1009 show a notification and clear the registration, while 1008 and
     * 10001 only notify. Code 1007 and any unknown code are only logged. initiative adds a
     * critical log and the code's message text first.
     */
    public static void handleErrorCode(Context context, int errorCode, boolean initiative) {
        if (initiative) {
            Logger.critical(TAG, STRINGS[13] + errorCode);
            String errorText = ErrorCodes.getMessage(errorCode);
            if (!TextUtils.isEmpty(errorText)) {
                Logger.warn(TAG, STRINGS[4] + errorText);
            }
        }
        String appKey = ConfigStore.getKey();
        if (1006 == errorCode) {
            DeviceUtils.showNotification(context,
                    STRINGS[11] + Constants.SDK_LABEL + STRINGS[7], -1);
            clearRegistration();
        } else if (1007 == errorCode) {
            Logger.detail(TAG, STRINGS[8]);
        } else if (1005 == errorCode) {
            DeviceUtils.showNotification(context,
                    STRINGS[11] + Constants.SDK_LABEL + STRINGS[9] + appKey + STRINGS[12], -1);
            clearRegistration();
        } else if (1009 == errorCode) {
            DeviceUtils.showNotification(context, STRINGS[6] + appKey + STRINGS[14], -1);
            clearRegistration();
        } else if (1008 == errorCode) {
            DeviceUtils.showNotification(context, STRINGS[6] + appKey + STRINGS[15], -1);
        } else if (10001 == errorCode) {
            DeviceUtils.showNotification(context, STRINGS[10], -1);
        } else {
            Logger.detail(TAG, STRINGS[5] + errorCode);
        }
    }

    private static void clearRegistration() {
        Logger.verbose(TAG, STRINGS[16]);
        SdkInfo.clearRegistration();
    }

    public static void setPowerMode(Context context, ConfigMode powerMode) {
        Logger.debug(TAG, STRINGS[68]);
        // The same mode returns early, so nothing is stored or broadcast.
        if (powerMode == ConfigStore.getMode()) {
            Logger.trace(TAG, STRINGS[69] + powerMode);
            return;
        }

        ConfigStore.setMode(powerMode);
        Bundle bundle = new Bundle();
        // The broadcast flag is true only when the new mode's name equals the table entry compared
        // here.
        bundle.putBoolean(STRINGS[66], powerMode.name().equals(STRINGS[67]));
        DeviceUtils.sendBroadcastWithBundle(context, STRINGS[65], bundle);
    }

    // 连接状态变化以广播告知应用
    public static void notifyState(Context context, ServiceAction action) {
        Bundle bundle = new Bundle();
        // Only ServiceAction.a sends true; every other action sends false.
        bundle.putBoolean("connected", action == ServiceAction.a);
        DeviceUtils.sendBroadcastWithBundle(context, "cn.jiguang.intent.CONNECTION", bundle);
    }

    // INIT 准备 files 目录并检查初始化状态，其余动作告知应用
    public static void applyServiceAction(Context context, ServiceAction action) {
        if (action == ServiceAction.INIT) {
            // The files directory is prepared before the init is scheduled.
            ServiceStateManager.ensureFilesDir(context);
            ServiceStateManager.scheduleInit();
        } else {
            notifyState(context, action);
        }
    }

    // 暂停模式下不重连
    public static boolean isSuspended() {
        return ConfigStore.getMode() == ConfigMode.a;
    }

    /**
     * The duration replaces any data bundle already on msg, and msg must already have a target
     * Handler for sendToTarget.
     */
    public static void sendSleepMessage(Message msg, long sleepDuration) {
        Bundle data = new Bundle();
        data.putLong(STRINGS[64], sleepDuration);
        msg.setData(data);
        msg.sendToTarget();
    }

    public static synchronized ServerInfo fetchServerInfo(Context context) {
        // While the network type is unchanged and the cache is fresh, the cached reply is parsed
        // and returned even if it parses to null; no query is sent.
        if (!SdkInfo.isNetworkChanged(NetworkUtils.getNetworkType(context)) && !SdkInfo.isServerInfoExpired()) {
            Logger.detail(TAG, STRINGS[44]);
            return parseServerInfo(SdkInfo.getCachedServerInfo());
        }

        InetAddress address;
        DatagramSocket socket = null;
        String currentHost = "";
        try {
            socket = new DatagramSocket();
            // One request is built and reused for every host, over one socket that the finally
            // block closes.
            byte[] message = buildServerInfoRequest(context, ConfigStore.getKey(), ConfigStore.getUid());
            for (Map.Entry<String, Boolean> host : hosts.entrySet()) {
                currentHost = host.getKey();
                Logger.debug(TAG, STRINGS[46] + currentHost + STRINGS[42]);
                Boolean resolveDirectly = host.getValue();
                if (resolveDirectly != null && resolveDirectly) {
                    address = InetAddress.getByName(currentHost);
                } else {
                    address = resolveHost(currentHost);
                }
                if (address == null) {
                    Logger.debug(TAG, STRINGS[47] + currentHost, new Exception(STRINGS[40] + currentHost));
                } else {
                    // Only the 128 bytes built by buildServerInfoRequest are sent, to port 19000.
                    DatagramPacket sendPacket = new DatagramPacket(message, 128, address, 19000);
                    String serverInfo;
                    try {
                        // Each host gets up to 6000 ms to reply; a timeout is an IOException, so
                        // the loop moves on to the next host.
                        socket.setSoTimeout(6000);
                        socket.send(sendPacket);
                        byte[] reply = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(reply, 1024);
                        Logger.debug(TAG, STRINGS[45]);
                        socket.receive(packet);
                        // Only the bytes received are copied, so the unused tail of the 1024-byte
                        // buffer is left out of the string.
                        byte[] buff = new byte[packet.getLength()];
                        System.arraycopy(packet.getData(), 0, buff, 0, buff.length);
                        serverInfo = new String(buff);
                        Logger.detail(TAG, STRINGS[41] + serverInfo);
                    } catch (IOException e) {
                        Logger.debug(TAG, STRINGS[43] + currentHost, e);
                        continue;
                    }
                    ServerInfo info = parseServerInfo(serverInfo);
                    if (info != null) {
                        Logger.info(TAG, STRINGS[38] + currentHost);
                        // The raw reply is stored only once it parses as a valid ServerInfo, so
                        // later cached reads skip the network.
                        SdkInfo.onServerInfoFetched(serverInfo);
                        return info;
                    }
                    // An invalid reply falls through to the next host.
                    Logger.warn(TAG, STRINGS[43] + currentHost);
                }
            }
        } catch (AssertionError e) {
            Logger.debug(TAG, STRINGS[47] + currentHost, e);
        } catch (Exception e) {
            Logger.debug(TAG, STRINGS[47] + currentHost, e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (AssertionError e) {
                    Logger.error(TAG, STRINGS[39] + e.toString());
                }
            }
        }
        return null;
    }
}
