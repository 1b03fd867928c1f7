package app.landavo;

import static host.StandIns.count;
import static host.StandIns.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.contenturi.ScheduleContract;
import app.contenturi.TimerContract;
import app.db.ChannelContract;
import app.db.ProgramContract;
import app.db.RecordedProgramContract;
import app.epg2.EpgSource;
import app.iptv.model.ProgramEntry;
import app.iptv.model.Programme;
import app.iptv.model.RecordingEntry;
import app.playback.LivePlayer;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;
import app.wiring.BillingResultHandler;

import host.StandIns;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.elvinix.tvlibrary.core.data.DvrSyncService;
import se.elvinix.tvlibrary.core.data.EpgSyncService;

/** LandaVo sources (types 1 and 2) set in the settings, against stubs/landavo/landavo.py and a copy of its example.json. */
@RunWith(RobolectricTestRunner.class)
public class LandaVoBackendTest {
    private File data;
    private Process server;
    private int port;
    private Object earlierWorkManager;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startTheStandIn() throws Exception {
        data = StandIns.exampleCopy("landavo");
        File dir = data.getParentFile();
        new File(dir, "media").mkdir();
        byte[] wav = new byte[44 + 32000]; // two seconds of a WAV stream: 16000 bytes a second
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(28, 16000).putShort(32, (short) 2);
        Files.write(new File(dir, "media/news1.ts").toPath(), wav);
        port = StandIns.freePort();
        server = StandIns.start("landavo/landavo.py", data.getPath(), String.valueOf(port));
        earlierWorkManager = StandIns.startWorkManager();
    }

    @After
    public void stopTheStandIn() throws Exception {
        server.destroy();
        StandIns.swapWorkManager(earlierWorkManager);
    }

    private EpgSource source(int type) {
        TvSettings settings = StandIns.listedSource();
        settings.saveSource(1, type, true, "LandaVo", "http://127.0.0.1", null, port,
                null, null, null, null, null, null, null, null, null);
        return ChannelKind.createRecord(context, settings, null, 1);
    }

    /** The EPG sync fills channels and programs; a timer and a series added by EPG are kept by the server, a schedule removed; the DVR sync lists the timers, schedules and the recording. */
    @Test
    public void channelsProgramsTimersAndRecordingsComeFromTheStandIn() throws Exception {
        EpgSource source = source(1);
        sync("TASK_START_EPG_SYNC", EpgSyncService.class);
        assertEquals(2, count(ChannelContract.CONTENT_URI));
        assertEquals(5, count(ProgramContract.CONTENT_URI));

        BlockingQueue<Object> added = new LinkedBlockingQueue<>();
        source.searchPrograms("c2", "p5", "Another Film", null, null, null, null, null, null, null, null, null, added::add);
        assertTrue(added.poll(20, TimeUnit.SECONDS) instanceof ProgramEntry);
        assertTrue(new String(Files.readAllBytes(data.toPath())).contains("\"program\": \"p5\""));
        source.scheduleRecording("c1", "p1", "Morning News", null, null, null, null, null, null, null, null, null, null, null, added::add);
        assertTrue(added.poll(20, TimeUnit.SECONDS) instanceof RecordingEntry); // a series: both airings of the news
        source.deleteRecording(null, "s2", true, added::add); // the late show's schedule
        assertEquals(Boolean.TRUE, added.poll(20, TimeUnit.SECONDS));

        sync("TASK_START_DVR_SYNC", DvrSyncService.class);
        assertEquals(4, count(TimerContract.timerUri));
        assertEquals(3, count(ScheduleContract.scheduleUri));
        assertEquals(1, count(RecordedProgramContract.CONTENT_URI));
    }

    /** The server edition's channel streams from the URL play_channel answers, from where the player seeks, until it stops it. */
    @Test
    public void aServerChannelStreamsUntilStopped() throws Exception {
        EpgSource source = source(2);
        sync("TASK_START_EPG_SYNC", EpgSyncService.class);
        assertEquals(5, count(ProgramContract.CONTENT_URI));

        BlockingQueue<Programme> stream = new LinkedBlockingQueue<>();
        source.loadEpgEntries("c1", stream::add);
        Programme programme = stream.poll(20, TimeUnit.SECONDS);
        assertEquals(200, status(programme.title));
        source.findRecordingKey(1000L, programme.channelId); // a second into the stream
        assertEquals(44 + 16000, new URL(programme.title).openConnection().getContentLengthLong());

        LivePlayer player = new LivePlayer(context);
        player.status = 4;
        source.loadImages(programme.channelId, new BillingResultHandler(player));
        for (int i = 0; i < 100 && player.status != 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(404, status(programme.title));
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
