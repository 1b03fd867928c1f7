package app.dvr;

import android.util.Log;

import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import epg.ResultCallback;
import app.ui.BackStackTag;

import se.elvinix.tvlibrary.core.ui.dvr.RecordingActivity;
import se.elvinix.tvlibrary.core.ui.dvr.RecordingActivity.RecordingDetailsFragment;

/**
 * Handles the end of a delete request from the recording details screen.
 */
public final class RecordingDeleteCallback implements ResultCallback {

    public final RecordingDetailsFragment.RecordingDetailsPresenter.DeleteClickListener parentCallback;
    public final androidx.fragment.app.y_2 fragmentActivity;
    public final androidx.fragment.app.k0_2 fragmentManager;
    public final BackStackTag fragment;
    public final RecordingTimer recording;

    public RecordingDeleteCallback(RecordingDetailsFragment.RecordingDetailsPresenter.DeleteClickListener parentCallback, androidx.fragment.app.y_2 fragmentActivity, androidx.fragment.app.k0_2 fragmentManager, BackStackTag fragment, RecordingTimer recording) {
        this.parentCallback = parentCallback;
        this.fragmentActivity = fragmentActivity;
        this.fragmentManager = fragmentManager;
        this.fragment = fragment;
        this.recording = recording;
    }

    @Override
    public final void onResult(Object result) {
        Boolean confirmed = (Boolean) result;
        RecordingDetailsFragment.RecordingDetailsPresenter callback = parentCallback.presenter;
        RecordingDetailsFragment pa = callback.fragment;
        // When the activity is destroyed or X0() is false, nothing is deleted and only a warning
        // is logged.
        if (fragmentActivity.isDestroyed() || !pa.X0()) {
            Log.w(RecordingActivity.class.getName() + "$a", "Activity was destroyed before async task was finished");
        } else {
            // This runs before the delete, in the same branch.
            androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(fragmentManager);
            transaction.i(fragment);
            transaction.g(true);
            // Deletes by the recording's id through a newly created repository.
            new TvRepository(pa.M0()).deleteTimer(recording.id);
        }
    }
}
