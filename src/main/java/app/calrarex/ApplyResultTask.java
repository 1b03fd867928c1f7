/*
 * Runnable that applies a chosen source id and filter category to the movie browse fragment behind
 * a VOD item listener, then reloads that fragment's categories and its main fragment.
 */
package app.calrarex;

import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import se.elvinix.tvlibrary.core.ui.vod.VodItemListener;

public final class ApplyResultTask implements Runnable {

    public final VodItemListener listener;
    public final Integer sourceId;
    public final Long categoryId;

    public ApplyResultTask(VodItemListener listener, Integer sourceId, Long categoryId) {
        this.listener = listener;
        this.sourceId = sourceId;
        this.categoryId = categoryId;
    }

    @Override
    public final void run() {
        VodItemListener vodItemListener = this.listener;
        MovieBrowseFragment movieBrowseFragment = vodItemListener.fragment;
        // Both fields are set before loadCategories and updateMainFragment, so those calls see the
        // new filter; a null sourceId is stored as it is.
        movieBrowseFragment.sourceId = this.sourceId;
        movieBrowseFragment.filterCategoryId = this.categoryId;
        movieBrowseFragment.loadCategories();
        movieBrowseFragment.updateMainFragment(false);
    }
}
