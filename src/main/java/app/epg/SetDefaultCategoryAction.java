/*
 * After a PIN is accepted, opens the category selector on the handler's fragment for the stored
 * category id, tagged with the "category_select_default" key.
 */
package app.epg;

import app.ui.PinDialogFragment;

public final class SetDefaultCategoryAction implements PinDialogFragment.PinResultListener {

    public final EpgPlaybackFragment.ChannelGroupsHandler owner;
    public final long categoryId;

    public SetDefaultCategoryAction(
            EpgPlaybackFragment.ChannelGroupsHandler owner,
            long categoryId
    ) {
        this.owner = owner;
        this.categoryId = categoryId;
    }

    @Override
    public void onPinAccepted() {
        EpgPlaybackFragment.openCategorySelector(owner.fragment, categoryId, "category_select_default");
    }
}
