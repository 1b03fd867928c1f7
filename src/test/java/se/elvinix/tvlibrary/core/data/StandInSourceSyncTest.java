package se.elvinix.tvlibrary.core.data;

import static host.StandIns.count;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.db.ChannelContract;
import app.db.ProgramContract;
import app.db.RecordedProgramContract;
import app.contenturi.TimerContract;
import app.iptv.model.Programme;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import host.StandIns;

import java.io.File;
import java.net.HttpURLConnection;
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

/** Sources of types 4 (WelvaZa), 32 (SeldaVel) and 256 (VelreRo) against their stand-ins in stubs/, from the sync broadcast to a channel's stream. */
@RunWith(RobolectricTestRunner.class)
public class StandInSourceSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis() / 1000;
    private Process server;

    @After
    public void stop() {
        server.destroy();
        System.clearProperty("sparkle.velrero.devices");
    }

    @Test
    public void aSeldaVelServerWithItsPinGivesChannelsListingsRecordingsAndAStream() throws Exception {
        int port = spawn("seldavel/seldavel.py", "{\"pin\":\"1234\",\"channels\":[{\"id\":\"7001\",\"number\":1,\"name\":\"News One\",\"file\":\"news.ts\"}],"
                + "\"listings\":[{\"id\":\"1\",\"channel\":\"7001\",\"start\":" + (now - 600) + ",\"stop\":" + (now + 3000) + ",\"name\":\"News\"}],"
                + "\"recordings\":[{\"id\":\"501\",\"channel\":\"7001\",\"start\":" + (now - 9000) + ",\"stop\":" + (now - 5400) + ",\"name\":\"Old News\"},"
                + "{\"id\":\"502\",\"channel\":\"7001\",\"start\":" + (now + 9000) + ",\"stop\":" + (now + 12600) + ",\"name\":\"Late News\"}]}");
        sync(32, "http://127.0.0.1", port, "1234", 4); // the EPG sync's end starts the DVR sync
        assertEquals(1, count(RecordedProgramContract.CONTENT_URI));
        assertEquals(1, count(TimerContract.timerUri));
        assertEquals(188, streamLength("7001"));
    }

    @Test
    public void aWrongPinFailsTheSeldaVelSetupCheck() throws Exception {
        int port = spawn("seldavel/seldavel.py", "{\"pin\":\"1234\"}");
        TvSettings settings = new TvSettings(context);
        settings.saveSource(1, 32, true, "Source", "http://127.0.0.1", null, port, null, null, null, null, "9999", null, null, null, null);
        BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        ChannelKind.createRecord(context, settings, null, 1).loadSchedules((code, details) -> codes.add(code));
        assertEquals(4, (int) codes.poll(20, TimeUnit.SECONDS)); // an IOException: the login failed
    }

    @Test
    public void aVelreRoTunerFoundByDiscoveryGivesItsLineupGuideAndAStream() throws Exception {
        int port = spawn("velrero/velrero.py", "{\"device\":{\"DeviceID\":\"10A0B0C0\",\"ModelNumber\":\"HDHR5-4US\",\"DeviceAuth\":\"a1\"},"
                + "\"channels\":[{\"number\":\"2.1\",\"name\":\"News One\",\"file\":\"news.ts\",\"guide\":[{\"start\":" + (now - 600) + ",\"stop\":" + (now + 3000) + ",\"title\":\"News\"}]}]}");
        System.setProperty("sparkle.velrero.devices", "http://127.0.0.1:" + port + "=1");
        sync(256, null, 0, null, 2);
        assertEquals(188, streamLength("2.1"));
    }

    @Test
    public void aWelvaZaServiceGivesChannelsGuideRecordingsTimersAndAStream() throws Exception {
        int port = spawn("welvaza/welvaza.py", "{\"channels\":[{\"id\":\"101\",\"nr\":1,\"name\":\"News One\",\"epgid\":\"9001\",\"file\":\"news.ts\"}],"
                + "\"epg\":[{\"id\":\"1\",\"channel\":\"101\",\"start\":" + (now - 600) + ",\"stop\":" + (now + 3000) + ",\"title\":\"News\"}],"
                + "\"recordings\":[{\"id\":\"1\",\"channel\":\"101\",\"start\":" + (now - 9000) + ",\"stop\":" + (now - 5400) + ",\"title\":\"Old News\"}],"
                + "\"timers\":[{\"id\":\"1\",\"channel\":\"101\",\"start\":" + (now + 9000) + ",\"stop\":" + (now + 12600) + ",\"title\":\"Late News\"}]}");
        sync(4, "http://127.0.0.1", port, null, 4);
        assertEquals(1, count(RecordedProgramContract.CONTENT_URI));
        assertEquals(1, count(TimerContract.timerUri));
        assertEquals(188, streamLength("101"));
    }

    /** Starts the stand-in on a free port with that data and a 188-byte news.ts beside it. */
    private int spawn(String script, String data) throws Exception {
        File dir = Files.createTempDirectory("standin").toFile();
        Files.write(new File(dir, "news.ts").toPath(), new byte[188]);
        Files.write(new File(dir, "data.json").toPath(), data.getBytes());
        int port = StandIns.freePort();
        server = StandIns.start(script, new File(dir, "data.json").getPath(), String.valueOf(port));
        return port;
    }

    /** Sets source 1, sends the EPG sync broadcast and waits for that many rows of channels, programs, recordings and timers; one channel with one program. */
    private void sync(int type, String host, int port, String password, int rows) throws Exception {
        StandIns.startWorkManager();
        StandIns.listedSource().saveSource(1, type, true, "Source", host, null, port, null, null, null, null, password, null, null, null, null);
        context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_EPG_SYNC").setClass(context, TaskReceiver.class));
        for (int i = 0; i < 300 && count(ChannelContract.CONTENT_URI) + count(ProgramContract.CONTENT_URI)
                + count(TimerContract.timerUri) + count(RecordedProgramContract.CONTENT_URI) < rows; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(1, count(ChannelContract.CONTENT_URI));
        assertEquals(1, count(ProgramContract.CONTENT_URI));
    }

    /** The length of what the source's stream of the channel serves. */
    private int streamLength(String channelId) throws Exception {
        BlockingQueue<Programme> stream = new LinkedBlockingQueue<>();
        ChannelKind.createRecord(context, new TvSettings(context), null, 1).loadEpgEntries(channelId, stream::add);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.poll(20, TimeUnit.SECONDS).title).openConnection();
        assertEquals(200, connection.getResponseCode());
        return connection.getContentLength();
    }
}
