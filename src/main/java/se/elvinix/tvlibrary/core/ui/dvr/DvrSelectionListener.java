/*
 * Keeps an items fragment's selected position in step with the list selection. It also passes each
 * newly selected item to every listener in the fragment's listeners list, in list order.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;

import java.util.ArrayList;

public final class DvrSelectionListener implements OnItemViewSelectedListener {
    public final DvrActivity.CategoryFragment.ItemsFragment fragment;

    public DvrSelectionListener(DvrActivity.CategoryFragment.ItemsFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onItemSelected(Presenter.ViewHolder vh, Object item, RowPresenter.ViewHolder rowViewHolder, androidx.leanback.widget.Row row) {
        // indexOf returns -1 when the item is not in the adapter, and that -1 is stored as it is.
        fragment.selectedPosition = fragment.adapter.indexOf(item);
        // The fragment's listeners must be an ArrayList of ItemChangeListener for this cast to
        // hold.
        for (DvrActivity.CategoryFragment.ItemsFragment.ItemChangeListener listener : (ArrayList<DvrActivity.CategoryFragment.ItemsFragment.ItemChangeListener>) fragment.listeners)
            listener.onItemChanged(item);
    }
}
