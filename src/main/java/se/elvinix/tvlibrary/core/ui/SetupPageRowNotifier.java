package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.widget.s_2;

/**
 * Posted to the main thread. The row id comes from row.a when it runs.
 */
public final class SetupPageRowNotifier implements Runnable {
    public final SetupActivity.InputSettingsFragment activity;
    public final s_2 row;

    public SetupPageRowNotifier(SetupActivity.InputSettingsFragment activity, s_2 row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void run() {
        activity.M1(activity.G1(row.a));
    }
}
