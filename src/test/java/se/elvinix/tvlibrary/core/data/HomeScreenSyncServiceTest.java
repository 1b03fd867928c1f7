package se.elvinix.tvlibrary.core.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import android.content.SharedPreferences;

import app.catalog.provider.TvRepository;
import app.contenturi.MovieContract;
import app.contenturi.MovieToCategoryContract;
import app.settings.TvSettings;
import app.db.ChannelContract;
import app.playback.LastWatchedUpdater;
import app.playback.LivePlayer;

import com.android.providers.tv.TvProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenSyncServiceTest {
    @Test
    public void aWatchedChannelBecomesAProgramOfTheRecentChannelsPreviewChannel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        TvSettings settings = new TvSettings(context);
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.commit();
        settings.saveSource(1, 128, true, "Home", "http://127.0.0.1", null, 1, null, null, null, "demo", "secret", null, null, null, null);
        // The movie sync makes the built-in categories; a movie watched halfway, in the on-device one the player puts it in
        new MovieSyncTask(context, true, null).syncMovieCategories();
        long category = new TvRepository(context).findChannelCategory(null, "21eadd41-ab3c-44a1-ac1e-7d8e686c7e6c").rowId;
        ContentValues row = new ContentValues();
        row.put("movie_id", "100");
        row.put("source_id", 1);
        row.put("title", "A Film");
        row.put("categories", "21eadd41-ab3c-44a1-ac1e-7d8e686c7e6c");
        row.put("runtime", 6000000);
        row.put("playback_position", 3000000);
        long movie = ContentUris.parseId(context.getContentResolver().insert(MovieContract.movieUri, row));
        row = new ContentValues();
        row.put("movie_category_id", category);
        row.put("movie_id", movie);
        row.put("timestamp", System.currentTimeMillis());
        context.getContentResolver().insert(MovieToCategoryContract.movieToCategoryUri, row);
        ContentValues channel = new ContentValues();
        channel.put("channel_id", "1");
        channel.put("display_name", "News One");
        channel.put("source_id", 1);
        channel.put("browsable", 1);
        long id = ContentUris.parseId(context.getContentResolver().insert(ChannelContract.CONTENT_URI, channel));

        // The live screen records a watched channel this way; it asks for the home screen sync
        new LastWatchedUpdater(new LivePlayer(context), context, new TvRepository(context).getChannelInfoById(id), null).run();
        for (int i = 0; i < 300 && !finished(context); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        try (Cursor c = context.getContentResolver().query(TvContract.PreviewPrograms.CONTENT_URI, new String[]{"title", "intent_uri"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("News One", c.getString(0));
        }
        try (Cursor c = context.getContentResolver().query(TvContract.WatchNextPrograms.CONTENT_URI, new String[]{"title", "last_playback_position_millis"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("A Film", c.getString(0));
        }
    }

    /** The recent channels row keeps the channels watched in the last week: one watched 8 days ago leaves it. */
    @Test
    public void aChannelWatchedOverAWeekAgoLeavesTheRecentChannelsRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        Object earlierWorkManager = host.StandIns.startWorkManager();
        try {
            TvSettings settings = host.StandIns.listedSource();
            settings.saveSource(1, 128, true, "Home", "http://127.0.0.1", null, 1, null, null, null, "demo", "secret", null, null, null, null);
            long id = 0;
            for (String name : new String[] {"Old News", "News One"}) {
                ContentValues channel = new ContentValues();
                channel.put("channel_id", name);
                channel.put("display_name", name);
                channel.put("source_id", 1);
                channel.put("browsable", 1);
                channel.put("watched_time", System.currentTimeMillis() - 8 * 86400000L);
                id = ContentUris.parseId(context.getContentResolver().insert(ChannelContract.CONTENT_URI, channel));
            }
            // News One is watched now, as the live screen records it
            new LastWatchedUpdater(new LivePlayer(context), context, new TvRepository(context).getChannelInfoById(id), null).run();
            for (int i = 0; i < 300 && !finished(context); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            try (Cursor c = context.getContentResolver().query(TvContract.PreviewPrograms.CONTENT_URI, new String[]{"title"}, null, null, null)) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                assertEquals("News One", c.getString(0));
            }
        } finally {
            host.StandIns.swapWorkManager(earlierWorkManager);
        }
    }

    private static boolean finished(Context context) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(HomeScreenSyncService.class.getName()).get();
        return !work.isEmpty() && work.get(0).getState().isFinished();
    }
}
