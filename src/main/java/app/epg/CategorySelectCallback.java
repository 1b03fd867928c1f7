package app.epg;

/**
 * Runs only after the PIN is accepted, then opens category selection for the stored category id.
 */
public final class CategorySelectCallback implements dialogs.PinDialog.PinResultListener {
    public final ChannelsFragment.ChannelGroupsHandler handler;
    public final long categoryId;

    public CategorySelectCallback(ChannelsFragment.ChannelGroupsHandler handler, long categoryId) {
        this.handler = handler;
        this.categoryId = categoryId;
    }

    @Override
    public final void onPinAccepted() {
        ChannelsFragment.showCategorySelection(this.handler.this$0, this.categoryId, "category_select_manage_category");
    }
}
