package app.dvr2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.db.ChannelContract;
import app.db.ProgramContract;
import app.settings.TvSettings;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;

/** A Tvheadend source (type 8) set in the settings syncs the channels and EPG of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TvheadendProviderTest {
    @Test
    public void anEpgSyncFillsChannelsAndProgramsFromTheTvheadendStandIn() throws Exception {
        File data = File.createTempFile("tvheadend", ".json");
        Files.copy(new File("../stubs/tvheadend/example.json").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Context context = RuntimeEnvironment.getApplication();
        Process server = new ProcessBuilder("python3", "../stubs/tvheadend/tvheadend.py", data.getPath(), String.valueOf(port)).inheritIO().start();
        try {
            for (int i = 0; i < 50; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    Thread.sleep(100);
                }
            }
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
            TvSettings settings = new TvSettings(context);
            SharedPreferences.Editor editor = settings.preferences.edit();
            settings.addSourceId(editor, 1);
            editor.commit();
            settings.saveSource(1, 8, true, "Tvheadend", "http://127.0.0.1", null, port,
                    true, null, null, "admin", "secret", null, null, null, null);

            context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_EPG_SYNC").setClass(context, TaskReceiver.class));
            for (int i = 0; i < 200 && !finished(context); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
        } finally {
            server.destroy();
        }
        assertEquals(2, count(context, ChannelContract.CONTENT_URI));
        assertEquals(3, count(context, ProgramContract.CONTENT_URI));
    }

    private static boolean finished(Context context) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(EpgSyncService.class.getName()).get();
        return !work.isEmpty() && work.get(0).getState().isFinished();
    }

    private static int count(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
