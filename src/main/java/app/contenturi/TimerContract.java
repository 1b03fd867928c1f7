/*
 * Holds one fixed content URI, for timer rows under the extended authority.
 */
package app.contenturi;

import android.net.Uri;

import app.epg.MultiAdapter;

public final class TimerContract {
    public static final Uri timerUri = MultiAdapter.buildUri("content://", "se.quanotec.sparkle.extended", "/timer");
}
