package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.jiguang.b.service.ServiceStateManager;
import cn.jiguang.b.service.SessionController;
import cn.jiguang.service.LoopbackPushServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start as Android runs it: the service is started, the heartbeat alarm fires, a network
 * broadcast arrives, the service is stopped. The stand-in push server listens on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private LoopbackPushServer server;

    @Before
    public void startServer() throws Exception {
        // The UDP port is fixed at 19000, and the TCP port is chosen by the system. The heartbeat
        // is 60 s and the report URL is empty.
        server = new LoopbackPushServer(19000, 60, "").start();
        System.setProperty("push.server.host", "127.0.0.1");
        // The TCP port is known only after binding, so it is published here, after the server
        // starts.
        System.setProperty("push.server.port", String.valueOf(server.getTcpPort()));
    }

    @After
    public void stopServer() {
        // stop closes both sockets, so the next test can bind UDP port 19000 again.
        server.stop();
    }

    private static Intent nextStartedService(Application app) {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startAlarmNetworkAndStopReachTheController() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PushService> service = Robolectric.buildService(PushService.class,
                new Intent(app, PushService.class)).create().startCommand(0, 1);

        // Each receiver turns its broadcast into a started-service intent, which is handed back to
        // startCommand. The start ids rise 1, 2, 3 as Android would issue them.
        new AlarmReceiver().onReceive(app, new Intent());
        Intent alarm = nextStartedService(app);
        assertEquals(PushService.ACTION_HEARTBEAT, alarm.getAction());
        service.withIntent(alarm).startCommand(0, 2);

        new PushReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent network = nextStartedService(app);
        assertEquals(PushService.ACTION_NETWORK, network.getAction());
        service.withIntent(network).startCommand(0, 3);

        // message 1001 runs the INIT step: the init check finds the service declared
        for (int i = 0; i < 100 && !ServiceStateManager.isReady(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ServiceStateManager.isReady());
        service.destroy();

        // the connectivity service's name is a hidden string, so the network check fails
        // and no connection is started: the stand-in server sees nothing
        assertEquals(0L, SessionController.getSessionId());
        assertTrue(server.events.isEmpty());
        System.out.println("run ended: no connection started, DeviceUtils.isNetworkConnected is false"
                + " because the connectivity service name is hidden");
    }
}
