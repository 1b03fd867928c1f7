package se.elvinix.tvlibrary.core.ui.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.elvinix.tvlibrary.core.ui.vod.MoviesActivityTest.insert;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.common.Player;

import app.contenturi.SeriesContract;
import app.contenturi.SeriesEpisodeContract;
import android.database.Cursor;
import billing.BillingManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import se.elvinix.tvlibrary.core.data.SeriesSyncer;
import se.elvinix.tvlibrary.core.ui.PlayerActivityTest;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SeriesEpisodePlayerActivityTest {
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void aPaidEpisodePlaysAndMovesOnToTheNextNearItsEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        int port = PlayerActivityTest.serve();
        new app.settings.TvSettings(context).saveSource(1, 128, true, "Home", "http://127.0.0.1", null, port, null, null, null,
                "demo", "secret", null, null, null, null);
        String base = "http://127.0.0.1:" + port + "/series/demo/secret/";
        ContentResolver resolver = context.getContentResolver();
        long series = insert(resolver, SeriesContract.seriesUri, "series_id", "200", "source_id", 1, "title", "A Show");
        long first = insert(resolver, SeriesEpisodeContract.seriesEpisodeUri, "series_episode_id", "2001", "series_id", series,
                "season", "1", "episode_num", "1", "title", "Pilot", "url", base + "2001.wav", "playback_position", 12000);
        long second = insert(resolver, SeriesEpisodeContract.seriesEpisodeUri, "series_episode_id", "2002", "series_id", series,
                "season", "1", "episode_num", "2", "title", "Second", "url", base + "2002.wav");

        // Resume on the details screen, with the purchase flags a Plus purchase hands on
        Activity details = Robolectric.buildActivity(SeriesDetailsActivity.class, new Intent(context, SeriesDetailsActivity.class)
                .putExtra("SERIES_EPISODE_ID", first).putExtra("sync_internal", BillingManager.plusFlags())).setup().get();
        MoviesActivityTest.show(details);
        details.findViewById(se.quanotec.sparkle.R.id.series_header_button_play).performClick();
        Intent started = shadowOf(details).getNextStartedActivity();
        SeriesEpisodePlayerActivity activity = Robolectric.buildActivity(SeriesEpisodePlayerActivity.class, started).setup().get();
        SeriesEpisodePlayerActivity.EpisodePlayerFragment fragment = (SeriesEpisodePlayerActivity.EpisodePlayerFragment)
                activity.getSupportFragmentManager().findFragmentByTag("player_fragment_tag");
        await(() -> fragment.mediaPlayer.getPlaybackState() == Player.STATE_READY);
        assertEquals(base + "2001.wav", fragment.mediaPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
        // It resumes from the stored 12 s
        assertTrue(fragment.mediaPlayer.getCurrentPosition() >= 11000);

        // The last 40 s: the next-episode button counts down, then the second episode plays
        await(() -> activity.findViewById(se.quanotec.sparkle.R.id.next_episode) != null);
        assertTrue(activity.findViewById(se.quanotec.sparkle.R.id.next_episode) != null);
        await(() -> fragment.mediaPlayer.getCurrentMediaItem() != null && fragment.mediaPlayer.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("2002.wav")
                && fragment.mediaPlayer.getPlaybackState() == Player.STATE_READY);
        assertEquals(base + "2002.wav", fragment.mediaPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void theEpisodesOfASourceWithItsOwnPortKeepItAndPlay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        // An Xtream server on its own port: get_series_info lists one episode, any other path is the WAV
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] info = ("{\"info\":{\"name\":\"A Show\"},\"episodes\":{\"1\":[{\"id\":\"2001\",\"episode_num\":1,"
                + "\"title\":\"Pilot\",\"container_extension\":\"wav\"}]}}").getBytes();
        byte[] wav = PlayerActivityTest.wav();
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("player_api.php") ? info : wav;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // A source of its own: the app keeps each source's provider once built
        new app.settings.TvSettings(context).saveSource(2, 128, true, "Home", "http://127.0.0.1", null, port, null, null, null,
                "demo", "secret", null, null, null, null);
        ContentResolver resolver = context.getContentResolver();
        long series = insert(resolver, SeriesContract.seriesUri, "series_id", "300", "source_id", 2, "title", "A Show");

        // The series screen's sync of the series stores its episodes
        SeriesSyncer.submitSync(context, series, null, true).get();
        long episode;
        String url;
        try (Cursor cursor = resolver.query(SeriesEpisodeContract.seriesEpisodeUri, new String[]{"_id", "url"}, "series_id=?",
                new String[]{String.valueOf(series)}, null)) {
            assertTrue(cursor.moveToFirst());
            episode = cursor.getLong(0);
            url = cursor.getString(1);
        }
        assertEquals("http://127.0.0.1:" + port + "/series/demo/secret/2001.wav", url);

        Activity details = Robolectric.buildActivity(SeriesDetailsActivity.class, new Intent(context, SeriesDetailsActivity.class)
                .putExtra("SERIES_EPISODE_ID", episode).putExtra("sync_internal", BillingManager.plusFlags())).setup().get();
        MoviesActivityTest.show(details);
        details.findViewById(se.quanotec.sparkle.R.id.series_header_button_play).performClick();
        SeriesEpisodePlayerActivity activity = Robolectric.buildActivity(SeriesEpisodePlayerActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        SeriesEpisodePlayerActivity.EpisodePlayerFragment fragment = (SeriesEpisodePlayerActivity.EpisodePlayerFragment)
                activity.getSupportFragmentManager().findFragmentByTag("player_fragment_tag");
        await(() -> fragment.mediaPlayer.getPlaybackState() == Player.STATE_READY);
        assertEquals(url, fragment.mediaPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
    }
}
