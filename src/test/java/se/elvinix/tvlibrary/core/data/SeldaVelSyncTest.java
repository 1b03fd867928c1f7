package se.elvinix.tvlibrary.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.db.ChannelContract;
import app.db.ProgramContract;
import app.db.RecordedProgramContract;
import app.contenturi.TimerContract;
import app.iptv.model.Programme;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A SeldaVel source (type 32) with its PIN, against the stand-in stubs/seldavel/seldavel.py. */
@RunWith(RobolectricTestRunner.class)
public class SeldaVelSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Process server;

    @After
    public void stop() {
        server.destroy();
    }

    @Test
    public void theSyncsStoreItsChannelsListingsAndRecordingsAndItsChannelStreams() throws Exception {
        File dir = Files.createTempDirectory("seldavel").toFile();
        Files.write(new File(dir, "news.ts").toPath(), new byte[188]);
        long now = System.currentTimeMillis() / 1000;
        Files.write(new File(dir, "data.json").toPath(), ("{\"pin\":\"1234\",\"channels\":[{\"id\":\"7001\",\"number\":1,\"name\":\"News One\",\"file\":\"news.ts\"}],"
                + "\"listings\":[{\"id\":\"1\",\"channel\":\"7001\",\"start\":" + (now - 600) + ",\"stop\":" + (now + 3000) + ",\"name\":\"News\"}],"
                + "\"recordings\":[{\"id\":\"501\",\"channel\":\"7001\",\"start\":" + (now - 9000) + ",\"stop\":" + (now - 5400) + ",\"name\":\"Old News\"},"
                + "{\"id\":\"502\",\"channel\":\"7001\",\"start\":" + (now + 9000) + ",\"stop\":" + (now + 12600) + ",\"name\":\"Late News\"}]}").getBytes());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder("python3", "../stubs/seldavel/seldavel.py", new File(dir, "data.json").getPath(), String.valueOf(port)).start();
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        TestWorkManager.start(context);
        TvSettings settings = new TvSettings(context);
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.commit();
        settings.saveSource(1, 32, true, "Recorder", "http://127.0.0.1", null, port, null, null, null, null, "1234", null, null, null, null);

        // the EPG sync's end starts the DVR sync
        context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_EPG_SYNC").setClass(context, TaskReceiver.class));
        for (int i = 0; i < 300 && count(TimerContract.timerUri) + count(RecordedProgramContract.CONTENT_URI) < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(1, count(ChannelContract.CONTENT_URI));
        assertEquals(1, count(ProgramContract.CONTENT_URI));
        assertEquals(1, count(RecordedProgramContract.CONTENT_URI));
        assertEquals(1, count(TimerContract.timerUri));

        BlockingQueue<Programme> stream = new LinkedBlockingQueue<>();
        ChannelKind.createRecord(context, settings, null, 1).loadEpgEntries("7001", stream::add);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.poll(20, TimeUnit.SECONDS).title).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentLength() == 188);
    }

    private int count(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
