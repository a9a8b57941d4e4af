package com.welvetix.zoopandroidsdk.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.welvetix.zoopandroidsdk.ZoopAPI;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Where the SDK's parameters are written, replaced and deleted, in a database of this version or
 * of an earlier one.
 */
@RunWith(RobolectricTestRunner.class)
public class ParameterStoreTest {

    private final APIParameters parameters = APIParameters.getInstance();

    @Before
    public void freshStore() throws Exception {
        dropStore();
        ZoopAPI.setApplicationContext(RuntimeEnvironment.getApplication());
        parameters.resetSetId(null);
    }

    /**
     * The SDK keeps its database helper in a static field, which outlives each test's application:
     * dropped here, the next use starts with an empty store, as on a first start.
     */
    public static void dropStore() throws Exception {
        Field helper = ZoopAPIDBOpenHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((ZoopAPIDBOpenHelper) helper.get(null)).close();
        }
        helper.set(null, null);
    }

    @Test
    public void withNoSetPutsAndDeletesTakeTheGlobalRow() {
        parameters.putStringParameter("k", "v");
        parameters.deleteParameter("k");
        assertNull(parameters.getStringParameter("k"));
    }

    @Test
    public void aTimestampedValueReplacesOnlyAnOlderPut() {
        parameters.updateOrInsertParameterWithTimestamp("k", "default", "2025-01-01T00:00:00+00:00", false, true);
        parameters.putStringParameter("k", "local");

        parameters.updateOrInsertParameterWithTimestamp("k", "older", "2000-01-01T00:00:00+00:00", false, true);
        assertEquals("local", parameters.getStringParameter("k"));
        parameters.updateOrInsertParameterWithTimestamp("k", "newer", "2999-01-01T00:00:00+00:00", false, true);
        assertEquals("newer", parameters.getStringParameter("k"));
    }

    @Test
    public void aDatabaseOfAnEarlierVersionGetsTheCurrentLayout() {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("zoopAPIDB_v1.1.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE ZoopParameters (name TEXT NOT NULL, value TEXT)");
        old.setVersion(2);
        old.close();

        parameters.putGlobalStringParameter("k", "v");
        assertEquals("v", parameters.getGlobalStringParameter("k"));
    }
}
