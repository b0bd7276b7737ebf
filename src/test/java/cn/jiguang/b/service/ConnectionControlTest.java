package cn.jiguang.b.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.jiguang.core.Constants;
import cn.jiguang.core.storage.ConfigStore;
import cn.jiguang.core.storage.SdkInfo;
import cn.jiguang.service.LoopbackPushServer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionControlTest {

    private static SessionController startController() {
        Application app = RuntimeEnvironment.getApplication();
        Constants.appContext = app;
        ConfigStore.init(app);
        SessionController controller = SessionController.getInstance();
        controller.init(app);
        return controller;
    }

    @Test
    public void connectionThreadReachesServerThenReportsDisconnect() throws Exception {
        LoopbackPushServer server = new LoopbackPushServer(19000, 60, "").start();
        try {
            SessionController controller = startController();
            ConnectionControl worker = new ConnectionControl(controller.context, controller.handler);
            controller.worker = worker;
            worker.start();
            for (int i = 0; i < 100 && (!server.events.contains("closed") || controller.failCount == 0); i++) {
                Thread.sleep(100);
            }
            // server info over UDP, then the TCP connection; the register packet is never sent
            // because its encryption needs the hidden cipher name, so the thread reports a disconnect
            assertEquals(Arrays.asList("server-info", "connect", "closed"), server.events);
            // the fetched reply is kept for the next fetch on the same network
            assertNotNull(SdkInfo.getCachedServerInfo());
            assertEquals(0L, ConnectionControl.sessionId.get());
            assertEquals(1, controller.failCount);
            assertFalse(controller.handler.hasMessages(1011));
        } finally {
            server.stop();
        }
    }

    @Test
    public void heartbeatIsSkippedWithin18SecondsUnlessForced() {
        SessionController controller = startController();
        controller.handler.sendEmptyMessageDelayed(1005, 60000L);
        controller.lastActivityTime = System.currentTimeMillis();
        SessionController.sendHeartbeat(controller, false);
        assertTrue(controller.handler.hasMessages(1005));
        SessionController.sendHeartbeat(controller, true);
        assertFalse(controller.handler.hasMessages(1005));
    }

    @Test
    public void serverInfoReplyIsParsedOrRefused() {
        ServerInfo info = new ServerInfo();
        String reply = "127.0.0.1:7000;127.0.0.2:7001;bad;127.0.0.3:x";
        info.parseAddress(reply);
        info.parseBackupAddresses(reply);
        assertFalse(info.isInvalid());
        assertEquals("127.0.0.1", info.getIp());
        assertEquals(7000, info.getPort());
        assertEquals(Arrays.asList("127.0.0.2"), info.getBackupIps());
        assertEquals(Arrays.asList(7001), info.getBackupPorts());

        ServerInfo noPort = new ServerInfo();
        noPort.parseAddress("127.0.0.1:0");
        assertTrue(noPort.isInvalid());
        try {
            new ServerInfo().parseAddress("garbage");
            throw new AssertionError("a reply without a port must not parse");
        } catch (RuntimeException expected) {
        }
        assertTrue(new ServerInfo().isInvalid());
        assertNull(new ServerInfo().getIp());
    }
}
