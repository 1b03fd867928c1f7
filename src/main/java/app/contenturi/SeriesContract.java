/*
 * Holds the series content URIs and builds filter URIs from seriesFilterUri, adding one query
 * parameter for each filter that is set and leaving the rest out. buildSeriesUriForSource is a
 * shorthand that sets only the source.
 */
package app.contenturi;

import android.net.Uri;
import android.text.TextUtils;

import app.epg.MultiAdapter;

public final class SeriesContract {
    public static final Uri seriesUri = MultiAdapter.buildUri(
            "content://", "se.quanotec.sparkle.extended", "/series");
    public static final Uri seriesFilterUri = MultiAdapter.buildUri(
            "content://", "se.quanotec.sparkle.extended", "/series/filter");
    public static final Uri seriesSourceCategoryUri = MultiAdapter.buildUri(
            "content://", "se.quanotec.sparkle.extended",
            "/series/source_category");

    /**
     * A null sourceId passes a null array, so the result is seriesFilterUri with no parameters.
     */
    public static Uri buildSeriesUriForSource(final Integer sourceId) {
        return buildSeriesFilterUri(sourceId != null ? new Integer[]{sourceId} : null, null, null,
                null, null, null, null, null);
    }

    public static Uri buildSeriesFilterUri(final Integer[] sourceId, final Boolean sourceInverted,
            final Long categoryId, final Boolean browsable, final Long filterCategoryId,
            final Integer page, final Integer sort, final String query) {
        Uri.Builder uriBuilder = seriesFilterUri.buildUpon();
        if (sourceId != null && sourceId.length > 0) {
            // The sources join into one comma-separated value: {1, 4} gives a single source_id
            // parameter reading 1,4, and an empty array adds nothing.
            uriBuilder.appendQueryParameter("source_id", TextUtils.join(",", sourceId));
        }
        // Only TRUE adds a flag; null and FALSE give the same URI, and browsable follows the same
        // rule.
        if (Boolean.TRUE.equals(sourceInverted)) {
            uriBuilder.appendQueryParameter("source_inverted", "1");
        }
        // A negative categoryId is dropped like null, so -1 leaves the URI without a category
        // filter.
        if (categoryId != null && categoryId >= 0)
            uriBuilder.appendQueryParameter("category_id", String.valueOf(categoryId));
        if (Boolean.TRUE.equals(browsable))
            uriBuilder.appendQueryParameter("browsable", "1");
        if (filterCategoryId != null)
            uriBuilder.appendQueryParameter("filter_category_id",
                    String.valueOf(filterCategoryId));
        if (page != null)
            uriBuilder.appendQueryParameter("page", String.valueOf(page));
        if (sort != null)
            uriBuilder.appendQueryParameter("sort", String.valueOf(sort));
        // An empty query string is still added as query=, unlike null.
        if (query != null)
            uriBuilder.appendQueryParameter("query", query);
        return uriBuilder.build();
    }
}
