/*
 * Handles the Boolean result of a request to delete a recording timer. When the host activity is
 * destroyed or the details fragment detached, it only logs a warning. Otherwise it removes the
 * given fragment and, only for an explicit true, deletes the timer from the local repository.
 */
package app.dvr;

import android.util.Log;

import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.epg2.ResultCallback;
import app.ui.BackStackTag;

import se.elvinix.tvlibrary.core.ui.dvr.RecordingActivity;
import se.elvinix.tvlibrary.core.ui.dvr.RecordingActivity.RecordingDetailsFragment;

public final class RecordingDeleteCallback implements ResultCallback {

    public final RecordingDetailsFragment parentCallback;
    public final androidx.fragment.app.FragmentActivity fragmentActivity;
    public final androidx.fragment.app.FragmentManager fragmentManager;
    public final BackStackTag fragment;
    public final RecordingTimer recording;

    public RecordingDeleteCallback(RecordingDetailsFragment parentCallback, androidx.fragment.app.FragmentActivity fragmentActivity, androidx.fragment.app.FragmentManager fragmentManager, BackStackTag fragment, RecordingTimer recording) {
        this.parentCallback = parentCallback;
        this.fragmentActivity = fragmentActivity;
        this.fragmentManager = fragmentManager;
        this.fragment = fragment;
        this.recording = recording;
    }

    @Override
    public final void onResult(Object result) {
        // A result that is not a Boolean throws here; null and false both skip the local delete.
        Boolean confirmed = (Boolean) result;
        RecordingDetailsFragment pa = parentCallback;
        if (fragmentActivity.isDestroyed() || !pa.isAdded()) {
            Log.w(RecordingActivity.class.getName() + "$a", "Activity was destroyed before async task was finished");
        } else {
            // The fragment is removed before the result is checked, so it is dismissed whether the
            // delete succeeded or not.
            androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
            // Deletes by the recording's id through a newly created repository, once the backend
            // has deleted the recording.
            if (Boolean.TRUE.equals(confirmed)) {
                new TvRepository(pa.requireActivity()).deleteTimer(recording.id);
            }
        }
    }
}
