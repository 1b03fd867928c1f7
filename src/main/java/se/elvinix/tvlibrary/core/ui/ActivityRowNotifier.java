package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.app.g_2;
import androidx.leanback.widget.s_2;

/**
 * Posted to the main thread from ChannelTask. The row id is read from row.a when this runs, not
 * when it was posted.
 */
public final class ActivityRowNotifier implements Runnable {
    public final SetupActivity.InputSettingsFragment.ChannelTask owner;
    public final s_2 row;

    public ActivityRowNotifier(SetupActivity.InputSettingsFragment.ChannelTask owner, s_2 row) {
        this.owner = owner;
        this.row = row;
    }

    @Override
    public void run() {
        g_2 fragment = owner.fragment;
        fragment.M1(fragment.G1(row.a));
    }
}
