/*
 * Holds one fixed content URI, for schedule rows under the extended authority.
 */
package app.contenturi;

import android.net.Uri;

import app.epg.MultiAdapter;

public final class ScheduleContract {
    public static final Uri scheduleUri = MultiAdapter.buildUri("content://",
            "se.quanotec.sparkle.extended", "/schedule");
}
