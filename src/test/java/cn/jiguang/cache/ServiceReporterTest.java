package cn.jiguang.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import cn.jiguang.core.storage.ConfigStore;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceReporterTest {
    private Application app;
    private JSONObject queue;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigStore.init(app);
        queue = new JSONObject();
        ReportSender.cachedJson = queue;
    }

    private void drainReporter(ServiceReporter reporter) throws Exception {
        Field field = ServiceReporter.class.getDeclaredField("handler");
        field.setAccessible(true);
        shadowOf(((android.os.Handler) field.get(reporter)).getLooper()).idle();
        Field executor = ReportSender.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get();
    }

    private static ComponentEntry entry(String packageName, String className) {
        ComponentEntry entry = new ComponentEntry();
        entry.packageName = packageName;
        entry.className = className;
        return entry;
    }

    @Test
    public void packageAddedThenRefreshStartsNothingWithoutTheCacheFile() throws Exception {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName()));
        new PushReceiver().onReceive(app, added);
        ServiceReporter reporter = ServiceReporter.getInstance();
        // the receiver handed the package on to the reporter
        assertEquals(app, reporter.context);
        reporter.requestStop();
        drainReporter(reporter);
        // the component list's cache file name and URL are hidden: the entry is not kept,
        // the refresh fetches nothing, so no service is started and nothing is reported
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(queue.optJSONArray(ReportSender.strings[13]));
    }

    @Test
    public void listedServicesAreStartedAndReported() throws Exception {
        ServiceReporter reporter = ServiceReporter.getInstance();
        reporter.setContext(app);
        Method start = ServiceReporter.class.getDeclaredMethod("startServices", ArrayList.class);
        start.setAccessible(true);
        start.invoke(reporter, new ArrayList<>(Arrays.asList(entry(app.getPackageName(), PushService.class.getName()),
                entry("", "no.Package"))));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        drainReporter(reporter);
        assertEquals(1, queue.getJSONArray(ReportSender.strings[13]).length());
    }

    @Test
    public void entriesAreEqualByPackageAndClass() {
        assertEquals(entry("a", "b"), entry("a", "b"));
        assertFalse(entry("a", "b").equals(entry("a", "c")));
        assertTrue(new ArrayList<>(Arrays.asList(entry("a", "b"))).contains(entry("a", "b")));
    }
}
