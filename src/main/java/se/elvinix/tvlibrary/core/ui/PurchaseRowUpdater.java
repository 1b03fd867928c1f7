package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.app.g_2;
import androidx.leanback.widget.s_2;

/**
 * Posted to the main thread. The row id comes from row.a, read when this runs rather than when it
 * was posted.
 */
public final class PurchaseRowUpdater implements Runnable {
    public final PurchaseActivity.PurchaseFragment.RowTask owner;
    public final s_2 row;

    public PurchaseRowUpdater(PurchaseActivity.PurchaseFragment.RowTask owner, s_2 row) {
        this.owner = owner;
        this.row = row;
    }

    @Override
    public void run() {
        g_2 fragment1 = owner.fragment;
        fragment1.M1(fragment1.G1(row.a));
    }
}
