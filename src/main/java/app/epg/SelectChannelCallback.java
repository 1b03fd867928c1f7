/*
 * After the PIN dialog accepts, marks a row in the program guide's category list as selected and
 * redraws that row.
 */
package app.epg;

public final class SelectChannelCallback implements app.ui.PinDialogFragment.PinResultListener {
    public final ProgramGuideFragment owner;
    public final Long channelId;
    public final int position;

    public SelectChannelCallback(ProgramGuideFragment guideRowListener, Long l, int i) {
        this.owner = guideRowListener;
        this.channelId = l;
        this.position = i;
    }

    @Override // app.ui.PinDialogFragment.PinResultListener
    public final void onPinAccepted() {
        ProgramGuideFragment programGuideFragment = this.owner;
        // If the category list has no adapter, nothing is stored and the selection is dropped
        // rather than applied later. Otherwise the stored position is the row that gets notified.
        if (programGuideFragment.categoryList.getAdapter() != null) {
            programGuideFragment.selectedCategoryId = this.channelId;
            programGuideFragment.selectedSourcePosition = this.position;
            programGuideFragment.categoryList.getAdapter().notifyItemChanged(programGuideFragment.selectedSourcePosition);
        }
    }
}
