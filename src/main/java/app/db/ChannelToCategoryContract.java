/*
 * Content URI for the rows linking channels to categories.
 */
package app.db;

import android.net.Uri;

public final class ChannelToCategoryContract {
    public static final Uri CONTENT_URI = Uri.parse("content://se.quanotec.sparkle.base/channel_to_category");

}
