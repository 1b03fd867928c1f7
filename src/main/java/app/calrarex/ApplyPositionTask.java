/*
 * PIN result listener that, once the PIN is accepted, stores the chosen category id and position
 * on a movie browse fragment and redraws that row of its category list.
 */
package app.calrarex;

import app.ui.PinDialogFragment;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;

public final class ApplyPositionTask implements PinDialogFragment.PinResultListener {

    public final MovieBrowseFragment owner;
    public final Long categoryId;
    public final int position;

    public ApplyPositionTask(
            MovieBrowseFragment owner,
            Long categoryId,
            int position) {
        this.owner = owner;
        this.categoryId = categoryId;
        this.position = position;
    }

    @Override
    public final void onPinAccepted() {
        MovieBrowseFragment movieBrowseFragment = this.owner;
        // Without an adapter the category list has no rows yet, so nothing is stored and nothing
        // is redrawn.
        if (movieBrowseFragment.categoriesList.getAdapter() != null) {
            movieBrowseFragment.lastCategoryId = this.categoryId;
            int i = this.position;
            // The position goes into lastSourceId and is also the adapter index that gets
            // refreshed; for example, position 3 redraws only row 3.
            movieBrowseFragment.lastSourceId = i;
            movieBrowseFragment.categoriesList.getAdapter().notifyItemChanged(i);
        }
    }
}
