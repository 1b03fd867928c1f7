package se.elvinix.tvlibrary.core.ui.dvr;

import androidx.leanback.widget.g1_2;
import androidx.leanback.widget.s0_2;
import androidx.leanback.widget.z0_2;

import java.util.ArrayList;

/**
 * Records the selected item's position and then notifies the item-change listeners.
 */
public final class DvrSelectionListener implements s0_2 {
    public final DvrActivity.CategoryFragment.ItemsFragment fragment;

    public DvrSelectionListener(DvrActivity.CategoryFragment.ItemsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void a(z0_2.a_2 vh, Object item, g1_2.b_2 rowViewHolder, Object row) {
        // The position is set before listeners run, so they can read it. It is -1 when the item is
        // not in the adapter.
        fragment.selectedPosition = fragment.adapter.u.indexOf(item);
        for (DvrActivity.CategoryFragment.ItemsFragment.ItemChangeListener listener : (ArrayList<DvrActivity.CategoryFragment.ItemsFragment.ItemChangeListener>) fragment.listeners)
            listener.onItemChanged(item);
    }
}
