/*
 * Merges a freshly fetched Movie into a stored MovieRecord, taking each fetched field when it is
 * non-null and otherwise keeping the stored one. The merged record is written back through the
 * content resolver and posted to the details holder. When a CategoryRowKey is supplied, the old
 * instance in its loaded page is swapped for the new one and a row refresh is posted to the
 * adapter's UI handler. The shared latch is counted down at the end of onResult whether or not a
 * movie arrived, so a waiter can track when a batch of these callbacks has finished.
 */
package se.elvinix.tvlibrary.core.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.iptv.model.Movie;

import app.epg2.ResultCallback;

import app.catalog.provider.MovieRecord;
import app.catalog.provider.TvRepository;

import app.contenturi.MovieContract;

import app.calrarex.ItemListFragment;

import se.elvinix.tvlibrary.core.ui.vod.CategoryRowKey;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment.AsyncMovieAdapter;
import se.elvinix.tvlibrary.core.ui.vod.MovieDetailsActivity;

public final class MovieUpdateTask implements ResultCallback {
    public final MovieRecord movie;
    public final Context context;
    public final MovieSyncTask.Callback listData;
    /**
     * Shared with whoever started the fetch; it is counted down exactly once per onResult call
     * that runs to its end.
     */
    public final CountDownLatch latch;

    public MovieUpdateTask(MovieRecord movie, Context context, MovieSyncTask.Callback listData, CountDownLatch latch) {
        this.movie = movie;
        this.context = context;
        this.listData = listData;
        this.latch = latch;
    }

    @Override
    public final void onResult(Object result) {
        // A null result skips the merge and the database write, but still reaches the latch
        // countdown below.
        Movie mov = (Movie) result;
        if (mov != null) {
            MovieRecord.MovieRecordBuilder builder = MovieRecord.toBuilder(movie);
            builder.description = mov.getDescription() != null ? mov.getDescription() : movie.description;
            String genres = null;
            if (mov.getGenres() != null) {
                // Lists are joined and split on commas to get a String array; for example
                // ["Drama", "Comedy"] becomes "Drama,Comedy" and then {"Drama", "Comedy"}.
                genres = TextUtils.join(",", mov.getGenres());
            } else if (movie.genres != null) {
                genres = TextUtils.join(",", movie.genres);
            }
            builder.genres = genres != null ? genres.split(",") : null;
            // The fetched runtime wins only above five minutes in milliseconds (300000). For
            // example, a fetched 240000 keeps the stored runtime, while 5400000 (90 minutes)
            // replaces it.
            builder.runtime = mov.getRuntime() != null && mov.getRuntime() > TimeUnit.MINUTES.toMillis(5) ? mov.getRuntime() : movie.runtime;
            builder.country = mov.getCountry() != null ? mov.getCountry() : movie.country;
            builder.releaseYear = mov.getReleaseYear() != null ? mov.getReleaseYear() : movie.releaseYear;
            builder.backgroundImage = mov.getBackgroundImage() != null ? mov.getBackgroundImage() : movie.backgroundImage;
            builder.directors = mov.getDirectors() != null ? mov.getDirectors() : movie.directors;
            builder.actors = mov.getActors() != null ? mov.getActors() : movie.actors;
            builder.trailer = mov.getTrailer() != null ? mov.getTrailer() : movie.trailer;
            // This falls back to the stored value and then to the current time, so added is never
            // left null.
            builder.added = mov.getAdded() != null ? mov.getAdded() : movie.added != null ? movie.added : System.currentTimeMillis();
            String flags = null;
            if (mov.getFlags() != null) {
                flags = TextUtils.join(",", mov.getFlags());
            } else if (movie.flags != null) {
                flags = TextUtils.join(",", movie.flags);
            }
            builder.flags = flags != null ? flags.split(",") : null;
            builder.tmdbId = mov.getTmdbId() != null ? mov.getTmdbId() : movie.tmdbId;
            // Stamped on every merge, even when no fetched field differed from the stored one.
            builder.lastUpdated = System.currentTimeMillis();
            MovieRecord updatedMovie = builder.build();
            TvRepository database = new TvRepository(context);
            ContentResolver resolver = database.contentResolver;
            // rowId is unboxed by withAppendedId below, so a record without a row id throws
            // NullPointerException here.
            Long id = updatedMovie.rowId;
            ContentValues values = MovieRecord.toContentValues(updatedMovie);
            resolver.update(ContentUris.withAppendedId(MovieContract.movieUri, id), values, null, null);
            MovieDetailsActivity.MovieDetailsHolder.getInstance().postMovie(updatedMovie);
            if (listData != null) {
                // listData must actually be a CategoryRowKey; any other MovieSyncTask.Callback
                // fails this cast.
                CategoryRowKey rowKey = (CategoryRowKey) listData;
                Integer rowIndex = rowKey.adapter.getPageIndex(rowKey.categoryId);
                AsyncMovieAdapter adapter = rowKey.adapter;
                MovieRecord original = rowKey.movie;
                Integer position = null;
                // Find the original movie instance in its row
                synchronized (adapter) {
                    // Locking the adapter keeps this scan and replacement atomic with respect to
                    // other code that also synchronizes on the adapter while touching loadedPages.
                    List list = (List) adapter.loadedPages.get(rowIndex);
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            // The comparison is by identity, so only the exact instance the row
                            // key was built from is replaced, not an equal copy.
                            if (list.get(i) == original) {
                                position = i;
                                break;
                            }
                        }
                        if (position != null) {
                            list.set(position, updatedMovie);
                        }
                    }
                }
                // The refresh is posted only when a replacement happened, and it goes through the
                // adapter's uiHandler so it runs on that handler's thread rather than this
                // callback's.
                if (position != null) {
                    Handler handler = rowKey.adapter.uiHandler;
                    Integer categoryId = rowKey.categoryId;
                    handler.post(new ItemListFragment(rowKey, 0, categoryId));
                }
            }
        }
        latch.countDown();
    }
}
