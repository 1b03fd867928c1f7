package se.elvinix.tvlibrary.core.player;

import android.os.Environment;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DvrRecordingSafTest {
    /** A SAF folder (the device's documents provider): the timers, recordings and .ts files lie in its folder of the shared storage. */
    @Test
    public void aTimerDueNowRecordsIntoASafFolder() throws Exception {
        Robolectric.setupContentProvider(ExternalStorageProvider.class, ExternalStorageProvider.AUTHORITY);
        DvrRecordingServiceTest.record("content://com.android.externalstorage.documents/tree/primary:Recordings",
                new File(Environment.getExternalStoragePublicDirectory(null), "Recordings"));
    }
}
