/*
 * One class serves three unrelated callbacks, and owner and argument are cast differently in each.
 * Focus search expects a PlaybackControlsPresenter and its PlaybackViewHolder, PIN acceptance a
 * CategoryEditor and a Long id, and stream progress an XtreamProvider and a ResultCallback for a
 * Series. An instance only works for the callback matching the types it was built with, because
 * the other callbacks fail their casts. Focus search steers between rows of playback controls, PIN
 * acceptance opens category management, and stream progress turns a series-details JSON response
 * into a Series.
 */
package ui.cards;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.ui.PlaybackFragment;
import app.ui.PinDialogFragment;
import app.playback.PlaybackControlGlue;
import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.registry.XtreamProvider;
import app.iptv.model.Series;
import app.iptv.model.SeriesEpisode;
import app.xtream.model.SeriesDetails;

import java.io.Closeable;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import se.elvinix.tvlibrary.core.ui.view.NavigationLayout;
import se.elvinix.tvlibrary.core.ui.view.PlaybackControlsPresenter;
import se.elvinix.tvlibrary.core.ui.view.PlaybackTimeline;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment.CategoryEditor;
import se.elvinix.tvlibrary.core.ui.vod.MovieCategoriesManageActivity;

import se.quanotec.sparkle.R;

import com.google.gson.GsonBuilder;

