package cn.jiguang.app.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import cn.jiguang.cache.ReportSender;
import cn.jiguang.core.storage.ConfigStore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppListSyncTaskTest {
    private Application app;
    private JSONObject queue;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigStore.init(app);
        for (String name : new String[] {"kept.app", "new.app"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        queue = new JSONObject();
        ReportSender.cachedJson = queue;
    }

    private JSONArray queued() throws Exception {
        Field field = ReportSender.class.getDeclaredField("executor");
        field.setAccessible(true);
        ((ExecutorService) field.get(null)).submit(() -> { }).get();
        return queue.optJSONArray("");
    }

    @Test
    public void firstRunOnlySavesTheInstalledList() throws Exception {
        AppListSyncTask task = new AppListSyncTask(app, app.getPackageName());
        task.start();
        task.join(5000);
        // the list cache's file name is hidden, so every run is a first run: nothing is reported
        assertNull(queued());
    }

    @Test
    public void syncReportsInstallsAndUninstallsButNotTheAppItself() throws Exception {
        Method sync = AppListSyncTask.class.getDeclaredMethod("syncApps", HashSet.class);
        sync.setAccessible(true);
        HashSet<String> cached = new HashSet<>(Arrays.asList("gone.app", "kept.app", app.getPackageName()));
        sync.invoke(new AppListSyncTask(app, app.getPackageName()), cached);
        JSONArray records = queued();
        TreeSet<String> changes = new TreeSet<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            changes.add(record.getString("type") + " " + record.getString("package"));
        }
        assertEquals(new TreeSet<>(Arrays.asList("app_add new.app", "app_remove gone.app")), changes);
    }
}
