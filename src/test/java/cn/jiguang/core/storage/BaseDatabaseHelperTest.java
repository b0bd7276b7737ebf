package cn.jiguang.core.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseDatabaseHelperTest {

    static final class Helper extends BaseDatabaseHelper {
        Helper(Context context) {
            super(context, "test.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE t (v TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Test
    public void lastReleaseClosesAndReaderIsSeparate() {
        Helper helper = new Helper(RuntimeEnvironment.getApplication());
        assertTrue(helper.acquire(true));
        assertTrue(helper.acquire(true));
        SQLiteDatabase writer = helper.getWritableDatabase();
        helper.release(true);
        assertTrue(writer.isOpen());
        helper.release(true);
        assertFalse(writer.isOpen());

        assertTrue(helper.acquire(false));
        SQLiteDatabase reader = helper.getReadableDatabase();
        assertTrue(reader.isReadOnly());
        assertNotSame(reader, helper.getWritableDatabase());
        helper.close();
        assertTrue(reader.isOpen());
        helper.release(false);
        assertFalse(reader.isOpen());
    }
}
