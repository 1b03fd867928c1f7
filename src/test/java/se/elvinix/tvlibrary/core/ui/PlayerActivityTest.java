package se.elvinix.tvlibrary.core.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.common.Player;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import app.contenturi.MovieContract;
import app.settings.TvSettings;
import app.ui.PlaybackFragment;
import billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayerActivityTest {
    /** 30 seconds of 8 kHz mono 16-bit silence as a WAV file. */
    public static byte[] wav() {
        int data = 480000;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        return b.array();
    }

    /** Serves the WAV file on 127.0.0.1 at any path; returns the port. */
    public static int serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = wav();
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    @Test
    public void aPaidMoviePlaysToTheReadyState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // As on a device, the manifest's startup provider initialises WorkManager
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        int port = serve();
        new TvSettings(context).saveSource(1, 128, true, "Home", "http://127.0.0.1", null, port, null, null, null,
                "demo", "secret", null, null, null, null);
        ContentValues movie = new ContentValues();
        movie.put("source_id", 1);
        movie.put("movie_id", "100");
        movie.put("title", "A Film");
        movie.put("url", "http://127.0.0.1:" + port + "/movie/demo/secret/100.wav");
        Uri uri = context.getContentResolver().insert(MovieContract.movieUri, movie);

        // The purchase flags a Plus purchase hands on (the unpaid state carries 0)
        Intent intent = new Intent(context, PlayerActivity.class).setData(uri)
                .putExtra("sync_internal", BillingManager.plusFlags()).putExtra("playback_type", 2);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        PlaybackFragment fragment = (PlaybackFragment) activity.getSupportFragmentManager().findFragmentByTag("player_fragment_tag");
        for (int i = 0; i < 1000 && fragment.mediaPlayer.getPlaybackState() != Player.STATE_READY; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(Player.STATE_READY, fragment.mediaPlayer.getPlaybackState());
    }
}
