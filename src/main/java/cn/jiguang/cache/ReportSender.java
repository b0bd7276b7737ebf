/*
 * Queues analytics records, keeps unsent ones in a JSON file in app-private storage, and uploads
 * them in size-limited chunks. submitArrayAsync and its wrappers queue ReportTask jobs on one
 * background thread. processReports merges new records into cachedJson and splits them with
 * splitIntoChunks. For each chunk it adds account and app fields through fillCommonFields, posts
 * it through HttpSender, then rewrites the cache according to the status code. cachedJson mirrors
 * the cache file, and writeJsonFile serializes its writes on fileLock; the class also builds
 * upload URLs and uid-based signed tokens.
 */
package cn.jiguang.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.api.SdkType;
import cn.jiguang.core.Constants;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.log.Logger;
import cn.jiguang.util.DeviceUtils;
import cn.jiguang.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so one cache mirror, one worker thread and one base URL serve the whole
 * process.
 */
public class ReportSender
{
    /**
     * Built once at the end of the static block from strings[18] followed by appId, so it relies
     * on appId having been assigned during decoding.
     */
    private static final String prefix;
    /**
     * Simple class name, used as the tag for every Logger call in this class except the one in
     * base64Encode.
     */
    static final String logTag;
    /**
     * In-memory copy of the cache file; null means not loaded yet or emptied. processReports loads
     * it lazily from disk, while deleteCacheFile, trimCache, saveChunks, removeChunkAndSave and
     * cacheAndWrite replace it and then write the file to match.
     */
    public static JSONObject cachedJson;
    /**
     * Normalized upload URL; starts empty, is filled lazily by getBaseUrl from
     * ConfigStore.getName(), and is overwritten by setBaseUrl and isBaseUrl.
     */
    private static String baseUrl;
    private static String appId;
    /**
     * Single-thread executor: queued tasks run one at a time, in the order they were submitted.
     */
    private static ExecutorService executor;
    /**
     * Monitor held by writeJsonFile around opening and writing a file, so two writes through that
     * method never overlap.
     */
    private static Object fileLock;
    /**
     * Table of 65 text constants filled by the static block; log texts, JSON keys, file names,
     * charset names and URL pieces are all looked up by index.
     */
    static final String[] strings;
    /**
     * Tail appended by setBaseUrl and buildHttpsUrl; it is the last decoded value, set just before
     * the executor is created.
     */
    private static String pathSuffix;

