package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.widget.s_2;

/**
 * Posted to the main thread. The row id comes from row.a at run time.
 */
public final class SetupSettingsRowNotifier implements Runnable {
    public final SetupActivity.InputSettingsFragment activity;
    public final s_2 row;

    public SetupSettingsRowNotifier(SetupActivity.InputSettingsFragment activity, s_2 row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void run() {
        activity.M1(activity.G1(row.a));
    }
}
