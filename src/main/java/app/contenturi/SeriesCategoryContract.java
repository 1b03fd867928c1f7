/*
 * Holds the series category URIs and builds a filter URI that carries a query parameter only for
 * each filter that is set, in the order source_id, browsable, global, filter_category_id.
 */
package app.contenturi;

import android.net.Uri;

import app.epg.MultiAdapter;

public final class SeriesCategoryContract {
    public static final Uri seriesCategoryUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.extended", "/seriescategory");
    public static final Uri seriesCategoryFilterUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.extended", "/seriescategory/filter");

    public static Uri buildSeriesCategoryFilterUri(final Integer sourceId, final Boolean browsable,
            final boolean global, Long filterCategoryId) {
        Uri.Builder uriBuilder = seriesCategoryFilterUri.buildUpon();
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
