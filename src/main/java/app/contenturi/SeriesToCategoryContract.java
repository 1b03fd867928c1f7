/*
 * Gives the series-to-category map URI, a clear_cache URI under it, and a builder that narrows the
 * map URI with series_category_id, series_id and sort parameters. Each parameter is added only
 * when its argument is non-null, so with all three null the builder returns the plain map URI.
 */
package app.contenturi;

import android.net.Uri;

import app.epg.MultiAdapter;

public final class SeriesToCategoryContract {
    public static final Uri seriesToCategoryUri = MultiAdapter.buildUri(
            "content://", "se.quanotec.sparkle.extended",
            "/series_to_series_category");
    public static final Uri clearCacheUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.extended", "/series_to_series_category/clear_cache");

    public static Uri buildSeriesToCategoryUri(final Long categoryId, final Long seriesId, final Integer sort) {
        Uri.Builder uriBuilder = seriesToCategoryUri.buildUpon();
        if (categoryId != null)
            uriBuilder.appendQueryParameter("series_category_id", String.valueOf(categoryId));
        if (seriesId != null)
            uriBuilder.appendQueryParameter("series_id", String.valueOf(seriesId));
        if (sort != null)
            uriBuilder.appendQueryParameter("sort", String.valueOf(sort));
        return uriBuilder.build();
    }
}