    static {
        // One slot per constant; the state machine below fills slots 0 to 64 in order.
        String[] decoded = new String[65];
        // Tells the two trailing decodes apart: -1 while decoding the value for appId, 0 while
        // decoding the value for pathSuffix.
        int stage = -1;
        // Chooses which slot receives the next decoded value; the initial -1 hits the default
        // branch, which fills slot 0.
        int state = -1;
        String encoded = "";
        int index = 0;
        // Each pass of this labelled loop decodes the current encoded text and stores it; the loop
        // is left only through break l1, after the final value.
        l1 : while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // pending asks for one XOR step before the length check; it starts set only for a
            // one-char input, otherwise the check runs first and then sets pending.
            int pending = length == 1 ? 1 : 0;
            while (true) {
                if (pending != 0) {
                    // keyIndex starts at pos, so the key applied to a char depends only on its
                    // position in the text.
                    int keyIndex = pos;
                    while (true) {
                        char c = chars[pos];
                        char key = 0;
                        // The key repeats every five chars: position modulo 5 picks one of five
                        // fixed key chars.
                        int mod = keyIndex % 5;
                        switch (mod) {
                            default : {
                                key = (char)((int)'\u0010');
                                break;
                            }
                            case 0 : {
                                key = (char)((int)'\u0016');
                                break;
                            }
                            case 1 : {
                                key = (char)((int)'F');
                                break;
                            }
                            case 2 : {
                                key = (char)((int)'t');
                                break;
                            }
                            case 3 : {
                                key = (char)((int)'\u0019');
                                break;
                            }
                        }
                        // XOR with the same key is its own inverse, so the same position-based
                        // sequence both encodes and decodes.
                        c = (char)(c ^ key);
                        chars[pos] = c;
                        keyIndex += 1;
                        // For any non-empty input this breaks after one char, so control returns
                        // to the length check between chars.
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pending = 0;
                    // Advances to the next char; once pos reaches length the text is complete and
                    // gets stored.
                    pos = keyIndex;
                    continue;
                }
                // All chars processed: turn the buffer into a string and file it in the slot
                // chosen by state.
                if (length <= pos) {
                    // intern() returns the pooled canonical instance, so equal constants share one
                    // String object.
                    String value = new String(chars).intern();
                    switch (state) {
                        // Entry branch for state -1: stores slot 0 and starts the chain at state 0
                        // with slot 1 next.
                        default : {
                            decoded[index] = value;
                            encoded = "";
                            state = 0;
                            index = 1;
                            break;
                        }
                        // Last table slot (64). This branch decodes two extra values of its own,
                        // first appId and then pathSuffix, then sets up the executor, cache and
                        // lock, and leaves the whole block.
                        case 63 : {
                            decoded[index] = value;
                            // Starts empty so that getBaseUrl fills it from ConfigStore on first
                            // use.
                            baseUrl = "";
                            String encoded2 = "";
                            while (true) {
                                char[] chars2 = encoded2.toCharArray();
                                int length2 = chars2.length;
                                int pos2 = 0;
                                int pending2 = length2 == 1 ? 1 : 0;
                                while (true) {
                                    if (pending2 != 0) {
                                        int keyIndex2 = pos2;
                                        while (true) {
                                            char c = chars2[pos2];
                                            char key = 0;
                                            int mod = keyIndex2 % 5;
                                            switch (mod) {
                                                default : {
                                                    key = (char)((int)'\u0010');
                                                    break;
                                                }
                                                case 0 : {
                                                    key = (char)((int)'\u0016');
                                                    break;
                                                }
                                                case 1 : {
                                                    key = (char)((int)'F');
                                                    break;
                                                }
                                                case 2 : {
                                                    key = (char)((int)'t');
                                                    break;
                                                }
                                                case 3 : {
                                                    key = (char)((int)'\u0019');
                                                    break;
                                                }
                                            }
                                            c = (char)(c ^ key);
                                            chars2[pos2] = c;
                                            keyIndex2 += 1;
                                            if (length2 != 0) {
                                                break;
                                            }
                                            pos2 = length2;
                                        }
                                        pending2 = 0;
                                        pos2 = keyIndex2;
                                        continue;
                                    }
                                    if (length2 <= pos2) {
                                        String value2 = new String(chars2).intern();
                                        // The first trailing value goes to appId; stage then
                                        // switches to 0 so the next pass lands in pathSuffix.
                                        if (stage != 0) {
                                            appId = value2;
                                            encoded2 = "";
                                            stage = 0;
                                            break;
                                        }
                                        ReportSender.pathSuffix = value2;
                                        // Created only here, once every string is ready, since
                                        // submitArrayAsync and send hand work to it.
                                        executor = Executors.newSingleThreadExecutor();
                                        cachedJson = null;
                                        fileLock = new Object();
                                        // Leaves the outer loop; this is the only exit from the
                                        // decoding.
                                        break l1;
                                    }
                                    pending2 = 1;
                                }
                            }
                        }
                        // Each case k stores the value at slot k+1, then moves to state k+1 and
                        // slot k+2; for example, state 0 stores slot 1 and prepares slot 2, and
                        // state 62 stores slot 63 and prepares slot 64.
                        case 62 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 63;
                            index = 64;
                            break;
                        }
                        case 61 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 62;
                            index = 63;
                            break;
                        }
                        case 60 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 61;
                            index = 62;
                            break;
                        }
                        case 59 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 60;
                            index = 61;
                            break;
                        }
                        case 58 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 59;
                            index = 60;
                            break;
                        }
                        case 57 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 58;
                            index = 59;
                            break;
                        }
                        case 56 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 57;
                            index = 58;
                            break;
                        }
                        case 55 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 56;
                            index = 57;
                            break;
                        }
                        case 54 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 55;
                            index = 56;
                            break;
                        }
                        case 53 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 54;
                            index = 55;
                            break;
                        }
                        case 52 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 53;
                            index = 54;
                            break;
                        }
                        case 51 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 52;
                            index = 53;
                            break;
                        }
                        case 50 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 51;
                            index = 52;
                            break;
                        }
                        case 49 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 50;
                            index = 51;
                            break;
                        }
                        case 48 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 49;
                            index = 50;
                            break;
                        }
                        case 47 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 48;
                            index = 49;
                            break;
                        }
                        case 46 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 47;
                            index = 48;
                            break;
                        }
                        case 45 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 46;
                            index = 47;
                            break;
                        }
                        case 44 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 45;
                            index = 46;
                            break;
                        }
                        case 43 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 44;
                            index = 45;
                            break;
                        }
                        case 42 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 43;
                            index = 44;
                            break;
                        }
                        case 41 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 42;
                            index = 43;
                            break;
                        }
                        case 40 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 41;
                            index = 42;
                            break;
                        }
                        case 39 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 40;
                            index = 41;
                            break;
                        }
                        case 38 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 39;
                            index = 40;
                            break;
                        }
                        case 37 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 38;
                            index = 39;
                            break;
                        }
                        case 36 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 37;
                            index = 38;
                            break;
                        }
                        case 35 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 36;
                            index = 37;
                            break;
                        }
                        case 34 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 35;
                            index = 36;
                            break;
                        }
                        case 33 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 34;
                            index = 35;
                            break;
                        }
                        case 32 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 33;
                            index = 34;
                            break;
                        }
                        case 31 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 32;
                            index = 33;
                            break;
                        }
                        case 30 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 31;
                            index = 32;
                            break;
                        }
                        case 29 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 30;
                            index = 31;
                            break;
                        }
                        case 28 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 29;
                            index = 30;
                            break;
                        }
                        case 27 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 28;
                            index = 29;
                            break;
                        }
                        case 26 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 27;
                            index = 28;
                            break;
                        }
                        case 25 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 26;
                            index = 27;
                            break;
                        }
                        case 24 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 25;
                            index = 26;
                            break;
                        }
                        case 23 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 24;
                            index = 25;
                            break;
                        }
                        case 22 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 23;
                            index = 24;
                            break;
                        }
                        case 21 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 22;
                            index = 23;
                            break;
                        }
                        case 20 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 21;
                            index = 22;
                            break;
                        }
                        case 19 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 20;
                            index = 21;
                            break;
                        }
                        case 18 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 19;
                            index = 20;
                            break;
                        }
                        case 17 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 18;
                            index = 19;
                            break;
                        }
                        case 16 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 17;
                            index = 18;
                            break;
                        }
                        case 15 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 16;
                            index = 17;
                            break;
                        }
                        case 14 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 15;
                            index = 16;
                            break;
                        }
                        case 13 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 14;
                            index = 15;
                            break;
                        }
                        case 12 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 13;
                            index = 14;
                            break;
                        }
                        case 11 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 12;
                            index = 13;
                            break;
                        }
                        case 10 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 11;
                            index = 12;
                            break;
                        }
                        case 9 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 10;
                            index = 11;
                            break;
                        }
                        case 8 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 9;
                            index = 10;
                            break;
                        }
                        case 7 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 8;
                            index = 9;
                            break;
                        }
                        case 6 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 7;
                            index = 8;
                            break;
                        }
                        case 5 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 6;
                            index = 7;
                            break;
                        }
                        case 4 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 5;
                            index = 6;
                            break;
                        }
                        case 3 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 4;
                            index = 5;
                            break;
                        }
                        case 2 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 3;
                            index = 4;
                            break;
                        }
                        case 1 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 2;
                            index = 3;
                            break;
                        }
                        case 0 : {
                            decoded[index] = value;
                            encoded = "";
                            state = 1;
                            index = 2;
                            break;
                        }
                    }
                    // Leaves the inner loop so the outer loop picks up the next encoded text.
                    break;
                }
                pending = 1;
            }
        }
        // final fields are assigned once the decoding loop is done
        strings = decoded;
        logTag = ReportSender.class.getSimpleName();
        // strings[18] is the same value buildHttpsUrl resolves as a host name.
        prefix = new StringBuilder(strings[18]).append(appId).toString();
    }

    /**
     * Returns strings[19] + strings[18] + pathSuffix when the host in strings[18] resolves,
     * otherwise the stored base URL.
     */
    public static String buildHttpsUrl(int ignored) {
        try {
            // Only success matters here; the resolved address is discarded, and any failure, such
            // as no network or an unknown host, switches to getBaseUrl.
            InetAddress.getByName(strings[18]);
        } catch (Exception e) {
            Logger.debug(logTag, strings[64], e);
            return getBaseUrl();
        }
        return new StringBuilder(strings[19]).append(strings[18]).append(pathSuffix).toString();
    }

    /**
     * Normalizes a host or partial URL by adding strings[61] in front and pathSuffix at the end
     * when missing, then stores and returns it. For an input X the result is
     * strings[61]+X+pathSuffix, and passing that result again leaves it unchanged because both
     * checks then pass. Null or empty input returns an empty string and leaves baseUrl as it was.
     */
    public static String setBaseUrl(String s) {
        String url = s;
        if (StringUtils.isEmpty(url)) {
            Logger.warn(logTag, strings[63]);
            return "";
        }
        if (!url.startsWith(strings[61])) {
            url = new StringBuilder(strings[61]).append(url).toString();
        }
        if (!url.endsWith(pathSuffix)) {
            url = url + pathSuffix;
        }
        baseUrl = url;
        Logger.verbose(logTag, new StringBuilder(strings[62]).append(baseUrl).toString());

        return baseUrl;
    }

    /**
     * Signs a payload: the result is the uid as decimal text followed by the hash of (uid text +
     * hash of tid + gzipDigest of s). With uid 42, the result is "42" followed by the hex digest.
     * Returns null for an empty s, for uid 0, or when the outer hash is empty.
     */
    public static String getSignedToken(String s,
                                      int ignored) {
        if (StringUtils.isEmpty(s)) {
            Logger.debug(logTag, strings[21]);
            return null;
        }
        // Computed before the uid check, so the payload is compressed even when the method ends up
        // returning null.
        String digest = gzipDigest(s);
        long uid = ConfigStore.getUid();
        if (uid != 0L) {
            String signedToken = DeviceUtils.digestHexUtf8(uid + DeviceUtils.digestHexUtf8(ConfigStore.getTid()) + digest);
            if (StringUtils.isEmpty(signedToken)) {
                return null;
            }
            return uid + "" + signedToken;
        }
        Logger.debug(logTag, strings[20]);
        return null;
    }

    // Walks the records from newest to oldest and groups them into chunks of at most 40960 bytes;
    // stops once 204800 bytes in total have been collected.
    private static ArrayList<JSONArray> splitIntoChunks(JSONArray cachedJsonArr,
                                                         int chunkLimit) {
        ArrayList<JSONArray> result = new ArrayList<JSONArray>();
        JSONArray chunk = new JSONArray();
        // Null or empty input yields an empty list.
        if (cachedJsonArr == null || cachedJsonArr.length() <= 0) {
            return result;
        }
        // Starts at the newest record; counting down puts newer records in earlier chunks.
        // Example: sizes 30000, 20000 and 10000 at indexes 0, 1 and 2 give chunk [2, 1] (30000
        // bytes), then chunk [0], because adding index 0 would raise the chunk to 60000 > 40960.
        int remaining = cachedJsonArr.length() - 1;
        int totalSize = 0;
        int chunkSize = 0;
        JSONObject record;
        while (remaining >= 0) {
            // optJSONObject gives null for entries that are not objects, so those are skipped and
            // count toward neither limit.
            record = cachedJsonArr.optJSONObject(remaining);
            if (record != null) {
                try {
                    // Size is the byte length of the record's JSON text in the charset named by
                    // strings[0].
                    int size = record.toString().getBytes(strings[0]).length;
                    totalSize += size;
                    // Once the running total passes 204800, the current record still joins the
                    // open chunk, even if that chunk then exceeds 40960, and all older records are
                    // left out of the result.
                    if (totalSize > 204800) {
                        chunk.put(record);
                        result.add(chunk);
                        return result;
                    }
                    chunkSize += size;
                    // A record that does not fit closes the open chunk and starts a new one.
                    // Records are never split, so one larger than 40960 gets a chunk of its own.
                    // If the very first record is that large, an empty chunk is added ahead of it.
                    if (chunkSize <= 40960) {
                        chunk.put(record);
                    } else {
                        result.add(chunk);
                        chunk = new JSONArray();
                        chunk.put(record);
                        chunkSize = size;
                    }
                } catch (Exception ex) {
                    // A record whose text cannot be encoded is logged and skipped before its size
                    // is added, so it counts toward neither limit.
                    Logger.error(logTag, ex.getMessage());
                }
            }
            remaining--;
        }
        // Adds the last open chunk; an empty one is not added.
        if (chunk.length() > 0) {
            result.add(chunk);
        }
        return result;
    }

    /**
     * Reads the named file from app-private storage and parses it as one JSON object. Returns null
     * for a null or empty name, a null context, a missing or unreadable file, empty content, or
     * text that is not valid JSON; cachePath appears only in log messages.
     */
    public static JSONObject readJsonFile(Context context,
                                         String filename) {
        if (filename == null || filename.length() <= 0) {
            Logger.debug(logTag, strings[48]);
            return null;
        }
        String cachePath = getCacheFileName(filename);
        if (context == null) {
            Logger.debug(logTag, new StringBuilder(strings[55]).append(cachePath).toString());
            return null;
        }
        FileInputStream inputStream = null;
        byte[] buffer;
        try {
            inputStream = context.openFileInput(filename);
            // available() is taken as the file length, one extra byte is allocated, and a single
            // read call fills the buffer.
            buffer = new byte[inputStream.available() + 1];
            inputStream.read(buffer);
        } catch (FileNotFoundException e) {
            Logger.debug(logTag, new StringBuilder(strings[10]).append(cachePath).append(strings[49]).append(e.getMessage()).toString());
            return null;
        } catch (IOException e) {
            Logger.debug(logTag, new StringBuilder(strings[53]).append(cachePath).append(strings[50]).append(e.getMessage()).toString());
            return null;
        } finally {
            // Runs on every path, including the early returns in the catch blocks above.
            closeQuietly(inputStream);
        }
        try {
            String jsonContent = new String(buffer, strings[0]);
            if (StringUtils.isEmpty(jsonContent)) {
                Logger.debug(logTag, cachePath + strings[51]);
                return null;
            }
            // A JSONException for malformed text is caught below and turned into null, so callers
            // see a corrupt file the same way as a missing one.
            return new JSONObject(jsonContent);
        } catch (UnsupportedEncodingException e) {
            Logger.debug(logTag, new StringBuilder(strings[6]).append(cachePath).append(strings[50]).append(e.getMessage()).toString());
            return null;
        } catch (JSONException e) {
            Logger.debug(logTag, new StringBuilder(strings[52]).append(cachePath).append(strings[54]).append(e.getMessage()).toString());
            return null;
        }
    }

    /**
     * Forgets the in-memory cache and empties the cache file by writing nothing to it. Only if
     * that write fails does it fall back to Context.deleteFile with the name from
     * getCacheFileName; exceptions from the fallback are logged, not rethrown.
     */
    private static void deleteCacheFile(Context context) {
        cachedJson = null;
        if (!writeJsonFile(context, strings[7], null)) {
            try {
                if (context.deleteFile(getCacheFileName(strings[7]))) {
                    Logger.error(logTag, new StringBuilder(strings[15]).append(getCacheFileName(strings[7])).toString());
                }
            } catch (IllegalArgumentException e) {
                Logger.error(logTag, new StringBuilder(strings[14]).append(e.getMessage()).toString());
            } catch (Exception e) {
                Logger.error(logTag, new StringBuilder(strings[14]).append(e.getMessage()).toString());
            }
        }
    }

    /**
     * Empties the file named by strings[46] and the cache file. The cache file is written empty
     * once more after deleteCacheFile, so it exists again even if the fallback deleted it.
     */
    public static void resetCache(Context context) {
        Logger.debug(logTag, strings[47]);
        writeJsonFile(context, strings[46], null);
        deleteCacheFile(context);
        writeJsonFile(context, strings[7], null);
    }

    /**
     * Makes room for editContentLength more bytes so the cache plus the new content stays within
     * 204800. Does nothing when no cache is loaded, and clears everything when the new content
     * alone is 204800 bytes or more.
     */
    public static void trimCache(Context context,
                                 int editContentLength) {
        JSONObject current = cachedJson;
        if (current == null) {
            return;
        }
        if (editContentLength >= 204800) {
            deleteCacheFile(context);
            return;
        }
        int clength = 0;
        try {
            // If the charset is not supported, clength stays 0 and the check below sees only
            // editContentLength.
            clength = current.toString().getBytes(strings[45]).length;
        } catch (UnsupportedEncodingException e) {
        }
        // Overflow in bytes. Example: 1000 new bytes on a 204300-byte cache give 500, and records
        // are then dropped from the oldest end until at least 500 bytes are gone.
        int totalLength = editContentLength + clength - 204800;
        if (totalLength <= 0) {
            return;
        }
        JSONArray records = current.optJSONArray(strings[13]);
        if (records == null || records.length() <= 0) {
            return;
        }
        // Neither cachedJson nor the file changes until the loop ends, so a JSONException from
        // getJSONObject or an encoding error leaves both as they were.
        try {
            JSONObject record;
            JSONArray newEntries = new JSONArray();
            int length = 0;
            // drops the oldest records until the overflow is covered
            for (int i = 0; i < records.length(); i++) {
                record = records.getJSONObject(i);
                if (record == null) {
                    continue;
                }
                // A record is kept only if the bytes counted before it already cover the overflow.
                // With overflow 500 and sizes 300, 400 and 600, the first two are dropped (0 and
                // 300 are below 500) and the third is kept (700 ≥ 500).
                if (length >= totalLength) {
                    newEntries.put(record);
                }
                length += record.toString().getBytes(strings[45]).length;
            }
            // If every record was dropped, cachedJson becomes null and writeJsonFile writes an
            // empty file.
            if (newEntries.length() > 0) {
                current.put(strings[13], newEntries);
            } else {
                current = null;
            }
            cachedJson = current;
            writeJsonFile(context, strings[7], current);
        } catch (JSONException | UnsupportedEncodingException e) {
        }
    }

    /**
     * Queues the records for background sending with no SDK type name.
     */
    public static void submitArray(Context context,
                                 JSONArray jsonArray) {
        submitArrayAsync(context, jsonArray, "");
    }

    /**
     * Sends the records right away on the calling thread, without the cache or the worker thread:
     * they go under the strings[13] key, common fields are added and HttpSender posts the object.
     * The callback, if given, gets 0 only for status 200 and -1 for everything else, including bad
     * input; nothing is kept for a retry.
     */
    public static void submitArrayWithCallback(Context context,
                                 JSONArray jsonArray,
                                                ResultCallback callback) {
        Logger.verbose(logTag, strings[39]);
        JSONObject jsonObject = new JSONObject();
        if (context == null || jsonArray == null || jsonArray.length() <= 0) {
            Logger.warn(logTag, new StringBuilder(strings[44]).append(context).append(strings[43]).append(jsonArray).toString());
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }
        try {
            // Logs the payload size only; an encoding failure skips the log and changes nothing
            // else.
            Logger.debug(logTag, new StringBuilder(strings[42]).append(jsonArray.toString().getBytes(strings[45]).length).toString());
        } catch (UnsupportedEncodingException ex) {
        }
        try {
            jsonObject.put(strings[13], jsonArray);
        } catch (JSONException e) {
            Logger.debug(logTag, new StringBuilder(strings[40]).append(e).toString());
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }
        try {
            if (!fillCommonFields(jsonObject, context)) {
                if (callback != null) {
                    callback.onResult(-1);
                }
                return;
            }
        }
        catch (Exception e) {
            Logger.debug(logTag, new StringBuilder(strings[38]).append(e).toString());
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }
        try {
            // toString(1) pretty-prints with a one-space indent; if that throws, the compact form
            // is logged instead.
            Logger.info(logTag, new StringBuilder(strings[41]).append(jsonObject.toString(1)).toString());
        }
        catch (JSONException e) {
            Logger.info(logTag, new StringBuilder(strings[41]).append(jsonObject.toString()).toString());
        }
        int resultCode = HttpSender.send(context, jsonObject, true);
        if (callback != null) {
            callback.onResult(resultCode == 200 ? 0 : -1);
        }
    }

    /**
     * Checks the input and queues a ReportTask with the records and SDK type name on the single
     * worker thread, returning at once. A null context or empty records are logged and dropped.
     */
    public static void submitArrayAsync(Context context,
                                 JSONArray records,
                                        String sdkTypeName) {
        if (context == null) {
            Logger.debug(logTag, strings[16]);
            return;
        }
        if (records == null || records.length() <= 0) {
            Logger.debug(logTag, strings[17]);
            return;
        }
        executor.execute(new ReportTask(context, records, sdkTypeName));
    }

    // 发送缓存中的记录
    public static void send(Context context) {
        // Queues a ReportTask with null records and an empty type name; a null context is ignored
        // without a log entry, unlike in submitArrayAsync.
        if (context != null) {
            executor.execute(new ReportTask(context, null, ""));
        }
    }

    /**
     * Wraps a single object in a one-element array and queues it like submitArray.
     */
    public static void submitObject(Context context,
                                 JSONObject jsonObject) {
        submitArrayAsync(context, new JSONArray().put(jsonObject), "");
    }

    /**
     * Like submitObject, but passes sdkTypeName on; processReports compares it with the JANALYTICS
     * type to decide whether to log the send outcome with debugAlways.
     */
    public static void submitObjectWithTag(Context context,
                                 JSONObject jsonObject,
                                          String sdkTypeName) {
        JSONArray jsonArray = new JSONArray().put(jsonObject);
        submitArrayAsync(context, jsonArray, sdkTypeName);
    }

    /**
     * Rewrites the cache from the chunks still kept: their records are flattened into one array
     * under strings[13], stored in cachedJson and written to the file. With no chunks it first
     * calls deleteCacheFile, then still writes the object with an empty record array.
     */
    private static void saveChunks(Context context,
                       JSONObject cachedJson,
                       ArrayList<JSONArray> chunks) {
        JSONArray remainingRecords = new JSONArray();
        if (chunks.size() <= 0) {
            deleteCacheFile(context);
        } else {
            for (int i = 0; i < chunks.size(); i++) {
                JSONArray chunk = chunks.get(i);
                for (int j = 0; j < chunk.length(); j++) {
                    // Entries that are not objects are skipped, so they do not survive a save.
                    if (chunk.optJSONObject(j) == null) {
                        continue;
                    }
                    remainingRecords.put(chunk.optJSONObject(j));
                }
            }
        }
        try {
            cachedJson.put(strings[13], remainingRecords);
        } catch (JSONException e) {
        }
        // The parameter has the same name as the field, so the class-qualified names on this line
        // and the next are needed to reach the static members.
        ReportSender.cachedJson = cachedJson;
        ReportSender.writeJsonFile(context, strings[7], cachedJson);
    }

    /**
     * Runs after a chunk is finished with and needs no retry. If it was the only chunk left, the
     * cache is cleared. Otherwise it is removed from the list, and the remaining records are
     * flattened back into jsonObject and written out. A null chunkData leaves everything as it is.
     */
    static void removeChunkAndSave(Context context,
                                 JSONObject jsonObject,
                                 JSONArray chunkData,
                                 ArrayList<JSONArray> chunks) {
        // Size 1 means only the chunk just handled is left, so there is nothing more to keep.
        if (chunks.size() == 1) {
            deleteCacheFile(context);
            return;
        }

        if (chunkData == null) {
            return;
        }
        if (chunks.size() > 1) {
            chunks.remove(chunkData);
            JSONArray remainingEntries = new JSONArray();
            for (int i = 0; i < chunks.size(); i++) {
                JSONArray chunk = chunks.get(i);
                for (int j = 0; j < chunk.length(); j++) {
                    if (chunk.optJSONObject(j) == null) {
                        continue;
                    }
                    remainingEntries.put(chunk.optJSONObject(j));
                }
            }
            try {
                jsonObject.put(strings[13], remainingEntries);
            } catch (JSONException e) {
            }
            cachedJson = jsonObject;
            writeJsonFile(context, strings[7], jsonObject);
        }
    }

    // Appends the records to the cached ones and, when the network is available, sends them chunk by chunk.
    static void processReports(Context context,
                               JSONArray records,
                               String sdkTypeName) {
        String cacheName = strings[7];
        // Reads the file only when no copy is in memory; later passes reuse cachedJson until
        // something sets it back to null.
        if (cachedJson == null) {
            cachedJson = readJsonFile(context, cacheName);
        }
        JSONObject current = cachedJson;
        if (current == null) {
            current = new JSONObject();
        }
        // When current came from cachedJson, pending is the array object held inside it, so the
        // appends below change the cached object directly.
        JSONArray pending = current.optJSONArray(strings[13]);
        if (pending == null) {
            pending = new JSONArray();
        }
        try {
            if (records != null && records.length() > 0) {
                for (int i = 0; i < records.length(); i++) {
                    pending.put(records.get(i));
                }
            }
            // Offline: the merged records are written to the file and nothing is sent. cachedJson
            // is not reassigned here, so a freshly created object reaches memory only through the
            // next lazy load.
            if (!DeviceUtils.isNetworkConnected(context)) {
                current.put(strings[13], pending);
                writeJsonFile(context, strings[7], current);
                return;
            }
        } catch (JSONException e) {
        }
        if (pending.length() > 0) {
            // Chunks run from newest to oldest, so the newest records are sent first. Records
            // beyond the 204800-byte total are in no chunk, so they are left out when the cache is
            // rebuilt from the chunk list.
            ArrayList<JSONArray> chunks = splitIntoChunks(pending, 40960);
            // remainingChunks tracks what still has to be kept; chunks is only read, so removals
            // from the copy do not shift the loop index.
            ArrayList<JSONArray> remainingChunks = new ArrayList<JSONArray>();
            remainingChunks.addAll(chunks);
            try {
                Logger.debug(logTag, new StringBuilder(strings[42]).append(pending.toString().getBytes(strings[45]).length).toString());
            } catch (UnsupportedEncodingException e) {
            }
            Logger.debug(logTag, new StringBuilder(strings[60]).append(chunks.size()).append(strings[56]).toString());
            boolean stop = false;
            for (int i = 0; i < chunks.size(); i++) {
                JSONArray chunk = chunks.get(i);
                // Set after a 401; the next iteration ends the method, leaving later chunks unsent
                // after the cache was already cleared.
                if (stop) {
                    return;
                }
                // Empty chunks, like the one splitIntoChunks adds before an oversized first
                // record, are dropped without sending.
                if (chunk.length() <= 0) {
                    remainingChunks.remove(chunk);
                    continue;
                }
                sendChunk : {
                    try {
                        // The payload carries only this chunk under strings[13], replacing the
                        // merged array in current; saveChunks and removeChunkAndSave later put the
                        // kept records back.
                        current.put(strings[13], chunk);
                    } catch (JSONException e) {
                        Logger.debug(logTag, new StringBuilder(strings[40]).append(e).toString());
                        // Leaving the block reaches removeChunkAndSave, so a chunk that cannot be
                        // put in the payload is discarded like a sent one.
                        break sendChunk;
                    }
                    try {
                        // No uid or no app key: everything still pending is saved back to the
                        // cache, and the pass ends without trying further chunks.
                        if (!fillCommonFields(current, context)) {
                            saveChunks(context, current, remainingChunks);
                            return;
                        }
                    } catch (Exception e) {
                        Logger.debug(logTag, new StringBuilder(strings[38]).append(e).toString());
                        saveChunks(context, current, remainingChunks);
                        return;
                    }
                    if (current != null) {
                        try {
                            Logger.info(logTag, new StringBuilder(strings[41]).append(current.toString(1)).toString());
                        } catch (JSONException e) {
                            Logger.info(logTag, new StringBuilder(strings[41]).append(current.toString()).toString());
                        }
                    }
                    int resultCode = HttpSender.send(context, current, true);
                    // Only for the JANALYTICS type is the outcome logged with debugAlways, naming
                    // the type and adding strings[59] for 200 or strings[58] otherwise.
                    if (!TextUtils.isEmpty(sdkTypeName) && sdkTypeName.equals(SdkType.JANALYTICS.name())) {
                        Logger.debugAlways(logTag, new StringBuilder().append(sdkTypeName).append(strings[57])
                                .append(resultCode == 200 ? strings[59] : strings[58]).toString());
                    }
                    // -5..-2 and 200 drop the chunk; -1, 404, 429 and 500 keep it cached; 401 clears the cache and stops
                    if (resultCode != -5 && resultCode != -4 && resultCode != -3 && resultCode != -2) {
                        if (resultCode == -1) {
                            // Keeps this chunk cached and goes on to try the next chunk in the
                            // same pass.
                            saveChunks(context, current, remainingChunks);
                            continue;
                        }
                        if (resultCode != 200) {
                            if (resultCode == 401) {
                                // Clears all cached records, not just this chunk, and marks the
                                // pass to stop.
                                deleteCacheFile(context);
                                stop = true;
                                continue;
                            }
                            if (resultCode != 404 && resultCode != 429 && resultCode != 500) {
                                // Any other status moves on without a save or a removal, so the
                                // chunk stays in remainingChunks for the next save in this pass.
                                continue;
                            }
                            saveChunks(context, current, remainingChunks);
                            continue;
                        }
                    }
                }
                // Reached for 200, for -5 to -2, and when the chunk could not be put into current;
                // the chunk leaves remainingChunks and the cache is rewritten without it.
                removeChunkAndSave(context, current, chunk, remainingChunks);
            }
        }
    }

    /**
     * Replaces the in-memory cache and writes the same object to the cache file; a null object
     * empties both.
     */
    static void cacheAndWrite(Context context,
                                   JSONObject cachedData) {
        cachedJson = cachedData;
        writeJsonFile(context, strings[7], cachedData);
    }

    /**
     * Overwrites the named app-private file with the object's JSON text, or with zero bytes when
     * content is null. Returns true only if opening and writing both succeed; failures are logged
     * and reported as false. Writes to the cache file strings[7] also log the content.
     */
    public static boolean writeJsonFile(Context context,
                                        String filename,
                                        JSONObject content) {
        if (StringUtils.isEmpty(filename)) {
            Logger.debug(logTag, strings[5]);
            return false;
        }
        // Used only in log text.
        String cacheFileName = getCacheFileName(filename);
        if (context == null) {
            Logger.debug(logTag, new StringBuilder(strings[1]).append(cacheFileName).toString());
            return false;
        }
        // The lock covers building the text, opening and writing, so writes from different threads
        // happen one after another and the last one's content is what remains.
        synchronized (fileLock) {
            String dataToWrite = "";
            if (content != null) {
                dataToWrite = content.toString();
                if (filename.equals(strings[7])) {
                    try {
                        Logger.verbose(logTag, new StringBuilder(strings[11]).append(content.toString(1)).toString());
                    } catch (Exception e) {
                        Logger.debug(logTag, strings[9], e);
                    }
                }
            }
            FileOutputStream outputStream = null;
            try {
                // MODE_PRIVATE truncates earlier content, so each call replaces the file rather
                // than appending to it.
                outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                outputStream.write(dataToWrite.getBytes(strings[0]));
            } catch (FileNotFoundException e) {
                Logger.debug(logTag, new StringBuilder(strings[10]).append(cacheFileName).append(strings[2]).append(e.getMessage()).toString());
                return false;
            } catch (UnsupportedEncodingException e) {
                Logger.debug(logTag, new StringBuilder(strings[6]).append(cacheFileName).append(strings[12]).append(e.getMessage()).toString());
                return false;
            } catch (IOException e) {
                Logger.debug(logTag, new StringBuilder(strings[3]).append(cacheFileName).append(strings[12]).append(e.getMessage()).toString());
                return false;
            } catch (NullPointerException e) {
                Logger.debug(logTag, new StringBuilder(strings[8]).append(cacheFileName).append(strings[4]).append(e.getMessage()).toString());
                return false;
            } finally {
                // Also runs on the failure returns above; an IOException from close is swallowed.
                closeQuietly(outputStream);
            }
            return true;
        }
    }

    /**
     * Ignores null and swallows IOException from close, so it can sit in a finally block without
     * another try.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Adds the account, app and SDK fields every upload needs. Returns false when uid is 0 or the
     * app key is empty, and fields already put stay in the object; a missing SDK version or
     * channel only logs a warning. A JSONException from put goes to the caller, and both callers
     * catch it.
     */
    private static boolean fillCommonFields(JSONObject jsonObject,
                                          Context context) throws JSONException {
        // Set to an empty string before any check, so this key is present even when the method
        // returns false.
        jsonObject.put(strings[36], "");
        long uid = ConfigStore.getUid();
        if (uid == 0L) {
            Logger.error(logTag, strings[28]);
            return false;
        }
        jsonObject.put(strings[32], uid);
        String appKey = DeviceUtils.getAppKey(context);
        if (StringUtils.isEmpty(appKey)) {
            Logger.error(logTag, strings[34]);
            return false;
        }
        jsonObject.put(strings[30], appKey);
        // Reporter's shared instance writes its own fields into the same object before the SDK
        // fields are added.
        Reporter.getInstance().fillReport(jsonObject);
        jsonObject.put(strings[26], strings[29]);
        String sdkVersion = SdkInfo.getSdkVersion("");
        if (!StringUtils.isEmpty(sdkVersion)) {
            jsonObject.put(strings[33], sdkVersion);
        } else {
            Logger.warnAlways(logTag, strings[35]);
        }
        if (!StringUtils.isEmpty(Constants.channel)) {
            jsonObject.put(strings[27], Constants.channel);
        } else {
            Logger.warnAlways(logTag, strings[31]);
        }

        return true;
    }

    /**
     * Same scheme as getSignedToken without a payload: the uid text followed by the hash of (uid
     * text + hash of tid). Returns null when uid is 0 or the outer hash is empty; uid 42 gives
     * "42" plus that hex digest.
     */
    public static String getAuthToken() {
        long uid = ConfigStore.getUid();
        if (uid == 0L) {
            Logger.debug(logTag, strings[37]);
            return null;
        }
        String screenName = ConfigStore.getTid();
        String authToken = DeviceUtils.digestHexUtf8(screenName);
        String signedToken = DeviceUtils.digestHexUtf8(uid + authToken);
        if (StringUtils.isEmpty(signedToken)) {
            return null;
        }
        return uid + "" + signedToken;
    }

    /**
     * Builds baseUrl lazily from the stored name through setBaseUrl; if that name is empty,
     * setBaseUrl leaves baseUrl unchanged and the attempt repeats on the next call.
     */
    private static String getBaseUrl() {
        if (StringUtils.isEmpty(baseUrl)) {
            setBaseUrl(ConfigStore.getName());
        }

        return baseUrl;
    }

    /**
     * Like buildHttpsUrl, but appends the caller's path instead of pathSuffix. When the host does
     * not resolve it returns the base URL without the path, and unlike buildHttpsUrl it does not
     * log the failure.
     */
    public static String buildUrlWithPath(String path) {
        try {
            InetAddress.getByName(strings[18]);
        }
        catch (Exception e) {
            return getBaseUrl();
        }
        return new StringBuilder(strings[19]).append(strings[18]).append(path).toString();
    }

    /**
     * Exact, case-sensitive comparison with the stored base URL, filling it first if needed; false
     * when either side is empty.
     */
    public static boolean isBaseUrl(String s) {
        baseUrl = getBaseUrl();
        if (StringUtils.isEmpty(s) || StringUtils.isEmpty(baseUrl)) {
            return false;
        }
        return s.equals(baseUrl);
    }

    /**
     * URL_SAFE uses - and _ in place of + and /, and NO_WRAP leaves out line breaks, so the text
     * can go into a URL as is. getBytes() uses the platform default charset, and a null input
     * throws inside the try, which gives null.
     */
    public static String base64Encode(String inputString) {
        String encoded;
        try {
            final byte[] inputBytes = inputString.getBytes();
            encoded = Base64.encodeToString(inputBytes, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception ex) {
            Logger.error(strings[22], strings[23]);
            encoded = null;
        }
        return encoded;
    }

    // Gzips the UTF-8 bytes and returns the digest of the compressed data.
    private static String gzipDigest(String inputString) {
        try {
            // Encodes with the charset named by strings[0], the same one used for the cache file.
            byte[] inputBytes = inputString.getBytes(strings[0]);
            ByteArrayOutputStream outputByteArrayStream = new ByteArrayOutputStream();
            OutputStream gzipOutputStream = new GZIPOutputStream(outputByteArrayStream);
            gzipOutputStream.write(inputBytes);
            // Closing the gzip stream writes its trailer; reading the buffer before this would
            // give incomplete data.
            gzipOutputStream.close();
            inputBytes = outputByteArrayStream.toByteArray();
            outputByteArrayStream.close();

            return DeviceUtils.digestHex(inputBytes);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Reached only after an encoding or stream error.
        return null;
    }

    /**
     * Maps a file name to the label used in log messages and in deleteCacheFile's fallback:
     * strings[24] for the cache file strings[7], strings[25] for any other name, and null for an
     * empty name.
     */
    private static String getCacheFileName(String filename) {
        if (StringUtils.isEmpty(filename)) {
            Logger.debug(logTag, strings[5]);
            return null;
        }
        if (filename.equals(strings[7])) {
            return strings[24];
        }
        return strings[25];
    }
}
