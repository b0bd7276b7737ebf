package cn.jiguang.cache;

import android.content.Context;

import cn.jiguang.log.Logger;
import cn.jiguang.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * 把一批记录 POST 到上报地址。返回 HTTP 状态码；本地失败为负数：
 * -1 无法连接或读写失败，-2 没有上报地址，-3 地址无效，-4 没有签名，-5 内容无法编码
 */
final class HttpSender {
    private static final String TAG = "HttpSender";

    private HttpSender() {
    }

    /**
     * Checks run in order: url, token, encoding, connection. The first failure returns its code,
     * so -4 means a url was present.
     */
    static int send(Context context, JSONObject json, boolean gzip) {
        String url = ReportSender.buildHttpsUrl(0);
        if (StringUtils.isEmpty(url)) {
            Logger.warn(TAG, "no report url");
            return -2;
        }
        String body = json.toString();
        // The token covers the uncompressed JSON text, even when gzip is set.
        String token = ReportSender.getSignedToken(body, 0);
        if (StringUtils.isEmpty(token)) {
            Logger.warn(TAG, "report not signed");
            return -4;
        }
        byte[] data;
        try {
            data = body.getBytes("UTF-8");
            if (gzip) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                GZIPOutputStream out = new GZIPOutputStream(bytes);
                out.write(data);
                // close() writes the gzip trailer; taking the bytes before it would give a cut
                // stream.
                out.close();
                data = bytes.toByteArray();
            }
        } catch (Exception e) {
            return -5;
        }
        HttpURLConnection connection;
        try {
            // Failure here comes from the url itself, reported as -3 and not as -1.
            connection = (HttpURLConnection) new URL(url).openConnection();
        } catch (Exception e) {
            Logger.warn(TAG, "bad report url " + url);
            return -3;
        }
        try {
            // 30 s each for connect and read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", ReportSender.base64Encode(token));
            if (gzip) {
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            // Any HTTP status, 500 included, is returned as is; only exceptions map to -1.
            int code = connection.getResponseCode();
            Logger.debug(TAG, "report sent, http " + code);
            return code;
        } catch (Exception e) {
            Logger.warn(TAG, "report failed: " + e.getMessage());
            return -1;
        } finally {
            // Once opened, the connection is released on every path.
            connection.disconnect();
        }
    }
}
