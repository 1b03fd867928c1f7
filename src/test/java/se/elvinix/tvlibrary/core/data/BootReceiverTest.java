package se.elvinix.tvlibrary.core.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.work.WorkManager;

import app.settings.TvSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    @Test
    public void bootWithASourceEnqueuesTheDvrHomeScreenAndTimerWork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestWorkManager.start(context);
        // A TV device (BootReceiver acts only on one)
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        TvSettings settings = new TvSettings(context);
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.commit();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, BootReceiver.class));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        WorkManager workManager = WorkManager.getInstance(context);
        for (Class<?> worker : new Class<?>[] {DvrSyncService.class, HomeScreenSyncService.class, RescheduleTimersService.class})
            assertEquals(worker.getName(), 1, workManager.getWorkInfosForUniqueWork(worker.getName()).get().size());
    }
}
