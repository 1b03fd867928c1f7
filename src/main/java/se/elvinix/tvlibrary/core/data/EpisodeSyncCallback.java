/*
 * Handles the detailed series result fetched from a source. It merges the result into the stored
 * series row and writes that row, then reconciles the series' stored episodes against the fetched
 * ones. Stored episodes are loaded into a working list. Each fetched episode becomes either an
 * insert or, when a stored match exists, an update that keeps the stored watch state, and the
 * match is taken off the list. Inserts and updates are applied in one batch, and whatever remains
 * on the list is deleted. The latch is counted down at the end of onResult, including for a null
 * result, so a thread waiting on it is released.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.catalog.provider.Episode;
import app.catalog.provider.Series;
import app.catalog.provider.TvRepository;
import app.contenturi.SeriesContract;
import app.contenturi.SeriesEpisodeContract;
import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.SeriesEpisode;
import logging.LogHelper;
import se.elvinix.tvlibrary.core.ui.vod.SeriesDetailsActivity;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class EpisodeSyncCallback implements ResultCallback<app.iptv.model.Series> {
    public final Context context;
    public final Series series;
    public final SeriesSyncer.SeriesSyncListener listener;
    public final EpgSource source;
    /**
     * Counted down once at the end of each onResult call, whatever the outcome.
     */
    public final CountDownLatch latch;

    public EpisodeSyncCallback(Context context, Series series, SeriesSyncer.SeriesSyncListener listener, EpgSource source, CountDownLatch latch) {
        this.context = context;
        this.series = series;
        this.listener = listener;
        this.source = source;
        this.latch = latch;
    }

    @Override public void onResult(final app.iptv.model.Series programs) {
        final Context context = this.context;
        final Series series = this.series;
        final SeriesSyncer.SeriesSyncListener listener = this.listener;
        // Database row id of the series; it keys the stored-episode query and is copied into every
        // episode row built below.
        Long seriesId = series.id;
        // A null result writes nothing and deletes nothing; control falls straight through to the
        // latch.
        if (programs != null) {
            final EpgSource source = this.source;
            final TvRepository tvRepository = new TvRepository(context);
            final ArrayList<ContentProviderOperation> updates = new ArrayList<>();
            final ContentResolver contentResolver = context.getContentResolver();
            final ArrayList<Episode> databaseEpisodes = new ArrayList<>();
            try {
                // Working list of stored episodes: matched ones are removed as fetched episodes
                // are processed, so after the loop it holds only episodes the source no longer
                // reports.
                databaseEpisodes.addAll(tvRepository.loadEpisodesForSeries(false, seriesId));
                // Each field takes the fetched value when it is non-null and otherwise keeps the
                // stored one, so a sparse response never blanks stored data.
                Series.SeriesBuilder builder = Series.toBuilder(series);
                // Update info
                builder.title = programs.getTitle() != null ? programs.getTitle() : series.title;
                builder.description = programs.getDescription() != null ? programs.getDescription() : series.description;
                // Genres are joined with commas and split back into an array; for example fetched
                // {"Drama", "Crime"} becomes "Drama,Crime" and then the same two entries, while a
                // genre that contains a comma comes back as two entries.
                String genres = programs.getGenres() != null ? TextUtils.join(",", programs.getGenres()) : series.genres != null ? TextUtils.join(",", series.genres) : null;
                builder.genres = genres != null ? genres.split(",") : null;
                builder.country = programs.getCountry() != null ? programs.getCountry() : series.country;
                builder.releaseYear = programs.getReleaseYear() != null ? programs.getReleaseYear() : series.releaseYear;
                builder.backgroundImage = programs.getBackgroundImage() != null ? programs.getBackgroundImage() : series.backgroundImage;
                builder.directors = programs.getDirectors() != null ? programs.getDirectors() : series.directors;
                builder.actors = programs.getActors() != null ? programs.getActors() : series.actors;
                builder.trailer = programs.getTrailer() != null ? programs.getTrailer() : series.trailer;
                builder.lastModified = programs.getLastModified() != null ? programs.getLastModified() : series.lastModified;
                builder.tmdbId = programs.getTmdbId() != null ? programs.getTmdbId() : series.tmdbId;
                // lastUpdated is always set to the current time, independent of the fetched data.
                builder.lastUpdated = System.currentTimeMillis();
                Series mergedSeries = builder.build();
                // Update info
                tvRepository.contentResolver.update(ContentUris.withAppendedId(SeriesContract.seriesUri, mergedSeries.id),
                        Series.toContentValues(mergedSeries), null, null);
                // The merged series is published to the details-screen holder and then to the
                // optional listener, both after the row update has been issued.
                SeriesDetailsActivity.SeriesLiveDataHolder.getInstance().setSeries(mergedSeries);
                if (listener != null)
                    listener.onSeriesUpdated(mergedSeries);
                // With no episode list in the result, the working list keeps every stored episode,
                // so the cleanup below deletes all of them.
                if (programs.getSeriesEpisodes() != null) {
                    for (SeriesEpisode episodeItem : programs.getSeriesEpisodes()) {
                        // Set episode variables
                        Episode.EpisodeBuilder episodeBuilder = new Episode.EpisodeBuilder();
                        episodeBuilder.seriesEpisodeId = episodeItem.getSeriesEpisodeId();
                        episodeBuilder.seriesId = seriesId;
                        episodeBuilder.season = episodeItem.getSeason();
                        episodeBuilder.episodeNum = episodeItem.getEpisodeNum();
                        episodeBuilder.title = episodeItem.getTitle();
                        episodeBuilder.description = episodeItem.getDescription();
                        episodeBuilder.runtime(episodeItem.getRuntime());
                        episodeBuilder.releaseDate = episodeItem.getReleaseDate();
                        episodeBuilder.reviewRating = episodeItem.getReviewRating();
                        episodeBuilder.image = episodeItem.getImage();
                        episodeBuilder.url = episodeItem.getUrl();
                        episodeBuilder.flags = episodeItem.getFlags();
                        episodeBuilder.tmdbId = episodeItem.getTmdbId();
                        // Apply provider overrides
                        SeriesEpisode seriesEpisode = source.getProviderConfig().getSeriesEpisode(episodeItem.getSeriesEpisodeId());
                        if (seriesEpisode != null) {
                            if (seriesEpisode.getRuntime() != null)
                                episodeBuilder.runtime(seriesEpisode.getRuntime());
                            if (seriesEpisode.getWatched() != null)
                                episodeBuilder.watched = seriesEpisode.getWatched();
                            if (seriesEpisode.getPlaybackPosition() != null)
                                episodeBuilder.playbackPosition(seriesEpisode.getPlaybackPosition());
                        }
                        // Linear search of the working list by source episode id; stored entries
                        // need a non-null seriesEpisodeId for the equals call.
                        Episode databaseEpisode = null;
                        for (final Episode item : databaseEpisodes) {
                            if (item.seriesEpisodeId.equals(episodeItem.getSeriesEpisodeId())) {
                                databaseEpisode = item;
                                break;
                            }
                        }
                        // Override with database when available
                        if (databaseEpisode == null) {
                            // An episode with no stored match is inserted with the fetched values
                            // plus any provider overrides.
                            updates.add(ContentProviderOperation.newInsert(SeriesEpisodeContract.seriesEpisodeUri)
                                    .withValues(Episode.toContentValues(episodeBuilder.build()))
                                    .build());
                        } else {
                            // Keep stored runtime unless a runtime above five minutes is available
                            if (episodeItem.getRuntime() == null
                                    || episodeItem.getRuntime() <= TimeUnit.MINUTES.toMillis(5)) {
                                // The fetched runtime replaces the stored one only when it is
                                // above five minutes (300000 ms). For example, a fetched 180000 ms
                                // restores the stored runtime, even over a provider-override
                                // runtime set above.
                                episodeBuilder.runtime(databaseEpisode.runtime);
                            }
                            // Use watched information
                            episodeBuilder.watched = databaseEpisode.watched;
                            // For an episode already in the database, the stored watched flag,
                            // watched time and playback position always win over provider
                            // overrides.
                            episodeBuilder.watchedTime(databaseEpisode.watchedTime);
                            // Keep stored playback position
                            episodeBuilder.playbackPosition(databaseEpisode.playbackPosition);
                            // Only update episode if changed
                            Episode updateEpisode = episodeBuilder.build();
                            // Comparing against the stored episode skips writes when nothing
                            // changed; the match leaves the working list either way.
                            if (!updateEpisode.equals(databaseEpisode)) {
                                updates.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeUri, databaseEpisode.id))
                                        .withValues(Episode.toContentValues(updateEpisode))
                                        .build());
                            }
                            // Remove episode from todo list
                            databaseEpisodes.remove(databaseEpisode);
                        }
                    }
                }
                // Bulk update if items are left
                ContentHelper.applyBatchOperations("se.quanotec.sparkle.extended", updates,
                        SeriesSyncer.episodeUpdateCache, contentResolver, new LogHelper(Log.ERROR));
                updates.clear();
            } catch (Exception e) {
                // On any failure the working list is cleared, so the cleanup step deletes nothing
                // after a partial sync.
                Log.e("se.elvinix.tvlibrary.core.data.h", "Error while updating series episodes", e);
                databaseEpisodes.clear();
            }
            // If episodes left then those are not available anymore
            try {
                // Leftover episodes are deleted one at a time by row id; an error stops the loop
                // and is only logged.
                for (final Episode item : databaseEpisodes) {
                    contentResolver.delete(ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeUri, item.id), null, null);
                }
            } catch (Exception e) {
                Log.e("se.elvinix.tvlibrary.core.data.h", "Error while cleaning up source episodes: " + e.toString());
            }
        }
        // Reached on every path, since both try blocks catch Exception.
        latch.countDown();
    }
}
