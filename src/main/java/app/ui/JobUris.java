/*
 * Builds a JobInfo.TriggerContentUri for a content URI, taking flags first.
 */
package app.ui;

import android.app.job.JobInfo;
import android.net.Uri;

public final class JobUris {
    public static JobInfo.TriggerContentUri createTriggerContentUri(int flags, Uri uri) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }
}
