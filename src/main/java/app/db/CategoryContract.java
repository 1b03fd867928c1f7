/*
 * Content URIs for category rows and for a filtered category query under the same provider
 * authority.
 */
package app.db;

import android.net.Uri;

public final class CategoryContract {
    public static final Uri CONTENT_URI = Uri.parse("content://se.quanotec.sparkle.base/category");
    public static final Uri filterUri = Uri.parse("content://se.quanotec.sparkle.base/category/filter");

}
