/*
 * Runnable that does one of two background jobs, chosen by kind. Kind 0 loads one page of movies
 * for an AsyncMovieAdapter: it syncs the page from its source when the store holds none, queries
 * it, swaps it into the adapter's loaded pages, and posts row removals and an UpdateTask to the
 * adapter's UI handler. Any other kind inspects a PlaylistProvider's movie, series and channel
 * maps to work out which features the playlist offers, and posts a BackendCapabilities to the
 * given callback on the provider's main handler.
 */
package app.calrarex;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.catalog.provider.MovieCategory;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.TvRepository;
import app.epg.UpdateTask;
import app.contenturi.MovieContract;
import app.epg2.ResultCallback;
import app.iptv.model.BackendCapabilities;
import app.playlist.PlaylistProvider;
import se.elvinix.tvlibrary.core.data.MovieSyncTask;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import app.m3u.PlaylistStream;

public final class CallbackDispatchTask implements Runnable {

    public final int kind;
    public final Object receiver;
    public final Object argument;

    public CallbackDispatchTask(Object receiver, int kind, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MovieBrowseFragment.AsyncMovieAdapter asyncMovieAdapter = (MovieBrowseFragment.AsyncMovieAdapter) this.receiver;
                Integer num = (Integer) this.argument;
                Context context = asyncMovieAdapter.context;
                TvRepository tvRepository = asyncMovieAdapter.repository;
                MovieCategory movieCategory = asyncMovieAdapter.category;
                HashMap hashMap = asyncMovieAdapter.pendingTasks;
                Integer removedStart = null;
                // The page number is put into pendingTasks with a null value before any query
                // runs, whatever the outcome below.
                hashMap.put(num, null);
                Integer num2 = asyncMovieAdapter.sourceId;
                // The filter holds the adapter's source id as a one-element array, or null for all
                // sources, plus the page number num and the user's movie sorting; the sorting is
                // passed only when a page number is given.
                Uri uri = MovieContract.buildMovieFilterUri(num2 != null ? new Integer[]{num2} : null, null, asyncMovieAdapter.categoryId, Boolean.TRUE, asyncMovieAdapter.filterCategoryId, num, num != null ? Integer.valueOf(asyncMovieAdapter.settings.getMovieSorting()) : null, null);
                if (tvRepository.countMovies(uri) == 0) {
                    // nothing stored for this page yet: sync it first
                    Long categorySourceId;
                    Integer syncSourceId;
                    // The sync takes the category's source id narrowed to int, or null when there
                    // is no category or the category has no source id.
                    if (movieCategory != null && (categorySourceId = movieCategory.sourceId) != null) {
                        syncSourceId = categorySourceId.intValue();
                    } else {
                        syncSourceId = null;
                    }
                    // run() is called directly, so the sync finishes on this thread before the
                    // query below reads the store.
                    new MovieSyncTask(context, syncSourceId, movieCategory != null ? movieCategory.movieCategoryId : null, num).run();
                }
                ArrayList movies = tvRepository.queryMovies(uri);
                Integer removedCount;
                // Shrinkage is measured against the page stored before this run. For example, an
                // old page of 20 and a new one of 15 gives removedCount 5, and removedStart is the
                // adapter index of the old 16th movie. A page that was not loaded before, or is
                // not shorter, removes nothing.
                if (asyncMovieAdapter.loadedPages.containsKey(num) && movies.size() < ((List) asyncMovieAdapter.loadedPages.get(num)).size()) {
                    removedStart = asyncMovieAdapter.indexOfMovie((MovieRecord) ((List) asyncMovieAdapter.loadedPages.get(num)).get(movies.size()));
                    removedCount = ((List) asyncMovieAdapter.loadedPages.get(num)).size() - movies.size();
                } else {
                    removedCount = null;
                }
                // The old page is read above before this put replaces it, and the write happens
                // while holding the adapter's monitor.
                synchronized (asyncMovieAdapter) {
                    asyncMovieAdapter.loadedPages.put(num, movies);
                }
                if (removedStart != null && removedCount != null) {
                    // the page got shorter: drop the rows that are gone
                    int start = removedStart;
                    int count = removedCount;
                    // The values are copied into final locals so the lambda can capture them; when
                    // indexOfMovie gave null, no removal is posted.
                    asyncMovieAdapter.uiHandler.post(() -> asyncMovieAdapter.itemsRemoved(start, count));
                }
                if (!movies.isEmpty()) {
                    // The adapter position of the page's first movie anchors the update; when it
                    // is not found, the new page is stored but no UpdateTask is posted.
                    Integer indexOfMovie = asyncMovieAdapter.indexOfMovie((MovieRecord) movies.get(0));
                    if (indexOfMovie != null) {
                        asyncMovieAdapter.uiHandler.post(new UpdateTask(asyncMovieAdapter, indexOfMovie, movies));
                    }
                }
                break;
            default:
                PlaylistProvider playlistProvider = (PlaylistProvider) this.receiver;
                ResultCallback resultCallback = (ResultCallback) this.argument;
                // hasVod becomes true when the movie map has any entry. The series map is read
                // only when no movies were found, and an error thrown by either lookup just leaves
                // the flag as it was.
                boolean hasVod = false;
                try {
                    Map<String, PlaylistStream> movieMap = playlistProvider.getMovieMap();
                    if (movieMap != null && !movieMap.isEmpty()) {
                        hasVod = true;
                    }
                } catch (Exception e) {
                    Log.d("mi.c", "Unknown error when checking if movies exists", e);
                }
                if (!hasVod) {
                    try {
                        Map<String, PlaylistStream> seriesMap = playlistProvider.getSeriesMap();
                        if (seriesMap != null && !seriesMap.isEmpty()) {
                            hasVod = true;
                        }
                    } catch (Exception e) {
                        Log.d("mi.c", "Unknown error when checking if series exists", e);
                    }
                }
                boolean hasCatchup = false;
                try {
                    Map<String, PlaylistStream> channelMap = playlistProvider.getChannelMap();
                    // Catchup counts as present when any channel has a non-null catchup type. The
                    // loop stops at the first such channel, and a null or failing channel map
                    // leaves the flag false.
                    if (channelMap != null) {
                        Iterator<PlaylistStream> it = channelMap.values().iterator();
                        while (it.hasNext()) {
                            if (it.next().getCatchupType() != null) {
                                hasCatchup = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("mi.c", "Unknown error when checking if catchup exists", e);
                }
                // Apart from hasVod and hasCatchup, every argument is a fixed constant, so every
                // provider reports the same values for the other flags.
                BackendCapabilities backendCapabilities = new BackendCapabilities(true, true, false, hasVod, false, hasCatchup, 10);
                // The result is delivered on the provider's main handler, not on the thread
                // running this task.
                playlistProvider.mainHandler.post(() -> resultCallback.onResult(backendCapabilities));
                break;
        }
    }
}
