/*
 * Builds content URIs for channel queries: fixed URIs for the table and its filter, recent, source
 * and number paths, plus helpers that append an id or filter parameters. Each filter parameter is
 * added only when its argument is set, so the provider sees just the constraints the caller
 * passed.
 */
package app.db;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

public final class ChannelContract {
    public static final Uri CONTENT_URI = Uri.parse("content://se.quanotec.sparkle.base/channel");
    public static final Uri filterUri = Uri.parse("content://se.quanotec.sparkle.base/channel/filter");
    public static final Uri recentUri = Uri.parse("content://se.quanotec.sparkle.base/channel/recent");
    public static final Uri sourceUri = Uri.parse("content://se.quanotec.sparkle.base/channel/source");
    public static final Uri numberUri = Uri.parse("content://se.quanotec.sparkle.base/channel/number");

    /**
     * Appends the id as a path segment, e.g. 12 gives .../channel/recent/12.
     */
    public static Uri buildRecentIdUri(int id) {
        return ContentUris.withAppendedId(recentUri, id);
    }

    public static Uri buildFilterUri(Integer[] sourceIds, Boolean sourceInverted, Long categoryId, String genre, Boolean browsable, Long filterCategoryId, String query) {
        Uri.Builder builder = filterUri.buildUpon();
        // Only the first id is checked for a negative value: [-1, 3] adds nothing, while [2, -1]
        // adds source_id=2,-1. A null first element throws.
        if (sourceIds != null && sourceIds.length > 0 && sourceIds[0].intValue() >= 0) {
            builder.appendQueryParameter("source_id", TextUtils.join(",", sourceIds));
        }
        // Flags are sent as 1 only for Boolean.TRUE; false and null both leave the parameter out.
        if (Boolean.TRUE.equals(sourceInverted)) {
            builder.appendQueryParameter("source_inverted", "1");
        }
        // Negative category ids are dropped, e.g. -1 adds nothing.
        if (categoryId != null && categoryId.longValue() >= 0) {
            builder.appendQueryParameter("category_id", String.valueOf(categoryId));
        }
        if (genre != null) {
            builder.appendQueryParameter("genre", genre);
        }
        if (Boolean.TRUE.equals(browsable)) {
            builder.appendQueryParameter("browsable", "1");
        }
        // Unlike categoryId, any non-null value is sent, negatives included.
        if (filterCategoryId != null) {
            builder.appendQueryParameter("filter_category_id", String.valueOf(filterCategoryId));
        }
        // Uri.Builder encodes the query text, so spaces and punctuation need no escaping here.
        if (query != null) {
            builder.appendQueryParameter("query", query);
        }
        return builder.build();
    }


}
