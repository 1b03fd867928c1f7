/*
 * One-shot global layout listener. Once the details view is laid out, it refreshes the activity's
 * fragments and registers the activity for episode changes. It then starts observing and reloading
 * the series' episodes from the content provider, submits a sync for the series, and unregisters
 * itself.
 */
package app.calrarex;

import android.content.ContentUris;
import android.net.Uri;
import android.view.View;
import android.view.ViewTreeObserver;

import app.catalog.provider.TvRepository;
import app.contenturi.SeriesEpisodeContract;
import se.elvinix.tvlibrary.core.data.SeriesSyncer;
import se.elvinix.tvlibrary.core.ui.vod.SeriesDetailsActivity;

public final class SeriesLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SeriesDetailsActivity activity;
    public final Long seriesId;
    public final View view;

    public SeriesLayoutListener(SeriesDetailsActivity activity, Long id, View view) {
        this.activity = activity;
        this.seriesId = id;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        int code = SeriesDetailsActivity.DEFAULT_CODE;
        SeriesDetailsActivity activity = this.activity;
        activity.refreshFragments();
        activity.database.episodeListeners.add(activity);
        TvRepository repository = activity.database;
        long longValue = this.seriesId;
        repository.getClass();
        // The observed URI is the episode contract URI with the series id appended. Passing true
        // also reports changes on its child URIs.
        Uri uri = ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeUri, longValue);
        repository.contentResolver.registerContentObserver(uri, true, repository.episodeObserver);
        // The cache is emptied before loadEpisodes so the reload does not start from earlier
        // entries.
        repository.episodeCache.clear();
        repository.loadEpisodes(false, uri);
        SeriesSyncer.submitSync(activity, activity.series.id, null, false);
        // Removing itself makes this setup run on the first layout pass only; otherwise every
        // relayout would register the observer again.
        this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
