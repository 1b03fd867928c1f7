/*
 * Loads one series' episodes on a background thread and reports a single Series, or null, to the
 * callback once every page has been tried. Ids starting with "vod_" take the season route: season
 * pages are fetched for the movie, then the episode pages of each season, and every episode gets a
 * "vod_" command holding a ready request URL that StalkerProvider.loadStreams later strips and
 * requests. Other ids go to the series listing, where each returned item's episode numbers become
 * episodes. Both routes append to one shared episode list, and the Series object holds that list.
 */
package app.movielink;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.ResponseBody;

import app.iptv.model.Series;
import app.iptv.model.SeriesEpisode;

import api.response.MovieListResponse;
import api.response.SeriesListResponse;
import api.response.SeasonListResponse;

import com.google.gson.Gson;

import app.epg2.ClientBase;
import app.epg2.ResultCallback;

/**
 * Started by StalkerProvider.loadPrograms on a new thread, so the callback is invoked on that
 * thread and not on the caller's.
 */
public final class SeriesLoadTask implements Runnable {

    /**
     * Supplies the portal URL, the HTTP client and fetchResponse for every page request made here.
     */
    public final StalkerProvider provider;
    public final String itemId;
    public final ResultCallback<Series> callback;

    public SeriesLoadTask(String itemId, StalkerProvider context, ResultCallback<Series> callback) {
        this.provider = context;
        this.itemId = itemId;
        this.callback = callback;
    }

