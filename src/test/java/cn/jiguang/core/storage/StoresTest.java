package cn.jiguang.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import cn.jiguang.analytics.storage.StatsPrefs;
import cn.jiguang.android.ShareValues;
import cn.jiguang.api.BasePreferenceManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both stores are set up before every test, so each test starts from the store state that
        // init gives.
        ConfigStore.init(app);
        BasePreferenceManager.init(app);
    }

    @Test
    public void configStoreKeepsValuesInMemoryAndFile() {
        ConfigStore.setKey("k");
        assertEquals("k", ConfigStore.getKey());
        // The key set above must still read back after reloading from the application.
        ConfigStore.loadContext(app);
        assertEquals("k", ConfigStore.getKey());
        ConfigStore.putCustom("x", "1");
        assertEquals("1", ConfigStore.getCustom("x"));
        ConfigStore.saveValues(new ShareValues().put("a", "b").put("n", 3));
        // Each default sets the type read back: "" asks for a string and 0 for an int. "none" was
        // never saved, so its default "d" is returned.
        ShareValues read = ConfigStore.getValues(new ShareValues().put("a", "").put("n", 0).put("none", "d"));
        assertEquals("b", read.entries().get("a"));
        assertEquals(3, read.entries().get("n"));
        assertEquals("d", read.entries().get("none"));
    }

    @Test
    public void loginStateFollowsTimeAndTokenAndClears() {
        // every key of the store is a hidden (empty) name: a value of another type reads as the default
        ConfigStore.setKey("token");
        // A token alone is not a login: until a time is saved, uid reads 0 and isLoggedIn is
        // false.
        assertEquals(0L, ConfigStore.getUid());
        assertFalse(ConfigStore.isLoggedIn());
        ConfigStore.setLastTime(9L);
        // getUid returns the value setLastTime just wrote, since both use the same name.
        assertEquals(9L, ConfigStore.getUid());
        assertTrue(ConfigStore.isLoggedIn());
        // clear drops the token and the time, so login and service availability both read false.
        ConfigStore.clear();
        assertFalse(ConfigStore.isLoggedIn());
        assertFalse(ConfigStore.isServiceAvailable());
    }

    @Test
    public void sequenceStepsByParityAndWraps() throws Exception {
        SequenceGenerator.init(app);
        long first = SequenceGenerator.nextSequence();
        long second = SequenceGenerator.nextSequence();
        // An even sequence steps by 1 and an odd one by 2, modulo 32767: 4 gives 5, and 5 gives 7.
        assertEquals((first + (first % 2 == 0 ? 1 : 2)) % 32767, second);
        Field prefs = SequenceGenerator.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        Field strings = SequenceGenerator.class.getDeclaredField("strings");
        strings.setAccessible(true);
        ((SharedPreferences) prefs.get(null)).edit().putLong(((String[]) strings.get(null))[0], 32766L).commit();
        assertEquals(0L, SequenceGenerator.nextSequence());
    }

    @Test
    public void sdkInfoKeepsOneHeartbeatUnitAndCachesServerInfo() {
        assertEquals(290, SdkInfo.getHeartbeatInterval());
        // The setter takes milliseconds and the getter returns seconds: 270 * 1000 ms reads as
        // 270. The default reads as 290.
        SdkInfo.setHeartbeatInterval(270 * 1000L);
        assertEquals(270, SdkInfo.getHeartbeatInterval());
        assertTrue(SdkInfo.isServerInfoExpired());
        SdkInfo.onServerInfoFetched("127.0.0.1:7000");
        assertEquals("127.0.0.1:7000", SdkInfo.getCachedServerInfo());
        assertFalse(SdkInfo.isServerInfoExpired());
        // Only a type that differs from the last one seen counts as a change. The first 1 counts,
        // a repeated 1 does not, and 0 does.
        assertTrue(SdkInfo.isNetworkChanged(1));
        assertFalse(SdkInfo.isNetworkChanged(1));
        assertTrue(SdkInfo.isNetworkChanged(0));
        SdkInfo.clearConnection();
        assertNull(SdkInfo.getCachedServerInfo());
    }

    @Test
    public void statsPrefsReadAnotherTypeAsTheDefault() {
        StatsPrefs.getInstance().putString(app, "k", "text");
        // A string stored under "k" reads as the long default. After putLong, reading "k" as a
        // string gives the string default.
        assertEquals(-1L, StatsPrefs.getInstance().getLong(app, "k", -1L));
        StatsPrefs.getInstance().putLong(app, "k", 5L);
        assertEquals(5L, StatsPrefs.getInstance().getLong(app, "k", -1L));
        assertEquals("d", StatsPrefs.getInstance().getString(app, "k", "d"));
    }
}
