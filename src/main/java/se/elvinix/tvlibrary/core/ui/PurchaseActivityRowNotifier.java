/*
 * Runnable that, when run, takes the fragment held by its owner, passes the row's a field to G1,
 * and calls M1 with the returned value.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.app.g_2;
import androidx.leanback.widget.s_2;

public final class PurchaseActivityRowNotifier implements Runnable {
    public final SetupActivity.InputSettingsFragment.ChannelListener owner;
    public final s_2 row;

    public PurchaseActivityRowNotifier(SetupActivity.InputSettingsFragment.ChannelListener owner, s_2 row) {
        this.owner = owner;
        this.row = row;
    }

    @Override
    public void run() {
        g_2 fragment = owner.fragment;
        fragment.M1(fragment.G1(row.a));
    }
}
