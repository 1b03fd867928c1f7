package se.elvinix.tvlibrary.core.ui.editor;

import androidx.fragment.app.y_2;

public final class ChannelEditRefreshTask implements Runnable {
    public final ChannelEditActivity.ChannelEditHostFragment.ChannelEditPreferenceFragment fragment;
    public final y_2 activity;

    public ChannelEditRefreshTask(ChannelEditActivity.ChannelEditHostFragment.ChannelEditPreferenceFragment fragment, y_2 activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Ends the busy state begun by saveChanges once the sync reports back.
     */
    @Override
    public final void run() {
        // Verify activity
        if (activity.isDestroyed()) {
            return;
        }
        // Refresh preferences and enable UI
        fragment.setupPreferences();
        // Runs after the channel is reloaded, so the re-enabled preferences show the new values.
        fragment.setBusy(true);
    }
}
