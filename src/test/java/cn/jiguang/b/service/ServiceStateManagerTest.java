package cn.jiguang.b.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import cn.jiguang.core.Constants;
import cn.jiguang.core.storage.ConfigStore;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceStateManagerTest {

    @Test
    public void receiversFollowTheSwitchAndTheInitCheckSetsTheState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Constants.appContext = app;
        ConfigStore.init(app);
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, PushReceiver.class);
        ComponentName alarm = new ComponentName(app, AlarmReceiver.class);
        ServiceStateManager.setReceiversEnabled(app, false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alarm));
        ServiceStateManager.setReceiversEnabled(app, true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alarm));

        // the activity service's name is hidden: the process name is not found
        assertEquals("", ServiceStateManager.getCurrentProcessName(app));

        ServiceStateManager.initState = -1;
        ServiceStateManager.scheduleInit();
        for (int i = 0; i < 100 && ServiceStateManager.initState == -1; i++) {
            Thread.sleep(100);
        }
        assertTrue(ServiceStateManager.isReady());
    }
}
