package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.widget.s_2;

/**
 * Posted by SourceConfigCallback after enabling row 100. The row id is read from row.a when this
 * runs.
 */
public final class LongRowNotifier implements Runnable {
    public final SetupActivity.DvrSettingsFragment activity;
    public final s_2 row;

    public LongRowNotifier(SetupActivity.DvrSettingsFragment activity, s_2 row) {
        this.activity = activity;
        this.row = row;
    }

    @Override
    public void run() {
        activity.N1(activity.I1(row.a));
    }
}