    @Override
    public final void run() {
        Series series = null;
        StalkerProvider provider = this.provider;
        ClientBase client = provider.httpDownloader;
        // Pages are 1-based. total stays 0 until the first response reports a page count, so the
        // do-while always sends at least one request, and if that first request fails the loop
        // ends after page 1 because page 2 is greater than 0.
        int page = 1;
        int total = 0;
        ArrayList<SeriesEpisode> seriesEpisodes = new ArrayList<>();
        do {
            // The "vod_" prefix is added by StalkerProvider.fetchSeries to items found under the
            // vod type; substring(4) strips it before the id is sent as movie_id.
            if (itemId != null && itemId.startsWith("vod_")) {
                try {
                    // Build request URL using constructed query parameters
                    Uri.Builder builder = ((StalkerClient) client).getPortalUrl().buildUpon()
                            .appendQueryParameter("type", "vod")
                            .appendQueryParameter("action", "get_ordered_list")
                            .appendQueryParameter("p", String.valueOf(page));
                    SeasonListResponse seasonList;
                    try (ResponseBody response = provider.fetchResponse(builder.appendQueryParameter("movie_id", itemId.substring(4)).build())) {
                        seasonList = new Gson().fromJson(response.charStream(), SeasonListResponse.class);
                    }
                    if(seasonList != null && seasonList.getPayload() != null && seasonList.getPayload().getData() != null) {
                        for (Iterator<SeasonListResponse.SeasonPage.Season> it = seasonList.getPayload().getData().iterator(); it.hasNext(); ) {
                            SeasonListResponse.SeasonPage.Season season = it.next();
                            int episodeTotal = 0;
                            // Each season has its own page counter. Like the outer loop, the count
                            // comes from the first page, and a failed first page leaves it 0,
                            // which ends this loop after page 1.
                            for (int episodePage = 1; ; episodePage++) {
                                try {
                                    // Build request URL using constructed query parameters
                                    builder = ((StalkerClient) client).getPortalUrl().buildUpon()
                                            .appendQueryParameter("type", "vod")
                                            .appendQueryParameter("action", "get_ordered_list")
                                            .appendQueryParameter("p", String.valueOf(episodePage));
                                    SeriesListResponse episodeList;
                                    try (ResponseBody episodeResponse = provider.fetchResponse(builder.appendQueryParameter("movie_id", itemId.substring(4)).appendQueryParameter("season_id", season.getId()).build())) {
                                        episodeList = new Gson().fromJson(episodeResponse.charStream(), SeriesListResponse.class);
                                    }
                                    if (episodeList != null && episodeList.getPayload() != null && episodeList.getPayload().getData() != null) {
                                        for (SeriesListResponse.SeriesPage.Episode episode : episodeList.getPayload().getData()) {
                                            // The command is "vod_" plus a portal URL naming the
                                            // movie, season and episode;
                                            // StalkerProvider.loadStreams recognises the prefix
                                            // and requests that URL as it is.
                                            seriesEpisodes.add(new SeriesEpisode(episode.getSeriesNumber(), season.getName(), episode.getSeriesNumber(), episode.getName(), null, null, null, null, null, "vod_" + ((StalkerClient) client).getPortalUrl().buildUpon()
                                                    .appendQueryParameter("type", "vod")
                                                    .appendQueryParameter("action", "get_ordered_list")
                                                    .appendQueryParameter("movie_id", itemId.substring(4))
                                                    .appendQueryParameter("season_id", episode.getSeasonId())
                                                    .appendQueryParameter("episode_id", episode.getId()).build().toString(), null, null, null, null));
                                        }
                                        // The series is created once, sharing the episode list that keeps growing
                                        if (series == null && !seriesEpisodes.isEmpty()) {
                                            series = new Series(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, seriesEpisodes, null, null);
                                        }
                                    }
                                    if (episodeTotal == 0) {
                                        // The page count is ceil(total_items / max_page_items).
                                        // For example, 30 items at 14 per page gives ceil(2.14) =
                                        // 3 pages. Missing counts mean a single page.
                                        episodeTotal = episodeList != null && episodeList.getPayload() != null && episodeList.getPayload().getTotalItems() != null && episodeList.getPayload().getMaxPageItems() != null ? (int) Math.ceil((float) episodeList.getPayload().getTotalItems().intValue() / episodeList.getPayload().getMaxPageItems().intValue()) : 1;
                                    }
                                } catch (Exception e) {
                                    // A failing episode page is only logged. The page check below
                                    // still runs, so a failure on a later page does not stop the
                                    // pages after it.
                                    Log.e("ri.b", "Unhandled exception when parsing series episode details", e);
                                }
                                if (episodePage >= episodeTotal) {
                                    break;
                                }
                            }
                        }
                    }
                    // Computed once from the first season page, with the same ceiling formula;
                    // later pages only add seasons.
                    if (total == 0) {
                        total = seasonList != null && seasonList.getPayload() != null && seasonList.getPayload().getTotalItems() != null && seasonList.getPayload().getMaxPageItems() != null ? (int) Math.ceil((float) seasonList.getPayload().getTotalItems().intValue() / seasonList.getPayload().getMaxPageItems().intValue()) : 1;
                    }
                } catch (Exception e) {
                    Log.e("ri.b", "Unhandled exception when parsing series season details", e);
                }
            } else {
                try {
                    // Build request URL using constructed query parameters
                    Uri.Builder builder = ((StalkerClient) client).getPortalUrl().buildUpon()
                            .appendQueryParameter("type", "series")
                            .appendQueryParameter("action", "get_ordered_list")
                            .appendQueryParameter("p", String.valueOf(page))
                            .appendQueryParameter("movie_id", itemId);
                    // For ids without the prefix, the raw id is sent as movie_id of the series
                    // listing, and each returned item contributes its list of episode numbers.
                    MovieListResponse movieList;
                    try (ResponseBody response = provider.fetchResponse(builder.build())) {
                        movieList = new Gson().fromJson(response.charStream(), MovieListResponse.class);
                    }
                    if(movieList != null && movieList.getPayload() != null && movieList.getPayload().getData() != null) {
                        for (MovieListResponse.MoviePage.Movie movie : movieList.getPayload().getData()) {
                            if (movie.getSeries() != null) {
                                for (Iterator<Integer> it = movie.getSeries().iterator(); it.hasNext(); ) {
                                    Integer episode = it.next();
                                    // The episode number fills both number slots and the item name
                                    // serves as the season name. The playable link is the URL
                                    // extracted from the item's cmd.
                                    seriesEpisodes.add(new SeriesEpisode(episode.toString(), movie.getName(), episode.toString(), null, null, null, null, null, movie.getScreenshotUri(), StalkerProvider.extractUrl(movie.getCmd()), null, null, null, null));
                                }
                                // The series details are taken from the first item with episodes
                                if (series == null && !seriesEpisodes.isEmpty()) {
                                    // A genre string equal to "n/a" in any case is dropped. Genre,
                                    // director and actor strings are split on commas.
                                    series = new Series(null, null, null, movie.getDescription(), movie.getGenresStr() != null && !"n/a".equalsIgnoreCase(movie.getGenresStr()) ? movie.getGenresStr().split(",") : null, null, movie.getYear(), null, null, movie.getDirector() != null ? movie.getDirector().split(",") : null, movie.getActors() != null ? movie.getActors().split(",") : null, movie.getRatingImdb(), null, null, null, seriesEpisodes, movie.getTmdbId(), null);
                                }
                            }
                        }
                    }
                    if(total == 0) {
                        total = movieList != null && movieList.getPayload() != null && movieList.getPayload().getTotalItems() != null && movieList.getPayload().getMaxPageItems() != null ? (int) Math.ceil((float) movieList.getPayload().getTotalItems().intValue() / movieList.getPayload().getMaxPageItems().intValue()) : 1;
                    }
                } catch (Exception e) {
                    Log.e("ri.b", "Unhandled exception when parsing series details", e);
                }
            }
            page++;
        } while (page <= total);
        // Called exactly once after the last page, with null when no page produced any episode.
        callback.onResult(series);
    }
}
