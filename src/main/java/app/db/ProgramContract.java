/*
 * Builds content URIs for program queries: fixed URIs for the table and its channel, filter and
 * genres paths, plus helpers that encode a channel time window or a set of optional filters as
 * query parameters. Optional filters appear only when set.
 */
package app.db;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public final class ProgramContract {
    public static final Uri CONTENT_URI = Uri.parse("content://se.quanotec.sparkle.base/program");
    public static final Uri channelUri = Uri.parse("content://se.quanotec.sparkle.base/program/channel");
    public static final Uri filterUri = Uri.parse("content://se.quanotec.sparkle.base/program/filter");
    public static final Uri genresUri = Uri.parse("content://se.quanotec.sparkle.base/program/genres");

    /**
     * Puts the channel id in the path and the window in parameters, e.g. channel 7 from 1000 to
     * 2000 gives .../program/channel/7?start_time=1000&end_time=2000; start and end are not
     * compared here.
     */
    public static Uri buildChannelTimeUri(long channelId, long startTime, long endTime) {
        return ContentUris.withAppendedId(channelUri, channelId).buildUpon().appendQueryParameter("start_time", String.valueOf(startTime)).appendQueryParameter("end_time", String.valueOf(endTime)).build();
    }

    public static Uri buildFilterUri(Integer sourceId, List<Long> channelIds, Long startTime, Long endTime, String query, Boolean browsable) {
        Uri.Builder builder = filterUri.buildUpon();
        // Null and negative source ids are left out, e.g. -1 adds nothing.
        if (sourceId != null && sourceId.intValue() >= 0) {
            builder.appendQueryParameter("source_id", String.valueOf(sourceId));
        }
        // An empty list is skipped; ids are joined with commas, e.g. [4, 9] becomes channels=4,9.
        if (channelIds != null && channelIds.size() > 0) {
            builder.appendQueryParameter("channels", TextUtils.join(",", channelIds));
        }
        // Start and end are independent, so either bound can be sent alone for an open-ended
        // window.
        if (startTime != null) {
            builder.appendQueryParameter("start_time", String.valueOf(startTime));
        }
        if (endTime != null) {
            builder.appendQueryParameter("end_time", String.valueOf(endTime));
        }
        if (query != null) {
            builder.appendQueryParameter("query", query);
        }
        // Only Boolean.TRUE adds browsable=1; false and null both omit it.
        if (Boolean.TRUE.equals(browsable)) {
            builder.appendQueryParameter("browsable", "1");
        }
        return builder.build();
    }
}
