package app.ixvevik;

import static host.StandIns.count;
import static host.StandIns.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.datasource.DataSpec;

import app.catalog.provider.ContentItem;
import app.catalog.provider.TvRepository;
import app.contenturi.TimerContract;
import app.db.ChannelContract;
import app.db.ProgramContract;
import app.db.RecordedProgramContract;
import app.epg2.EpgSource;
import app.iptv.model.ProgramEntry;
import app.iptv.model.Programme;
import app.playback.ItemListFragment;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import host.StandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.elvinix.tvlibrary.core.data.DvrSyncService;
import se.elvinix.tvlibrary.core.data.EpgSyncService;

/** A Tvheadend HTSP source (type 2048) set as the wizard saves it, against stubs/htsp/htsp.py. */
@RunWith(RobolectricTestRunner.class)
public class HtspBackendTest {
    private File data;
    private Process server;
    private Object earlierWorkManager;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startTheStandInAndSetTheSource() throws Exception {
        data = StandIns.exampleCopy("htsp");
        new ProcessBuilder("python3", "../stubs/xtream/media.py", data.getPath(), "5").inheritIO().start().waitFor();
        int port = StandIns.freePort();
        server = StandIns.start("htsp/htsp.py", data.getPath(), String.valueOf(port));
        earlierWorkManager = StandIns.startWorkManager();
        StandIns.listedSource().saveSource(1, 2048, true, "HTSP", "htsp://127.0.0.1", null, port,
                true, null, null, "demo", "secret", null, null, null, null);
    }

    @After
    public void stopTheStandIn() throws Exception {
        server.destroy();
        HtspConnection.connections.values().forEach(connection -> connection.transport.close());
        HtspConnection.connections.clear();
        StandIns.swapWorkManager(earlierWorkManager);
    }

    /** The EPG sync stores the server's channels and events; a timer added by event reaches the server; the DVR sync lists it with the time rule's timer and the recording. */
    @Test
    public void channelsEventsTimersAndRecordingsComeOverHtsp() throws Exception {
        sync("TASK_START_EPG_SYNC", EpgSyncService.class);
        assertEquals(2, count(ChannelContract.CONTENT_URI));
        assertEquals(3, count(ProgramContract.CONTENT_URI));

        EpgSource source = ChannelKind.createRecord(context, new TvSettings(context), null, 1);
        BlockingQueue<Object> added = new LinkedBlockingQueue<>();
        ContentItem film = new TvRepository(context).queryRecordings(ProgramContract.CONTENT_URI, null, null).get(2);
        // as ProgramActivity.addTimer asks for a timer of a guide's program
        source.searchPrograms(film.movieId, film.contentId, film.title, film.posterArtUri, film.sortKey, film.durationMillis, film.genres, film.previewVideoUri,
                "Film Channel", film.description, film.startTime, film.endTime, added::add);
        assertTrue(next(added) instanceof ProgramEntry);
        assertTrue(new String(Files.readAllBytes(data.toPath())).contains("\"eventId\": 2001"));

        sync("TASK_START_DVR_SYNC", DvrSyncService.class);
        assertEquals(2, count(TimerContract.timerUri));
        assertEquals(1, count(RecordedProgramContract.CONTENT_URI));
    }

    /** Tuning a channel subscribes to it; the session's data source reads the stream file the server sends in muxpkt messages, also after a cache-clearing sync. */
    @Test
    public void aChannelPlaysThroughItsSubscription() throws Exception {
        EpgSource source = ChannelKind.createRecord(context, new TvSettings(context), null, 1);
        BlockingQueue<Object> tuned = new LinkedBlockingQueue<>();
        assertTrue(source.loadEpgEntries("11", tuned::add));
        Uri session = Uri.parse(((Programme) next(tuned)).title);
        assertEquals("session", session.getPathSegments().get(2));
        ItemListFragment stream = new ItemListFragment(source);
        stream.open(new DataSpec(session));
        BlockingQueue<Object> head = new LinkedBlockingQueue<>();
        new Thread(() -> {
            byte[] bytes = new byte[4];
            try {
                head.add(new String(bytes, 0, stream.read(bytes, 0, 4)));
            } catch (java.io.IOException e) {
                head.add(e);
            }
        }).start();
        assertEquals("RIFF", next(head)); // the WAV stream media.py wrote

        // a sync that clears the caches (the app start's) resets the source, then builds it again
        ChannelKind.createRecord(context, new TvSettings(context), null, 1).clearCache(false);
        ChannelKind.createRecord(context, new TvSettings(context), null, 1);
        shadowOf(Looper.getMainLooper()).idle();
        stream.packets.clear(); // what came before
        stream.current = null;
        new Thread(() -> {
            try {
                head.add(stream.read(new byte[4], 0, 4) > 0);
            } catch (java.io.IOException e) {
                head.add(e);
            }
        }).start();
        assertEquals(true, next(head)); // playback goes on
    }

    private static Object next(BlockingQueue<Object> queue) throws Exception {
        for (int i = 0; i < 200 && queue.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return queue.poll();
    }
}
