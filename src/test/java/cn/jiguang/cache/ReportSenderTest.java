package cn.jiguang.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.jiguang.core.storage.ConfigStore;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportSenderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigStore.init(app);
        ReportSender.cachedJson = null;
    }

    private static void drainQueue() throws Exception {
        Field field = ReportSender.class.getDeclaredField("executor");
        field.setAccessible(true);
        ((ExecutorService) field.get(null)).submit(() -> { }).get();
    }

    @Test
    public void submittedRecordIsQueuedButNeverUploaded() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
            assertEquals(url, ReportSender.setBaseUrl(url));
            assertTrue(ReportSender.isBaseUrl(url));
            JSONObject queue = new JSONObject();
            ReportSender.cachedJson = queue;
            ReportSender.submitObject(app, new JSONObject().put("type", "test"));
            drainQueue();
            // processReports stops at the network check (hidden service name): the record stays queued
            JSONArray pending = queue.getJSONArray(ReportSender.strings[13]);
            assertEquals("test", pending.getJSONObject(0).getString("type"));
            // and HttpSender, reached directly, finds no report URL: the primary host name is hidden
            assertEquals(-2, HttpSender.send(app, queue, true));
            assertEquals(0, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chunkingSkipsRecordsWhoseCharsetIsHidden() throws Exception {
        Method split = ReportSender.class.getDeclaredMethod("splitIntoChunks", JSONArray.class, int.class);
        split.setAccessible(true);
        JSONArray records = new JSONArray().put(new JSONObject().put("a", 1)).put(new JSONObject().put("b", 2));
        assertTrue(((ArrayList<JSONArray>) split.invoke(null, records, 40960)).isEmpty());
        assertTrue(((ArrayList<JSONArray>) split.invoke(null, new JSONArray(), 40960)).isEmpty());
    }

    @Test
    public void trimCacheDropsEverythingOnlyPastTheTotalLimit() throws Exception {
        ReportSender.trimCache(app, 10);
        assertNull(ReportSender.cachedJson);
        JSONObject cache = new JSONObject().put(ReportSender.strings[13], new JSONArray().put(new JSONObject().put("a", 1)));
        ReportSender.cachedJson = cache;
        ReportSender.trimCache(app, 1000);
        assertSame(cache, ReportSender.cachedJson);
        ReportSender.trimCache(app, 204800);
        assertNull(ReportSender.cachedJson);
    }

    @Test
    public void tokensNeedASavedTimeAndADigest() {
        assertNull(ReportSender.getAuthToken());
        assertNull(ReportSender.getSignedToken("{}", 0));
        assertNull(ReportSender.getSignedToken("", 0));
        ConfigStore.setLastTime(1234L);
        assertEquals(1234L, ConfigStore.getUid());
        // with a time the token is signed by a digest whose name is hidden, so it is still null
        assertNull(ReportSender.getAuthToken());
        assertNull(ReportSender.getSignedToken("{}", 0));
        assertEquals("", ReportSender.setBaseUrl(""));
        assertFalse(ReportSender.isBaseUrl(""));
    }
}
