/*
 * Holds two fixed URIs for series episodes: the episode path itself and a /series sub-path under
 * it.
 */
package app.contenturi;

import android.net.Uri;

import app.epg.MultiAdapter;

public final class SeriesEpisodeContract {
    public static final Uri seriesEpisodeUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.extended", "/seriesepisode");
    public static final Uri seriesEpisodeBySeriesUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.extended", "/seriesepisode/series");
}
