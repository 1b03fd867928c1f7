/*
 * Handles the result of a quick-record request that yields a recording entry. When an entry is
 * returned and this callback was built with syncInternal set, it broadcasts a DVR-sync start
 * action to TaskReceiver from the fragment's activity. In every case it then re-enables the
 * preference on the UI thread.
 */
package app.dvr;

import android.content.Intent;

import androidx.preference.Preference;

import app.epg2.ResultCallback;
import app.iptv.model.RecordingEntry;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.dvr.DvrQuickRecordFragment;

public final class DvrQuickRecordSyncCallback implements ResultCallback {

    public final DvrQuickRecordFragment.DvrQuickRecordContentFragment fragment;
    public final boolean syncInternal;
    public final Preference preference;

    public DvrQuickRecordSyncCallback(DvrQuickRecordFragment.DvrQuickRecordContentFragment fragment, boolean syncInternal, Preference preference) {
        this.fragment = fragment;
        this.syncInternal = syncInternal;
        this.preference = preference;
    }

    @Override
    public final void onResult(Object result) {
        // A null result only re-enables the preference; the cast throws on a non-RecordingEntry value.
        if ((RecordingEntry) result != null) {
            if (syncInternal) {
                DvrQuickRecordFragment.DvrQuickRecordContentFragment f = fragment;
                Intent intent = new Intent(f.activity, TaskReceiver.class);
                // The extra carries the fragment's own syncInternal flag; this callback's field
                // only decides whether the broadcast is sent at all.
                intent.putExtra("sync_internal", f.syncInternal);
                intent.putExtra("sync_override_start", 0);
                intent.setAction("se.elvinix.intent.TASK_START_DVR_SYNC");
                f.activity.sendBroadcast(intent);
            }
        }
        fragment.activity.runOnUiThread(() -> preference.setEnabled(true));
    }
}
