package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.app.g_2;
import androidx.leanback.widget.s_2;

/**
 * Runnable that can be posted to run the fragment's M1 call later for a given action.
 */
public final class SelectActionRunnable implements Runnable {
    public final ChannelListCallback fragment;
    public final s_2 action;

    public SelectActionRunnable(ChannelListCallback fragment, s_2 action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void run() {
        g_2 guidedFragment = fragment.guidedFragment;
        guidedFragment.M1(guidedFragment.G1(action.a));
    }
}
