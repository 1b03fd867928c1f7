package app.plex;

import static host.StandIns.count;
import static host.StandIns.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import app.db.ChannelContract;
import app.db.ProgramContract;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import host.StandIns;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.elvinix.tvlibrary.core.data.MovieSyncService;
import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.SeriesSyncService;
import se.elvinix.tvlibrary.core.ui.SetupActivity;
import se.elvinix.tvlibrary.core.ui.SetupCancellationCheck;
import se.elvinix.tvlibrary.core.ui.SyncResultCallback;
import se.quanotec.sparkle.R;

/** A Plex source (type 8192) against stubs/plex/plex.py: plex.tv on one port, the media server on another. */
@RunWith(RobolectricTestRunner.class)
public class PlexProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static Process server;
    private static String plexTv; // one stand-in for the class: the app reads plex.tv's address once
    private static String mediaServer;

    @BeforeClass
    public static void startTheStandIn() throws Exception {
        int[] ports = {StandIns.freePort(), StandIns.freePort()};
        java.io.File data = StandIns.exampleCopy("plex");
        new ProcessBuilder("python3", "../stubs/xtream/media.py", data.getPath()).inheritIO().start().waitFor(); // its live.ts
        server = StandIns.start("plex/plex.py", data.getPath(), "" + ports[0], "" + ports[1]);
        plexTv = "http://127.0.0.1:" + ports[0];
        mediaServer = "http://127.0.0.1:" + ports[1];
        System.setProperty("sparkle.plex.tv", plexTv);
        System.setProperty("sparkle.plex.clients", plexTv);
    }

    @Before
    public void startWorkManager() throws Exception {
        StandIns.startWorkManager();
    }

    @AfterClass
    public static void stopTheStandIn() {
        server.destroy();
    }

    private void saveSource(Map<String, Object> extras) {
        StandIns.listedSource().saveSource(1, 8192, true, "Plex", null, null, 0, null, null, null, null, null, null, null, extras, null);
    }

    /** The connection step's progress shows the PIN's code; once it is entered at plex.tv/link the source holds the account's token and finds its server. */
    @Test
    public void aPinShownInTheSetupStepLinksTheSourceToThePlexAccount() throws Exception {
        saveSource(Collections.emptyMap());
        SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);
        SetupActivity.DvrSettingsFragment step = new SetupActivity.DvrSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, step.stepFragment).commitNow();
        PlexProvider source = (PlexProvider) ChannelKind.createRecord(context, new TvSettings(context), null, 1);
        assertTrue(source.loadSettings(new SyncResultCallback(step, new SetupCancellationCheck(step), source, null)));

        TextView status = step.stepFragment.getView().findViewById(R.id.status);
        for (int i = 0; i < 100 && status.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        String text = status.getText().toString();
        assertTrue(text, text.startsWith("To link this device, open https://www.plex.tv/link/ and enter the code "));
        try (java.io.InputStream linked = new URL(plexTv + "/link?code=" + text.substring(text.lastIndexOf(' ') + 1)).openStream()) {
            linked.readAllBytes();
        }
        for (int i = 0; i < 100 && source.getAuthToken() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("demo-token-1", source.getAuthToken());
        java.util.concurrent.BlockingQueue<Object> checked = new java.util.concurrent.LinkedBlockingQueue<>();
        source.loadSchedules((order, server) -> checked.add(order == 0 ? ((app.iptv.model.RequestParams) server).url : order));
        assertEquals("1.41.9.9961", checked.poll(20, java.util.concurrent.TimeUnit.SECONDS)); // the server of the account's resources
    }

    /** The EPG sync stores the server's channels and two days of their guide; the movie and series syncs its library. */
    @Test
    public void theSyncsStoreTheServersChannelsGuideMoviesAndSeries() throws Exception {
        saveSource(Collections.singletonMap("plex_auth_token", "demo-token-1"));
        sync("TASK_START_EPG_SYNC", EpgSyncService.class);
        assertEquals(2, count(ChannelContract.CONTENT_URI));
        assertEquals(12, count(ProgramContract.CONTENT_URI));
        sync("TASK_START_MOVIE_SYNC", MovieSyncService.class);
        sync("TASK_START_SERIES_SYNC", SeriesSyncService.class);
        try (Cursor movie = context.getContentResolver().query(Uri.parse("content://se.quanotec.sparkle.extended/movie"), new String[] {"country"}, null, null, null)) {
            assertTrue(movie.getCount() == 1 && movie.moveToFirst());
            assertEquals("Sweden, Norway", movie.getString(0));
        }
        assertEquals(1, count(Uri.parse("content://se.quanotec.sparkle.extended/series")));
    }

    /** Tuning a channel subscribes to it on the server; after the transcode decision its HLS playlist is the stream. */
    @Test
    public void tuningAChannelGivesTheTranscodePlaylistOfItsSubscription() throws Exception {
        saveSource(Collections.singletonMap("plex_auth_token", "demo-token-1"));
        PlexProvider source = (PlexProvider) ChannelKind.createRecord(context, new TvSettings(context), null, 1);
        java.util.concurrent.BlockingQueue<Object> tuned = new java.util.concurrent.LinkedBlockingQueue<>();
        source.loadEpgEntries("{\"serverUrl\":\"" + mediaServer + "\",\"dvrId\":\"1\",\"channelId\":\"2\"}",
                stream -> tuned.add(stream == null ? "no stream" : ((app.iptv.model.Programme) stream).title));
        String url = (String) tuned.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(url, url.startsWith(mediaServer + "/video/:/transcode/universal/start.m3u8?path=%2Flivetv%2Fsessions%2F"));
        try (java.io.InputStream playlist = new URL(url).openStream()) {
            assertTrue(new String(playlist.readAllBytes()).contains("live.ts"));
        }
    }

    /** The live screen opened on a channel plays it: the player gets ready on the stand-in's live HLS of MPEG-TS segments. */
    @Test
    public void theLiveScreenPlaysAChannel() throws Exception {
        saveSource(Collections.singletonMap("plex_auth_token", "demo-token-1"));
        sync("TASK_START_EPG_SYNC", EpgSyncService.class);
        shadowOf(context.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        se.quanotec.sparkle.MainActivity activity = Robolectric.buildActivity(se.quanotec.sparkle.MainActivity.class,
                new android.content.Intent(context, se.quanotec.sparkle.MainActivity.class).setData(android.content.ContentUris.withAppendedId(ChannelContract.CONTENT_URI, 1))).setup().get();
        int state = 0;
        for (int i = 0; i < 300 && state != androidx.media3.common.Player.STATE_READY; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            state = activity.findTvFragment() == null ? 0 : activity.findTvFragment().mediaPlayer.getPlaybackState();
            Thread.sleep(20);
        }
        assertEquals(androidx.media3.common.Player.STATE_READY, state);
    }
}
