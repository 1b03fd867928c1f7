/*
 * Shows the details of one series episode, chosen by the SERIES_EPISODE_ID extra. onCreate loads
 * the episode and then its series, and finishes early if either is missing. On first creation it
 * stacks a background fragment and a header fragment in the same holder under fixed tags.
 * refreshFragments pushes the current series and episode into both fragments. It runs when
 * SeriesLiveDataHolder publishes a new series and when the repository reports updated episodes.
 * The result intent always echoes the requested episode id.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.settings.KeyNavigationActivity;
import app.contenturi.SeriesEpisodeContract;
import app.catalog.provider.Episode;
import app.catalog.provider.Series;
import app.catalog.provider.TvRepository;
import se.quanotec.sparkle.R;
import app.calrarex.SeriesLayoutListener;

public class SeriesDetailsActivity extends KeyNavigationActivity implements TvRepository.EpisodeListener {
    public static final int DEFAULT_CODE = 0;

    public TvRepository database;
    public Episode episode;
    public Series series;
    /**
     * Read from the "sync_internal" extra (default 0) and passed unchanged to both fragments.
     */
    public int syncInterval;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncInterval = getIntent().getIntExtra("sync_internal", 0);
        Long seriesEpisodeId = getIntent().getLongExtra("SERIES_EPISODE_ID", 0);

        setContentView(R.layout.series_details);

        // After recreation the fragment manager restores the tagged fragments itself; adding them
        // again would stack duplicates.
        if (savedInstanceState == null) {
            SeriesFragment.SeriesBackgroundFragment seriesBackground = SeriesFragment.SeriesBackgroundFragment.newInstance(syncInterval);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // The background replaces whatever is in the holder and the header is added on top.
            // The tags are what refreshFragments looks them up by.
            transaction.replace(R.id.series_details_holder, seriesBackground, "series_background_fragment");
            transaction.commit();

            SeriesHeaderFragment seriesFragment = SeriesHeaderFragment.newInstance(2, null, syncInterval);
            manager = getSupportFragmentManager();
            transaction = manager.beginTransaction();
            transaction.add(R.id.series_details_holder, seriesFragment, "series_header_fragment");
            transaction.commit();
        }

        // The observer is tied to this activity's lifecycle. Null values, which the holder uses to
        // clear a stale series, are ignored.
        SeriesLiveDataHolder.getInstance().getLiveData().observe(this, seriesHolder -> {
            if (seriesHolder != null) {
                series = seriesHolder.series;
                refreshFragments();
            }
        });

        database = new TvRepository(this);
        episode = database.getEpisode(ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeUri, seriesEpisodeId));
        // The activity finishes if either lookup fails, but the result intent is still set with
        // the requested id.
        if (episode == null) {
            finish();
        } else {
            series = database.getSeries(episode.seriesId);
            if (series == null) {
                finish();
            } else {
                View detailsFragmentView = findViewById(R.id.series_details_holder);
                detailsFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new SeriesLayoutListener(this, seriesEpisodeId, detailsFragmentView));
            }
        }

        setResult(Activity.RESULT_OK, new Intent().putExtra("SERIES_EPISODE_ID", seriesEpisodeId));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the repository's episode listener list and content observer,
        // then drops the repository.
        if (database != null) {
            database.episodeListeners.remove(this);
            database.contentResolver.unregisterContentObserver(database.episodeObserver);
            database = null;
        }
    }

    /**
     * Each fragment is skipped when it can't be found by its tag, for example before the committed
     * transactions have run.
     */
    public final void refreshFragments() {
        SeriesFragment.SeriesBackgroundFragment backgroundFragment = (SeriesFragment.SeriesBackgroundFragment) getSupportFragmentManager().findFragmentByTag("series_background_fragment");
        if (backgroundFragment != null) {
            backgroundFragment.updateBackground(series, episode);
        }

        SeriesHeaderFragment fragment = (SeriesHeaderFragment) getSupportFragmentManager().findFragmentByTag("series_header_fragment");
        if (fragment != null) {
            fragment.onEpisodeAction(series, episode);
        }
    }

    /**
     * Added and removed episodes are ignored; only updates to the shown episode matter.
     */
    @Override
    public final void onEpisodesRemoved(Episode... episodes) {
    }

    @Override
    public final void onEpisodesAdded(Episode... episode) {
    }

    @Override
    public final void onEpisodesUpdated(Episode... episodes) {
        // Episodes are matched by id, and a match replaces the held episode with the fresh copy.
        // The fragments are refreshed even when nothing matched.
        for (Episode updated : episodes) {
            if (updated.id.equals(episode.id)) {
                this.episode = updated;
            }
        }

        refreshFragments();
    }

    /**
     * A lazily created, process-wide singleton that hands the latest series to whichever details
     * screen is observing.
     */
    public static final class SeriesLiveDataHolder {
        public static SeriesLiveDataHolder INSTANCE = null;

        public static final class SeriesHolder {
            public final Series series;

            public SeriesHolder(final Series series) { this.series = series; }
        }

        public final MutableLiveData<SeriesHolder> liveData = new MutableLiveData<>();

        /**
         * Returns the singleton of SeriesLiveData.
         * @return The singleton instance.
         */
        public static SeriesLiveDataHolder getInstance() {
            if (INSTANCE == null) {
                // The null check is repeated inside the lock so two threads racing past the first
                // check don't both create an instance.
                synchronized (SeriesLiveDataHolder.class) {
                    if (INSTANCE == null) {
                        INSTANCE = new SeriesLiveDataHolder();
                    }
                }
            }
            return INSTANCE;
        }

        /**
         * Returns the liveData object.
         *
         * @return The encapsulate liveData object.
         */
        public final MutableLiveData<SeriesHolder> getLiveData() {
            final MutableLiveData<SeriesHolder> value = this.liveData;
            // A value left over while no one was observing is cleared here, because LiveData hands
            // its current value to a new observer right away; otherwise a fresh screen would
            // receive an old series.
            if (!value.hasActiveObservers() && value.getValue() != null) {
                value.setValue(null);
            }
            return value;
        }

        /**
         * Sets the value of the liveData holder while it has active observers,
         * otherwise clears a stale value.
         *
         * @param series The series to be set.
         */
        public final void setSeries(final Series series) {
            final LiveData<SeriesHolder> value = this.liveData;
            // postValue delivers on the main thread, so this can be called from any thread.
            // Without observers, nothing is published and only a leftover value is cleared.
            if (value.hasActiveObservers()) {
                liveData.postValue(new SeriesHolder(series));
            } else if (value.getValue() != null) {
                liveData.postValue(null);
            }
        }
    }
}
