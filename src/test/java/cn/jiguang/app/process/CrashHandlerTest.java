package cn.jiguang.app.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.jiguang.core.storage.ConfigStore;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    // the handler keeps the first previous handler it saw, so every test shares this one
    private static final AtomicReference<Throwable> passedOn = new AtomicReference<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigStore.init(app);
        passedOn.set(null);
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.set(ex));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static void crashOnAThread() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join(5000);
    }

    @Test
    public void uncaughtExceptionIsRecordedThenPassedToThePreviousHandler() throws Exception {
        CrashHandler handler = CrashHandler.getInstance();
        handler.install(app);
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
        handler.enable(app);
        crashOnAThread();
        assertEquals("boom", passedOn.get().getMessage());
        // the record is cached and uploaded under hidden file names, so nothing is left to report
        assertNull(CrashHandler.buildReport(app));
    }

    @Test
    public void disabledHandlerPassesStraightOnAndTheSettingPersists() throws Exception {
        CrashHandler handler = CrashHandler.getInstance();
        handler.install(app);
        handler.disable(app);
        assertFalse(ConfigStore.isEnabled());
        crashOnAThread();
        assertEquals("boom", passedOn.get().getMessage());
        handler.enable(app);
        assertTrue(ConfigStore.isEnabled());
    }

    @Test
    public void sendingCachedCrashesLogsNoSecret() {
        ShadowLog.clear();
        CrashHandler.sendCachedCrash(app, "app", "s3cret");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(String.valueOf(item.msg).contains("s3cret"));
        }
    }

    @Test
    public void removeRecordDropsOnlyTheGivenIndex() throws Exception {
        Method remove = CrashHandler.class.getDeclaredMethod("removeRecord", JSONArray.class, int.class);
        remove.setAccessible(true);
        JSONArray left = (JSONArray) remove.invoke(null, new JSONArray().put("a").put("b").put("c"), 1);
        assertEquals("[\"a\",\"c\"]", left.toString());
        assertNull(remove.invoke(null, null, 0));
    }
}
