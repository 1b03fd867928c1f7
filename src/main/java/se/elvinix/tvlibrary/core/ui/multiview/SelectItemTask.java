/*
 * Picks one item among the parent fragment's items and sets track types on every item's player
 * from that choice.
 */
package se.elvinix.tvlibrary.core.ui.multiview;

public final class SelectItemTask {
    public final MultiviewActivity.MultiviewFragment activity;
    public final MultiviewActivity.MultiviewItemFragment item;

    public SelectItemTask(MultiviewActivity.MultiviewFragment activity, MultiviewActivity.MultiviewItemFragment item) {
        this.activity = activity;
        this.item = item;
    }

    public final void updateSelection() {
        MultiviewActivity.MultiviewItemFragment newItem = item;
        // The first audio-locked item overrides the task's item; for example, with items A, B, C,
        // B locked and task item C, B is chosen.
        for (MultiviewActivity.MultiviewItemFragment item : activity.items) {
            if (item.audioLocked) {
                newItem = item;
                break;
            }
        }
        // Only the chosen item's player gets disableTrackType; every other player, such as A and
        // C, gets enableTrackType.
        for (MultiviewActivity.MultiviewItemFragment item : activity.items) {
            if (item.equals(newItem)) {
                item.player.disableTrackType();
            } else {
                item.player.enableTrackType();
            }
        }
    }
}
