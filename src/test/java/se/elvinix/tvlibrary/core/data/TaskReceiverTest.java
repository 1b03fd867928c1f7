package se.elvinix.tvlibrary.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskReceiverTest {
    @Test
    public void anEpgSyncBroadcastEnqueuesTheEpgSyncWork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestWorkManager.start(context);
        Intent intent = new Intent("se.elvinix.intent.TASK_START_EPG_SYNC").setClass(context, TaskReceiver.class);
        intent.putExtra("sync_tag", "test-sync");
        intent.putExtra("sync_source_id", 128);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        List<WorkInfo> work = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(EpgSyncService.class.getName()).get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains("test-sync"));
    }

    @Test
    public void aFinishedDvrSyncStartsNoOther() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestWorkManager.start(context);
        context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_DVR_SYNC").setClass(context, TaskReceiver.class));
        Set<Object> runs = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(DvrSyncService.class.getName()).get())
                if (info.getState().isFinished())
                    runs.add(info.getId());
        }
        assertEquals(1, runs.size());
    }
}
