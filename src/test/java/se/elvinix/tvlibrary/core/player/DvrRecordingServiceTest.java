package se.elvinix.tvlibrary.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import androidx.work.WorkManager;

import app.db.ChannelContract;
import app.epg2.EpgSource;
import app.recording.Recording;
import app.recording.RecordingStore;
import app.recording.Timer;
import app.recording.TimerRepository;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DvrRecordingServiceTest {
    @Test
    public void aTimerDueNowRecordsTheStreamIntoTheDvrFolder() throws Exception {
        File folder = Files.createTempDirectory("dvr").toFile();
        // The folder lies on the device's mounted storage
        ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_MOUNTED);
        record(folder.getPath(), folder);
    }

    /** Records a timer due now of a synced M3U source whose DVR location is location (the folder holding its files). */
    static void record(String location, File folder) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String base = serve();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        TvSettings settings = new TvSettings(context);
        android.content.SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.putString("1_dvr_location", location).commit();
        settings.saveSource(1, 64, true, "Home", base + "/list.m3u", null, 80, null, null, null, null, null, null, null, null, null);
        context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_EPG_SYNC").setClass(context, TaskReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && !WorkManager.getInstance(context).getWorkInfosForUniqueWork(EpgSyncService.class.getName()).get().get(0).getState().isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        String channelId;
        try (Cursor cursor = context.getContentResolver().query(ChannelContract.CONTENT_URI, new String[] {"channel_id"}, null, null, null)) {
            cursor.moveToFirst();
            channelId = cursor.getString(0);
        }

        // A timer on now: adding it starts the recording (TASK_START_RECORDING to TaskReceiver)
        EpgSource source = ChannelKind.createRecord(context, settings, null, 1);
        Timer.TimerBuilder timer = new Timer.TimerBuilder();
        timer.channelId = channelId;
        timer.name = "Morning news";
        timer.start = System.currentTimeMillis() - 1000;
        timer.stop = System.currentTimeMillis() + 10000; // long enough for a loaded machine to fetch some of it
        new TimerRepository(context, source).addTimer(timer.build());
        // The timer is deleted before the finished recording is stored with its file's address
        List<Recording> recordings = null;
        for (int i = 0; i < 600 && (!new TimerRepository(context, source).loadTimers().isEmpty()
                || (recordings = new RecordingStore(context, source).loadRecordings()).isEmpty() || recordings.get(0).getUrl() == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }

        assertEquals(1, recordings.size());
        File file = new File(folder, new File(recordings.get(0).getUrl()).getName());
        assertTrue(file.getName().matches("Morning_news_\\d{4}_\\d{8}\\.ts") && file.length() > 1000);
    }

    /** Serves a one-channel playlist and, at any other path, a minute of WAV silence; returns its address. */
    private static String serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] list = ("#EXTM3U\n#EXTINF:-1,News One\n" + base + "/news1.ts\n").getBytes();
        ByteBuffer wav = ByteBuffer.allocate(960044).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(960036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(960000);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u") ? list : wav.array();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return base;
    }
}
