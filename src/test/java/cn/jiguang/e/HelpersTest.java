package cn.jiguang.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.jiguang.executor.ThreadManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void readingAndZippingStopAtTheHiddenCharsetName() throws Exception {
        // readLines returns an empty list here even though the input has lines.
        assertTrue(FileUtils.readLines(new ByteArrayInputStream("one\n\ntwo\n".getBytes())).isEmpty());
        File dir = Files.createTempDirectory("zip").toFile();
        File source = new File(dir, "a.txt");
        Files.write(source.toPath(), "a".getBytes());
        File zip = new File(dir, "out.zip");
        // An empty list still writes a non-empty file, since a zip holds an end record even with
        // no entries.
        FileUtils.zip(Collections.<File>emptyList(), zip);
        assertTrue(zip.length() > 0);
        try {
            // A real entry fails when its name is encoded, so the exception reaches the caller.
            FileUtils.zip(Collections.singletonList(source), zip);
            fail("the entry name's charset is hidden");
        } catch (UnsupportedEncodingException expected) {
        }
    }

    @Test
    public void trustManagerRefusesWithoutItsCertificate() {
        PinnedTrustManager manager = new PinnedTrustManager();
        try {
            // A null chain and an empty chain are both refused with CertificateException.
            manager.checkServerTrusted(null, "RSA");
            fail();
        } catch (CertificateException expected) {
        }
        try {
            manager.checkServerTrusted(new X509Certificate[0], "RSA");
            fail();
        } catch (CertificateException expected) {
        }
        assertEquals(0, manager.getAcceptedIssuers().length);
        // a session whose peer is not verified is refused, as is every host while the flag is set
        SSLSession unverified = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) -> {
                    throw new SSLPeerUnverifiedException("no peer");
                });
        // Every method of this session throws, so verify gets no peer and returns false.
        assertFalse(manager.verify("host", unverified));
        // rejectHosts is static, so it is set back to false below to keep later tests unaffected.
        PinnedTrustManager.rejectHosts = true;
        assertFalse(manager.verify("host", null));
        PinnedTrustManager.rejectHosts = false;
    }

    @Test
    public void threadManagerRunsTasksAfterShutdown() throws Exception {
        CountDownLatch ran = new CountDownLatch(2);
        ThreadManager.getInstance().execute(ran::countDown);
        // A task given after shutdown still runs. The latch needs both tasks to count down within
        // 5 seconds.
        ThreadManager.getInstance().shutdown();
        ThreadManager.getInstance().execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // A null executor is accepted without an exception.
        ThreadManager.shutdownExecutor(null);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        ThreadManager.shutdownExecutor(executor);
        assertTrue(executor.isShutdown());
    }
}
