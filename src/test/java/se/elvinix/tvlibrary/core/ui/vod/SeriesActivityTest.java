package se.elvinix.tvlibrary.core.ui.vod;

import static org.junit.Assert.assertTrue;
import static se.elvinix.tvlibrary.core.ui.vod.MoviesActivityTest.insert;
import static se.elvinix.tvlibrary.core.ui.vod.MoviesActivityTest.show;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import app.contenturi.SeriesCategoryContract;
import app.contenturi.SeriesContract;
import app.contenturi.SeriesEpisodeContract;
import app.contenturi.SeriesToCategoryContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeriesActivityTest {
    @Test
    public void aListedSeriesOpensToItsEpisodesAndAnEpisodesDetails() {
        Context context = RuntimeEnvironment.getApplication();
        MoviesActivityTest.source(context);
        ContentResolver resolver = context.getContentResolver();
        long category = insert(resolver, SeriesCategoryContract.seriesCategoryUri, "series_category_id", "20", "source_id", 1, "browsable", 1, "title", "Drama", "sort_index", 0);
        long series = insert(resolver, SeriesContract.seriesUri, "series_id", "200", "source_id", 1, "title", "A Show", "categories", "20");
        insert(resolver, SeriesToCategoryContract.seriesToCategoryUri, "series_category_id", category, "series_id", series, "page", 0, "sort", 0);
        long episode = insert(resolver, SeriesEpisodeContract.seriesEpisodeUri, "series_episode_id", "2001", "series_id", series, "season", "1", "episode_num", "1", "title", "Pilot", "description", "It begins.", "playback_position", 600000, "runtime", 1500000);

        String list = show(Robolectric.buildActivity(SeriesActivity.class).setup().get());
        assertTrue(list, list.contains("Drama") && list.contains("A Show"));
        String episodes = show(Robolectric.buildActivity(SeriesEpisodesActivity.class,
                new Intent(context, SeriesEpisodesActivity.class).putExtra("SERIES_ID", series)).setup().get());
        assertTrue(episodes, episodes.contains("Pilot"));
        android.app.Activity detailsActivity = Robolectric.buildActivity(SeriesDetailsActivity.class,
                new Intent(context, SeriesDetailsActivity.class).putExtra("SERIES_EPISODE_ID", episode)).setup().get();
        String details = show(detailsActivity);
        assertTrue(details, details.contains("It begins.") && details.contains("Resume"));
        // Resume is Plus-gated (unpaid: the episode player does not start)
        detailsActivity.findViewById(se.quanotec.sparkle.R.id.series_header_button_play).performClick();
        show(detailsActivity);
        org.junit.Assert.assertNull(org.robolectric.Shadows.shadowOf(detailsActivity).getNextStartedActivity());
    }
}
