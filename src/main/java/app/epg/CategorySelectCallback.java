/*
 * Runs after a PIN prompt: once the PIN is accepted it opens the category selector on the
 * handler's fragment for the stored category id, tagged with the manage-category request key.
 */
package app.epg;

public final class CategorySelectCallback implements app.ui.PinDialogFragment.PinResultListener {
    public final EpgPlaybackFragment.ChannelGroupsHandler handler;
    public final long categoryId;

    public CategorySelectCallback(EpgPlaybackFragment.ChannelGroupsHandler handler, long categoryId) {
        this.handler = handler;
        this.categoryId = categoryId;
    }

    @Override
    public final void onPinAccepted() {
        EpgPlaybackFragment.openCategorySelector(this.handler.fragment, this.categoryId, "category_select_manage_category");
    }
}
