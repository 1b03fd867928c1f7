/*
 * Runnable that redraws one guided action in the fragment held by the RowTask owner. It looks up
 * the row's position by id at run time and notifies the fragment that this position changed.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

public final class PurchaseRowUpdater implements Runnable {
    public final PurchaseActivity.PurchaseFragment.RowTask owner;
    public final GuidedAction row;

    public PurchaseRowUpdater(PurchaseActivity.PurchaseFragment.RowTask owner, GuidedAction row) {
        this.owner = owner;
        this.row = row;
    }

    @Override
    public void run() {
        GuidedStepSupportFragment fragment = owner.fragment;
        fragment.notifyActionChanged(fragment.findActionPositionById(row.getId()));
    }
}
