/*
 * Runnable handed to TaskCompletionObserver after a channel sync. Unless the activity is already
 * destroyed, it reruns the edit fragment's setupPreferences to show the stored values, then calls
 * setBusy(true), which removes the spinner and re-enables the preferences.
 */
package se.elvinix.tvlibrary.core.ui.editor;

import androidx.fragment.app.FragmentActivity;

public final class ChannelEditRefreshTask implements Runnable {
    public final ChannelEditActivity.RootSettingsFragment.ChannelEditFragment fragment;
    public final FragmentActivity activity;

    public ChannelEditRefreshTask(ChannelEditActivity.RootSettingsFragment.ChannelEditFragment fragment, FragmentActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Verify activity
        if (activity.isDestroyed()) {
            return;
        }
        // Refresh preferences and enable UI
        fragment.setupPreferences();
        fragment.setBusy(true);
    }
}
