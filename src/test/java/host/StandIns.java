package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.settings.TvSettings;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import se.elvinix.tvlibrary.core.data.TaskReceiver;

/** What the tests against the stand-ins in stubs/ share: the stand-in's data and process, the source, WorkManager, the syncs and the rows they store. */
public final class StandIns {
    private StandIns() {
    }

    /** A copy of stubs/NAME/example.json: data.json in a folder of its own. */
    public static File exampleCopy(String name) throws IOException {
        File data = new File(Files.createTempDirectory(name).toFile(), "data.json");
        Files.copy(new File("../stubs/" + name + "/example.json").toPath(), data.toPath());
        return data;
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts python3 ../stubs/SCRIPT with the arguments (the last one a port) and waits until 127.0.0.1 answers on that port. */
    public static Process start(String script, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "../stubs/" + script));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", Integer.parseInt(args[args.length - 1]))) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        return process;
    }

    /** The settings, with source 1 listed as the wizard lists a source it saves. */
    public static TvSettings listedSource() {
        TvSettings settings = new TvSettings(RuntimeEnvironment.getApplication());
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.commit();
        return settings;
    }

    /** WorkManager keeps its instance in statics across the tests of one JVM, tied to an earlier test's application: sets this one (null: none), returns the earlier. */
    public static Object swapWorkManager(Object instance) throws Exception {
        Object earlier = null;
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            earlier = field.get(null);
            field.set(null, instance);
        }
        return earlier;
    }

    /** Starts a WorkManager of the test's own, as the manifest's startup provider does on a device; returns the earlier one. */
    public static Object startWorkManager() throws Exception {
        Object earlier = swapWorkManager(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new androidx.work.Configuration.Builder().build());
        return earlier;
    }

    /** Sends the se.elvinix.intent.TASK broadcast (as the timer screens ask, sync_override_start: the test changed a timer) and waits until the worker's unique work has finished. */
    public static void sync(String task, Class<?> worker) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent("se.elvinix.intent." + task).setClass(context, TaskReceiver.class).putExtra("sync_override_start", 0));
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(worker.getName()).get();
            if (!work.isEmpty() && work.get(0).getState().isFinished()) {
                return;
            }
            Thread.sleep(100);
        }
    }

    public static int count(Uri uri) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
