/*
 * Holds the movie category URIs and builds a filter URI that carries a query parameter only for
 * each filter that is set, in the order source_id, browsable, global, filter_category_id.
 */
package app.contenturi;

import android.net.Uri;

import app.epg.MultiAdapter;

public final class MovieCategoryContract {
    public static final Uri movieCategoryUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.extended", "/moviecategory");
    public static final Uri movieCategoryFilterUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.extended", "/moviecategory/filter");

    public static Uri buildMovieCategoryFilterUri(final Integer sourceId, final Boolean browsable,
            final boolean global, Long filterCategoryId) {
        Uri.Builder uriBuilder = movieCategoryFilterUri.buildUpon();
        if (sourceId != null)
            uriBuilder.appendQueryParameter("source_id", String.valueOf(sourceId));
        // Only TRUE adds browsable=1 or global=1; null and FALSE leave them out. For example, (2,
        // true, false, null) gives the filter URI with ?source_id=2&browsable=1.
        if (Boolean.TRUE.equals(browsable))
            uriBuilder.appendQueryParameter("browsable", "1");
        if (Boolean.TRUE.equals(global))
            uriBuilder.appendQueryParameter("global", "1");
        if (filterCategoryId != null)
            uriBuilder.appendQueryParameter("filter_category_id",
                    String.valueOf(filterCategoryId));
        return uriBuilder.build();
    }
}
