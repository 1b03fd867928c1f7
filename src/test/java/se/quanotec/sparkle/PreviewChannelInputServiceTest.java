package se.quanotec.sparkle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.os.Looper;

import androidx.media3.common.Player;

import app.db.ChannelContract;
import app.db.RecordedProgramContract;
import app.epg.TvInputSession;
import app.settings.TvSettings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PreviewChannelInputServiceTest {
    @Test
    public void aPreviewProgramTunedOnTheHomeScreenPlaysItsChannel() throws Exception {
        HttpServer server = startSourceWithAStream();
        ContentValues channel = new ContentValues();
        channel.put("channel_id", "1");
        channel.put("display_name", "News One");
        channel.put("source_id", 1);
        long id = ContentUris.parseId(context.getContentResolver().insert(ChannelContract.CONTENT_URI, channel));

        // The preview video uri HomeScreenUpdater gives the channel's preview program
        assertEquals(Player.STATE_READY, play(Robolectric.setupService(PreviewChannelInputService.class), ContentUris.withAppendedId(TvContract.PreviewPrograms.CONTENT_URI, id), server));
    }

    @Test
    public void aRecordingOpenedOnTheHomeScreenPlays() throws Exception {
        HttpServer server = startSourceWithAStream();
        ContentValues recording = new ContentValues();
        recording.put("recording_id", "r1");
        recording.put("source_id", 1);
        recording.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/rec.ts");
        recording.put("start_time", System.currentTimeMillis() - 3600000);
        recording.put("end_time", System.currentTimeMillis());
        long id = ContentUris.parseId(context.getContentResolver().insert(RecordedProgramContract.CONTENT_URI, recording));

        assertEquals(Player.STATE_READY, play(Robolectric.setupService(PreviewRecordingInputService.class), ContentUris.withAppendedId(TvContract.RecordedPrograms.CONTENT_URI, id), server));
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** Source 1 on a server that answers any path with one second of 8 kHz mono 16-bit silence (WAV). */
    private HttpServer startSourceWithAStream() throws Exception {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        ByteBuffer wav = ByteBuffer.allocate(16044).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(16036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, wav.capacity());
            exchange.getResponseBody().write(wav.array());
            exchange.close();
        });
        server.start();
        new TvSettings(context).saveSource(1, 128, true, "Home", "http://127.0.0.1", null, server.getAddress().getPort(),
                null, null, null, "demo", "secret", null, null, null, null);
        return server;
    }

    /** Tunes a session of the input service to uri, as the home screen does, and returns the player's state once ready (or after the wait). */
    private static int play(TvInputService service, android.net.Uri uri, HttpServer server) throws Exception {
        TvInputSession session = (TvInputSession) service.onCreateSession("input");
        session.onTune(uri);
        for (int i = 0; i < 1000 && session.player.player.getPlaybackState() != Player.STATE_READY; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        server.stop(0);
        return session.player.player.getPlaybackState();
    }
}
