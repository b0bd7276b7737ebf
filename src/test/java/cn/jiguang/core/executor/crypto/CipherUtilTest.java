package cn.jiguang.core.executor.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cn.jiguang.core.storage.ConfigStore;

import java.io.UnsupportedEncodingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CipherUtilTest {
    private static final String KEY = "0123456789abcdef";

    @Test
    public void keysOfTheWrongLengthAreRefused() throws Exception {
        assertNull(CipherUtil.encrypt("text", "short"));
        assertNull(CipherUtil.decrypt("text", null));
        assertNull(CipherUtil.decrypt("text", "short"));
    }

    @Test
    public void cipherAndCharsetNamesAreHiddenSoEachCallEndsEarly() {
        try {
            CipherUtil.encrypt("text", KEY);
            fail("the key's charset name is hidden");
        } catch (UnsupportedEncodingException expected) {
        } catch (Exception other) {
            fail(other.toString());
        }
        assertNull(CipherUtil.decrypt("dGV4dA==", KEY));
        assertNull(CipherUtil.decryptData(KEY, new byte[16]));
        ConfigStore.init(RuntimeEnvironment.getApplication());
        CipherUtil.setTimeOffset(1234);
        assertNull(CipherUtil.encryptPacket(new byte[40], 0));
        assertNull(CipherUtil.encryptPacket(new byte[40], 1));
        // the key is a digest whose algorithm name is hidden, so it is empty whatever the time
        assertEquals("", CipherUtil.getCurrentKey());
    }
}