public final class MultiActionListener
        implements
        NavigationLayout.FocusSearchListener,
        PinDialogFragment.PinResultListener,
        EpgSource.StreamProgressListener {

    /**
     * Held as Object so one constructor suits every role; the real type depends on which callback
     * the instance is registered for.
     */
    public final Object owner;
    public final Object argument;

    public MultiActionListener(Object owner, Object argument) {
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public View onFocusSearch(View focusView, int direction) {

        PlaybackControlsPresenter presenter = (PlaybackControlsPresenter) owner;
        final PlaybackControlsPresenter.PlaybackViewHolder viewHolder = (PlaybackControlsPresenter.PlaybackViewHolder) argument;

        if (focusView != null) {
            // LEFT, RIGHT
            if (direction == View.FOCUS_RIGHT && focusView.getParent() == viewHolder.actionButtons) {
                // Moving right from a button in the action button row jumps to the options row.
                // The row is also stored in presenter.itemList, and the value of that assignment
                // is what gets returned.
                return presenter.itemList = viewHolder.actionOptions;
            } else if (direction == View.FOCUS_LEFT && focusView.getParent() == viewHolder.actionOptions) {
                // The mirror case: moving left from inside the options row goes back to the button
                // row.
                return presenter.itemList = viewHolder.actionButtons;
            }

            // UP
            if (direction == View.FOCUS_UP && focusView.getId() == R.id.action_container) {

                final PlaybackControlGlue glue = presenter.glue;
                if (glue != null) {
                    // Only a glue that is PlaybackFragment.PlaybackControls can reach the
                    // fragment; with any other glue the method falls through to null.
                    final PlaybackFragment.PlaybackControls listener = glue instanceof PlaybackFragment.PlaybackControls ? (PlaybackFragment.PlaybackControls) glue : null;
                    if (listener != null) {
                        final PlaybackFragment playbackController = listener.fragment;
                        // Moving up from the action container binds details for the program at the
                        // fragment's current URI, and the view that bindProgramDetails returns
                        // takes focus.
                        return playbackController.bindProgramDetails(playbackController.getCurrentProgram(playbackController.currentUri));
                    }
                }
            }
            // DOWN
            else if (direction == View.FOCUS_DOWN && focusView instanceof PlaybackTimeline) {

                final PlaybackFragment.PlaybackControls listener = presenter.glue instanceof PlaybackFragment.PlaybackControls ? (PlaybackFragment.PlaybackControls) presenter.glue : null;
                if (listener != null) {
                    // Moving down from the timeline only triggers onPlaybackPrepared; the method
                    // still returns null, so default focus search picks the target.
                    listener.fragment.onPlaybackPrepared();
                }
            }
        }

        // Fall back to default
        return null;
    }

    @Override
    public void onPinAccepted() {
        CategoryEditor owner = (CategoryEditor) this.owner;
        final Long id = (Long) argument;

        MovieBrowseFragment frag = owner.fragment;
        Intent actIntent = new Intent(frag.requireActivity(), MovieCategoriesManageActivity.class);
        actIntent.putExtra("sync_internal", frag.syncInternal);
        // Source, filter category and category id are each added only when non-null, so the
        // activity sees an absent extra rather than a null one.
        if (frag.sourceId != null) {
            actIntent.putExtra("source_id", frag.sourceId);
        }
        if (frag.filterCategoryId != null) {
            actIntent.putExtra("filter_category_id", frag.filterCategoryId);
        }
        if (id != null) {
            actIntent.putExtra("category_id", id);
        }
        frag.startActivity(actIntent);
    }

    @Override
    public void onStreamProgress(Closeable owner, int progress) {

        XtreamProvider self = (XtreamProvider) this.owner;
        final ResultCallback<Series> callback = (ResultCallback<Series>) argument;

        // Stays null unless parsing fully succeeds. It is handed to the callback at the end, so
        // the callback runs on success, on a non-ResponseBody source and after a caught exception.
        Series tempSeries = null;

        try {
            if (owner instanceof ResponseBody) {
                final GsonBuilder builder = new GsonBuilder();
                // Custom adapters handle SeriesDetails.EpisodeMap and EpisodeInfo; other types use
                // Gson's default reflective mapping.
                builder.registerTypeAdapter(SeriesDetails.EpisodeMap.class, new app.registry.MapOrListAdapter());
                builder.registerTypeAdapter(SeriesDetails.Episode.EpisodeInfo.class, new app.registry.TypedItemAdapter());

                ResponseBody response = (ResponseBody) owner;
                String json = response.string();
                SeriesDetails details = builder.create().fromJson(json, SeriesDetails.class);

                // Get series
                if (details != null && details.getInfo() != null && details.getEpisodes() != null) {
                    List<SeriesEpisode> episodes = new ArrayList<>();
                    if (details.getEpisodes() != null) {
                        for (Map.Entry<String, SeriesDetails.Episode[]> map : details.getEpisodes().entrySet()) {
                            for (SeriesDetails.Episode episode : map.getValue()) {
                                String episodeId = episode.getId();
                                // The map key becomes the season id, so every episode under one
                                // key shares it.
                                String seasonId = map.getKey();
                                String episodeNo = episode.getEpisodeNum().toString();
                                String episodeName = episode.getTitle();
                                String episodeImage = episode.getInfo() != null ? episode.getInfo().getMovieImage() : null;
                                // The duration arrives in seconds and is stored in milliseconds,
                                // e.g. 2700 s becomes 2,700,000 ms; it stays null when info or the
                                // seconds value is absent.
                                Integer episodeDuration = episode.getInfo() != null && episode.getInfo().getDurationSecs() != null ? episode.getInfo().getDurationSecs() * 1000 : null;
                                String episodeDescription = episode.getInfo() != null ? episode.getInfo().getPlot() : null;
                                String episodeReleaseDate = episode.getInfo() != null && episode.getInfo().getReleaseDate() != null ? episode.getInfo().getReleaseDate() : null;
                                String episodeRating = episode.getInfo() != null ? episode.getInfo().getRating() : null;
                                // Credentials are URL-encoded into the path, giving the form
                                // baseUrl/series/<user>/<pass>/<id>.<extension>, for example
                                // .../42.mkv.
                                String episodeUrl = self.baseUrl + "/series/" + URLEncoder.encode(self.username, "utf-8") + "/" + URLEncoder.encode(self.password, "utf-8") + "/" + episode.getId() + "." + episode.getContainerExtension();
                                Integer episodeTmdbId = episode.getInfo() != null ? episode.getInfo().getTmdbId() : null;

                                episodes.add(new SeriesEpisode(episodeId, seasonId, episodeNo, episodeName, episodeDescription, episodeDuration, episodeReleaseDate, episodeRating, episodeImage, episodeUrl, null, episodeTmdbId, null, null));
                            }
                        }
                    }

                    Long releaseDate = null;
                    if (!TextUtils.isEmpty(details.getInfo().getReleaseDate())) {
                        try {
                            // The date is parsed as yyyy-MM-dd in the default locale and time
                            // zone, so "2019-05-03" becomes the epoch milliseconds of local
                            // midnight on that day.
                            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            Date dateObj = dateFormatter.parse(details.getInfo().getReleaseDate());
                            releaseDate = dateObj.getTime();
                        } catch (ParseException e) {
                            // Unparsable date leaves the release date unset
                        }
                    }

                    String description = details.getInfo().getPlot();
                    // Splits on commas without trimming, so "Drama, Crime" gives "Drama" and "
                    // Crime"; an empty or null genre gives null, not an empty array. Directors and
                    // actors below follow the same rule.
                    String genres[] = !TextUtils.isEmpty(details.getInfo().getGenre()) ? details.getInfo().getGenre().split(",") : null;
                    // The year is formatted from the parsed timestamp, so it is null whenever the
                    // date was empty or could not be parsed.
                    String releaseYear = releaseDate != null ? new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date(releaseDate)) : null;
                    // Only the first backdrop is kept, and only when it is non-empty.
                    String backdrop = details.getInfo().getBackdropPaths() != null && details.getInfo().getBackdropPaths().length > 0 && !TextUtils.isEmpty(details.getInfo().getBackdropPaths()[0]) ? details.getInfo().getBackdropPaths()[0] : null;
                    String[] directors = !TextUtils.isEmpty(details.getInfo().getDirector()) ? details.getInfo().getDirector().split(",") : null;
                    String[] actors = !TextUtils.isEmpty(details.getInfo().getCast()) ? details.getInfo().getCast().split(",") : null;
                    String rating = details.getInfo().getRating();
                    String trailerUrl = details.getInfo().getYoutubeTrailer();
                    // An empty episode list is passed on as null.
                    List<SeriesEpisode> series = episodes.size() > 0 ? episodes : null;
                    Integer tmdbId = details.getInfo().getTmdb();

                    tempSeries = new Series(null, null, null, description, genres, null, releaseYear, backdrop, null, directors, actors, rating, trailerUrl, null, null, series, tmdbId, null);
                }
            }
        }
        catch (Exception e) {

            // Any exception from reading, encoding or parsing is only logged; the callback below
            // still runs, with null.
            Log.e("zi.a", "Unhandled exception when parsing series details", e);
        }

        callback.onResult(tempSeries);
    }
}
