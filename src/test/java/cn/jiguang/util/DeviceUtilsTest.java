package cn.jiguang.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jiguang.core.Constants;
import cn.jiguang.core.manager.WakeLockManager;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.core.storage.SdkInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Constants.appContext is set for code that reads the static context instead of taking
        // one.
        Constants.appContext = app;
        ConfigStore.init(app);
    }

    @Test
    public void uniqueIdComesFromTheStoreFirstThenIsGenerated() {
        ConfigStore.setKey("stored-id");
        assertEquals("stored-id", DeviceUtils.resolveUniqueId(app));
        // idSource holds the IdSource constant minus one.
        assertEquals(IdSource.CONFIG - 1, DeviceUtils.idSource);
        ConfigStore.clear();
        // With the store cleared, an id is generated. The next call finds it in the store, so the
        // source goes back to CONFIG.
        String generated = DeviceUtils.resolveUniqueId(app);
        assertEquals(IdSource.GENERATED - 1, DeviceUtils.idSource);
        assertNotEquals("", generated);
        assertEquals(generated, DeviceUtils.resolveUniqueId(app));
        assertEquals(IdSource.CONFIG - 1, DeviceUtils.idSource);
    }

    @Test
    public void deviceIdFallsBackToAStableLocalUuid() {
        String id = DeviceUtils.getOrResolveDeviceId(app);
        // 36 characters is the text form of a UUID, 32 hex digits and 4 hyphens. Repeated calls
        // and SdkInfo return the same one.
        assertEquals(36, id.length());
        assertEquals(id, DeviceUtils.getOrResolveDeviceId(app));
        assertEquals(id, SdkInfo.getDeviceId(app));
    }

    @Test
    public void prerequisitesStopAtTheHiddenServiceAction() {
        // The check fails but sets the flags on the way: serviceInPackageProcess true,
        // jobSchedulerEnabled false.
        assertFalse(DeviceUtils.checkPushPrerequisites(app));
        assertTrue(Constants.serviceInPackageProcess);
        assertFalse(Constants.jobSchedulerEnabled);
        // A null context, an empty name or a permission not granted all give false. Only a
        // permission granted through the shadow gives true.
        assertFalse(DeviceUtils.hasPermission(null, "android.permission.INTERNET"));
        assertFalse(DeviceUtils.hasPermission(app, ""));
        assertFalse(DeviceUtils.hasPermission(app, "android.permission.CAMERA"));
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        assertTrue(DeviceUtils.hasPermission(app, "android.permission.INTERNET"));
    }

    @Test
    public void alarmAndWakeLockNeedTheirHiddenServiceNames() {
        // No alarm is scheduled and no wake lock is held. cancelAlarm and releaseWakeLock must not
        // fail when nothing was set up.
        DeviceUtils.scheduleAlarm(app);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        DeviceUtils.cancelAlarm(app);
        DeviceUtils.acquireWakeLock(app);
        assertNull(WakeLockManager.getInstance().getWakeLock());
        DeviceUtils.releaseWakeLock();
        // The network type reads as "" and the network as not connected.
        assertEquals("", DeviceUtils.getNetworkType(app));
        assertFalse(DeviceUtils.isNetworkConnected(app));
    }

    @Test
    public void broadcastsCarryThePackageCategoryAndNeedABundle() {
        // A null bundle sends nothing at all.
        DeviceUtils.sendBroadcastWithBundle(app, "test.ACTION", null);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        DeviceUtils.sendBroadcastWithBundle(app, "test.ACTION", bundle);
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("test.ACTION", sent.getAction());
        // The package name is added as a category, so receivers must filter on it.
        assertTrue(sent.hasCategory(app.getPackageName()));
        assertEquals("v", sent.getStringExtra("k"));
    }

    @Test
    public void versionCodeTakesThreeDigitsSplitByTheHiddenSeparator() {
        // Each digit takes one byte place: "123" gives 65536 + 512 + 3 = 66051. A dotted string
        // fails to parse and throws NumberFormatException.
        assertEquals((1 << 16) + (2 << 8) + 3, DeviceUtils.parseVersionCode("123"));
        try {
            DeviceUtils.parseVersionCode("1.2.3");
            fail("the dots are not the separator");
        } catch (NumberFormatException expected) {
        }
    }
}
