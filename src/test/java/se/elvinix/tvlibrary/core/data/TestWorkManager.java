package se.elvinix.tvlibrary.core.data;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

/**
 * Starts WorkManager for a test's application, as the manifest's startup provider does on a device.
 * Robolectric keeps one class loader for all tests, so WorkManager's instance (and the startup
 * provider's record of it) would outlive the test that made it: the next test gets a new one.
 */
final class TestWorkManager {
    static void start(Context context) throws Exception {
        for (String name : new String[] {"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(context, new Configuration.Builder().build());
    }
}
