/*
 * Holds fixed content URIs under one image authority, one for each kind of item, each built
 * through MultiAdapter.buildUri from a scheme, authority and path. Three helpers point at a single
 * row and tag it with an action. Each appends the numeric id as a path segment with
 * ContentUris.withAppendedId, then adds an action_id query parameter. For example,
 * buildChannelActionUri(3, 42) yields the channel URI followed by /42 and ?action_id=3.
 */
package app.contenturi;

import android.content.ContentUris;
import android.net.Uri;

import app.epg.MultiAdapter;

public final class ImageUris {
    public static final Uri channelUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.images", "/channel");
    public static final Uri programUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.images", "/program");
    public static final Uri scheduleUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.images", "/schedule");
    public static final Uri timerUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.images", "/timer");
    public static final Uri recordingUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.images", "/recording");
    public static final Uri movieUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.images", "/movie");
    public static final Uri movieBackgroundUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.images", "/movie_background");
    public static final Uri seriesUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.images", "/series");
    public static final Uri seriesBackgroundUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.images", "/series_background");
    public static final Uri seriesEpisodeUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.images", "/series_episode");

    public static Uri buildChannelActionUri(int actionId, long channelId) {
        return ContentUris.withAppendedId(channelUri, channelId).buildUpon()
                .appendQueryParameter("action_id", String.valueOf(actionId))
                .build();
    }

    /**
     * The second argument becomes the id path segment of programUri.
     */
    public static Uri buildProgramActionUri(int actionId, long channelId) {
        return ContentUris.withAppendedId(programUri, channelId).buildUpon()
                .appendQueryParameter("action_id", String.valueOf(actionId))
                .build();
    }

    public static Uri buildRecordingActionUri(int actionId, long recordingId) {
        return ContentUris.withAppendedId(recordingUri, recordingId).buildUpon()
                .appendQueryParameter("action_id", String.valueOf(actionId))
                .build();
    }
}
