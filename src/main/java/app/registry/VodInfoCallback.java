package app.registry;

import android.text.TextUtils;
import android.util.Log;

import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.Movie;
import app.xtream.model.VodDetails;

import com.google.gson.Gson;

import java.io.Closeable;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Parses a get_vod_info response into a Movie holding the details (no id, categories or URL).
 * The callback is called exactly once, with null when the request failed or parsing throws.
 */
public final class VodInfoCallback implements EpgSource.StreamProgressListener {
    public final ResultCallback<Movie> callback;

    public VodInfoCallback(ResultCallback<Movie> callback) {
        this.callback = callback;
    }

    @Override
    public void onStreamProgress(Closeable body, int code) {
        Movie movie = null;
        try {
            if (body instanceof ResponseBody) {
                VodDetails details = new Gson().fromJson(((ResponseBody) body).charStream(), VodDetails.class);
                VodDetails.VodInfo info = details != null ? details.getInfo() : null;
                if (info != null) {
                    String description = !TextUtils.isEmpty(info.getDescription()) ? info.getDescription() : info.getPlot();
                    String[] genres = !TextUtils.isEmpty(info.getGenre()) ? info.getGenre().split(",") : null;
                    Integer runtime = null;
                    if (!TextUtils.isEmpty(info.getDurationSecs()) && TextUtils.isDigitsOnly(info.getDurationSecs())) {
                        runtime = Integer.parseInt(info.getDurationSecs()) * 1000;
                    } else if (!TextUtils.isEmpty(info.getRuntime()) && TextUtils.isDigitsOnly(info.getRuntime())) {
                        runtime = Integer.parseInt(info.getRuntime()) * 60000;
                    }
                    String releaseYear = info.getReleaseDate() != null && info.getReleaseDate().length() >= 4 && TextUtils.isDigitsOnly(info.getReleaseDate().substring(0, 4))
                            ? info.getReleaseDate().substring(0, 4)
                            : null;
                    List<String> backdrops = info.getBackdropPath();
                    String background = !backdrops.isEmpty() ? backdrops.get(0) : null;
                    String[] directors = !TextUtils.isEmpty(info.getDirector()) ? info.getDirector().split(",") : null;
                    String actors = !TextUtils.isEmpty(info.getActors()) ? info.getActors() : info.getCast();
                    String trailer = !TextUtils.isEmpty(info.getYoutubeTrailer()) ? info.getYoutubeTrailer() : null;
                    movie = new Movie(null, null, null, description, genres, runtime, info.getCountry(), releaseYear, background, null,
                            directors, !TextUtils.isEmpty(actors) ? actors.split(",") : null, info.getRating(), trailer, null, null, null, info.getTmdbId(), null, null);
                }
            }
        } catch (Exception e) {
            Log.e("zi.a", "Unhandled exception when parsing movie details", e);
        }
        callback.onResult(movie);
    }
}
