/*
 * Holds content URIs of the app's provider and builds filtered query URIs for channel, program and
 * category lists. The named constants are aliases of contract URIs. The build methods add query
 * parameters only for supplied values, so all nulls and false give the plain filter URI.
 * isProgramUri recognizes a two-segment path that starts with program on the base authority.
 */
package app.settings;

import android.content.ContentResolver;
import android.net.Uri;

import app.db.CategoryContract;
import app.db.ChannelContract;
import app.db.ChannelToCategoryContract;
import app.db.ProgramContract;
import app.db.RecordedProgramContract;

public final class UriHelper {
    public static final Uri CHANNELS_URI = CategoryContract.CONTENT_URI;
    public static final Uri PROGRAMS_URI = ChannelContract.CONTENT_URI;
    public static final Uri RECORDINGS_URI = ChannelToCategoryContract.CONTENT_URI;
    public static final Uri LIVE_URI = ProgramContract.CONTENT_URI;
    public static final Uri SETTINGS_URI = RecordedProgramContract.CONTENT_URI;
    public static final Uri CATEGORIES_URI = CategoryContract.CONTENT_URI;
    /** The provider of channels, categories and programs */
    public static final Uri BASE_URI = Uri.parse("content://se.quanotec.sparkle.base");
    public static final Uri baseUri = BASE_URI;

    public static Uri buildChannelUri(Integer sourceId, boolean favorite, boolean modified, Long categoryId) {
        Uri.Builder builder = CategoryContract.filterUri.buildUpon();
        // A negative source id is treated like null and omitted. For example, sourceId 3 with
        // favorite true gives ?source_id=3&browsable=1.
        if (sourceId != null && sourceId >= 0) {
            builder.appendQueryParameter("source_id", String.valueOf(sourceId));
        }
        // With primitive arguments, Boolean.TRUE.equals autoboxes and matches just when the flag
        // is true.
        if (Boolean.TRUE.equals(favorite)) {
            builder.appendQueryParameter("browsable", "1");
        }
        if (Boolean.TRUE.equals(modified)) {
            builder.appendQueryParameter("global", "1");
        }
        if (categoryId != null) {
            builder.appendQueryParameter("filter_category_id", String.valueOf(categoryId));
        }
        return builder.build();
    }

    public static Uri buildProgramUri(Integer sourceId, Long categoryId, String title, boolean descending, Long accessGroupId, String accessGroupParentalControls) {
        // A single source id is wrapped in a one-element array, and null stays null; the second
        // argument is always null.
        return ChannelContract.buildFilterUri(sourceId != null ? new Integer[]{sourceId} : null, null, categoryId, title, descending, accessGroupId, accessGroupParentalControls);
    }

    /** Channels of a source, category or search, as buildProgramUri builds them */
    public static Uri buildChannelsUri(Integer sourceId, Long categoryId, String title, boolean descending, Long accessGroupId, String accessGroupParentalControls) {
        return buildProgramUri(sourceId, categoryId, title, descending, accessGroupId, accessGroupParentalControls);
    }

    /** Categories of a source, as buildChannelUri builds them */
    public static Uri buildCategoriesUri(Integer sourceId, boolean favorite, boolean modified, Long categoryId) {
        return buildChannelUri(sourceId, favorite, modified, categoryId);
    }

    public static boolean isProgramUri(Uri uri) {
        return uri != null
                && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && "se.quanotec.sparkle.base".equals(uri.getAuthority())
                && uri.getPathSegments().size() == 2
                && "program".equals(uri.getPathSegments().get(0));
    }
}
