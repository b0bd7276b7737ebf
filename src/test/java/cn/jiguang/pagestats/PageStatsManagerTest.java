package cn.jiguang.pagestats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import cn.jiguang.analytics.storage.StatsPrefs;
import cn.jiguang.core.storage.ConfigStore;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageStatsManagerTest {
    private Application app;
    private Activity activity;
    private PageStatsManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ConfigStore.init(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The singleton is cleared by reflection so each test gets a fresh manager with no
        // records. startCalled is static and is reset the same way.
        Field instance = PageStatsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PageStatsManager.startCalled = false;
        manager = PageStatsManager.getInstance();
    }

    /**
     * Returns once a no-op task submitted after the page calls has run. The assertions rely on the
     * earlier work having finished by then.
     */
    private void drain() throws Exception {
        Field field = PageStatsManager.class.getDeclaredField("executor");
        field.setAccessible(true);
        ((ExecutorService) field.get(manager)).submit(() -> { }).get();
    }

    @Test
    public void pausedActivityLeavesARecordWithItsNameAndDuration() throws Exception {
        manager.onPageResume(activity);
        // The pause comes over a second after the resume, so the recorded duration is at least 1.
        Thread.sleep(1100);
        manager.onPagePause(activity);
        drain();
        assertEquals(1, manager.pageRecords.size());
        assertEquals(Activity.class.getName(), manager.pageRecords.get(0).name);
        assertTrue(manager.pageRecords.get(0).duration >= 1);
        // Pausing saves the end time under strings[16]. A later resume reads that value to decide
        // on a new session.
        assertEquals(manager.endTime, StatsPrefs.getInstance().getLong(app, PageStatsManager.strings[16], -1L));
        assertNotNull(manager.cachedJson);
    }

    @Test
    public void refusedOrUnmatchedCallsLeaveNoRecord() throws Exception {
        // An Application is not an Activity, so the resume is refused and startCalled stays false.
        manager.onPageResume(app);
        assertFalse(PageStatsManager.startCalled);
        // A pause with no resume, and named calls whose names differ, add no record.
        manager.onPagePause(activity);
        manager.onPageResumeNamed(activity, "first");
        manager.onPagePauseNamed(activity, "second");
        drain();
        assertTrue(manager.pageRecords.isEmpty());
    }

    @Test
    public void newSessionOnlyAfterThirtySecondsAway() throws Exception {
        // logged in as the store really holds it: a saved time in the file, a token in memory
        ConfigStore.setKey("token");
        ConfigStore.setLastTime(5L);
        assertTrue(ConfigStore.isLoggedIn());
        // The last end is 10 s ago, so the resume does not mark a new session for reporting.
        StatsPrefs.getInstance().putLong(app, PageStatsManager.strings[16], System.currentTimeMillis() - 10000L);
        manager.onPageResume(activity);
        drain();
        assertFalse(manager.shouldReport);

        // setUp is run again to reset the singleton and the store. The last end is then 40 s ago,
        // past the 30 s gap.
        setUp();
        ConfigStore.setKey("token");
        ConfigStore.setLastTime(5L);
        StatsPrefs.getInstance().putLong(app, PageStatsManager.strings[16], System.currentTimeMillis() - 40000L);
        manager.onPageResume(activity);
        drain();
        assertTrue(manager.shouldReport);
    }
}
