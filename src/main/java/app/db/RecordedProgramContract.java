/*
 * Content URI for recorded program rows, with no helper builders.
 */
package app.db;

import android.net.Uri;

public final class RecordedProgramContract {
    public static final Uri CONTENT_URI = Uri.parse("content://se.quanotec.sparkle.base/recorded_program");

}
